package app.player;

import compat.MediaFormatHints;

import android.content.Context;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;

import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.FormatHolder;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Video renderer that strips NAL units of type 62 and 63 from the HEVC input buffers
 * of Dolby Vision content before they are submitted to the codec.
 */
public final class DolbyVisionVideoRenderer extends MediaCodecVideoRenderer {

    public boolean dolbyVision;

    /** Adds extra format keys when Dolby Vision content is decoded by an HEVC codec on API 29+. */
    @Override
    public final MediaFormat getMediaFormat(
            Format format,
            String codecMimeType,
            CodecMaxValues codecMaxValues,
            float codecOperatingRate,
            boolean deviceNeedsNoPostProcessWorkaround,
            int tunnelingAudioSessionId) {
        MediaFormat mf = super.getMediaFormat(
                format, codecMimeType, codecMaxValues, codecOperatingRate,
                deviceNeedsNoPostProcessWorkaround, tunnelingAudioSessionId);
        // Hints are added only for a Dolby Vision sample decoded by an HEVC codec on API 29 or
        // later; all other cases return the base format unchanged.
        if (MimeTypes.VIDEO_DOLBY_VISION.equals(format.sampleMimeType)
                && MimeTypes.VIDEO_H265.equals(codecMimeType)
                && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            MediaFormatHints.putDolbyVisionHint(mf);
            MediaFormatHints.putHevcHint(mf);
        }
        return mf;
    }

    @Override
    public final DecoderReuseEvaluation onInputFormatChanged(FormatHolder formatHolder)
            throws ExoPlaybackException {
        Format f = formatHolder.format;
        // A null format counts as not Dolby Vision. The flag is set before delegating, so buffers
        // queued afterwards see the new format's value.
        dolbyVision = f != null && MimeTypes.VIDEO_DOLBY_VISION.equals(f.sampleMimeType);
        return super.onInputFormatChanged(formatHolder);
    }

    @Override
    public final void onQueueInputBuffer(DecoderInputBuffer buffer)
            throws ExoPlaybackException {
        // The base class handles the buffer first; each early return leaves its bytes untouched.
        super.onQueueInputBuffer(buffer);

        if (!dolbyVision) return;
        MediaCodecInfo info = getCodecInfo();
        if (info == null || !MimeTypes.VIDEO_H265.equals(info.mimeType)) return;

        ByteBuffer data = buffer.data;
        if (data == null) return;

        int limit = data.limit();
        if (limit < 6) return;

        // Read the full buffer as bytes for NAL scanning.
        byte[] src = new byte[limit];
        // The whole buffer is read from 0 to the limit whatever its current position. Each early
        // return below puts the position back to 0.
        data.position(0);
        data.get(src);

        // Collect the offsets right after each 00 00 01 start code.
        ArrayList<Integer> codeStarts = new ArrayList<>();
        // For 00 00 00 01 the match is found at the second byte, so one offset is recorded per
        // start code of either length.
        for (int i = 0; i + 3 <= limit; ) {
            // Detect 3-byte start code: 00 00 01 (covers both 3-byte and 4-byte variants)
            if (src[i] == 0 && src[i + 1] == 0 && src[i + 2] == 1) {
                codeStarts.add(i + 3); // NAL type byte follows the 3-byte start code
                i += 3;
            } else {
                i++;
            }
        }

        if (codeStarts.isEmpty()) { data.position(0); return; }

        // Bytes before the first start code are not copied, so they are dropped whenever a unit is
        // removed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(limit);
        boolean changed = false;
        // Output bytes per input byte, so an encrypted sample's subsample sizes follow the rewrite.
        int[] written = buffer.isEncrypted() ? new int[limit] : null;

        for (int idx = 0; idx < codeStarts.size(); idx++) {
            int nalByteOffset = codeStarts.get(idx);
            int nextCodeOffset = (idx + 1 < codeStarts.size())
                    ? codeStarts.get(idx + 1) - 3   // minus 3 for the next start code
                    : limit;

            // Trim the leading zero byte of a following 4-byte start code
            if (idx + 1 < codeStarts.size() && nextCodeOffset > nalByteOffset
                    && src[nextCodeOffset - 1] == 0) {
                nextCodeOffset--;
            }

            // An offset equals the limit when the buffer ends in a start code; that entry produces
            // no output.
            if (nalByteOffset >= limit) continue;
            // The unit type is bits 1 to 6 of the first header byte: 0x7C gives (124 >> 1) & 0x3F
            // = 62 and 0x7E gives 63.
            int nalType = (src[nalByteOffset] >> 1) & 0x3F;

            if (nalType == 62 || nalType == 63) {
                changed = true;
            } else {
                // Kept units are written with a 4-byte start code.
                out.write(new byte[]{0, 0, 0, 1}, 0, 4);
                out.write(src, nalByteOffset, nextCodeOffset - nalByteOffset);
                if (written != null) {
                    Arrays.fill(written, nalByteOffset - 3, nextCodeOffset, 1);
                    written[nalByteOffset - 3]++;
                }
            }
        }

        // If nothing is removed, the buffer keeps its bytes exactly, including 3-byte start codes
        // and any bytes before the first start code.
        if (!changed) { data.position(0); return; }
        if (written != null) {
            // Each subsample's clear and encrypted counts become the bytes written for their ranges.
            int[][] sizes = {buffer.cryptoInfo.numBytesOfClearData, buffer.cryptoInfo.numBytesOfEncryptedData};
            for (int s = 0, at = 0; s < buffer.cryptoInfo.numSubSamples; s++) {
                for (int[] size : sizes) {
                    int end = at + size[s];
                    for (size[s] = 0; at < end; at++) size[s] += written[at];
                }
            }
        }

        byte[] result = out.toByteArray();
        data.clear();
        // Kept units that had a 3-byte start code grow by one byte, and rewritten bytes past the
        // buffer's capacity are not written.
        data.put(result, 0, Math.min(result.length, data.capacity()));
        // The flip sets the limit to the written length and the position to 0 for the codec.
        data.flip();
    }

    public DolbyVisionVideoRenderer(
            android.content.Context context,
            MediaCodecAdapter.Factory codecAdapterFactory,
            MediaCodecSelector mediaCodecSelector,
            long allowedJoiningTimeMs,
            boolean enableDecoderFallback,
            android.os.Handler eventHandler,
            VideoRendererEventListener eventListener,
            int maxDroppedFramesToNotify) {
        super(context, codecAdapterFactory, mediaCodecSelector, allowedJoiningTimeMs,
                enableDecoderFallback, eventHandler, eventListener, maxDroppedFramesToNotify);
    }
}
