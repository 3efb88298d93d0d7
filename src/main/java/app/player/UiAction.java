/*
 * Applies one UI or player setting on MainActivity, chosen by mode. The value field holds the
 * PlayerBridge and flag holds the setting's boolean. Mode 0 applies audio settings to the preview
 * player, 1 turns frame-rate matching on or off, 2 requests landscape or free orientation, and 3
 * sets the WebView background to transparent or to a fixed color. Modes above 3 do nothing.
 */
package app.player;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.webkit.WebView;

import androidx.media3.exoplayer.audio.AudioRendererEventListener;

import com.galbero.tv.MainActivity;

public final class UiAction implements Runnable {

    public final int mode;
    public final boolean flag;
    public final Object value;

    public UiAction(int mode, Object value, boolean flag) {
        this.mode = mode;
        this.value = value;
        this.flag = flag;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                boolean audible = this.flag;
                PlayerBridge bridge = (PlayerBridge) this.value;
                MainActivity main = bridge.activity;
                main.applyAudioSettings(main.getPreviewPlayer(), audible);
                break;
            }

            case 1: {
                FrameRateMatcher matcher0;
                boolean matching = this.flag;
                PlayerBridge bridge = (PlayerBridge) this.value;
                MainActivity main = bridge.activity;
                FrameRateMatcher matcher = main.getFrameRateSwitcher();
                matcher.matchFrameRate = matching;
                // Turning matching off also stops measuring, cancels the pending restore and calls
                // setDisplayMode(0, "background") right away, instead of waiting for the delayed
                // restore.
                if (!matching) {
                    matcher0 = bridge.activity.getFrameRateSwitcher();
                    matcher0.measuring = false;
                    matcher0.handler.removeCallbacks(matcher0.restoreRunnable);
                    matcher0.setDisplayMode(0, "background");
                }
                break;
            }

            case 2: {
                boolean landscape = this.flag;
                PlayerBridge bridge = (PlayerBridge) this.value;
                MainActivity main = bridge.activity;
                // While orientationLocked is true, the request is ignored and the current
                // orientation is kept.
                if (!(Boolean) main.orientationLocked.getValue()) {
                    // true asks for either landscape direction by sensor; false lets the user's
                    // rotation settings decide among all orientations.
                    int orientation = landscape ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_FULL_USER;
                    main.setRequestedOrientation(orientation);
                }
                break;
            }

            case 3: {
                boolean transparent = this.flag;
                PlayerBridge bridge = (PlayerBridge) this.value;
                WebView webView = bridge.activity.getWebView();
                // Transparent lets whatever is drawn behind the WebView show through.
                int color =
                        transparent ? Color.TRANSPARENT : 0xFF0C0C0E;
                webView.setBackgroundColor(color);
                break;
            }

        }
    }
}
