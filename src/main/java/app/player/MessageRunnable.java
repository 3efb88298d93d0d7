package app.player;

import android.content.Context;

import androidx.emoji2.text.j_2;
import androidx.media3.common.Format;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.DecoderReuseEvaluation;
import androidx.media3.exoplayer.audio.AudioRendererEventListener;
import androidx.media3.exoplayer.drm.DrmSessionEventListener;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.preload.BasePreloadManager;
import androidx.media3.exoplayer.source.preload.PreloadException;

import com.galbero.tv.MainActivity;

import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;

/**
 * Runs one of several dispatches chosen by kind. Receiver, payload and extra must hold the types
 * that kind's branch casts them to, or run throws ClassCastException.
 */
public final class MessageRunnable implements Runnable {
    public final int kind;
    public final Object payload;
    public final Object receiver;
    public final Object extra;

    public MessageRunnable(Object receiver, Object payload, Object extra, int kind) {
        this.kind = kind;
        this.receiver = receiver;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public void run() {
        switch (kind) {
            // JSONObject.quote turns both the event name and the data into JS string literals, so
            // quotes or newlines in them cannot break the evaluated script.
            case 0:
                // Calls the page's event handler, if the page has installed one.
                ((MainActivity) receiver).getWebView().evaluateJavascript("window.__galbeRoEvent && window.__galbeRoEvent("
                        + JSONObject.quote((String) payload) + ", " + JSONObject.quote(((JSONObject) extra).toString())
                        + ")", null);
                break;
            case 1: {
                support.AssetPathHandler loader = (support.AssetPathHandler) receiver;
                startup.InitCallback callback = (startup.InitCallback) payload;
                ThreadPoolExecutor executor = (ThreadPoolExecutor) extra;
                // Any failure, including a missing font config, goes to the callback and shuts the
                // executor down, so no branch leaves it running after an error.
                try {
                    androidx.emoji2.text.g_2 config = android.support.v4.media.session.a_2.u((Context) loader.context);
                    if (config == null) {
                        throw new RuntimeException("EmojiCompat font provider not available on this device.");
                    }
                    androidx.emoji2.text.q_2 metadataLoader = (androidx.emoji2.text.q_2) (j_2) config.b;
                    // The executor is set under the loader's own lock object, and before loading
                    // starts on the next line.
                    synchronized (metadataLoader.d_2) {
                        metadataLoader.f = executor;
                    }
                    ((j_2) config.b).u(new androidx.emoji2.text.l_2(callback, executor));
                } catch (Throwable e) {
                    callback.onFailed(e);
                    executor.shutdown();
                }
                break;
            }

            case 2:
                Util.a((tasks.TaskHandler) this.receiver, (Runnable) this.payload, extra);
                break;

            case 3:

                Util.c(((tasks.TaskSource) this.receiver), (tasks.TaskHandler) this.payload, (tasks.TaskQueue) extra);

                break;

            case 4: 
                AudioRendererEventListener.EventDispatcher.h(((AudioRendererEventListener.EventDispatcher) receiver), (Format) payload, (DecoderReuseEvaluation) extra);
                break;

            case 5:
                DrmSessionEventListener.EventDispatcher.e((DrmSessionEventListener.EventDispatcher) receiver, (DrmSessionEventListener) payload, (Exception) extra);
                break;
        
            // Every kind other than 0 to 5 ends up here.
            default:
                BasePreloadManager.c((BasePreloadManager) receiver, (PreloadException) payload, (MediaSource) extra);
                break;
        }
    }
}
