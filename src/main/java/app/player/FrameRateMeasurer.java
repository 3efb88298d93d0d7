package app.player;

import android.media.MediaFormat;

import androidx.media3.common.Format;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.video.VideoFrameMetadataListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * VideoFrameMetadataListener implementation that uses the stream's declared
 * frame rate when there is one, and otherwise detects the real frame rate
 * by measuring the median inter-frame interval over 40 frames.
 */
public final class FrameRateMeasurer implements VideoFrameMetadataListener {

    public final FrameRateMatcher matcher;
    public final ExoPlayer player;

    public FrameRateMeasurer(FrameRateMatcher matcher, ExoPlayer player) {
        this.matcher = matcher;
        this.player = player;
    }

    /**
     * Results are posted to matcher.handler, so applyFrameRate runs on the main looper.
     */
    @Override
    public void onVideoFrameAboutToBeRendered(
            long presentationTimeUs,
            long releaseTimeNs,
            Format format,
            MediaFormat mediaFormat) {

        // Skip if not measuring or this is not the player we registered on
        if (!matcher.measuring || player != matcher.player) return;

        float knownFps = format.frameRate;
        // A declared rate above 5 fps is used at once. NO_VALUE or 5 fps and below fall back to
        // measuring 40 frames.
        if (knownFps != Format.NO_VALUE && knownFps > 5f) {
            matcher.measuring = false;
            matcher.handler.post(new FrameRateCallback(matcher, knownFps, 0));
            return;
        }

        if (matcher.sampleCount < matcher.frameTimes.length) {
            matcher.frameTimes[matcher.sampleCount++] = presentationTimeUs;
        }
        if (matcher.sampleCount < matcher.frameTimes.length) return;

        matcher.measuring = false;

        // Compute median inter-frame interval (µs), discarding obvious outliers
        long[] intervals = new long[matcher.frameTimes.length - 1];
        for (int i = 0; i < intervals.length; i++) {
            intervals[i] = matcher.frameTimes[i + 1] - matcher.frameTimes[i];
        }
        List<Long> candidates = new ArrayList<>();
        for (long iv : intervals) {
            // Keep intervals in range equivalent to ~200 fps down to ~17 fps
            if (iv >= 5_000L && iv <= 60_000L) {
                candidates.add(iv);
            }
        }
        // With fewer than 10 usable intervals out of 39, no rate is reported and measuring stays
        // off.
        if (candidates.size() < 10) return;  // not enough valid samples

        List<Long> sorted = new ArrayList<>(candidates);
        Collections.sort(sorted);
        // This takes the upper middle for an even count. At 23.976 fps it is about 41,708 µs.
        float measured = sorted.get(sorted.size() / 2);

        matcher.handler.post(new FrameRateCallback(matcher, measured, 1));
    }
}
