/*
 * Runs one deferred check against the host activity's player, and acts only if that player is
 * still the activity's current one and is playing. Kind 0 hides the cover view. Any other kind
 * handles playback that has a video format while the host's ready and active flags are both false:
 * it binds the player to the player view again once and posts a "diag" message to the UI thread. A
 * JSONException from building that message is rethrown unchecked.
 */
package app.player;

import android.view.View;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.ExoPlayer;

import com.galbero.tv.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class DelayedPlaybackRunnable implements Runnable {
    
    // Selects the task: 0 hides the loading view, anything else checks for a missing picture
    public final int kind;
    
    public final androidx.media3.exoplayer.ExoPlayer player;
    
    public final MainActivity activity;
    
    public DelayedPlaybackRunnable(ExoPlayer player, MainActivity activity, int i) {
        kind = i;
        this.player = player;
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        try {
            switch (kind) {
                case 0:
                    {
                        MainActivity host = this.activity;
                        // The identity check makes a runnable that outlives a player switch do
                        // nothing, so it never hides the cover for a newer player.
                        if (player == host.getPlayer() && host.getPlayer().isPlaying()) {
                            host.getCover().setVisibility(View.GONE);
                        }
                        return;
                    }
                default:
                    {
                        MainActivity host = this.activity;
                        // Playing without a picture: re-attach the surface once
                        if (player == host.getPlayer() && host.getPlayer().isPlaying() && !host.ready
                                && !host.active && host.getPlayer().getVideoFormat() != null) {
                            // Setting active before binding again means any later run of this kind
                            // fails the check, so the view is rebound at most once until other
                            // code clears the flag.
                            host.active = true;
                            // Clearing the player first makes the next call a real change, so the
                            // view unbinds and then binds its video output again.
                            host.getPlayerView().setPlayer(null);
                            host.getPlayerView().setPlayer(host.getPlayer());
                            Format videoFormat = host.getPlayer().getVideoFormat();
                            String sampleMimeType;
                            // The format is read again after the check; a missing format or mime
                            // type becomes an empty string, so the message never shows "null".
                            if (videoFormat == null || (sampleMimeType = videoFormat.sampleMimeType) == null) {
                                sampleMimeType = "";
                            }
                            JSONObject message = new JSONObject().put("msg",
                                    "no picture after 1.5s: surface re-attached (" + sampleMimeType + ")");
                            // The message is built here but delivered through runOnUiThread on the
                            // activity's main thread.
                            host.runOnUiThread(new MessageRunnable(host, "diag", message, 0));
                        }
                        return;
                    }
            }
        } catch (JSONException e) {
            // JSONObject.put declares a checked exception that run() cannot declare, so it is
            // thrown on as-is.
            throw sneakyThrow(e);
        }
    }
    
    // Rethrows a checked exception (JSONObject.put declares JSONException) without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
