/*
 * Caps the shadow's playback head at the number of frames real time allows since the first play(),
 * at the track's sample rate.
 */
package com.galbero.tv;

import android.media.AudioTrack;

import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowAudioTrack;

/** Plays what was written at real speed, not at once. */
@Implements(AudioTrack.class)
public class RealTimeAudioTrack extends ShadowAudioTrack {
    @RealObject AudioTrack track;
    long start = Long.MAX_VALUE;

    @Implementation
    protected void play() {
        super.play();
        start = Math.min(start, System.nanoTime());
    }

    @Implementation
    protected int getPlaybackHeadPosition() {
        // At 8000 Hz, 500 ms after play gives 500000 µs × 8000 / 1000000 = 4000 frames.
        long frames = Math.max(0, System.nanoTime() - start) / 1000 * track.getSampleRate() / 1000000;
        return (int) Math.min(super.getPlaybackHeadPosition(), frames);
    }
}
