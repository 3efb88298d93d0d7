/*
 * Runs one playback or app command on MainActivity, selected by mode. Mode 0 clears the WebView
 * cache and the featureEnabled preferences, 1 pauses and 2 resumes the active engine, 3 unloads
 * and hides the preview, and 4 stops all playback and hides the player. Mode 5 prepares and starts
 * the main ExoPlayer when it has media, and any other value calls finishAffinity. Pause and play
 * go to VLC while its active flag is set, and otherwise to the main ExoPlayer.
 */
package app.player;

import android.content.SharedPreferences;
import android.view.View;

import com.galbero.tv.MainActivity;

import org.videolan.libvlc.MediaPlayer;

public final class PlayerCommand implements Runnable {

    public final int mode;
    public final PlayerBridge host;

    public PlayerCommand(PlayerBridge host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                PlayerBridge bridge = host;
                MainActivity main = bridge.activity;
                try {
                    // Clearing the cache is best effort; if it throws, the preferences below are
                    // still cleared.
                    main.getWebView().clearCache(true);
                } catch (Exception unused) {
                }
                ((SharedPreferences) main.featureEnabled.getValue())
                        .edit()
                        .clear()
                        .apply();
                break;
            }

            case 1: {
                PlayerBridge bridge = host;
                MainActivity main = bridge.activity;
                // While VLC is active but has no media player, the pause does nothing, and
                // ExoPlayer is not paused either.
                if (main.getVlc().active) {
                    VlcEngine vlc = main.getVlc();
                    if (vlc.active) {
                        MediaPlayer mediaPlayer = vlc.mediaPlayer;
                        if (mediaPlayer != null) {
                            mediaPlayer.pause();
                        }
                    }
                } else {
                    main.getPlayer().pause();
                }
                break;
            }

            case 2: {
                PlayerBridge bridge = host;
                MainActivity main = bridge.activity;
                if (main.getVlc().active) {
                    VlcEngine vlc = main.getVlc();
                    if (vlc.active) {
                        MediaPlayer mediaPlayer = vlc.mediaPlayer;
                        if (mediaPlayer != null) {
                            mediaPlayer.play();
                        }
                    }
                } else {
                    main.getPlayer().play();
                }
                break;
            }

            case 3: {
                PlayerBridge bridge = host;
                bridge.activity.getPreviewPlayer().stop();
                bridge.activity.getPreviewPlayer().clearMediaItems();
                MainActivity main = bridge.activity;
                // After unloading, the preview player is set back to the false audio setting,
                // matching how a demoted player is treated in MediaLoader.
                main.applyAudioSettings(main.getPreviewPlayer(), false);
                bridge.activity.getPreviewView().setVisibility(View.GONE);
                bridge.activity.getPreviewBox().setVisibility(View.GONE);
                bridge.activity.currentTitle = null;
                break;
            }

            case 4: {
                PlayerBridge bridge = host;
                // Measuring stops, and the restore runnable is rescheduled 5000 ms out after any
                // pending copy is removed, just as on MediaLoader's VLC path.
                FrameRateMatcher matcher = bridge.activity.getFrameRateSwitcher();
                matcher.measuring = false;
                matcher.handler.removeCallbacks(matcher.restoreRunnable);
                matcher.handler.postDelayed(matcher.restoreRunnable, 5000L);
                MainActivity main = bridge.activity;
                main.getVlc().stop();
                main.getPlayer().stop();
                main.getPlayer().clearMediaItems();
                main.getPlayerView().setVisibility(View.GONE);
                // Unlike MediaLoader's VLC path, the cover is hidden too, leaving neither the
                // player nor the cover on screen.
                main.getCover().setVisibility(View.GONE);
                break;
            }

            case 5: {
                PlayerBridge bridge = host;
                // Without a media item there is nothing to prepare, so the command does nothing.
                // MediaLoader posts this mode right after setMediaItem.
                if (bridge.activity.getPlayer().getMediaItemCount() > 0) {
                    MainActivity main = bridge.activity;
                    main.getPlayer().prepare();
                    bridge.activity.getPlayer().setPlayWhenReady(true);
                }
                break;
            }

            default: {
                this.host.activity.finishAffinity();
                break;
            }
        }
    }
}
