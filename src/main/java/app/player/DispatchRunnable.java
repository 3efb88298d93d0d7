/*
 * Runs one of two small actions chosen by kind against an untyped target, which each case casts to
 * the type it needs. Kind 0 resets a FrameRateMatcher to the default display mode, and kind 1
 * syncs a MainActivity's keep-screen-on window flag with playback. Any other kind does nothing.
 */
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


import java.nio.MappedByteBuffer;

/**
 * Runnable that performs one of several small actions on a target; the kind
 * selects the action.
 */
public final class DispatchRunnable implements Runnable {

    public final int kind;
    public final Object target;

    public DispatchRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            // Mode id 0 clears the window's preferred mode, and setDisplayMode also zeroes
            // lastFrameRate, so the next detected rate is reported again.
            case 0 /* restore the default display mode */:
                ((FrameRateMatcher) target).setDisplayMode(0, "restore");
                return;
            case 1 /* keep the screen on while something plays */:
                {
                    MainActivity activity = (MainActivity) target;
                    // The preview player only counts while its view is visible, so a hidden but
                    // playing preview lets the screen sleep.
                    boolean keepOn = activity.getPlayer().isPlaying()
                            || activity.getVlc().active
                            || (activity.getPreviewPlayer().isPlaying()
                                && activity.getPreviewView().getVisibility() == View.VISIBLE);
                    if (keepOn) activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    else activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    return;
                }
        }
    }
}
