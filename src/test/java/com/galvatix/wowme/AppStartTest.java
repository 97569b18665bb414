/*
 * Boots the app through AppTest's launch and checks that every plugin the page uses is registered,
 * that the WebView and its client are the app's own classes, and that one Store call completes a
 * round trip.
 */
package com.galvatix.wowme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.webkit.WebView;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** The app starts with its bridge, its ten plugins, its WebView and its client. */
public class AppStartTest extends AppTest {

    @Test
    public void startsWithBridgePluginsWebViewAndClient() {
        assertNotNull("bridge", bridge);
        // Read by reflection only to print the registered plugin names; the assertions go through
        // getPlugin.
        Map<String, ?> plugins = ReflectionHelpers.getField(bridge, "plugins");
        for (String name : Arrays.asList("Quiet", "OnDeviceAi", "Widget", "NowPlaying", "Voice",
                "Bars", "Firebase", "Store", "WordojoAuth", "Installer")) {
            assertNotNull(name, bridge.getPlugin(name));
        }
        WebView webView = bridge.getWebView();
        ShadowWebView shadow = shadowOf(webView);
        System.out.println("Bridge up: " + bridge.getClass().getName() + " serving " + bridge.getAppUrl());
        System.out.println("Plugins: " + plugins.keySet());
        System.out.println("WebView: " + webView.getClass().getName());
        System.out.println("WebViewClient: " + shadow.getWebViewClient().getClass().getName());

        // assertSame on the classes rejects subclasses, so the WebView must be exactly
        // KeepAliveWebView and the client exactly AdBlockClient.
        assertSame(KeepAliveWebView.class, webView.getClass());
        assertSame(AdBlockClient.class, shadow.getWebViewClient().getClass());
        // An empty options object is enough for getStore; ok fails the test unless the reply's
        // success flag is true.
        JSONObject store = ok("Store", "getStore", "{}");
        System.out.println("Store.getStore answered " + store);
        assertEquals("site", store.optString("store"));
    }
}
