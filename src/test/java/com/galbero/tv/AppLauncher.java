/*
 * Builds the app in a harness and prints its activity, loaded page, bridge class, root layers and
 * the page's MIME type, then plays the url property through the bridge when it is given. It then
 * steps the harness and prints each event as it appears; shown counts how many entries of the
 * event list were already printed, so none is printed twice.
 */
package com.galbero.tv;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric and plays -Durl=... as the page would, printing each event the
 * page hears: mvn -q test -Dtest=AppLauncher -Durl=http://127.0.0.1:8000/a.mp4 [-Dseconds=10]
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void launch() {
        AppHarness app = new AppHarness();
        System.out.println("started " + app.activity.getComponentName().flattenToShortString()
                + ", page " + org.robolectric.Shadows.shadowOf(app.activity.getWebView()).getLastLoadedUrl());
        System.out.println("AxoAndroid -> " + app.bridge().getClass().getName());
        for (int i = 0; i < app.activity.getRoot().getChildCount(); i++) {
            System.out.println("layer " + i + ": " + app.activity.getRoot().getChildAt(i).getClass().getSimpleName());
        }
        System.out.println("page served as " + app.request("GET", "https://app.media.example/www/index.html").getMimeType());
        String url = System.getProperty("url");
        if (url != null) app.bridge().play(url, false, 0);
        int shown = 0;
        // With -Dseconds=10 the bound is 10000, so run(100) is called 100 times.
        for (long t = 0; t < Long.getLong("seconds", 10) * 1000; t += 100) {
            app.run(100);
            for (Object[] event : app.events().subList(shown, app.events().size())) {
                System.out.println("event " + event[0] + " " + (JSONObject) event[1]);
                shown++;
            }
        }
    }
}
