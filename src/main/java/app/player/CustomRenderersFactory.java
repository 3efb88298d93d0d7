/*
 * Customizes the ExoPlayer renderer setup. Audio goes through a DefaultAudioSink with fixed
 * default capabilities, with float output and AudioTrack playback parameters turned off. The video
 * renderer list holds a single custom renderer built with the factory's own codec adapter factory.
 */
package app.player;

import android.content.Context;
import android.os.Handler;

import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.audio.AudioCapabilities;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.util.ArrayList;

public final class CustomRenderersFactory extends DefaultRenderersFactory {
    @Override
    public final AudioSink buildAudioSink(Context context, boolean z, boolean z2) {
        return new DefaultAudioSink.Builder(context).setAudioCapabilities(AudioCapabilities.DEFAULT_AUDIO_CAPABILITIES).setEnableFloatOutput(false).setEnableAudioTrackPlaybackParams(false).build();
    }

    @Override
    public final void buildVideoRenderers(Context context, int i, MediaCodecSelector mediaCodecSelector, boolean z, Handler handler, VideoRendererEventListener videoRendererEventListener, long j, ArrayList arrayList) {
        MediaCodecAdapter.Factory codecAdapterFactory = getCodecAdapterFactory();
        // Only this renderer is added, and the superclass method is not called, so no default
        // video renderers join the list.
        arrayList.add(new DolbyVisionVideoRenderer(context, codecAdapterFactory, mediaCodecSelector, j, z, handler, videoRendererEventListener, 50));
    }

    public CustomRenderersFactory(Context context) {
        super(context);
    }
}
