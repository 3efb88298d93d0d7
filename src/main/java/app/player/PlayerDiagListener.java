/*
 * Listens to analytics events from one ExoPlayer and turns them into "diag" messages for the host
 * activity. Events are ignored once the host has switched to a different player. Dropped frames
 * are added to host.droppedFrames and reported at most every 30 seconds, together with the display
 * refresh rate. The host fields droppedFrames and lastDropReport are reset after each report. Each
 * decoder initialization is reported right away through sendWebEvent.
 */
package app.player;

import android.app.Activity;
import android.os.Build;
import android.os.SystemClock;
import android.view.Display;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

import com.galbero.tv.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public final class PlayerDiagListener implements AnalyticsListener {
    
    public final androidx.media3.exoplayer.ExoPlayer player;
    
    public final MainActivity activity;
    
    public PlayerDiagListener(ExoPlayer player, MainActivity activity) {
        this.player = player;
        this.activity = activity;
    }
    
    @Override
    public void onDroppedVideoFrames(PlayerDiagListener.EventTime eventTime, int i, long elapsedMs) {
        try {
            MainActivity host = this.activity;
            // Late callbacks from a player the host has replaced would otherwise mix its drops
            // into the current count.
            if (this.player == host.getPlayer()) {
                // host.droppedFrames holds the running count of dropped frames between reports.
                host.droppedFrames += i;
                long now = SystemClock.elapsedRealtime();
                // Report the accumulated count at most every 30 seconds
                if (now - host.lastDropReport >= 30000L) {
                    // Before the first report lastDropReport is 0, so the window is taken as
                    // elapsedMs. For example, elapsedMs 4500 shows as "4 s" because of integer
                    // division. Only %.2f is left for String.format.
                    String format = "dropped " + host.droppedFrames + " video frames in " + (now - (host.lastDropReport == 0L ? now - elapsedMs : host.lastDropReport)) / 1000L + " s (screen %.2f Hz)";
                    // The refresh rate is read from the frame rate switcher's activity, not from
                    // host itself.
                    Activity hostActivity = host.getFrameRateSwitcher().activity;
                    Display display;
                    // Activity.getDisplay exists only from API 30; older releases fall back to the
                    // WindowManager default display.
                    if (Build.VERSION.SDK_INT >= 30) {
                        display = hostActivity.getDisplay();
                    } else {
                        display = hostActivity.getWindowManager().getDefaultDisplay();
                    }
                    JSONObject message = new JSONObject().put("msg",
                            String.format(format, display != null ? display.getRefreshRate() : 0.0F));
                    host.runOnUiThread(new MessageRunnable(host, "diag", message, 0));
                    // Clearing the count after sending means the next report holds only drops
                    // since this one.
                    host.droppedFrames = 0;
                    // Storing now starts the next 30-second window and ends the first-report
                    // fallback to elapsedMs.
                    host.lastDropReport = now;
                }
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }
    
    @Override
    public void onVideoDecoderInitialized(PlayerDiagListener.EventTime eventTime, String name, long initializedTimestampMs, long initializationDurationMs) {
        try {
            MainActivity host = this.activity;
            if (this.player == host.getPlayer()) {
                // The decoder name is sent at once with no rate limit, unlike dropped frames.
                host.sendWebEvent("diag", new JSONObject().put("msg", "video decoder ".concat(name)));
            }
        } catch (JSONException e) {
            // JSONObject.put declares JSONException, which this callback cannot declare, so it is
            // rethrown unchecked.
            throw sneakyThrow(e);
        }
    }
    
    // Rethrows a checked exception (JSONObject.put declares JSONException) without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
