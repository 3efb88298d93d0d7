package app.player;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.galbero.tv.MainActivity;

import kotlin.jvm.functions.Function0;

/**
 * Reads one platform fact for a lazy value: kind 0 whether the device is low on RAM, kind 1
 * whether it is a TV, any other kind the private store of the VLC fallback keys.
 */
public final class PlatformProbe implements Function0 {

    public final MainActivity activity;
    public final int kind;

    public PlatformProbe(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        switch (kind) {
            case 0:
                return ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).isLowRamDevice();
            case 1:
                return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
            default:
                return activity.getSharedPreferences("vlc_fallback", Context.MODE_PRIVATE);
        }
    }
}
