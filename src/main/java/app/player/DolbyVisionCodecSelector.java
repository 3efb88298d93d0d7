package app.player;

import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.util.List;

/**
 * Like [MediaCodecSelector.DEFAULT] but falls back to the HEVC decoders when the device has
 * no dedicated Dolby Vision decoder advertised.
 */
public final class DolbyVisionCodecSelector implements MediaCodecSelector {
    @Override
    public List<MediaCodecInfo> getDecoderInfos(String mime, boolean requiresSecure, boolean requiresTunneling) throws MediaCodecUtil.DecoderQueryException {
        List<MediaCodecInfo> decoderInfos = MediaCodecUtil.getDecoderInfos(mime, requiresSecure, requiresTunneling);
        // Only an empty Dolby Vision result triggers the HEVC query, with the same secure and
        // tunneling flags. Other MIME types get the default list unchanged.
        return (decoderInfos.isEmpty() && mime.equals(MimeTypes.VIDEO_DOLBY_VISION)) ? MediaCodecUtil.getDecoderInfos(MimeTypes.VIDEO_H265, requiresSecure, requiresTunneling) : decoderInfos;
    }
}
