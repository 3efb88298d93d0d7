/*
 * Checks what MainActivity does around playback: turning remote keys and back gestures into
 * keyboard events for the page, and pausing, resuming, stopping and releasing players with the
 * activity lifecycle. It also checks keeping the screen on only while something visible plays, and
 * sending diagnostics about formats, missing pictures and dropped frames. Keys go through
 * dispatchKeyEvent, and results are read from the scripts the RecordingWebView shadow records in
 * js and from the diag events AppHarness parses out of them.
 */
package com.galbero.tv;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.window.OnBackInvokedCallback;
import androidx.media3.common.*;
import androidx.media3.exoplayer.ExoPlayer;
import app.player.HostBackCallbacks;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RealTimeAudioTrack.class)
public class ActivityJobsTest {
    // The manifest's flag, which the build keeps from aapt.
    { RuntimeEnvironment.getApplication().getApplicationInfo().setEnableOnBackInvokedCallback(true); }
    /**
     * JUnit makes a new instance per test, so each test starts its own activity.
     */
    AppHarness app = new AppHarness();
    MainActivity a = app.activity;
    List<String> js = ((RecordingWebView) Shadow.extract(a.getWebView())).scripts;

    boolean key(int action, int code, int repeat) {
        // Action 0 is ACTION_DOWN and 1 is ACTION_UP; the result tells whether the activity
        // consumed the key.
        return a.dispatchKeyEvent(new KeyEvent(0, 0, action, code, repeat));
    }

    String sent(int code, int repeat) {
        int n = js.size();
        assertTrue(key(0, code, repeat));
        // Presses the key, requires that it was consumed, and returns the first script it sent, or
        // null if it sent none.
        return js.size() > n ? js.get(n) : null;
    }

    Format hevc = new Format.Builder().setSampleMimeType("video/hevc").setWidth(3840).setHeight(2160).build();

    List<String> diags() {
        return app.events().stream().filter(e -> e[0].equals("diag")).map(e -> ((JSONObject) e[1]).optString("msg")).toList();
    }

    boolean screenOn() {
        // Flag 128 is FLAG_KEEP_SCREEN_ON.
        return shadowOf(a.getWindow()).getFlag(128);
    }

    @Test
    public void mappedKeysReachPageAndAreConsumedOthersGoOn() {
        // Each entry is the Android key code, the web key name and the web keyCode; for example
        // 19, DPAD_UP, must reach the page as ArrowUp with keyCode and which 38.
        for (String k : ("19 ArrowUp 38,23 Enter 13,160 Enter 13,85 MediaPlayPause 10252,166 ChannelUp 427,93 PageDown 34,"
                + "183 ColorF0Red 403,165 Info 457,172 Guide 458").split(",")) {
            String[] f = k.split(" ");
            assertTrue(sent(Integer.parseInt(f[0]), 0).contains("{key:'" + f[1] + "',keyCode:" + f[2] + ",which:" + f[2] + ","));
        }
        // The single & dispatches both key-ups, and each must be consumed.
        assertTrue(key(1, 19, 0) & key(1, 23, 0));
        int n = js.size();
        // Code 29, the letter A, is unmapped: it passes on and sends nothing.
        assertFalse(key(0, 29, 0));
        assertEquals(n, js.size());
    }

    @Test
    public void digitsFromNumberRowAndNumpad() {
        for (int d = 0; d < 10; d++) {
            String web = "{key:'" + d + "',keyCode:" + (48 + d) + ",";
            // Number-row codes 7 to 16 and numpad codes 144 to 153 map alike; for 9, codes 16 and
            // 153 both send key '9' with keyCode 57.
            assertTrue(sent(7 + d, 0).contains(web) && sent(144 + d, 0).contains(web));
        }
    }

    @Test
    public void heldSelectFiresOnceHeldArrowsRepeat() {
        // Repeats of center, Enter and numpad Enter are consumed but send nothing, while a
        // repeated down arrow still sends.
        for (int code : new int[] {23, 66, 160}) assertNull(sent(code, 1));
        assertNotNull(sent(20, 3));
    }

    @Test
    public void backIsOneEscapePerPressByKeyOrCallbackWhileEnabled() {
        String esc = "window.dispatchEvent(new KeyboardEvent('keydown',{key:'Escape',keyCode:27,bubbles:true}))";
        // One back press, down and up of code 4, sends one Escape; the window's top back callback
        // sends the second.
        assertTrue(key(0, 4, 0) & key(1, 4, 0));
        a.getWindow().getDecorView().getViewRootImpl().getOnBackInvokedDispatcher().getTopCallback().onBackInvoked();
        HostBackCallbacks host = new HostBackCallbacks(false);
        BackDispatch.register(a, host);
        OnBackInvokedCallback callback = (OnBackInvokedCallback) host.callbacks.get(0);
        // While host.enabled is false the callback sends nothing; once it is enabled it sends the
        // third Escape.
        callback.onBackInvoked();
        host.enabled = true;
        callback.onBackInvoked();
        assertEquals(List.of(esc, esc, esc), js);
    }

    @Test
    public void lifecyclePausesResumesStopsAndReleases() throws Exception {
        try (LocalServer s = app.playing()) {
            var main = a.getPlayer();
            var pre = a.getPreview();
            app.bridge().showPreview(s.url("/a.wav"), 0, 0, 9, 9);
            // A display mode set by hand must be reset to 0 by pause, which also stops measuring
            // and both players.
            a.getWindow().getAttributes().preferredDisplayModeId = 2;
            app.controller.pause();
            assertFalse(a.getAfr().measuring || main.getPlayWhenReady() || pre.getPlayWhenReady());
            assertEquals(0, a.getWindow().getAttributes().preferredDisplayModeId);
            app.controller.resume();
            assertTrue(app.until(main::isPlaying, 20000) && !pre.getPlayWhenReady());
            app.controller.pause().stop();
            // Stop leaves the main player idle (state 1) with its item kept, so the next resume
            // plays it again, and empties the preview.
            assertEquals(List.of(1, 1, 0), List.of(main.getPlaybackState(), main.getMediaItemCount(), pre.getMediaItemCount()));
            app.controller.resume();
            assertTrue(app.until(main::isPlaying, 20000));
            app.controller.pause().stop().destroy();
            assertTrue(main.isReleased() && pre.isReleased() && a.getWebView().getParent() == null
                    && shadowOf(a.getWebView()).wasDestroyCalled());
        }
    }

    @Test
    public void resumeRestartsOnlyTheEngineThatPlayed() {
        var vlc = a.getVlc();
        // The main player holds an item but never played, so resume must not start it; later only
        // VLC, which was playing, restarts.
        a.getPlayer().setMediaItem(MediaItem.fromUri("v"));
        app.controller.pause().resume();
        assertFalse(a.getPlayer().getPlayWhenReady());
        vlc.play("v", 0);
        app.controller.pause();
        assertFalse(vlc.mediaPlayer.isPlaying());
        app.controller.resume();
        assertTrue(vlc.mediaPlayer.isPlaying() && !a.getPlayer().getPlayWhenReady());
        app.controller.pause().stop().destroy();
        assertTrue(vlc.mediaPlayer == null && vlc.vlc == null && !vlc.active);
    }

    @Test
    public void screenOnOnlyWhileMainVisiblePreviewOrVlcPlays() throws Exception {
        try (LocalServer s = app.playing()) {
            assertTrue(screenOn());
            app.bridge().showPreview(s.url("/a.wav"), 0, 0, 9, 9);
            // 8 is View.GONE: a preview that plays while hidden must not keep the screen on.
            a.getPreviewView().setVisibility(8);
            app.bridge().pause();
            assertTrue(app.until(() -> a.getPreview().isPlaying() && !a.getPlayer().isPlaying(), 20000));
            assertFalse(screenOn());
            a.getVlc().play("v", 0);
            assertTrue(screenOn());
            a.getVlc().stop();
            assertFalse(screenOn());
        }
    }

    @Test
    public void diagnosticsOfPlaybackReachThePage() throws Exception {
        try (LocalServer s = app.playing()) {
            var v = AppHarness.renderer(a.getPlayer());
            v.onVideoDecoderInitialized("c2.hevc", 0, 0);
            v.onVideoInputFormatChanged(hevc.buildUpon().setAverageBitrate(8_000_000).build(), null);
            // 0 is View.VISIBLE and 8 is View.GONE: after 1250 ms the cover is gone and the audio,
            // decoder and video diags have been sent.
            assertEquals(0, a.getCover().getVisibility());
            app.run(1250);
            assertEquals(List.of(8, 3), List.of(a.getCover().getVisibility(), diags().size()));
            app.run(300);
            a.getPlayer().pause();
            a.getPlayer().play();
            // By the end the fourth diag is the surface re-attach message, followed by the first
            // frame below.
            app.run(1600);
            a.getCover().setVisibility(0);
            AppHarness.firstFrame(a.getPlayer());
            assertEquals(8, a.getCover().getVisibility());
            s.files.put("/b.wav", LocalServer.wav(60000));
            for (String url : new String[] {"/b.wav", "/a.wav"}) {
                app.bridge().play(s.url(url), false, 0);
                // Each fresh load is awaited until it plays while a.ready is still false.
                assertTrue(app.until(() -> a.getPlayer().isPlaying() && !a.ready, 20000));
                AppHarness.renderer(a.getPlayer()).onVideoInputFormatChanged(hevc, null);
                if (url.equals("/b.wav")) AppHarness.firstFrame(a.getPlayer());
                app.run(1600);
            }
            String reattached = "no picture after 1.5s: surface re-attached (video/hevc)";
            List<String> d = diags();
            assertEquals(List.of("audio audio/raw 1 ch 8000 Hz 128 kbps", "video decoder c2.hevc",
                    "video video/hevc 3840x2160 8000 kbps", reattached, "first frame"), d.subList(0, 5));
            // b.wav showed its first frame; the next fresh load without a picture gets its own re-attach.
            assertEquals(List.of("first frame", reattached), d.stream().skip(5).filter(m -> !m.matches("(audio|video) .*")).toList());
        }
    }

    @Test
    public void droppedFramesOfMainReportedAtMostEvery30s() {
        var v = AppHarness.renderer(a.getPlayer());
        SystemClock.setCurrentTimeMillis(30000);
        v.onDroppedFrames(5, 4500);
        SystemClock.setCurrentTimeMillis(40000);
        v.onDroppedFrames(3, 10000);
        SystemClock.setCurrentTimeMillis(60000);
        v.onDroppedFrames(2, 20000);
        SystemClock.setCurrentTimeMillis(99000);
        AppHarness.renderer(a.getPreview()).onDroppedFrames(9, 1);
        // At 30 s the 5 drops over 4500 ms go out as 4 s. The 3 drops at 40 s are held, and at 60
        // s, 30 s after that report, 3 + 2 = 5 go out over 10000 + 20000 ms = 30 s; the preview's
        // drops are not reported.
        assertEquals(List.of("dropped 5 video frames in 4 s (screen 60.00 Hz)",
                "dropped 5 video frames in 30 s (screen 60.00 Hz)"), diags());
    }

    @Test
    public void repeatedFormatSkippedAlsoAfterPreviewSwap() {
        var v = AppHarness.renderer(a.getPlayer());
        // The same format twice gives one diag, without kbps since no bitrate is set.
        v.onVideoInputFormatChanged(hevc, null);
        v.onVideoInputFormatChanged(hevc, null);
        AppHarness.renderer(a.getPreview()).onVideoInputFormatChanged(hevc.buildUpon().setWidth(640).build(), null);
        // After the preview becomes the main player, the same format through it still counts as a
        // repeat, and the preview's own change sent nothing.
        a.player = a.preview;
        AppHarness.renderer(a.getPlayer()).onVideoInputFormatChanged(hevc, null);
        assertEquals(List.of("video video/hevc 3840x2160"), diags());
    }
}
