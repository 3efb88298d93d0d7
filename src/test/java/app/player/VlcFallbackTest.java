/*
 * Checks the switch from ExoPlayer to a libVLC player when ExoPlayer cannot read a stream, and the
 * store of hashed URLs that sends such URLs straight to VLC the next time. It also checks that the
 * page's transport calls, the activity lifecycle and VLC's events act on VLC while it plays. The
 * store is the SharedPreferences held by MainActivity.featureEnabled, keyed by
 * MainActivity.sha256Prefix of each URL.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.view.View;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

import callbacks.VlcEventListener;

import com.galbero.tv.AppHarness;
import com.galbero.tv.LocalServer;
import com.galbero.tv.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.videolan.libvlc.MediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class VlcFallbackTest {
    private final LocalServer server;

    public VlcFallbackTest() throws Exception {
        server = new LocalServer();
        // 4096 zero bytes, which ExoPlayer fails to parse, as the
        // ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED asserted below shows.
        server.files.put("/bad.bin", new byte[4096]);
        server.files.put("/a.wav", LocalServer.wav(2000));
    }

    @After
    public void close() {
        server.close();
    }

    private static SharedPreferences store(MainActivity activity) {
        // The value of featureEnabled is read as the SharedPreferences that lists URLs sent to
        // VLC.
        return (SharedPreferences) activity.featureEnabled.getValue();
    }

    @Test
    public void undecodableStreamSwitchesToVlcAndIsRemembered() throws Exception {
        AppHarness app = new AppHarness();
        MainActivity activity = app.activity;
        String url = server.url("/bad.bin");
        // The start position is 12 s, and VLC later reports the same position, so the start point
        // carries across the switch.
        app.bridge().play(url, false, 12);
        assertTrue(app.until(() -> activity.getVlc().active, 10000));
        // The first diag event's data reads {"msg":"..."}; the regex strips that wrapper to
        // compare the bare message.
        assertEquals("ExoPlayer ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED: switching to VLC",
                app.events().stream().filter(e -> e[0].equals("diag")).findFirst().get()[1].toString()
                        .replaceAll("^\\{\"msg\":\"|\"}$", ""));
        assertEquals(0, activity.getPlayer().getMediaItemCount());
        assertEquals(View.GONE, activity.getPlayerView().getVisibility());
        assertEquals(View.VISIBLE, activity.getVlc().videoLayout.getVisibility());
        assertEquals(url, activity.getVlc().mediaPlayer.getMedia().getUri().toString());
        assertEquals(12.0, app.bridge().getPosition(), 0.0);
        assertTrue(store(activity).contains(MainActivity.sha256Prefix(url)));
        // The switch is reported as a diag, not as an error to the page.
        assertNull(app.last("error"));
    }

    @Test
    public void storedUrlGoesStraightToVlcUntilTheCacheIsCleared() throws Exception {
        AppHarness app = new AppHarness();
        MainActivity activity = app.activity;
        String url = server.url("/a.wav");
        // The stored key alone decides: a.wav plays in ExoPlayer, yet with the key present play
        // goes to VLC at once, with no waiting.
        store(activity).edit().putLong(MainActivity.sha256Prefix(url), 1L).apply();
        app.bridge().play(url, false, 0);
        assertTrue(activity.getVlc().active);
        assertEquals(0, activity.getPlayer().getMediaItemCount());
        assertEquals(0L, activity.getVlc().mediaPlayer.getTime());
        FrameRateMatcher matcher = activity.getFrameRateSwitcher();
        // Playing through VLC leaves the display-mode restore pending on the matcher's handler.
        assertTrue(matcher.handler.hasCallbacks(matcher.restoreRunnable));

        // clearCache drops the stored key, so the same URL goes back to ExoPlayer.
        app.bridge().clearCache();
        app.bridge().play(url, false, 0);
        assertFalse(activity.getVlc().active);
        assertEquals(View.GONE, activity.getVlc().videoLayout.getVisibility());
        assertEquals(1, activity.getPlayer().getMediaItemCount());
    }

    @Test
    public void fallbackWipesAFullStoreAndLiveWindowErrorReprepares() throws Exception {
        AppHarness app = new AppHarness();
        MainActivity activity = app.activity;
        SharedPreferences.Editor edit = store(activity).edit();
        // With 401 entries, k0 to k400, in the store, the fallback wipes it before adding the new
        // key, leaving one entry.
        for (int i = 0; i <= 400; i++) edit.putLong("k" + i, i);
        edit.apply();
        String url = server.url("/bad.bin");
        app.bridge().play(url, false, 0);
        assertTrue(app.until(() -> activity.getVlc().active, 10000));
        assertEquals(1, store(activity).getAll().size());
        assertTrue(store(activity).contains(MainActivity.sha256Prefix(url)));

        app.bridge().play(server.url("/a.wav"), false, 0);
        assertTrue(app.until(() -> activity.getPlayer().getPlaybackState() == Player.STATE_ENDED, 10000));
        activity.getPlayer().stop();
        // 1002 is PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW; the stopped, idle player is
        // prepared again and goes to BUFFERING instead of falling back to VLC.
        new MainPlayerListener(activity.getPlayer(), activity).onPlayerError(new PlaybackException("behind", null, 1002));
        assertEquals(Player.STATE_BUFFERING, activity.getPlayer().getPlaybackState());
        assertFalse(activity.getVlc().active);
    }

    @Test
    public void transportActsOnVlcWhileActive() throws Exception {
        // Built without AppHarness; the bridge is the same AxoAndroid interface the page uses.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        PlayerBridge bridge = (PlayerBridge) shadowOf(activity.getWebView()).getJavascriptInterface("AxoAndroid");
        // VLC is started directly, so the bridge calls below are checked against VLC rather than
        // ExoPlayer.
        activity.getVlc().play(server.url("/a.wav"), 0);
        MediaPlayer vlc = activity.getVlc().mediaPlayer;
        assertFalse(bridge.isPaused());
        bridge.pause();
        assertTrue(bridge.isPaused());
        bridge.resume();
        assertTrue(vlc.isPlaying());
        bridge.seek(30.5);
        assertEquals(30.5, bridge.getPosition(), 0.0);
        assertEquals(0.0, bridge.getDuration(), 0.0);
        bridge.setScaleMode("cover");
        assertEquals(MediaPlayer.ScaleType.SURFACE_FIT_SCREEN, vlc.getVideoScale());
        // Activity pause stops VLC, and resume starts it again.
        controller.pause();
        assertFalse(vlc.isPlaying());
        controller.resume();
        assertTrue(vlc.isPlaying());
        bridge.stop();
        assertFalse(activity.getVlc().active);
        assertFalse(vlc.isPlaying());
        assertEquals(View.GONE, activity.getVlc().videoLayout.getVisibility());
    }

    @Test
    public void vlcEventsReachThePage() throws Exception {
        AppHarness app = new AppHarness();
        MainActivity activity = app.activity;
        activity.getCover().setVisibility(View.VISIBLE);
        activity.getVlc().play(server.url("/a.wav"), 0);
        // Starting VLC hides the cover shown over the video.
        assertEquals(View.GONE, activity.getCover().getVisibility());
        VlcEventListener listener = new VlcEventListener(1, activity.getVlc());
        listener.onEvent(new MediaPlayer.Event(MediaPlayer.Event.Buffering, 0, 40f));
        assertTrue(app.last("buffering").getBoolean("value"));
        // LengthChanged carries milliseconds: 90500 reaches the page as a duration of 90.5 s.
        listener.onEvent(new MediaPlayer.Event(MediaPlayer.Event.LengthChanged, 90500, 0f));
        assertEquals(90.5, app.last("meta").getDouble("duration"), 0.0);
        // The error message sent to the page names the failing URL.
        listener.onEvent(new MediaPlayer.Event(MediaPlayer.Event.EncounteredError, 0, 0f));
        assertTrue(app.last("error").getString("message").contains("/a.wav"));
        listener.onEvent(new MediaPlayer.Event(MediaPlayer.Event.EndReached, 0, 0f));
        assertTrue(activity.getVlc().ended);
        assertEquals("{}", app.last("ended").toString());
    }
}
