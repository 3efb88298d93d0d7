/*
 * Bundles a receiver, payload, extra object and an integer kind, and dispatches on the kind when
 * run. Only kind 0 acts: it sends a named event with a JSON object to the page in the activity's
 * WebView.
 */
package app.player;

import android.content.Context;

import androidx.media3.common.Format;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.preload.BasePreloadManager;

import com.galbero.tv.MainActivity;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

public final class MessageRunnable implements Runnable {
    /**
     * Selects the branch in run(); other values do nothing.
     */
    public final int kind;
    public final Object payload;
    public final Object receiver;
    public final Object extra;

    public MessageRunnable(Object receiver, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.receiver = receiver;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public void run() {
        switch (kind) {
            // Receiver must be the MainActivity, payload a String and extra a JSONObject. Both are
            // quoted as JS string literals, so the handler gets the object as JSON text.
            case 0:
                // Calls the page's event handler, if the page has installed one.
                ((MainActivity) receiver).getWebView().evaluateJavascript("window.__galbeRoEvent && window.__galbeRoEvent("
                        + JSONObject.quote((String) payload) + ", " + JSONObject.quote(((JSONObject) extra).toString())
                        + ")", null);
                break;
        }
    }
}
