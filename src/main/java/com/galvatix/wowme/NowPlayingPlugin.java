package com.galvatix.wowme;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.Intent;
import android.os.Build;
import android.util.Rational;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.function.Consumer;

/**
 * Playback bridge for the page. The page hands over an https URL and the
 * foreground {@link MediaService} does the playing; its state events come back
 * as "state" events, and Picture-in-Picture changes as "pip" events.
 */
@CapacitorPlugin(name = "NowPlaying")
public class NowPlayingPlugin extends Plugin {

    /** Live instance, for the Picture-in-Picture statics below. */
    static NowPlayingPlugin instance;
    /** Whether the page wants PiP; {@link #pipParams()} reads it. */
    static volatile boolean pipWanted;

    @Override
    public void load() {
        instance = this;
        // A later plugin load replaces the listener, so events go to the newest page.
        MediaService.listener = state -> notifyListeners("state", state);
    }

    private MediaService svc() { return MediaService.current; }

    /** Start the service on a new track. */
    @PluginMethod
    public void play(PluginCall call) {
        String url = call.getString("url", "");
        // Only https URLs reach the player; a missing url reads as "" and is rejected.
        if (url == null || !url.startsWith("https://")) { call.reject("bad_url"); return; }
        Intent i = new Intent(getContext(), MediaService.class).setAction("load");
        i.putExtra("url", url);
        i.putExtra("id", call.getString("id", ""));
        i.putExtra("title", call.getString("title", ""));
        i.putExtra("artist", call.getString("artist", ""));
        // The page passes seconds; MediaPlayer seeks milliseconds.
        i.putExtra("startMs", (int) Math.round(call.getDouble("start", 0.0) * 1000));
        i.putExtra("rate", call.getFloat("rate", 1f));
        // The "load" path in the service always ends in foreground(), as a foreground-service
        // start requires.
        try { getContext().startForegroundService(i); call.resolve(); }
        catch (Exception e) { call.reject("not_started", e); }
    }

    private void onPlayer(PluginCall call, Consumer<MediaService> action) {
        Activity a = getActivity();
        Runnable r = () -> {
            MediaService s = svc();
            if (s != null) action.accept(s);
            // Resolves even when no service is running, with placeholder status.
            call.resolve(status(s));
        };
        // Service and session calls run on the main thread, the same thread as the player and
        // session callbacks. Without an activity they run on the caller's thread.
        if (a != null) a.runOnUiThread(r); else r.run();
    }

    private JSObject status(MediaService s) {
        if (s != null) return s.status();
        JSObject o = new JSObject();
        o.put("id", ""); o.put("playing", false); o.put("position", 0); o.put("duration", 0);
        return o;
    }

    @PluginMethod public void pause(PluginCall call)  { onPlayer(call, MediaService::pause); }
    @PluginMethod public void resume(PluginCall call) { onPlayer(call, MediaService::resume); }
    @PluginMethod public void seek(PluginCall call) {
        int ms = (int) Math.round(call.getDouble("to", 0.0) * 1000);
        onPlayer(call, s -> s.seekTo(ms));
    }
    @PluginMethod public void rate(PluginCall call) {
        float r = call.getFloat("rate", 1f);
        onPlayer(call, s -> s.setRate(r));
    }
    @PluginMethod public void stop(PluginCall call)   { onPlayer(call, MediaService::stopAll); }
    @PluginMethod public void status(PluginCall call) { onPlayer(call, s -> {}); }

    // ----- video (in the page's own WebView) -----
    //
    // The page plays the video itself; the service only mirrors it as a
    // MediaSession so the lock-screen / bluetooth buttons work. While the
    // video session is held the page's WebView is kept alive (see
    // KeepAliveWebView).

    /** The page asks to hold a video media session. */
    @PluginMethod
    public void video(PluginCall call) {
        // Set before the service starts; the service's stopAll clears it again, and a failed start
        // puts back what it was.
        boolean wasKeptAlive = KeepAliveWebView.keepAlive;
        KeepAliveWebView.keepAlive = true;
        Intent i = new Intent(getContext(), MediaService.class).setAction("video");
        i.putExtra("title", call.getString("title", ""));
        i.putExtra("artist", call.getString("artist", ""));
        i.putExtra("playing", call.getBoolean("playing", true));
        try { getContext().startForegroundService(i); call.resolve(); }
        catch (Exception e) { KeepAliveWebView.keepAlive = wasKeptAlive; call.reject("not_started", e); }
    }

    /** Tear the video session down and drop the keep-alive. */
    @PluginMethod
    public void videoStop(PluginCall call) {
        // Cleared even when no video session exists.
        KeepAliveWebView.keepAlive = false;
        Activity a = getActivity();
        Runnable r = () -> {
            MediaService s = svc();
            // Stops only a video session, so audio playing in the service is left running.
            if (s != null && s.isVideoMode()) s.stopAll();
            call.resolve();
        };
        if (a != null) a.runOnUiThread(r); else r.run();
    }

    /**
     * Page asks for Picture-in-Picture to be on or off; the wish is relayed to
     * the activity through {@link #pipParams()}.
     */
    @PluginMethod
    public void setPip(PluginCall call) {
        // Volatile because pipParams reads it on the activity's thread.
        pipWanted = call.getBoolean("enabled", false);
        Activity a = getActivity();
        if (a != null) a.runOnUiThread(() -> {
            try { a.setPictureInPictureParams(pipParams()); } catch (Exception ignored) {}
        });
        call.resolve();
    }

    /** The single source of PiP params. */
    static PictureInPictureParams pipParams() {
        PictureInPictureParams.Builder b = new PictureInPictureParams.Builder()
            .setAspectRatio(new Rational(16, 9));
        // Auto-enter exists from Android 12 (API 31); armed only while the page wants PiP.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) b.setAutoEnterEnabled(pipWanted);
        return b.build();
    }

    /** Activity → page: PiP was entered or left. */
    static void pipChanged(boolean on) {
        // Events before the plugin loads are dropped.
        if (instance == null) return;
        JSObject o = new JSObject();
        o.put("on", on);
        instance.notifyListeners("pip", o);
    }
}
