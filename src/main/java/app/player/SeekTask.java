/*
 * Seeks the active engine to a position given in seconds, truncated to whole milliseconds, so
 * 90.75 s becomes 90750 ms. VLC seeks while its active flag is set and it has a media player;
 * otherwise the main ExoPlayer seeks.
 */
package app.player;

import com.galbero.tv.MainActivity;

import org.videolan.libvlc.MediaPlayer;

public final class SeekTask implements Runnable {

    public final double seconds;
    public final PlayerBridge host;

    public SeekTask(PlayerBridge host, double seconds) {
        this.host = host;
        this.seconds = seconds;
    }

    @Override
    public final void run() {
        double sec = this.seconds;
        PlayerBridge bridge = this.host;
        MainActivity main = bridge.activity;
        if (main.getVlc().active) {
            VlcEngine vlc = main.getVlc();
            if (vlc.active) {
                MediaPlayer mediaPlayer = vlc.mediaPlayer;
                if (mediaPlayer != null) {
                    mediaPlayer.setTime((long) (sec * 1000));
                }
            }
        } else {
            main.getPlayer().seekTo((long) (sec * 1000));
        }
    }
}
