/*
 * Drives PlayerBridge end to end under Robolectric. Each test builds an AppHarness around a fresh
 * MainActivity, calls bridge methods as the page would, and checks the page events the activity
 * records, the players' state and the views. Media come from an in-process LocalServer whose files
 * map serves generated WAV, Matroska and binary bodies by path. Because the test thread is the UI
 * thread, calls posted with runOnUiThread run at once; asynchronous results such as loading or
 * hashing are awaited with the harness's until polling.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.View;

import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;

import com.galbero.tv.AppHarness;
import com.galbero.tv.LocalServer;
import com.galbero.tv.MainActivity;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * JUnit builds a new instance per test method, so every test gets its own server, which
     * close() shuts after the test.
     */
    private final LocalServer server;

    public BridgeTest() throws Exception {
        server = new LocalServer();
    }

    @After
    public void close() {
        server.close();
    }

    @Test
    public void playReportsToThePageUntilTheEnd() throws Exception {
        AppHarness app = new AppHarness();
        server.files.put("/a.wav", LocalServer.wav(2000));
        app.bridge().play(server.url("/a.wav"), false, 0);
        // Waits for playback to finish instead of asserting at once; the buffering and meta events
        // are then checked from the recorded history.
        assertTrue(app.until(() -> app.last("ended") != null, 10000));
        assertTrue(app.events().stream().anyMatch(e -> e[0].equals("buffering") && e[1].toString().equals("{\"value\":true}")));
        // wav(2000) yields a 2.0 second file, as the page's meta event reports.
        assertEquals(2.0, app.last("meta").getDouble("duration"), 0.001);
        assertEquals("audio", app.last("tracks").getJSONArray("tracks").getJSONObject(0).getString("type"));
    }

    @Test
    public void transportAndQueriesActOnExoPlayer() throws Exception {
        AppHarness app = new AppHarness();
        PlayerBridge bridge = app.bridge();
        MainActivity activity = app.activity;
        server.files.put("/long.wav", LocalServer.wav(100000));
        bridge.play(server.url("/long.wav"), false, 75.5);
        // The start position is visible immediately, before any loading has run.
        assertEquals(75.5, bridge.getPosition(), 0.0);
        // Lets the looper advance so playback can begin before the first isPaused check.
        app.run(20);
        assertFalse(bridge.isPaused());
        bridge.pause();
        assertTrue(bridge.isPaused());
        // Duration is read only once the player is READY; wav(100000) gives 100.0 s.
        assertTrue(app.until(() -> activity.getPlayer().getPlaybackState() == Player.STATE_READY, 10000));
        assertEquals(100.0, bridge.getDuration(), 0.0);
        bridge.resume();
        assertFalse(bridge.isPaused());
        bridge.seek(10.25);
        assertEquals(10.25, bridge.getPosition(), 0.0);
        bridge.stop();
        assertEquals(0, activity.getPlayer().getMediaItemCount());
        assertEquals(View.GONE, activity.getPlayerView().getVisibility());
    }

    @Test
    public void badHttpStatusReachesThePageWithItsCode() throws Exception {
        AppHarness app = new AppHarness();
        app.bridge().play(server.url("/missing.wav"), false, 0);
        assertTrue(app.until(() -> app.last("error") != null, 20000));
        String message = app.last("error").getString("message");
        // LocalServer answers an unknown path with 404, and the page message pairs the ExoPlayer
        // error code name with the HTTP status at the end.
        assertTrue(message, message.startsWith("ERROR_CODE_IO_BAD_HTTP_STATUS: ") && message.endsWith(" (HTTP 404)"));
    }

    @Test
    public void tracksAreListedAndSelected() throws Exception {
        AppHarness app = new AppHarness();
        PlayerBridge bridge = app.bridge();
        server.files.put("/multi.mkv", mkv());
        bridge.play(server.url("/multi.mkv"), false, 0);
        assertTrue(app.until(() -> app.last("tracks") != null, 10000));
        JSONArray audio = new JSONArray(bridge.getAudioTracks());
        // The Matroska file below has two audio tracks; index 1 is the second, labelled "es" from
        // its "spa" language.
        assertEquals(2, audio.length());
        assertEquals("es", audio.getJSONObject(1).getString("label"));
        bridge.selectAudioTrack(1);
        app.run(200);
        assertTrue(new JSONArray(bridge.getAudioTracks()).getJSONObject(1).getBoolean("on"));
        // Id 2 names no audio track, so the previous choice stays on.
        bridge.selectAudioTrack(2);
        app.run(200);
        assertTrue(new JSONArray(bridge.getAudioTracks()).getJSONObject(1).getBoolean("on"));
        JSONObject text = new JSONArray(bridge.getTextTracks()).getJSONObject(0);
        assertEquals("fr", text.getString("lang"));
        assertFalse(text.getBoolean("on"));
        bridge.selectTextTrack(0);
        app.run(200);
        assertTrue(new JSONArray(bridge.getTextTracks()).getJSONObject(0).getBoolean("on"));
        bridge.selectTextTrack(-1);
        app.run(200);
        assertFalse(new JSONArray(bridge.getTextTracks()).getJSONObject(0).getBoolean("on"));
    }

    @Test
    public void scaleModeSetsThePlayerViewResizeMode() {
        AppHarness app = new AppHarness();
        app.bridge().setScaleMode("cover");
        // Page names map to resize modes: cover zooms, fill stretches, contain fits.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, app.activity.getPlayerView().getResizeMode());
        app.bridge().setScaleMode("fill");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FILL, app.activity.getPlayerView().getResizeMode());
        app.bridge().setScaleMode("contain");
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, app.activity.getPlayerView().getResizeMode());
    }

    @Test
    public void screenToggles() throws Exception {
        AppHarness app = new AppHarness();
        MainActivity activity = app.activity;
        // Pretends a display mode was switched and a frame-rate measurement is running, so turning
        // matching off has something to undo.
        activity.getFrameRateSwitcher().setDisplayMode(2, "test");
        activity.getFrameRateSwitcher().measuring = true;
        app.bridge().setMatchFrameRate(false);
        assertFalse(activity.getFrameRateSwitcher().measuring);
        assertEquals(0, activity.getWindow().getAttributes().preferredDisplayModeId);
        // Turning matching off also tells the page through a diag event.
        assertEquals("frame rate: background", app.last("diag").getString("msg"));
        app.bridge().setLandscape(true);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        app.bridge().setLandscape(false);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_FULL_USER, activity.getRequestedOrientation());
        app.bridge().setTransparent(true);
        assertEquals(Color.TRANSPARENT, shadowOf(activity.getWebView()).getBackgroundColor());
        app.bridge().setTransparent(false);
        assertEquals(0xFF0C0C0E, shadowOf(activity.getWebView()).getBackgroundColor());
    }

    @Test
    public void landscapeIsLeftAloneOnATv() {
        // The leanback feature must be set before AppHarness creates the activity, whose TV check
        // reads it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        AppHarness app = new AppHarness();
        int before = app.activity.getRequestedOrientation();
        app.bridge().setLandscape(true);
        assertEquals(before, app.activity.getRequestedOrientation());
    }

    @Test
    public void clearCacheEmptiesWebCacheAndFallbackStoreAndExitFinishes() {
        AppHarness app = new AppHarness();
        // featureEnabled's lazy value is the private "vlc_fallback" preferences store; one key is
        // written so that clearing it can be observed.
        SharedPreferences store = (SharedPreferences) app.activity.featureEnabled.getValue();
        store.edit().putLong("abc", 1L).apply();
        app.bridge().clearCache();
        assertTrue(shadowOf(app.activity.getWebView()).wasClearCacheCalled());
        assertTrue(app.activity.getSharedPreferences("vlc_fallback", Context.MODE_PRIVATE).getAll().isEmpty());
        assertFalse(app.activity.isFinishing());
        app.bridge().exit();
        assertTrue(app.activity.isFinishing());
    }

    @Test
    public void fileHashSumsSizeAndBothEnds() throws Exception {
        AppHarness app = new AppHarness();
        byte[] file = new byte[200 * 1024];
        // Non-zero contents, unlike the small file's zeros, so the sums below depend on which
        // bytes are read.
        for (int i = 0; i < file.length; i++) file[i] = (byte) (i * 31 + 7);
        server.files.put("/big.bin", file);
        server.files.put("/small.bin", new byte[100 * 1024]);
        // Expected hash: the file size plus the little-endian 64-bit words of the first and of the
        // last 65536 bytes, 8192 words each, summed with long wrap-around.
        long expected = file.length;
        ByteBuffer words = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 8192; i++) expected += words.getLong(i * 8) + words.getLong(file.length - 65536 + i * 8);

        JSONObject big = hash(app, server.url("/big.bin"));
        // %016x prints all 64 bits as 16 zero-padded hex digits, with negative sums in two's
        // complement.
        assertEquals(String.format("%016x", expected), big.getString("hash"));
        assertEquals(file.length, big.getLong("size"));
        JSONObject small = hash(app, server.url("/small.bin"));
        // The 100 KiB file still reports its size but gets an empty hash; so does a path the
        // server does not have.
        assertEquals("", small.getString("hash"));
        assertEquals(100 * 1024, small.getLong("size"));
        assertEquals("", hash(app, server.url("/none.bin")).getString("hash"));
    }

    private static JSONObject hash(AppHarness app, String url) throws Exception {
        app.bridge().fileHash(url);
        // fileHash answers on its own thread, so this waits for a filehash event about this url.
        // The event's JSON text escapes each '/' as '\/', hence the replace.
        assertTrue(app.until(() -> app.events().stream().anyMatch(e -> e[0].equals("filehash") && e[1].toString().contains(url.replace("/", "\\/"))), 5000));
        JSONObject last = app.last("filehash");
        assertEquals(url, last.getString("url"));
        return last;
    }

    // A Matroska file with two PCM audio tracks (eng, spa) and a text track (fra).
    private static byte[] mkv() {
        byte[] pcm = new byte[16000];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Elements nest by passing encoded children as parts; the file is one header element
        // followed by one outer element holding three children.
        out.writeBytes(el(0x1A45DFA3, el(0x4282, "matroska".getBytes())));
        out.writeBytes(el(0x18538067,
                el(0x1549A966, el(0x2AD7B1, num(1000000)), el(0x4489, ByteBuffer.allocate(8).putDouble(1000).array())),
                el(0x1654AE6B, track(1, 2, "A_PCM/INT/LIT", "eng"), track(2, 2, "A_PCM/INT/LIT", "spa"),
                        track(3, 0x11, "S_TEXT/UTF8", "fra")),
                el(0x1F43B675, el(0xE7, num(0)), el(0xA3, new byte[] {(byte) 0x81, 0, 0, (byte) 0x80}, pcm),
                        el(0xA3, new byte[] {(byte) 0x82, 0, 0, (byte) 0x80}, pcm),
                        el(0xA0, el(0xA1, new byte[] {(byte) 0x83, 0, 0, 0}, "Hi".getBytes()), el(0x9B, num(500))))));
        return out.toByteArray();
    }

    private static byte[] track(int number, int type, String codec, String language) {
        // Only audio tracks (type 2) get the nested sample-format element; the text track gets
        // none.
        byte[] audio = type == 2 ? el(0xE1, el(0xB5, ByteBuffer.allocate(8).putDouble(8000).array()), el(0x9F, num(1)),
                el(0x6264, num(16))) : new byte[0];
        return el(0xAE, el(0xD7, num(number)), el(0x73C5, num(number)), el(0x83, num(type)),
                el(0x86, codec.getBytes()), el(0x22B59C, language.getBytes()), audio);
    }

    /**
     * Numbers are always written as eight big-endian bytes, e.g. 500 as 00 00 00 00 00 00 01 f4.
     */
    private static byte[] num(long value) {
        return ByteBuffer.allocate(8).putLong(value).array();
    }

    private static byte[] el(int id, byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        ByteBuffer head = ByteBuffer.allocate(12);
        // ID bytes are emitted from the most significant non-zero byte down, so 0xE7 takes one
        // byte and 0x4282 two.
        for (int shift = 24; shift >= 0; shift -= 8) if ((id >>> shift) != 0) head.put((byte) (id >>> shift));
        // The size is always eight bytes: a 0x01 byte, then the low seven bytes of the length,
        // e.g. 8 becomes 01 00 00 00 00 00 00 08.
        head.put((byte) 1).put(ByteBuffer.allocate(8).putLong(out.size()).array(), 1, 7);
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        all.write(head.array(), 0, head.position());
        all.writeBytes(out.toByteArray());
        return all.toByteArray();
    }
}
