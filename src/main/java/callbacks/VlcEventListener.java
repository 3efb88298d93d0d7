/*
 * Maps libVLC player events onto page events. Playing hides the cover and clears buffering,
 * Buffering reports whether the fill is under 100 percent, and LengthChanged sends the duration in
 * seconds. EndReached marks the engine ended, and errors name the media url; every other event
 * type sends nothing.
 */
package callbacks;

import android.view.View;

import app.player.VlcEngine;

import com.galbero.tv.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.videolan.libvlc.MediaPlayer;

/**
 * Hands VLC's events to the page as MainPlayerListener does ExoPlayer's, while the engine is the
 * active one. Play, pause and stop re-run the keep-screen-on check either way.
 */
public final class VlcEventListener implements MediaPlayer.EventListener {

    public final int kind;
    public final VlcEngine engine;

    public VlcEventListener(int kind, VlcEngine engine) {
        this.kind = kind;
        this.engine = engine;
    }

    @Override
    public void onEvent(MediaPlayer.Event event) {
        MainActivity activity = engine.activity;
        if (event.type == MediaPlayer.Event.Playing || event.type == MediaPlayer.Event.Paused
                || event.type == MediaPlayer.Event.Stopped) {
            activity.runOnUiThread(activity.coverHider);
        }
        if (!engine.active) return;
        try {
            switch (event.type) {
                case MediaPlayer.Event.Playing:
                    activity.getCover().setVisibility(View.GONE);
                    activity.sendWebEvent("buffering", new JSONObject().put("value", false));
                    break;
                case MediaPlayer.Event.Buffering:
                    // VLC reports a fill percentage: 55.0 sends true, and only a full 100 sends
                    // false.
                    activity.sendWebEvent("buffering", new JSONObject().put("value", event.getBuffering() < 100f));
                    break;
                case MediaPlayer.Event.LengthChanged:
                    // Length arrives in milliseconds, so 5400000 becomes 5400.0 seconds.
                    activity.sendWebEvent("meta", new JSONObject().put("duration", event.getLengthChanged() / 1000.0));
                    break;
                case MediaPlayer.Event.EndReached:
                    // The flag is set before the page hears "ended", so a call the page makes in
                    // response already sees the ended engine.
                    engine.ended = true;
                    activity.sendWebEvent("ended", new JSONObject());
                    break;
                case MediaPlayer.Event.EncounteredError:
                    activity.sendWebEvent("error", new JSONObject().put("message", "VLC: cannot play " + engine.mediaUrl));
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
