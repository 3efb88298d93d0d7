/*
 * Carries the fingerprint result from MediaAction mode 1 on the UI thread and sends it to the web
 * layer as a "filehash" event with url, hash and size. The four untyped fields are cast by
 * position: mode 0 expects a PlayerBridge, a String, and the Ref holders for the hash and the
 * size, in that order.
 */
package app.player;

import android.media.AudioTrack;
import android.os.Handler;

import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;

import com.galbero.tv.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

import org.json.JSONObject;

public final class ResultPoster implements Runnable {

    /**
     * Only mode 0 has a branch; any other mode does nothing.
     */
    public final int mode;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public ResultPoster(Object first, Object second, Object third, Object fourth,
            int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        try {
            switch (this.mode) {
            case 0: {
                PlayerBridge bridge = (PlayerBridge) this.first;
                String url = (String) this.second;
                // The hash is the empty string when fingerprinting was skipped or failed. The size
                // stays 0 if the first range read failed before setting it.
                Ref.ObjectRef holder = (Ref.ObjectRef) this.third;
                Ref.LongRef size = (Ref.LongRef) this.fourth;
                MainActivity main = bridge.activity;
                JSONObject json = new JSONObject().put("url", url)
                        .put("hash", holder.element)
                        .put("size", size.element);
                Intrinsics.checkNotNullExpressionValue(json, "put(...)");
                main.sendWebEvent("filehash", json);
                return;
            }
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows checked exceptions (e.g. JSONException) without wrapping them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
