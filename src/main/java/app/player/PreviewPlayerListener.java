/*
 * Reports preview ExoPlayer events to the web layer as "preview" events with a state field. Each
 * callback acts only when its player is still the activity's preview player and the preview view
 * is VISIBLE. A hidden or replaced preview therefore sends nothing.
 */
package app.player;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.galbero.tv.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class PreviewPlayerListener implements Player.Listener {
    public final MainActivity activity;
    public final ExoPlayer player;

    public PreviewPlayerListener(ExoPlayer exoPlayer, MainActivity mainActivity) {
        this.player = exoPlayer;
        this.activity = mainActivity;
    }

    @Override
    public final void onPlaybackStateChanged(int i) {
        try {
            // Only STATE_ENDED is reported; other state changes are ignored.
            if (this.player == this.activity.getPreviewPlayer() && this.activity.getPreviewView().getVisibility() == 0 && i == 4) {
                JSONObject put = new JSONObject().put("state", "ended");
                this.activity.sendWebEvent("preview", put);
            }
        } catch (JSONException e) {
            // Reached only if put fails; the checked exception is rethrown unchecked.
            throw sneakyThrow(e);
        }
    }

    @Override
    public final void onPlayerError(PlaybackException playbackException) {
        try {
            if (this.player == this.activity.getPreviewPlayer() && this.activity.getPreviewView().getVisibility() == 0) {
                // Only the error code name is sent, not the exception message.
                JSONObject put = new JSONObject().put("state", "error").put("message", playbackException.getErrorCodeName());
                this.activity.sendWebEvent("preview", put);
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public final void onRenderedFirstFrame() {
        try {
            if (this.player == this.activity.getPreviewPlayer() && this.activity.getPreviewView().getVisibility() == 0) {
                // The preview box's horizontal offset is reset to 0 before the playing state is
                // reported.
                this.activity.getPreviewBox().setTranslationX(0.0f);
                JSONObject put = new JSONObject().put("state", "playing");
                this.activity.sendWebEvent("preview", put);
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
