package app.player;

import androidx.media3.common.Player;

import com.galbero.tv.MainActivity;

/** Re-runs the keep-screen-on check whenever either player starts or stops playing. */
public final class PlayerUiListener implements Player.Listener {

    public final MainActivity activity;

    public PlayerUiListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
        activity.runOnUiThread(activity.coverHider);
    }
}
