/*
 * Plays a URL through libVLC as an alternative engine, drawing into the activity's VLCVideoLayout.
 * The LibVLC instance and its MediaPlayer are created on the first play and reused after that.
 * stop detaches the views and hides the layout but keeps both objects. The active flag marks VLC
 * as the current engine and gates isPlaying and stop. videoLayout must be set before play or stop
 * is called.
 */
package app.player;

import android.net.Uri;

import com.galbero.tv.MainActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.LibVLC;
import org.videolan.libvlc.Media;
import org.videolan.libvlc.MediaPlayer;
import org.videolan.libvlc.util.VLCVideoLayout;

public final class VlcEngine {
    public boolean active;
    public final MainActivity activity;
    public boolean ended;
    public MediaPlayer mediaPlayer;
    public String mediaUrl;
    public LibVLC vlc;
    public VLCVideoLayout videoLayout;

    public VlcEngine(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public final boolean isPlaying() {
        MediaPlayer mediaPlayer;
        // Reports false while the engine is inactive, whatever the native player reports.
        return this.active && (mediaPlayer = this.mediaPlayer) != null && mediaPlayer.isPlaying();
    }

    public final void play(String str, double d) {
        MediaPlayer mediaPlayer = this.mediaPlayer;
        MainActivity mainActivity = this.activity;
        if (mediaPlayer == null) {
            // Network and live caching are set to 2000 ms, and HTTP reconnection is enabled.
            LibVLC libVLC = new LibVLC(mainActivity, new ArrayList<>(Arrays.asList("--network-caching=2000", "--live-caching=2000", "--http-reconnect", "--no-stats", "--audio-time-stretch")));
            this.vlc = libVLC;
            MediaPlayer mediaPlayer2 = new MediaPlayer(libVLC);
            mediaPlayer2.setEventListener(new callbacks.VlcEventListener(1, this));
            this.mediaPlayer = mediaPlayer2;
            mediaPlayer = mediaPlayer2;
        }
        if (this.vlc == null) {
            return;
        }
        this.active = true;
        this.ended = false;
        this.mediaUrl = str;
        this.videoLayout.setVisibility(0);
        try {
            // Views from an earlier play are detached first; a failure here, as when none are
            // attached, is ignored.
            mediaPlayer.detachViews();
        } catch (Exception unused) {
        }
        mediaPlayer.attachViews(this.videoLayout, null, false, false);
        Uri parse = Uri.parse(str);
        Media media = new Media(this.vlc, parse);
        // Hardware decoding is enabled but not forced.
        media.setHWDecoderEnabled(true, false);
        media.addOption(":http-user-agent=GalbeRo/1.0 (Android TV)");
        // Seconds are passed as given, e.g. 125.0 gives ":start-time=125.0"; zero or less starts
        // from the beginning.
        if (d > 0.0d) {
            media.addOption(":start-time=" + d);
        }
        mediaPlayer.setMedia(media);
        // The player holds the media after setMedia, so the local reference is released here.
        media.release();
        mediaPlayer.play();
        try {
            JSONObject put = new JSONObject().put("msg", "engine: VLC");
            mainActivity.runOnUiThread(new MessageRunnable(mainActivity, "diag", put, 0));
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public final void stop() {
        if (this.active) {
            // Cleared before the native calls, so the engine counts as inactive even if stop or
            // detach throws.
            this.active = false;
            try {
                MediaPlayer mediaPlayer = this.mediaPlayer;
                if (mediaPlayer != null) {
                    mediaPlayer.stop();
                }
                MediaPlayer mediaPlayer2 = this.mediaPlayer;
                if (mediaPlayer2 != null) {
                    mediaPlayer2.detachViews();
                }
            } catch (Exception unused) {
            }
            this.videoLayout.setVisibility(8);
        }
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
