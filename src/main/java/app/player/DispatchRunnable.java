package app.player;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Trace;
import android.view.View;
import android.view.WindowManager;

import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.source.preload.DefaultPreloadManager;

import com.galbero.tv.MainActivity;

import emoji.FontFetcher;
import emoji.LoadCallback;
import fonts.FontResult;
import graphics.TypefaceFactory;
import tasks.MessageRunnable;
import ui.BaseActivity;
import ui.DeferredTask;
import widget.PendingTarget;

import java.nio.MappedByteBuffer;

/**
 * Runnable that performs one of several small actions on a target; the kind
 * selects the action.
 */
public final class DispatchRunnable implements Runnable {

    /**
     * The target must have the type that the selected branch casts to.
     */
    public final int kind;
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            // Mode id 0 also makes setDisplayMode reset lastFrameRate.
            // FrameRateMatcher.restoreRunnable uses this kind.
            case 0 /* restore the default display mode */:
                ((FrameRateMatcher) target).setDisplayMode(0, "restore");
                return;
            case 1 /* keep the screen on while something plays */:
                {
                    MainActivity activity = (MainActivity) target;
                    // A preview that is playing but not visible does not keep the screen on.
                    boolean keepOn = activity.getPlayer().isPlaying()
                            || activity.getVlc().isActive()
                            || (activity.getPreviewPlayer().isPlaying()
                                && activity.getPreviewView().getVisibility() == View.VISIBLE);
                    if (keepOn) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    return;
                }
            case 2 /* invalidateOptionsMenu */:
                ((BaseActivity) target).invalidateOptionsMenu();
                return;
            case 3 /* run the pending action once */:
                {
                    androidx.activity.g_2 owner = (androidx.activity.g_2) target;
                    Runnable act = owner.b;
                    // The action runs at most once. It is cleared only after it returns, so an
                    // action that throws stays set.
                    if (act != null) {
                        act.run();
                        owner.b = null;
                    }
                    return;
                }
            case 4:
                DeferredTask.execute((DeferredTask) target);
                return;
            case 5 /* recreate() the Activity in place */:
                {
                    Activity activity = (Activity) target;
                    if (activity.isFinishing()) return;
                    if (Build.VERSION.SDK_INT >= 28) {
                        activity.recreate();
                    } else {
                        // On API 26 and 27 the path above also requires b_2.f to be non-null.
                        boolean wrapped = Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27;
                        // Fallback below API 28:
                        boolean ok = false;
                        if ((!wrapped || androidx.core.app.b_2.f != null)
                                && (androidx.core.app.b_2.e != null || androidx.core.app.b_2.d != null)) {
                            try {
                                Object token = androidx.core.app.b_2.c.get(activity);
                                if (token != null) {
                                    Object thread = androidx.core.app.b_2.b.get(activity);
                                    if (thread != null) {
                                        Application app = activity.getApplication();
                                        androidx.core.app.a_2 cb = new androidx.core.app.a_2(activity);
                                        app.registerActivityLifecycleCallbacks(cb);
                                        Handler h = androidx.core.app.b_2.g;
                                        h.post(new MessageRunnable(cb, 1, token));
                                        try {
                                            // This is the same test as wrapped. The else branch is
                                            // reached only below API 26.
                                            boolean v27Plus = (Build.VERSION.SDK_INT == 26 || Build.VERSION.SDK_INT == 27);
                                            if (v27Plus) {
                                                androidx.core.app.b_2.f.invoke(
                                                        thread, token, null, null, 0,
                                                        false, null, null, false, false);
                                            } else {
                                                activity.recreate();
                                            }
                                        } finally {
                                            // This is posted in finally, so it is queued whether
                                            // or not the call above throws.
                                            h.post(new MessageRunnable(app, 2, cb));
                                        }
                                        ok = true;
                                    }
                                }
                            } catch (Throwable t) {
                                ok = false;
                            }
                        }
                        // Missing fields, a null token or thread, or any exception in the path
                        // above all fall back to a plain recreate().
                        if (!ok) activity.recreate();
                    }
                    return;
                }
            case 6 /* load the emoji font and its metadata */:
                {
                    androidx.emoji2.text.q_2 loader = (androidx.emoji2.text.q_2) target;
                    synchronized (loader.d_2) {
                        if (loader.h == null) return;
                    }
                    try {
                        FontResult result = loader.c();
                        int rCode = result.resultCode;
                        if (rCode == 2) {
                            synchronized (loader.d_2) { }
                        }
                        // Any non-zero code, including 2, reaches onFailed through the outer
                        // catch.
                        if (rCode != 0) {
                            throw new RuntimeException("fetchFonts result is not OK. (" + rCode + ")");
                        }
                        androidx.emoji2.text.t_2 repo;
                        try {
                            Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
                            FontFetcher factory = loader.c;
                            Context ctx = loader.a;
                            factory.getClass();
                            Typeface tf = TypefaceFactory.impl.createFromFonts(
                                    ctx, new FontResult[]{result}, 0);
                            MappedByteBuffer buf =
                                    android.support.v4.media.session.a_2.F(
                                            loader.a, result.fontSource);
                            if (buf == null || tf == null) throw new RuntimeException("Unable to open file.");
                            try {
                                Trace.beginSection("EmojiCompat.MetadataRepo.create");
                                repo = new androidx.emoji2.text.t_2(
                                        tf,
                                        android.support.v4.media.session.a_2.K(buf));
                            } finally {
                                Trace.endSection();
                            }
                        } catch (Throwable ex) {
                            Trace.endSection();
                            throw ex;
                        }
                        Trace.endSection();
                        // The listener is read again under the lock, so a listener cleared in the
                        // meantime is not called.
                        synchronized (loader.d_2) {
                            LoadCallback listener = loader.h;
                            if (listener != null) listener.onLoaded(repo);
                        }
                        // loader.a() runs after both success and failure.
                        loader.a();
                    } catch (Throwable t) {
                        synchronized (loader.d_2) {
                            LoadCallback listener = loader.h;
                            if (listener != null) listener.onFailed(t);
                        }
                        loader.a();
                    }
                    return;
                }
            case 7 /* dispatch pending pause / stop lifecycle events */:
                {
                    androidx.lifecycle.z_2 lc = (androidx.lifecycle.z_2) target;
                    // ON_PAUSE is sent only when lc.b is 0. ON_STOP also needs lc.c, so it is
                    // never sent before a pause has been recorded.
                    if (lc.b == 0) {
                        lc.c = true;
                        lc.f.d(androidx.lifecycle.k_2.ON_PAUSE);
                    }
                    if (lc.a == 0 && lc.c) {
                        lc.f.d(androidx.lifecycle.k_2.ON_STOP);
                        lc.d = true;
                    }
                    return;
                }
            case 8:
                DefaultAnalyticsCollector.R((DefaultAnalyticsCollector) target);
                return;
            case 9:
                DefaultPreloadManager.h((DefaultPreloadManager) target);
                return;
            default:
                ((PendingTarget) target).getClass();
                return;
        }
    }
}
