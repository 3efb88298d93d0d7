package com.galbero.tv;

import android.os.Build;
import android.view.KeyEvent;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import app.player.HostBackCallbacks;

/** A back press that comes without a key (API 33+) reaches the page as the Back key does. */
final class BackDispatch {

    private BackDispatch() {}

    static void register(MainActivity activity, HostBackCallbacks callbacks) {
        if (Build.VERSION.SDK_INT < 33) return;
        OnBackInvokedCallback callback = () -> {
            if (callbacks.enabled) {
                activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            }
        };
        callbacks.callbacks.add(callback);
        activity.getOnBackInvokedDispatcher().registerOnBackInvokedCallback(
                OnBackInvokedDispatcher.PRIORITY_DEFAULT, callback);
    }
}
