/*
 * Snaps a frame rate to a standard video rate, then either only reports it or picks a
 * same-resolution display mode whose refresh rate is a whole multiple of it and makes the window
 * prefer that mode. FrameRateMeasurer fills frameTimes and posts FrameRateCallback objects on the
 * main-thread handler, which call applyFrameRate. DispatchRunnable kind 0 calls setDisplayMode(0)
 * to restore the default. lastFrameRate is shared state that suppresses repeated diagnostic
 * messages.
 */
package app.player;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.WindowManager;

import androidx.media3.exoplayer.ExoPlayer;

import com.galbero.tv.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the real video frame rate from ExoPlayer while it plays and
 * switches the screen to the best matching TV display mode.
 */
public final class FrameRateMatcher {

    public final MainActivity activity;

    /**
     * Main-looper handler; FrameRateMeasurer posts its callbacks here so applyFrameRate runs on
     * the main thread.
     */
    public final Handler handler;
    public volatile ExoPlayer player;
    public boolean matchFrameRate;

    /** Last handled frame rate (fps); messages for an unchanged rate are skipped. */
    public float lastFrameRate = 0f;

    /** Restores the default display mode. */
    public final DispatchRunnable restoreRunnable =
            new DispatchRunnable(0/*kind*/, this);

    /** True while FrameRateMeasurer is collecting inter-frame intervals. */
    public volatile boolean measuring = false;

    /** Frame timestamps (µs) accumulated by FrameRateMeasurer. */
    public final long[] frameTimes = new long[40];

    /** Index of the next free slot in frameTimes. */
    public volatile int sampleCount = 0;

    public FrameRateMatcher(MainActivity activity) {
        this.activity = activity;
        this.handler = new Handler(Looper.getMainLooper());
    }

    public void applyFrameRate(float frameRate, String source) {
        try {
            float[] standardRates = {
                23.976f, 24f, 25f, 29.970f, 30f, 47.952f, 48f, 50f, 59.940f, 60f
            };
            float bestRate = standardRates[0];
            float bestRateDelta = bestRate - frameRate;
            float bestAbsDelta = Math.abs(bestRateDelta);
            // Float.compare must be strictly greater to replace the best, so on an equal distance
            // the earlier, lower standard rate wins. For example, 23.98 fps is nearest to 23.976,
            // at a distance of 0.004.
            for (int i = 1; i <= 9; i++) {
                float delta = standardRates[i] - frameRate;
                float absDelta = Math.abs(delta);
                if (Float.compare(bestAbsDelta, absDelta) > 0) {
                    bestRate = standardRates[i];
                    bestAbsDelta = absDelta;
                }
            }
            // Snap to the nearest standard rate when it is within 1.5 %
            Float rate = bestRate;
            // A relative distance below 0.015 snaps. 23.98 gives 0.004/23.976 ≈ 0.0002 and becomes
            // 23.976, while 26 fps gives 1/25 = 0.04 and stays 26.
            if (!(bestAbsDelta / bestRate < 0.015f)) {
                rate = null;
            }
            if (rate != null) {
                frameRate = rate;
            }

            Display display = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? this.activity.getDisplay()
                    : this.activity.getWindowManager().getDefaultDisplay();
            // Without a display nothing is reported and lastFrameRate stays unchanged, so the same
            // rate is handled again next time.
            if (display == null) return;

            // -- Matching off: only report the detected rate --
            if (!this.matchFrameRate) {
                if (frameRate != this.lastFrameRate) {
                    Object[] fmtArgs = {
                        Float.valueOf(frameRate),
                        source,
                        Float.valueOf(display.getRefreshRate())
                    };
                    String fmt = String.format(
                            "video %.3f fps (%s) on a %.2f Hz screen (Match frame rate off)",
                            Arrays.copyOf(fmtArgs, fmtArgs.length));
                    JSONObject msg = new JSONObject().put("msg", fmt);
                    this.activity.runOnUiThread(new MessageRunnable(this.activity, "diag", msg, 0));
                }
                this.lastFrameRate = frameRate;
                return;
            }

            // -- Matching on: find the best matching display mode --
            Display.Mode startupMode = display.getMode();
            Display.Mode[] rawModes = display.getSupportedModes();
            ArrayList<Display.Mode> sameSizeChanging = new ArrayList<>();
            // Only modes with the startup mode's physical width and height and at most 61 Hz are
            // kept, so matching changes the refresh rate but never the resolution.
            for (Display.Mode mode : rawModes) {
                if (mode.getPhysicalWidth() == startupMode.getPhysicalWidth()
                        && mode.getPhysicalHeight() == startupMode.getPhysicalHeight()
                        && mode.getRefreshRate() <= 61.0F) {
                    sameSizeChanging.add(mode);
                }
            }
            ArrayList<ModeCandidate> mappedCandidates = new ArrayList<>();
            for (Display.Mode mode : sameSizeChanging) {
                // factor is how many refreshes each frame spans. For 25 fps, a 50 Hz mode gives
                // factor 2 and error 0, and a 60 Hz mode gives factor 2 and error 10/60 ≈ 0.167.
                int factor = Math.round(mode.getRefreshRate() / frameRate);
                ModeCandidate candidate = null;
                // A factor of 0 means the mode refreshes less than half as often as the frame
                // rate, for example 24 Hz for 60 fps, and such modes are dropped.
                if (factor >= 1) {
                    float delta = mode.getRefreshRate() - (factor * frameRate);
                    candidate = new ModeCandidate(mode,
                            Math.abs(delta) / mode.getRefreshRate());
                }
                if (candidate != null) {
                    mappedCandidates.add(candidate);
                }
            }
            ArrayList<ModeCandidate> exactError = new ArrayList<>();
            for (ModeCandidate candidate : mappedCandidates) {
                // Only modes within 0.3 % relative error remain; a 24 Hz mode for 23.976 fps has
                // error 0.024/24 = 0.001 and passes.
                if (candidate.error < 0.003f) {
                    exactError.add(candidate);
                }
            }
            final ModeOrderComparator modeOrder = new ModeOrderComparator(0);
            // Candidates with error below 0.0005 sort first, then higher refresh rates. For 23.976
            // fps, a 23.976 Hz mode (error 0) ranks ahead of a 24 Hz mode (error 0.001).
            final RefreshRateComparator tieBreak = new RefreshRateComparator(modeOrder);
            List sorted;
            if (exactError.size() <= 1) {
                sorted = new ArrayList<>(exactError);
            } else {
                Object[] ordered = exactError.toArray();
                Arrays.sort(ordered, tieBreak);
                sorted = Arrays.asList(ordered);
            }
            ModeCandidate bestMatch = sorted.isEmpty() ? null : (ModeCandidate) sorted.get(0);
            // With no candidate, a no-match message is posted once per new rate and the display
            // mode is left as it is.
            if (bestMatch == null) {
                if (frameRate != this.lastFrameRate) {
                    Object[] fmtArgs = { Float.valueOf(frameRate), source };
                    String fmt = String.format(
                            "frame rate %.3f fps (%s): no matching TV mode",
                            Arrays.copyOf(fmtArgs, fmtArgs.length));
                    JSONObject msg = new JSONObject().put("msg", fmt);
                    this.activity.runOnUiThread(new MessageRunnable(this.activity, "diag", msg, 0));
                }
                this.lastFrameRate = frameRate;
                return;
            }
            this.lastFrameRate = frameRate;
            Display.Mode chosen = bestMatch.mode;
            // A switch happens when the best mode differs from the startup mode, or when the
            // window prefers some mode other than 0 or the startup one, so an earlier switch is
            // undone.
            if (chosen.getModeId() != startupMode.getModeId()
                    || !Arrays.asList(new Integer[]{0, Integer.valueOf(startupMode.getModeId())})
                            .contains(Integer.valueOf(this.activity.getWindow()
                                    .getAttributes().preferredDisplayModeId))) {
                Object[] fmtArgs = {
                    Float.valueOf(frameRate),
                    source,
                    Float.valueOf(chosen.getRefreshRate())
                };
                setDisplayMode(chosen.getModeId(), String.format(
                        "%.3f fps (%s) → %.2f Hz",
                        Arrays.copyOf(fmtArgs, fmtArgs.length)));
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns early when the window already prefers modeId, so repeated calls post no message; 0
     * is the window's no-preference value.
     */
    public void setDisplayMode(int modeId, String reasonLabel) {
        try {
            WindowManager.LayoutParams lp = this.activity.getWindow().getAttributes();
            if (lp.preferredDisplayModeId == modeId) return;
            lp.preferredDisplayModeId = modeId;
            this.activity.getWindow().setAttributes(lp);
            // Clearing lastFrameRate after a restore makes the next detected rate, even an
            // unchanged one, be handled as new.
            if (modeId == 0) {
                this.lastFrameRate = 0f;
            }
            JSONObject msg = new JSONObject().put("msg", "frame rate: ".concat(reasonLabel));
            this.activity.runOnUiThread(new MessageRunnable(this.activity, "diag", msg, 0));
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    /** Rethrows a checked exception without wrapping it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The unchecked cast to T lets a checked exception leave a method that does not declare
        // it, and the caller's throw statement is never reached.
        throw (T) t;
    }
}
