/*
 * Checks how FrameRateMatcher picks a display mode for a video's frame rate, reports each choice
 * to the page as a "diag" event and restores the mode after stop or pause, and how
 * FrameRateMeasurer derives a rate from frame times. Each test first calls start, which fakes a
 * screen with eight modes and takes the matcher from a fresh activity.
 */
package app.player;

import static org.junit.Assert.assertEquals;

import android.view.Display.Mode;
import androidx.media3.common.Format;
import com.galbero.tv.AppHarness;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class FrameRateTest {
    AppHarness app;
    FrameRateMatcher m;

    void start() {
        ShadowDisplayManager.changeDisplay(0, "w1920dp-h1080dp-mdpi");
        // Mode ids 1 to 8 follow this order of rates, and id 7 is then replaced by a 3840x2160
        // mode, so ids 7 and 8 share 47.952 Hz at different sizes.
        float[] hz = {23.976f, 24, 50, 59.94f, 60, 119.88f, 47.952f, 47.952f};
        Mode[] modes = new Mode[8];
        for (int i = 0; i < 8; i++) modes[i] = new Mode(i + 1, 1920, 1080, hz[i]);
        modes[6] = new Mode(7, 3840, 2160, hz[6]);
        ShadowDisplayManager.setSupportedModes(0, modes);
        app = new AppHarness();
        m = app.activity.getFrameRateSwitcher();
    }

    void frame(float fps, long us) {
        new FrameRateMeasurer(m, app.activity.getPlayer())
                .onVideoFrameAboutToBeRendered(us, 0, new Format.Builder().setFrameRate(fps).build(), null);
    }

    void expect(int mode, String diag) throws Exception {
        assertEquals(mode, app.activity.getWindow().getAttributes().preferredDisplayModeId);
        assertEquals(diag, app.last("diag").getString("msg"));
    }

    void play() throws Exception {
        app.bridge().play("v.mp4", false, 0);
        app.run(100);
        frame(23.976f, 0);
        app.run(100);
        // For 23.976 fps the expected mode is id 8, the 1920x1080 one at 47.952 Hz, rather than id
        // 1 at 23.976 Hz or id 7 at 4K.
        expect(8, "frame rate: 23.976 fps (stream) → 47.95 Hz");
    }

    @Test
    public void switchesModeForStreamRateAndRestores() throws Exception {
        start();
        app.bridge().setMatchFrameRate(true);
        play();
        app.bridge().stop();
        // The mode must still hold 4900 ms after stop and be back to 0 by 5100 ms.
        app.run(4900);
        expect(8, "frame rate: 23.976 fps (stream) → 47.95 Hz");
        app.run(200);
        expect(0, "frame rate: restore");
        play();
        app.controller.pause();
        expect(0, "frame rate: background");
    }

    @Test
    public void snapsPrefersExactModesAndReportsNoModeOnce() throws Exception {
        start();
        m.matchFrameRate = true;
        m.applyFrameRate(24.3f, "stream");
        expect(2, "frame rate: 24.000 fps (stream) → 24.00 Hz");
        m.applyFrameRate(29.5f, "stream");
        int n = app.events().size();
        m.applyFrameRate(29.5f, "stream");
        // A repeated no-match adds no second event.
        assertEquals(n, app.events().size());
        expect(2, "frame rate 29.500 fps (stream): no matching TV mode");
    }

    @Test
    public void measuresMedianOfAtLeastTenUsableIntervals() throws Exception {
        start();
        for (int usable : new int[] {9, 10}) {
            m.player = app.activity.getPlayer();
            m.sampleCount = 0;
            m.measuring = true;
            long t = 0;
            for (int i = 0; i < 40; i++) {
                frame(5, t);
                // The intervals are four of 20 ms, then 41.708 ms up to index usable, then 100 ms;
                // the pass with usable 9 must send no event and the pass with usable 10 one. With
                // 10, the median of four 20 ms and six 41.708 ms intervals is 41.708 ms, and
                // 1,000,000 / 41708 ≈ 23.976 fps, although each format claims 5 fps.
                t += i < 4 ? 20_000 : i < usable ? 41_708 : 100_000;
            }
            app.run(100);
            assertEquals(usable - 9, app.events().size());
        }
        expect(0, "video 23.976 fps (measured) on a 60.00 Hz screen (Match frame rate off)");
    }
}
