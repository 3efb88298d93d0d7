/*
 * Starts playback of a URI on either the VLC engine or the ExoPlayer pair held by MainActivity. A
 * URI whose sha256Prefix key is present in the featureEnabled preferences goes to VLC, after the
 * ExoPlayer view, the preview and frame-rate measuring are shut down. Otherwise VLC is stopped and
 * the main ExoPlayer plays the URI. If the preview player already holds the URI, the two players
 * are swapped so playback continues from the preview's buffer. Otherwise the main player is loaded
 * fresh and its prepare is deferred to PlayerCommand mode 5.
 */
package app.player;

import android.content.SharedPreferences;
import android.view.View;

import androidx.media3.common.MediaItem;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

import com.galbero.tv.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class MediaLoader implements Runnable {

    /**
     * Copied into main.seekOnResume on both paths, and also required for a warm swap.
     */
    public final boolean keepPosition;
    /**
     * Start offset in seconds. Zero or negative means the start of the media.
     */
    public final double startSeconds;
    public final PlayerBridge host;
    public final String mediaUri;

    public MediaLoader(PlayerBridge host, String mediaUri, boolean keepPosition,
            double startSeconds) {
        this.host = host;
        this.mediaUri = mediaUri;
        this.keepPosition = keepPosition;
        this.startSeconds = startSeconds;
    }

    @Override
    public final void run() {
        try {
            PlayerBridge bridge = host;
            String uri = this.mediaUri;
            boolean keepPosition = this.keepPosition;
            double startSec = this.startSeconds;
            MainActivity main = bridge.activity;
            String lookupKey = MainActivity.sha256Prefix(uri);
            if (((SharedPreferences) main.featureEnabled.getValue())
                    .contains(lookupKey)) {
                main.getPlayer().stop();
                main.getPlayer().clearMediaItems();
                main.getPlayerView().setVisibility(View.GONE);
                main.getCover().setVisibility(View.VISIBLE);
                main.seekOnResume = keepPosition;
                if (main.getPreviewView().getVisibility() == View.VISIBLE) {
                    main.getPreviewPlayer().stop();
                    main.getPreviewPlayer().clearMediaItems();
                    main.getPreviewView().setVisibility(View.GONE);
                    main.getPreviewBox().setVisibility(View.GONE);
                    main.currentTitle = null;
                }
                FrameRateMatcher matcher = main.getFrameRateSwitcher();
                matcher.measuring = false;
                // Removing the callback first leaves only one restore pending, now due 5000 ms
                // from this call.
                matcher.handler.removeCallbacks(matcher.restoreRunnable);
                matcher.handler.postDelayed(matcher.restoreRunnable,
                        5000L);
                main.getVlc().play(uri, startSec);
                return;
            }

            main.getVlc().stop();
            // The preview counts as a cache hit only while it is visible, was opened for this same
            // URI (tracked in currentTitle), and has media loaded rather than being idle.
            boolean fromCache =
                    main.getPreviewView().getVisibility() == View.VISIBLE &&
                            Intrinsics.areEqual(main.currentTitle, uri) &&
                            main.getPreviewPlayer().getPlaybackState() !=
                            Player.STATE_IDLE;
            // The preview is hidden only after fromCache is computed, because clearing
            // currentTitle first would make the check fail. On a hit the preview player keeps its
            // media so it can be swapped in.
            if (main.getPreviewView().getVisibility() == View.VISIBLE) {
                if (!fromCache) {
                    main.getPreviewPlayer().stop();
                    main.getPreviewPlayer().clearMediaItems();
                }

                main.getPreviewView().setVisibility(View.GONE);
                main.getPreviewBox().setVisibility(View.GONE);
                main.currentTitle = null;
            }

            // A warm swap reuses the hidden preload from MediaAction mode 0, which is tracked in
            // currentUrl. It needs keepPosition and never applies together with fromCache.
            boolean warm = !fromCache && keepPosition &&
                    Intrinsics.areEqual(main.currentUrl, uri) &&
                    main.getPreviewPlayer().getPlaybackState() !=
                    Player.STATE_IDLE;
            boolean swap = fromCache || warm;
            // The cover is shown while nothing is on screen yet: either a fresh load into an idle
            // main player, or a swap while the player view is still hidden.
            if (!swap && main.getPlayer().getPlaybackState() ==
                    Player.STATE_IDLE ||
                    swap && main.getPlayerView().getVisibility() !=
                    View.VISIBLE) {
                main.getCover().setVisibility(View.VISIBLE);
            }

            main.seekOnResume = keepPosition;
            main.getPlayerView().setVisibility(View.VISIBLE);
            MainActivity.disableTextTracks(main.getPlayer());
            MainActivity.disableTextTracks(main.getPreviewPlayer());
            // ready and active are reset only for a fresh load; a swap leaves them as they were.
            if (!swap) {
                main.ready = false;
                main.active = false;
            }

            if (swap) {
                // The preview player becomes the main player and the old main player becomes the
                // preview, and each view is rebound. currentUrl is cleared because the preload is
                // used up. Audio settings are applied with true to the new main player and false
                // to the demoted one.
                ExoPlayer fresh = main.getPlayer();
                ExoPlayer pre = main.getPreviewPlayer();
                main.player = pre;
                main.preview = fresh;
                main.currentUrl = null;
                main.getPlayerView().setPlayer(main.getPlayer());
                main.getPreviewView().setPlayer(main.getPreviewPlayer());
                main.applyAudioSettings(main.getPlayer(), true);
                main.applyAudioSettings(fresh, false);
                // Only the warm path seeks to the default position; a cache hit continues from
                // wherever the preview was.
                if (warm) {
                    main.getPlayer().seekToDefaultPosition();
                }

                main.getPlayer().setPlayWhenReady(true);
                // The demoted player is emptied so it no longer holds the previous stream.
                fresh.stop();
                fresh.clearMediaItems();
                // The matcher is pointed at the new main player with its sample count reset, so
                // measuring starts over for this stream.
                FrameRateMatcher matcher = main.getFrameRateSwitcher();
                ExoPlayer watch = main.getPlayer();
                matcher.handler.removeCallbacks(matcher.restoreRunnable);
                matcher.player = watch;
                matcher.sampleCount = 0;
                matcher.measuring = true;
                // A swapped-in player may already be ready, so its duration is reported at once in
                // seconds, or 0 when unknown. For example, 5400000 ms is posted as 5400.0,
                // followed by the current buffering state.
                if (main.getPlayer().getPlaybackState() == Player.STATE_READY) {
                    JSONObject dur = new JSONObject().put("duration",
                            main.getPlayer().getDuration() > 0L
                                    ? main.getPlayer().getDuration() /
                                            1000.0
                                    : 0.0);
                    Intrinsics.checkNotNullExpressionValue(dur, "put(...)");
                    main.runOnUiThread(new MessageRunnable(main, "meta", dur,
                            0));
                }

                JSONObject load = new JSONObject().put("value",
                        main.getPlayer().getPlaybackState() ==
                                Player.STATE_BUFFERING);
                Intrinsics.checkNotNullExpressionValue(load, "put(...)");
                main.runOnUiThread(new MessageRunnable(main, "buffering",
                        load, 0));
                return;
            }

            FrameRateMatcher matcher = main.getFrameRateSwitcher();
            ExoPlayer watch = main.getPlayer();
            matcher.handler.removeCallbacks(matcher.restoreRunnable);
            matcher.player = watch;
            matcher.sampleCount = 0;
            matcher.measuring = true;
            // Converts to milliseconds with truncation: 12.3456 s gives 12345 ms.
            long startMs = startSec > 0.0
                    ? (long) (startSec * 1000)
                    : 0L;
            main.getPlayer().setMediaItem(MediaItem.fromUri(uri), startMs);
            // Setting the view's player to null and back makes the view rebind to the current main
            // player.
            main.getPlayerView().setPlayer((Player) null);
            main.getPlayerView().setPlayer(main.getPlayer());
            // prepare and play are deferred to PlayerCommand mode 5, posted on the view, which
            // acts only if a media item is present.
            main.getPlayerView().post(new PlayerCommand(bridge, 5));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions (e.g. JSONException) without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
