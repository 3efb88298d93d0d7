package compat;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

/**
 * Tells an HEVC decoder what a Dolby Vision stream is: colour keys are set only when missing, the
 * profile always.
 */
public final class MediaFormatHints {

    private MediaFormatHints() {}

    /** HDR colour: BT.2020 primaries with the ST 2084 (PQ) transfer. */
    public static void putDolbyVisionHint(MediaFormat format) {
        if (!format.containsKey(MediaFormat.KEY_COLOR_STANDARD)) {
            format.setInteger(MediaFormat.KEY_COLOR_STANDARD, MediaFormat.COLOR_STANDARD_BT2020);
        }
        if (!format.containsKey(MediaFormat.KEY_COLOR_TRANSFER)) {
            format.setInteger(MediaFormat.KEY_COLOR_TRANSFER, MediaFormat.COLOR_TRANSFER_ST2084);
        }
    }

    /** The HEVC Main10 profile, which the Dolby Vision base layer uses, in place of a Dolby Vision one. */
    public static void putHevcHint(MediaFormat format) {
        format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.HEVCProfileMain10);
    }
}
