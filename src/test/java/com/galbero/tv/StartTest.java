/*
 * Checks that a new activity loads the asset page and wires the JavaScript bridge to itself. It
 * also checks that the root view is the content view, with five children in child order, so later
 * ones draw over earlier ones: the player view showing the activity's player, a VLCVideoLayout,
 * the cover, the preview box and the WebView on top. Finally it requests the page through the
 * app's interception and checks that it is HTML mentioning AxoAndroid.
 */
package com.galbero.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.videolan.libvlc.util.VLCVideoLayout;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsWithPageBridgeAndLayersInOrder() throws Exception {
        AppHarness app = new AppHarness();
        MainActivity activity = app.activity;
        assertEquals("https://app.media.example/www/index.html", shadowOf(activity.getWebView()).getLastLoadedUrl());
        assertSame(activity, app.bridge().activity);
        assertSame(activity.getRoot(), shadowOf(activity).getContentView());
        // Adding or reordering a layer changes these indices.
        assertEquals(5, activity.getRoot().getChildCount());
        assertSame(activity.getPlayerView(), activity.getRoot().getChildAt(0));
        assertSame(activity.getPlayer(), activity.getPlayerView().getPlayer());
        assertTrue(activity.getRoot().getChildAt(1) instanceof VLCVideoLayout);
        assertSame(activity.getCover(), activity.getRoot().getChildAt(2));
        assertSame(activity.getPreviewBox(), activity.getRoot().getChildAt(3));
        assertSame(activity.getWebView(), activity.getRoot().getChildAt(4));

        WebResourceResponse page = app.request("GET", "https://app.media.example/www/index.html");
        assertEquals("text/html", page.getMimeType());
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("AxoAndroid"));
    }
}
