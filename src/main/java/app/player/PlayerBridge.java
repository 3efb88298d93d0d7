/*
 * Exposes the page's playback controls as JavaScript-callable methods and turns each call into a
 * small runnable posted to the activity's UI thread, where the players and views are touched.
 * Commands return at once; the getters go through query, which blocks the calling bridge thread on
 * a FutureTask until the UI thread has produced the answer. fileHash alone runs on a thread of its
 * own, because it waits on the network; fetchRange reads byte ranges through the activity's shared
 * HTTP client.
 */
package app.player;

import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.galbero.tv.MainActivity;


import java.io.IOException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import kotlin.Pair;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.Request;
import okhttp3.Response;

/**
 * The page's bridge, window.AxoAndroid. Each call hands its work to the runnable that does it, on
 * the UI thread; queries wait there for their answer.
 */
public final class PlayerBridge {
    public final MainActivity activity;

    public PlayerBridge(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void play(String url, boolean keepPosition, double startSeconds) {
        activity.runOnUiThread(new MediaLoader(this, url, keepPosition, startSeconds));
    }

    @JavascriptInterface
    public void preload(String url) {
        activity.runOnUiThread(new MediaAction(this, url, 0));
    }

    // Fetches two ranges over the network, so it runs off the UI thread; MediaAction posts the result.
    @JavascriptInterface
    public void fileHash(String url) {
        new Thread(new MediaAction(this, url, 1), "filehash").start();
    }

    @JavascriptInterface
    public void setScaleMode(String mode) {
        activity.runOnUiThread(new MediaAction(this, mode, 2));
    }

    @JavascriptInterface
    public void clearCache() {
        activity.runOnUiThread(new PlayerCommand(this, 0));
    }

    @JavascriptInterface
    public void pause() {
        activity.runOnUiThread(new PlayerCommand(this, 1));
    }

    @JavascriptInterface
    public void resume() {
        activity.runOnUiThread(new PlayerCommand(this, 2));
    }

    @JavascriptInterface
    public void closePreview() {
        activity.runOnUiThread(new PlayerCommand(this, 3));
    }

    @JavascriptInterface
    public void stop() {
        activity.runOnUiThread(new PlayerCommand(this, 4));
    }

    @JavascriptInterface
    public void exit() {
        activity.runOnUiThread(new PlayerCommand(this, 6));
    }

    @JavascriptInterface
    public void seek(double seconds) {
        activity.runOnUiThread(new SeekTask(this, seconds));
    }

    @JavascriptInterface
    public void selectAudioTrack(int id) {
        activity.runOnUiThread(new TrackSelector(this, id));
    }

    @JavascriptInterface
    public void selectTextTrack(int id) {
        // Same runnable class as selectAudioTrack; only the swapped constructor argument order
        // tells the text selection apart, so keep that order when editing either call.
        activity.runOnUiThread(new TrackSelector(id, this));
    }

    @JavascriptInterface
    public String getAudioTracks() {
        return (String) query(0);
    }

    @JavascriptInterface
    public double getPosition() {
        return (Double) query(1);
    }

    @JavascriptInterface
    public double getDuration() {
        return (Double) query(2);
    }

    @JavascriptInterface
    public boolean isPaused() {
        return (Boolean) query(3);
    }

    @JavascriptInterface
    public String getTextTracks() {
        return (String) query(4);
    }

    @JavascriptInterface
    public void setPreviewAudible(boolean audible) {
        activity.runOnUiThread(new UiAction(0, this, audible));
    }

    @JavascriptInterface
    public void setMatchFrameRate(boolean match) {
        activity.runOnUiThread(new UiAction(1, this, match));
    }

    @JavascriptInterface
    public void setLandscape(boolean landscape) {
        activity.runOnUiThread(new UiAction(2, this, landscape));
    }

    @JavascriptInterface
    public void setTransparent(boolean transparent) {
        activity.runOnUiThread(new UiAction(3, this, transparent));
    }

    /**
     * Shows the muted preview of url in the box at the page's rect (CSS px). The box stays off
     * screen until PreviewPlayerListener sees the first frame; a preview already on screen stays.
     */
    @JavascriptInterface
    public void showPreview(String url, double x, double y, double width, double height) {
        // All layout and player work happens on the UI thread. Page coordinates are CSS pixels
        // scaled by display density, so with density 2.0 a rect at x=10, width=320 becomes
        // leftMargin 20 and width 640.
        activity.runOnUiThread(() -> {
            float density = activity.getResources().getDisplayMetrics().density;
            FrameLayout.LayoutParams box = new FrameLayout.LayoutParams((int) (width * density), (int) (height * density));
            box.leftMargin = (int) (x * density);
            box.topMargin = (int) (y * density);
            activity.getPreviewBox().setLayoutParams(box);
            activity.currentTitle = url;
            ExoPlayer preview = activity.getPreviewPlayer();
            // A url that the preview player already holds (preloaded or shown) is played as it is.
            boolean holds = Intrinsics.areEqual(activity.currentUrl, url) && preview.getPlaybackState() != Player.STATE_IDLE;
            // onScreen means the same preview is already visible and slid into place; only then is
            // the current translation kept.
            boolean onScreen = holds && activity.getPreviewView().getVisibility() == View.VISIBLE
                    && activity.getPreviewBox().getTranslationX() == 0;
            // Only a new url resets the media item and prepares, so a preloaded buffer is reused
            // instead of reloaded.
            if (!holds) {
                activity.currentUrl = url;
                preview.setMediaItem(MediaItem.fromUri(url));
                preview.prepare();
            }
            activity.applyAudioSettings(preview, false);
            preview.play();
            activity.getPreviewView().setVisibility(View.VISIBLE);
            // Off screen until PreviewPlayerListener's first frame, unless that frame is already shown.
            if (!onScreen) activity.getPreviewBox().setTranslationX(-(box.leftMargin + box.width));
            // The translation set above, -(20 + 640) = -660 in the example, moves the whole box
            // past the left edge, so making it visible shows nothing yet.
            activity.getPreviewBox().setVisibility(View.VISIBLE);
        });
    }

    /** GETs bytes first..last of url: (body, total size from Content-Range, else Content-Length). */
    public static Pair fetchRange(PlayerBridge bridge, String url, long first, long last) throws IOException {
        // Sends an inclusive byte range, e.g. bytes=0-65535 for the first 64 KiB.
        Request.Builder request = new Request.Builder();
        request.url(url);
        request.header("Range", "bytes=" + first + "-" + last);
        Response response = bridge.activity.httpClient.newCall(request.build()).execute();
        try {
            // Non-2xx answers become an IOException carrying the status code, e.g. "HTTP 404", and
            // no body is read.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            byte[] body = response.body().source().readByteArray();
            String range = response.header("Content-Range");
            // Content-Range ends in the full size, so "bytes 0-65535/204800" gives 204800. A
            // server that ignores Range answers with the whole file, and its Content-Length is
            // then the full size too. With neither header, the body length is used.
            String total = range != null ? range.substring(range.lastIndexOf('/') + 1)
                    : response.header("Content-Length");
            return new Pair(body, total != null ? Long.parseLong(total) : body.length);
        } finally {
            response.close();
        }
    }

    // Runs a TrackInfoQuery on the UI thread and waits for its answer.
    private Object query(int mode) {
        // The FutureTask wraps the TrackInfoQuery so its result or exception can be handed back
        // across threads.
        FutureTask<Object> task = new FutureTask<>(new TrackInfoQuery(this, mode)::invoke);
        activity.runOnUiThread(task);
        try {
            // From a bridge thread this blocks until the UI thread runs the task; on the UI thread
            // itself runOnUiThread runs it at once, so get() returns without waiting.
            return task.get();
        } catch (ExecutionException e) {
            // An exception thrown inside the query is unwrapped and rethrown unchecked, since the
            // bridge methods declare none.
            throw new IllegalStateException(e.getCause());
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get() cleared before failing the call.
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }
}
