package com.galbero.tv;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import app.player.PlayerBridge;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/** Starts MainActivity as Android would and reads what the app tells its page. */
public final class AppHarness {
    public final MainActivity activity;
    public final ActivityController<MainActivity> controller;

    public AppHarness() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Has the page play silence, /a.wav of the returned server, until it plays. */
    public LocalServer playing() throws java.io.IOException {
        LocalServer server = new LocalServer();
        server.files.put("/a.wav", LocalServer.wav(60000));
        bridge().play(server.url("/a.wav"), false, 0);
        if (!until(() -> activity.getPlayer().isPlaying(), 20000)) throw new AssertionError("not playing");
        return server;
    }

    /** What the player's own video renderer calls with its events. */
    public static VideoRendererEventListener renderer(ExoPlayer player) {
        return ReflectionHelpers.getField(player, "componentListener");
    }

    /** What ExoPlayer does when its video renderer shows the first frame on the player's output. */
    public static void firstFrame(ExoPlayer player) {
        renderer(player).onRenderedFirstFrame(ReflectionHelpers.getField(player, "videoOutput"), 0);
    }

    /** The object the page reaches as window.AxoAndroid. */
    public PlayerBridge bridge() {
        return (PlayerBridge) shadowOf(activity.getWebView()).getJavascriptInterface("AxoAndroid");
    }

    /** Hands a request to the WebViewClient that MainActivity installed, as the WebView would. */
    public WebResourceResponse request(String method, String url) {
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        return activity.getWebView().getWebViewClient().shouldInterceptRequest(activity.getWebView(), request);
    }

    /** Every event sent to the page's hook so far, as [name, data] pairs. */
    public List<Object[]> events() {
        List<Object[]> events = new ArrayList<>();
        String hook = "window.__galbeRoEvent(";
        for (String script : ((RecordingWebView) Shadow.extract(activity.getWebView())).scripts) {
            int at = script.lastIndexOf(hook);
            if (at < 0) continue;
            try {
                JSONArray args = new JSONArray("[" + script.substring(at + hook.length(), script.length() - 1) + "]");
                events.add(new Object[] {args.getString(0), new JSONObject(args.getString(1))});
            } catch (JSONException e) {
                throw new IllegalStateException(script, e);
            }
        }
        return events;
    }

    /** The data of the last event of that name, or null. */
    public JSONObject last(String name) {
        JSONObject found = null;
        for (Object[] event : events()) if (event[0].equals(name)) found = (JSONObject) event[1];
        return found;
    }

    /** Advances the main looper's clock by ms, letting the players' threads keep up. */
    public void run(long ms) {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /** Runs the looper until condition holds, for at most ms of its clock. */
    public boolean until(BooleanSupplier condition, long ms) {
        for (long t = 0; t < ms && !condition.getAsBoolean(); t += 100) run(100);
        return condition.getAsBoolean();
    }
}
