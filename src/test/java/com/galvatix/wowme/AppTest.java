/*
 * Boots the launcher activity before each test, then acts as the page. send posts a message to the
 * bridge's androidBridge interface under a fresh numeric id. The PageWebView shadow parses each
 * fromNative script into the static replies list. await polls that list for the id while idling
 * the main looper, and ok and code reduce a reply to its data or its error code. Events reach a
 * test only if it adds its listener with listen before the action that fires them.
 */
package com.galvatix.wowme;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.MessageHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as the launcher does (MainActivity from the launcher intent) and talks to it as
 * its page does: messages through the bridge's MessageHandler, answers and events read from what
 * the bridge evaluates in the WebView.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTest.NoServiceWorkers.class, AppTest.PageWebView.class})
public abstract class AppTest {

    /** The host has no service worker support; Capacitor only hands it a client. */
    @Implements(ServiceWorkerController.class)
    public static class NoServiceWorkers {
        /**
         * Returns a new do-nothing controller on each call: the settings getter returns null and
         * the client setter discards its argument.
         */
        @Implementation
        protected static ServiceWorkerController getInstance() {
            return new ServiceWorkerController() {
                @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
                @Override public void setServiceWorkerClient(ServiceWorkerClient client) { }
            };
        }
    }

    /** Keeps every script the bridge evaluates: the page's answers and events. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        /**
         * Static, so it outlives any one WebView and the helpers read it through the class; launch
         * clears it for each test.
         */
        static final List<JSONObject> replies = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            String prefix = "window.Capacitor.fromNative(";
            if (!script.startsWith(prefix)) return;
            try {
                // Drops the prefix and the last character, taken to be the closing parenthesis, so
                // window.Capacitor.fromNative({...}) leaves {...}; text that is not a JSON object
                // there fails the test with the script as message.
                replies.add(new JSONObject(script.substring(prefix.length(), script.length() - 1)));
            } catch (Exception e) { throw new AssertionError(script, e); }
        }
    }

    protected Context context;
    protected ActivityController<MainActivity> app;
    protected MainActivity activity;
    protected Bridge bridge;
    private int nextId = 0;

    @Before
    public void launch() throws Exception {
        // Cleared before the new launch so replies left by an earlier test cannot match ids, which
        // restart at 1 with each test instance.
        PageWebView.replies.clear();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        // Gives the shadow a current WebView package before the activity starts, for startup code
        // that asks for one.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<MainActivity> main = (Class<MainActivity>) Class.forName(launcher.getComponent().getClassName());
        // setup runs create, start, post-create, resume and visible, so the bridge exists once it
        // returns.
        app = Robolectric.buildActivity(main, launcher).setup();
        activity = app.get();
        bridge = activity.getBridge();
    }

    /** Sends a page call; answers to it (and, after addListener, its events) come under the id. */
    protected String send(String plugin, String method, String options) {
        String id = String.valueOf(++nextId);
        // The object the bridge registered on the WebView as the androidBridge JavaScript
        // interface, the entry the page's script posts to.
        MessageHandler handler = (MessageHandler) shadowOf(bridge.getWebView()).getJavascriptInterface("androidBridge");
        // options is spliced in raw and must already be a JSON object; plugin, method and id are
        // quoted without escaping.
        handler.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        return id;
    }

    /** Subscribes the page to a plugin's event; each event then arrives under the returned id. */
    protected String listen(String plugin, String event) {
        String id = send(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
        // addListener runs on the bridge's plugin thread; waiting for a countdown queued behind it
        // ensures the listener exists before the caller triggers any event.
        CountDownLatch added = new CountDownLatch(1); // the plugin thread runs calls in order
        bridge.execute(added::countDown);
        try { assertTrue(added.await(10, TimeUnit.SECONDS)); } catch (InterruptedException e) { throw new AssertionError(e); }
        return id;
    }

    /** Waits for the next answer or event under the id, running the main looper meanwhile. */
    protected JSONObject await(String id) {
        // Ten-second deadline; each pass idles the main looper so work posted to the main thread
        // runs before the list is scanned.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Iterator<JSONObject> it = PageWebView.replies.iterator(); it.hasNext(); ) {
                JSONObject reply = it.next();
                // Takes the earliest matching reply and removes it, so repeated awaits on one
                // listener id return successive events.
                if (id.equals(reply.optString("callbackId"))) { it.remove(); return reply; }
            }
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        throw new AssertionError("no answer to call " + id);
    }

    /** Calls a plugin method as the page does and returns its answer. */
    protected JSONObject call(String plugin, String method, String options) {
        return await(send(plugin, method, options));
    }

    /** The data of a call that must succeed. */
    protected JSONObject ok(String plugin, String method, String options) {
        JSONObject reply = call(plugin, method, options);
        assertTrue(reply.toString(), reply.optBoolean("success"));
        return reply.optJSONObject("data");
    }

    /** The error code of a call that must fail. */
    protected String code(String plugin, String method, String options) {
        return code(call(plugin, method, options));
    }

    /** The error code of an answer that must be a failure. */
    protected String code(JSONObject reply) {
        assertTrue(reply.toString(), !reply.optBoolean("success"));
        JSONObject error = reply.optJSONObject("error");
        // Falls back to the error message when the rejection carries no code.
        return error.has("code") ? error.optString("code") : error.optString("message");
    }
}
