/*
 * Forwards main ExoPlayer events to the activity's web layer as named JSON events and drives the
 * fallback to the VLC engine. Each callback first checks that its player is still the activity's
 * current player, so events from a replaced player are dropped. State changes become buffering,
 * ended and meta events, and tracks, video size and the first frame get events of their own.
 * Errors either restart a live stream, hand the current URI to VLC after recording it in a
 * preferences store, or are reported as an error event.
 */
package app.player;

import android.content.SharedPreferences;
import android.os.Build;

import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.datasource.HttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;

import com.galbero.tv.MainActivity;

import java.security.NoSuchAlgorithmException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MainPlayerListener implements Player.Listener {
    public final ExoPlayer player;
    public final MainActivity activity;

    public MainPlayerListener(ExoPlayer exoPlayer, MainActivity mainActivity) {
        this.player = exoPlayer;
        this.activity = mainActivity;
    }

    @Override
    public final void onIsPlayingChanged(boolean z) {
        // Acts only when playback starts. It schedules two delayed runnables on the WebView's
        // thread: mode 0 after 1.2 s and mode 1 after 1.5 s.
        if (this.player == this.activity.getPlayer() && z) {
            this.activity.getWebView().postDelayed(new DelayedPlaybackRunnable(this.player, this.activity, 0), 1200L);
            this.activity.getWebView().postDelayed(new DelayedPlaybackRunnable(this.player, this.activity, 1), 1500L);
        }
    }

    @Override
    public final void onPlaybackStateChanged(int i) {
        try {
            if (this.player == this.activity.getPlayer()) {
                // Sent on every state change, so the value is true in STATE_BUFFERING and false
                // once the player leaves it.
                JSONObject put = new JSONObject().put("value", i == 2);
                this.activity.sendWebEvent("buffering", put);
                if (i == 4) {
                    this.activity.sendWebEvent("ended", new JSONObject());
                }
                // Idle with an empty playlist means playback was cleared, so both the player view
                // and the cover are set to GONE.
                if (i == 1 && this.activity.getPlayer().getMediaItemCount() == 0) {
                    this.activity.getPlayerView().setVisibility(8);
                    this.activity.getCover().setVisibility(8);
                }
                if (i == 3) {
                    // Duration arrives in milliseconds and is sent in seconds, e.g. 90500 becomes
                    // 90.5.
                    JSONObject put2 = new JSONObject().put("duration", this.activity.getPlayer().getDuration() / 1000.0d);
                    this.activity.sendWebEvent("meta", put2);
                }
            }
        } catch (JSONException e) {
            // JSONObject.put throws only for non-finite doubles; the checked exception is rethrown
            // unchecked because listener methods cannot declare it.
            throw sneakyThrow(e);
        }
    }

    @Override
    public final void onPlayerError(PlaybackException playbackException) {
        try {
            String str;
            // Fell behind the live window: restart from the default position.
            if (this.player == this.activity.getPlayer() && playbackException.errorCode == 1002) {
                this.activity.getPlayer().seekToDefaultPosition();
                this.activity.getPlayer().prepare();
                return;
            }
            // The fallback is skipped while VLC is active, so an error then falls through to the
            // error report below.
            if (this.player == this.activity.getPlayer() && !this.activity.getVlc().active) {
                int i = playbackException.errorCode;
                // Parsing, decoding and audio track errors hand playback over to VLC.
                if (3000 <= i && i < 6000) {
                    MediaItem currentMediaItem = this.activity.getPlayer().getCurrentMediaItem();
                    String url = null;
                    if (currentMediaItem != null && currentMediaItem.localConfiguration != null
                            && currentMediaItem.localConfiguration.uri != null) {
                        url = currentMediaItem.localConfiguration.uri.toString();
                    }
                    if (url != null) {
                        // With seekOnResume set, VLC starts from 0; otherwise it starts from the
                        // current position, e.g. 125000 ms gives 125.0 s.
                        double resumeSeconds = this.activity.seekOnResume ? 0.0d : this.activity.getPlayer().getCurrentPosition() / 1000.0d;
                        JSONObject put = new JSONObject().put("msg", "ExoPlayer " + playbackException.getErrorCodeName() + ": switching to VLC");
                        this.activity.runOnUiThread(new MessageRunnable(this.activity, "diag", put, 0));
                        SharedPreferences.Editor edit = ((SharedPreferences) this.activity.featureEnabled.getValue()).edit();
                        // Keeps the store bounded by clearing it once it holds more than 400
                        // entries. SharedPreferences applies clear before the puts of the same
                        // edit, so the new timestamp, keyed by the URL's hash prefix, is kept.
                        if (((SharedPreferences) this.activity.featureEnabled.getValue()).getAll().size() > 400) {
                            edit.clear();
                        }
                        edit.putLong(MainActivity.sha256Prefix(url), System.currentTimeMillis()).apply();
                        // ExoPlayer is stopped and emptied before VLC starts, and the cover is
                        // shown in place of the hidden player view.
                        this.activity.getPlayer().stop();
                        this.activity.getPlayer().clearMediaItems();
                        this.activity.getPlayerView().setVisibility(8);
                        this.activity.getCover().setVisibility(0);
                        this.activity.getVlc().play(url, resumeSeconds);
                        // Returning here means no error event is sent for a handled fallback.
                        return;
                    }
                }
            }
            if (this.player == this.activity.getPlayer()) {
                Throwable cause = playbackException;
                // Walks the cause chain for the first HTTP response-code error. str is reset on
                // each pass, so it stays empty when none is found; a 404 gives " (HTTP 404)".
                while (true) {
                    str = "";
                    if (cause == null) {
                        break;
                    }
                    if (cause instanceof HttpDataSource.InvalidResponseCodeException) {
                        str = " (HTTP " + ((HttpDataSource.InvalidResponseCodeException) cause).responseCode + ")";
                        break;
                    }
                    cause = cause.getCause();
                }
                String message = playbackException.getMessage();
                if (message == null) {
                    message = "";
                }
                // The message reads like "CODE_NAME: text (HTTP 404)", with empty text when the
                // exception has no message.
                JSONObject put2 = new JSONObject().put("message", playbackException.getErrorCodeName() + ": " + message + str);
                this.activity.runOnUiThread(new MessageRunnable(this.activity, "error", put2, 0));
            }
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public final void onRenderedFirstFrame() {
        try {
            if (this.player == this.activity.getPlayer()) {
                this.activity.getCover().setVisibility(8);
                // The cover is hidden only once a frame is on screen, and the activity is marked
                // ready at that point.
                this.activity.ready = true;
                JSONObject put = new JSONObject().put("msg", "first frame");
                this.activity.sendWebEvent("diag", put);
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public final void onTracksChanged(Tracks tracks) {
        try {
            if (this.player == this.activity.getPlayer()) {
                // Flattens all groups into one array with one object per track. Type codes 2, 1
                // and 3 map to video, audio and text, and a null mime, codecs or language becomes
                // an empty string. Width and height are copied as given.
                JSONArray tracksJson = new JSONArray();
                Iterator<Tracks.Group> it = tracks.getGroups().iterator();
                while (it.hasNext()) {
                    Tracks.Group next = it.next();
                    int i = next.length;
                    for (int i2 = 0; i2 < i; i2++) {
                        Format trackFormat = next.getTrackFormat(i2);
                        JSONObject put = new JSONObject().put("type", next.getType() == 2 ? "video" : next.getType() == 1 ? "audio" : next.getType() == 3 ? "text" : "other");
                        String str = trackFormat.sampleMimeType;
                        if (str == null) {
                            str = "";
                        }
                        JSONObject put2 = put.put("mime", str);
                        String codecs = trackFormat.codecs;
                        if (codecs == null) {
                            codecs = "";
                        }
                        tracksJson.put(put2.put("codecs", codecs).put("w", trackFormat.width).put("h", trackFormat.height).put("lang", trackFormat.language != null ? trackFormat.language : "").put("supported", next.isTrackSupported(i2)).put("selected", next.isTrackSelected(i2)));
                    }
                }
                // The device label joins the manufacturer, model and Android release.
                JSONObject put3 = new JSONObject().put("tracks", tracksJson).put("device", Build.MANUFACTURER + " " + Build.MODEL + " · Android " + Build.VERSION.RELEASE);
                this.activity.runOnUiThread(new MessageRunnable(this.activity, "tracks", put3, 0));
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public final void onVideoSizeChanged(VideoSize videoSize) {
        try {
            // A zero width or height, as in an unknown size, sends nothing.
            if (this.player == this.activity.getPlayer() && videoSize.width > 0 && videoSize.height > 0) {
                JSONObject put = new JSONObject().put("w", videoSize.width).put("h", videoSize.height).put("par", videoSize.pixelWidthHeightRatio);
                this.activity.sendWebEvent("videosize", put);
            }
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
