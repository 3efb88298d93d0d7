/*
 * Turns each video and audio input-format change into a one-line summary, such as "video
 * video/hevc 3840x2160 15000 kbps", and sends it to the page as a "diag" event through the
 * activity. Both callbacks funnel into report, which filters by player and by the previous message
 * held in the Ref that the listeners share.
 */
package app.player;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

import com.galbero.tv.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.internal.Ref;

/**
 * Reports each new video and audio input format of the current main player as "diag". The shared
 * reference keeps the last message across a preview swap, so a repeated one is skipped.
 */
public final class DiagnosticsListener implements AnalyticsListener {

    public final ExoPlayer player;
    public final MainActivity activity;
    public final Ref.ObjectRef lastMessage;

    public DiagnosticsListener(ExoPlayer player, MainActivity activity, Ref.ObjectRef lastMessage) {
        this.player = player;
        this.activity = activity;
        this.lastMessage = lastMessage;
    }

    @Override
    public void onVideoInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation evaluation) {
        report("video " + format.sampleMimeType + " " + format.width + "x" + format.height, format);
    }

    @Override
    public void onAudioInputFormatChanged(EventTime eventTime, Format format, DecoderReuseEvaluation evaluation) {
        report("audio " + format.sampleMimeType + " " + format.channelCount + " ch " + format.sampleRate + " Hz", format);
    }

    private void report(String text, Format format) {
        // Events from any player other than the one the activity currently returns are dropped, so
        // only the main player speaks.
        if (player != activity.getPlayer()) return;
        // Bitrate is appended only when known and positive; integer division truncates, e.g.
        // 128500 bit/s becomes "128 kbps".
        String msg = format.bitrate > 0 ? text + " " + format.bitrate / 1000 + " kbps" : text;
        if (msg.equals(lastMessage.element)) return;
        lastMessage.element = msg;
        try {
            activity.sendWebEvent("diag", new JSONObject().put("msg", msg));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
