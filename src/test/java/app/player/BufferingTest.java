/*
 * Checks that a low-RAM device makes the players stop buffering sooner. The same 90-second WAV is
 * preloaded twice with the low-RAM flag off and then on, and the first preview player is swapped
 * in as main between the two passes. The buffered duration is probed against 20 s and 40 s marks.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import androidx.media3.common.Player;
import com.galbero.tv.AppHarness;
import com.galbero.tv.LocalServer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BufferingTest {
    @Test
    public void lowRamDeviceBuffersLessInBothPlayers() throws Exception {
        try (LocalServer s = new LocalServer()) {
            // 90 s at 48 kHz: players consult their load control after each MB (11 s)
            String url = s.url("/a.wav");
            // Bytes 24 and 28 of the WAV header hold the sample and byte rates; 96000 bytes a
            // second is what makes 1 MB last about the 11 s noted above.
            s.files.put("/a.wav", ByteBuffer.wrap(LocalServer.wav(540_000)).order(ByteOrder.LITTLE_ENDIAN).putInt(24, 48000).putInt(28, 96000).array());
            for (boolean low : new boolean[] {false, true}) {
                shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setIsLowRamDevice(low);
                AppHarness app = new AppHarness();
                // preload buffers paused; play() swaps that player in as main
                for (int i = 0; i < 2; i++) {
                    app.bridge().preload(url);
                    Player p = app.activity.getPreviewPlayer();
                    assertTrue(app.until(() -> p.getTotalBufferedDuration() > 20_000, 30_000));
                    // A normal device must pass 40 s of buffer within 5 s more; a low-RAM one must
                    // not.
                    assertEquals(!low, app.until(() -> p.getTotalBufferedDuration() > 40_000, 5_000));
                    app.bridge().play(url, true, 0);
                    app.run(100);
                    assertEquals(p, app.activity.getPlayer());
                }
            }
        }
    }
}
