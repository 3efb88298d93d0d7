/*
 * Checks the preview player that MainActivity keeps beside the main one. It covers buffering a URL
 * ahead through preload, showing it muted in a box placed in page units, reporting its state as
 * "preview" events, closing it, and taking it over as the main player when the page plays the URL
 * it already holds. Each test starts an activity through AppHarness and reads short WAV files from
 * a LocalServer.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.FrameLayout;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.galbero.tv.AppHarness;
import com.galbero.tv.LocalServer;
import com.galbero.tv.MainActivity;
import com.galbero.tv.RealTimeAudioTrack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class PreviewTest {
    private final LocalServer server;

    public PreviewTest() throws Exception {
        // JUnit builds a new instance for each test, so each test gets its own server, which close
        // shuts afterwards; a.wav lasts 30 s, as the 30.0 duration asserted below shows.
        server = new LocalServer();
        server.files.put("/a.wav", LocalServer.wav(30000));
        server.files.put("/b.wav", LocalServer.wav(1000));
    }

    @After
    public void close() {
        server.close();
    }

    @Test
    public void preloadBuffersOnceAndNotWhileThePreviewShows() {
        AppHarness app = new AppHarness();
        MainActivity activity = app.activity;
        String a = server.url("/a.wav");
        app.bridge().preload(a);
        // Preload buffers the URL in the preview player up to READY without starting it.
        assertTrue(app.until(() -> activity.getPreviewPlayer().getPlaybackState() == Player.STATE_READY, 10000));
        assertFalse(activity.getPreviewPlayer().getPlayWhenReady());
        // A second preload of the same URL leaves the player READY.
        app.bridge().preload(a);
        assertEquals(Player.STATE_READY, activity.getPreviewPlayer().getPlaybackState());

        // Showing the preloaded URL keeps the buffered item, and a preload of another URL while it
        // shows changes neither currentUrl nor the preview's item.
        app.bridge().showPreview(a, 0, 0, 100, 50);
        assertEquals(Player.STATE_READY, activity.getPreviewPlayer().getPlaybackState());
        app.bridge().preload(server.url("/b.wav"));
        assertEquals(a, activity.currentUrl);
        assertEquals(a, activity.getPreviewPlayer().getCurrentMediaItem().localConfiguration.uri.toString());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void showPreviewPlaysMutedInTheBoxAndReportsToThePage() throws Exception {
        AppHarness app = new AppHarness();
        MainActivity activity = app.activity;
        String b = server.url("/b.wav");
        // Under xhdpi a page unit is 2 px, so 10, 20, 320 and 180 become left 20, top 40, width
        // 640 and height 360.
        app.bridge().showPreview(b, 10, 20, 320, 180);
        FrameLayout.LayoutParams box = (FrameLayout.LayoutParams) activity.getPreviewBox().getLayoutParams();
        assertEquals(20, box.leftMargin);
        assertEquals(40, box.topMargin);
        assertEquals(640, box.width);
        assertEquals(360, box.height);
        assertEquals(b, activity.currentTitle);
        assertTrue(activity.getPreviewPlayer().getPlayWhenReady());
        assertEquals(0f, activity.getPreviewPlayer().getVolume(), 0f);
        assertEquals(View.VISIBLE, activity.getPreviewView().getVisibility());
        assertEquals(View.VISIBLE, activity.getPreviewBox().getVisibility());
        // Until its first frame the box is shifted left far enough to lie wholly off screen;
        // firstFrame then brings it back to 0.
        assertTrue(activity.getPreviewBox().getTranslationX() + box.leftMargin + box.width <= 0);
        AppHarness.firstFrame(activity.getPreviewPlayer());
        assertEquals(0f, activity.getPreviewBox().getTranslationX(), 0f);
        assertEquals("playing", app.last("preview").getString("state"));
        // b.wav is 1 s long, so the preview soon reports ended.
        assertTrue(app.until(() -> app.last("preview").optString("state").equals("ended"), 10000));

        // The server holds no /missing.wav, so loading fails and the page gets an error carrying
        // ExoPlayer's error code name.
        app.bridge().showPreview(server.url("/missing.wav"), 10, 20, 320, 180);
        assertTrue(app.until(() -> app.last("preview").optString("state").equals("error"), 20000));
        assertEquals("ERROR_CODE_IO_BAD_HTTP_STATUS", app.last("preview").getString("message"));
    }

    @Test
    @Config(shadows = RealTimeAudioTrack.class)
    public void audibleCloseAndStop() throws Exception {
        AppHarness app = new AppHarness();
        MainActivity activity = app.activity;
        PlayerBridge bridge = app.bridge();
        bridge.showPreview(server.url("/a.wav"), 0, 0, 100, 50);
        bridge.setPreviewAudible(true);
        assertEquals(1f, activity.getPreviewPlayer().getVolume(), 0f);
        bridge.setPreviewAudible(false);
        assertEquals(0f, activity.getPreviewPlayer().getVolume(), 0f);
        bridge.closePreview();
        assertEquals(0, activity.getPreviewPlayer().getMediaItemCount());
        assertEquals(View.GONE, activity.getPreviewView().getVisibility());
        assertEquals(View.GONE, activity.getPreviewBox().getVisibility());
        assertNull(activity.currentTitle);

        // Shown again after closing: loaded anew, muted, off screen until its first frame.
        ExoPlayer preview = activity.getPreviewPlayer();
        bridge.showPreview(server.url("/a.wav"), 0, 0, 100, 50);
        // -100 is the box width at the default density, which puts a box at left 0 just off
        // screen.
        assertEquals(-100f, activity.getPreviewBox().getTranslationX(), 0f);
        AppHarness.firstFrame(preview);
        // Shown once more while on screen: it stays where it is and plays on.
        bridge.showPreview(server.url("/a.wav"), 0, 0, 100, 50);
        assertEquals(0f, activity.getPreviewBox().getTranslationX(), 0f);
        assertTrue(app.until(preview::isPlaying, 10000) && preview.getVolume() == 0f);
        // Pausing and then stopping the activity empties the preview, and the last script sent to
        // the page is its ended event.
        app.controller.pause().stop();
        assertEquals(0, activity.getPreviewPlayer().getMediaItemCount());
        assertTrue(shadowOf(activity.getWebView()).getLastEvaluatedJavascript().contains("\"preview\", \"{\\\"state\\\":\\\"ended\\\"}\""));
    }

    @Test
    public void playOfTheShownPreviewSwapsThePlayers() throws Exception {
        AppHarness app = new AppHarness();
        MainActivity activity = app.activity;
        ExoPlayer main = activity.getPlayer();
        ExoPlayer preview = activity.getPreviewPlayer();
        String a = server.url("/a.wav");
        app.bridge().showPreview(server.url("/b.wav"), 0, 0, 100, 50);
        // Playing a URL other than the shown preview keeps the main player and empties the
        // preview.
        app.bridge().play(a, false, 0);
        assertSame(main, activity.getPlayer());
        assertEquals(0, preview.getMediaItemCount());

        app.bridge().showPreview(a, 0, 0, 100, 50);
        assertTrue(app.until(() -> preview.getPlaybackState() >= Player.STATE_READY, 10000));
        // Once the preview holds the same URL and is ready, play swaps the players: the preview
        // becomes the main player, unmuted and shown in the player view, while the emptied old
        // main player becomes the preview.
        app.bridge().play(a, false, 0);
        assertSame(preview, activity.getPlayer());
        assertSame(main, activity.getPreviewPlayer());
        assertSame(preview, activity.getPlayerView().getPlayer());
        assertEquals(1f, preview.getVolume(), 0f);
        assertEquals(0, main.getMediaItemCount());
        assertEquals(View.GONE, activity.getPreviewView().getVisibility());
    }

    @Test
    public void playOfAPreloadedUrlKeepingPositionSwapsInTheWarmPlayer() throws Exception {
        AppHarness app = new AppHarness();
        MainActivity activity = app.activity;
        ExoPlayer preview = activity.getPreviewPlayer();
        String a = server.url("/a.wav");
        app.bridge().preload(a);
        assertTrue(app.until(() -> preview.getPlaybackState() == Player.STATE_READY, 10000));
        // With the second argument true and the URL preloaded, play takes the warm preview player
        // as main, clears currentUrl, reports buffering and later a 30 s duration, and a different
        // player becomes the preview.
        app.bridge().play(a, true, 0);
        assertSame(preview, activity.getPlayer());
        assertTrue(preview.getPlayWhenReady());
        assertNull(activity.currentUrl);
        assertTrue(app.last("buffering").getBoolean("value"));
        assertTrue(app.until(() -> app.last("meta") != null, 10000));
        assertEquals(30.0, app.last("meta").getDouble("duration"), 0.0);
        assertNotSame(preview, activity.getPreviewPlayer());
    }
}
