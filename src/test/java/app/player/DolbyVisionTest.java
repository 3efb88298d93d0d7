/*
 * Tests the Dolby Vision handling of the main player's video renderer and of the codec selector
 * without real media. Samples are fed as hex strings straight into onQueueInputBuffer and read
 * back, output formats are built through getMediaFormat, and the Robolectric codec list is
 * rewritten to control which decoders exist.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.media.MediaFormat;
import androidx.media3.common.C;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.decoder.DecoderInputBuffer;
import androidx.media3.exoplayer.mediacodec.MediaCodecInfo;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import com.galbero.tv.AppHarness;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HexFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DolbyVisionTest {
    DolbyVisionVideoRenderer r;
    Format.Builder dv = new Format.Builder().setSampleMimeType("video/dolby-vision");

    /**
     * Takes renderer 0 of a fresh activity's main player, pretends an HEVC decoder named c2.hevc
     * was picked by setting the private codecInfo field, and switches Dolby Vision handling on.
     */
    void renderer() {
        r = (DolbyVisionVideoRenderer) new AppHarness().activity.getPlayer().getRenderer(0);
        ReflectionHelpers.setField(r, "codecInfo", MediaCodecInfo.newInstance("c2.hevc", "video/hevc", "video/hevc", null, false, false, false, false, false));
        r.dolbyVision = true;
    }

    String queue(String hex) throws Exception {
        return queue(hex, new DecoderInputBuffer(0));
    }

    String queue(String hex, DecoderInputBuffer b) throws Exception {
        // The sample sits at the start of a 64-byte buffer, flipped so that position 0 and the
        // limit mark its bytes. Only that window is hex-encoded back, so a shrunken sample shows
        // as a shorter string.
        b.data = ByteBuffer.allocate(64).put(HexFormat.of().parseHex(hex)).flip();
        r.onQueueInputBuffer(b);
        return HexFormat.of().formatHex(b.data.array(), b.data.position(), b.data.limit());
    }

    // CodecMaxValues is visible to subclasses only.
    abstract static class Sub extends MediaCodecVideoRenderer {
        Sub() {
            super(null, null);
        }

        static MediaFormat format(DolbyVisionVideoRenderer r, String codec, Format f) {
            return r.getMediaFormat(f, codec, new CodecMaxValues(1920, 1080, 99999), 30, false, 0);
        }
    }

    @Test
    public void stripsUnits62And63ForHevcAndAddsHdrHints() throws Exception {
        renderer();
        assertEquals("000000014001000000012601bb", queue("0000014001000000017c01aa0000012601bb0000017e01cc"));
        // Profile 5 carries no colour; profile 8.4 carries its own (HLG), which stays.
        var mf = Sub.format(r, "video/hevc", dv.setCodecs("dvhe.05.06").build());
        assertEquals(MediaFormat.COLOR_STANDARD_BT2020, mf.getInteger(MediaFormat.KEY_COLOR_STANDARD));
        assertEquals(MediaFormat.COLOR_TRANSFER_ST2084, mf.getInteger(MediaFormat.KEY_COLOR_TRANSFER));
        // 2 is the value of HEVCProfileMain10, so the decoder is told plain HEVC Main10.
        assertEquals(2, mf.getInteger(MediaFormat.KEY_PROFILE));
        mf = Sub.format(r, "video/hevc", dv.setCodecs("dvhe.08.06").setColorInfo(new ColorInfo.Builder()
                .setColorSpace(C.COLOR_SPACE_BT2020).setColorTransfer(C.COLOR_TRANSFER_HLG).build()).build());
        // The stream's own HLG transfer survives because the hints fill only missing keys, while
        // the profile is overwritten all the same.
        assertEquals(MediaFormat.COLOR_TRANSFER_HLG, mf.getInteger(MediaFormat.KEY_COLOR_TRANSFER));
        assertEquals(2, mf.getInteger(MediaFormat.KEY_PROFILE));
    }

    @Test
    public void strippingAnEncryptedSampleResizesItsSubsamples() throws Exception {
        renderer();
        var b = new DecoderInputBuffer(0);
        b.setFlags(C.BUFFER_FLAG_ENCRYPTED);
        int[] clear = {11, 5, 5}, encrypted = {1, 1, 1};
        // Three subsamples: their clear plus encrypted sizes, 12 + 6 + 6 = 24, match the 24-byte
        // sample.
        b.cryptoInfo.set(3, clear, encrypted, new byte[16], new byte[16], C.CRYPTO_MODE_AES_CBC, 1, 9);
        assertEquals("000000014001000000012601bb", queue("0000014001000000017c01aa0000012601bb0000017e01cc", b));
        // After stripping, the subsamples total 6, 7 and 0 bytes, 13 in all, the length of the
        // 26-digit output; the third is emptied to zero.
        assertEquals("[6, 6, 0] [0, 1, 0]", Arrays.toString(clear) + " " + Arrays.toString(encrypted));
    }

    @Test
    public void leavesWhatItMustNotTouch() throws Exception {
        renderer();
        assertEquals("000000014001", queue("0000017c010000014001000001"));
        String plain = "aa0000014001000000012601bb";
        assertEquals(plain, queue(plain));
        // With Dolby Vision handling off, bytes pass through untouched, and no colour key is added
        // even for a dolby-vision mime.
        r.dolbyVision = false;
        assertEquals("0000017c01aa00000140", queue("0000017c01aa00000140"));
        assertFalse(Sub.format(r, "video/dolby-vision", dv.build()).containsKey(MediaFormat.KEY_COLOR_STANDARD));
    }

    @Test
    public void dolbyVisionFallsBackToHevcDecodersOnly() throws Exception {
        var s = new DolbyVisionCodecSelector();
        codec("c2.hevc", "video/hevc");
        // With only an HEVC decoder, a Dolby Vision query falls back to it, while other types get
        // nothing.
        assertEquals("[c2.hevc]", s.getDecoderInfos("video/dolby-vision", false, false).toString());
        assertEquals("[]", s.getDecoderInfos("video/avc", false, false).toString());
        codec("c2.dv", "video/dolby-vision");
        assertEquals("[c2.dv]", s.getDecoderInfos("video/dolby-vision", false, false).toString());
    }

    static void codec(String name, String mime) {
        // Resetting both the shadow codec list and media3's cached decoder lists makes each call
        // leave exactly one decoder visible.
        ShadowMediaCodecList.reset();
        MediaCodecUtil.clearDecoderInfoCache();
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(
                MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(MediaFormat.createVideoFormat(mime, 9, 9)).setColorFormats(new int[0]).build()).build());
    }
}
