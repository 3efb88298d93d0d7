/*
 * Runs one of three jobs for the player bridge, chosen by mode. Mode 0 loads a URL into the
 * preview player without starting it. Mode 1 fingerprints a remote file from its first and last 64
 * KiB and hands the result to the UI thread through ResultPoster. Any other mode applies a scaling
 * name ("cover", "fill", anything else meaning fit) to both the VLC engine and the player view.
 * The value field is a URL in the first two modes and the scaling name in the last.
 */
package app.player;

import android.view.View;

import androidx.media3.common.MediaItem;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.galbero.tv.MainActivity;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import org.videolan.libvlc.MediaPlayer;

public final class MediaAction implements Runnable {

    public final int mode;
    /**
     * Read according to mode: a media URL for modes 0 and 1, and a scaling name for every other
     * mode.
     */
    public final String value;
    public final PlayerBridge host;

    public MediaAction(PlayerBridge host, String value, int mode) {
        this.mode = mode;
        this.host = host;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                PlayerBridge bridge = host;
                String url = this.value;
                MainActivity main = bridge.activity;
                PlayerView pv = main.getPreviewView();
                // The request is ignored while the preview view is showing, so the visible preview
                // is never replaced under the user.
                if (pv.getVisibility() == View.VISIBLE) {
                    break;
                }

                // Only a changed URL resets the preview player, so repeating the same URL keeps
                // the item already prepared. The player is prepared but left paused, which lets it
                // buffer ahead without playing.
                if (!Intrinsics.areEqual(main.currentUrl, url)) {
                    main.currentUrl = url;
                    main.getPreviewPlayer()
                            .setMediaItem(MediaItem.fromUri(url));
                    main.getPreviewPlayer().prepare();
                    main.getPreviewPlayer().setPlayWhenReady(false);
                }
                break;
            }

            case 1: {
                PlayerBridge bridge = host;
                String url = this.value;
                // The results sit in Ref holders so ResultPoster can read whatever was set before
                // a failure. The hash stays the empty string unless both reads succeed.
                Ref.ObjectRef holder = new Ref.ObjectRef();
                holder.element = "";
                Ref.LongRef size = new Ref.LongRef();
                try {
                    // The range is inclusive, 0 to 65535, which is 65536 bytes. Its second is
                    // what gets posted as size.
                    Pair headRange = PlayerBridge.fetchRange(bridge, url, 0L, 65535L);
                    byte[] head = (byte[]) headRange.getFirst();
                    size.element = ((Number) headRange.getSecond()).longValue();
                    // Fingerprinting needs a file of at least 128 KiB and a full 64 KiB first
                    // read; otherwise the size is still reported but the hash stays empty. For
                    // example, a 100000-byte file posts size 100000 with an empty hash.
                    if (size.element >= 131072L && head.length == 65536) {
                        Pair tailRange = PlayerBridge.fetchRange(bridge, url,
                                size.element - 65536, size.element - 1L);
                        byte[] tail = (byte[]) tailRange.getFirst();
                        if (tail.length == 65536) {
                            // The hash starts at the file size and adds every 8-byte little-endian
                            // word of both blocks, with long addition wrapping on overflow. 8192
                            // words of 8 bytes cover each 65536-byte block exactly.
                            long hash = size.element;
                            for (byte[] region : ArraysKt.asList(new byte[][] {
                                    head, tail})) {
                                ByteBuffer buf =
                                        ByteBuffer.wrap(region).order(
                                                ByteOrder.LITTLE_ENDIAN);
                                for (int i = 0;
                                        i < 8192;
                                        ++i) {
                                    hash += buf.getLong();
                                }
                            }

                            // Formatted as 16 zero-padded lowercase hex digits. A negative sum
                            // prints as its two's-complement bits, so -1 gives ffffffffffffffff.
                            holder.element =
                                    String.format("%016x", Arrays.copyOf(new Object[] {
                                            Long.valueOf(hash)}, 1));
                        }
                    }
                } catch (Exception unused) {
                }
                // Because every exception above is swallowed, a result is still posted after a
                // failed read, carrying whatever hash and size had been set by then.
                bridge.activity.runOnUiThread(new ResultPoster(bridge, url,
                        holder, size, 0));
                break;
            }

            default: {
                PlayerBridge bridge = host;
                String mode = this.value;
                VlcEngine vlcEngine = bridge.activity.getVlc();
                // Throws if the scaling name is null, before either engine is changed.
                Intrinsics.checkNotNullParameter(mode, "mode");
                MediaPlayer mediaPlayer = vlcEngine.mediaPlayer;
                // VLC's scale is set only when its media player exists, while the ExoPlayer view
                // below is always updated. Both use the same mapping: cover fills the screen, fill
                // stretches, and anything else fits.
                if (mediaPlayer != null) {
                    MediaPlayer.ScaleType scaleType;
                    if (mode.equals("cover")) {
                        scaleType = MediaPlayer.ScaleType.SURFACE_FIT_SCREEN;
                    } else if (mode.equals("fill")) {
                        scaleType = MediaPlayer.ScaleType.SURFACE_FILL;
                    } else {
                        scaleType = MediaPlayer.ScaleType.SURFACE_BEST_FIT;
                    }
                    mediaPlayer.setVideoScale(scaleType);
                }
                int resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT;
                if (mode.equals("cover")) {
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
                } else if (mode.equals("fill")) {
                    resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL;
                }
                bridge.activity.getPlayerView().setResizeMode(resizeMode);
                break;
            }
        }
    }
}
