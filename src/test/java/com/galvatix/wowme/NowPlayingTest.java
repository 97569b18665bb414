/*
 * Drives NowPlaying through page calls and the MediaService they start, checking player state, the
 * foreground notification and its buttons, audio focus and unplug handling, the wifi lock, a video
 * session with its media buttons, and PiP on leaving. Robolectric does not run started services,
 * so started and deliver build and feed the service from the intents the plugin queued; play must
 * come before deliver or press. State is read back with ok calls, and events with await on a
 * listener id.
 */
package com.galvatix.wowme;

import static android.media.AudioManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.session.MediaSession;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Rational;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewProvider;
import java.lang.reflect.Proxy;
import java.time.Duration;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** NowPlaying's audio, video session, PiP and keep-alive. */
@Config(shadows = {NowPlayingTest.PipActivity.class, NowPlayingTest.Player.class})
public class NowPlayingTest extends AppTest {
    static final String URL = "https://media.test/a.mp3";

    /** The host's PiP: keeps the params the activity entered with. */
    @Implements(Activity.class)
    public static class PipActivity extends ShadowActivity {
        /**
         * Static so the test can read the params after entering PiP; it persists across tests.
         */
        static PictureInPictureParams params;
        @Implementation protected boolean enterPictureInPictureMode(PictureInPictureParams p) {
            params = p;
            return super.enterPictureInPictureMode(p);
        }
    }

    /** The host's player has no native playback params. */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        @Implementation protected PlaybackParams getPlaybackParams() { return new PlaybackParams(); }
    }

    ServiceController<MediaService> svc;

    /** The system starts the service from the intent the plugin sent. */
    MediaService started() {
        // The next started-service intent is the one play queued; startCommand runs onStartCommand
        // with start id 1.
        svc = Robolectric.buildService(MediaService.class, shadowOf(activity.getApplication()).getNextStartedService())
            .create().startCommand(0, 1);
        return svc.get();
    }

    MediaService play(int start) {
        // Registers 60 seconds of media at the URL with no preparation delay, so the shadow player
        // can load it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ok("NowPlaying", "play", "{\"url\":\"" + URL + "\",\"id\":\"t1\",\"title\":\"Talk\",\"artist\":\"Ann\",\"start\":" + start + ",\"rate\":1.5}");
        return started();
    }

    /** The system delivers a start intent (a notification button, a page call) to the running service. */
    void deliver() { svc.withIntent(shadowOf(activity.getApplication()).getNextStartedService()).startCommand(0, 2); }
    // Sending the PendingIntent only queues the start intent; deliver hands it to the service.
    void press(PendingIntent p) throws Exception { p.send(); deliver(); }
    boolean playing() { return status("status", "{}").optBoolean("playing"); }

    JSONObject status(String method, String opts) { return ok("NowPlaying", method, opts); }
    String state(String id) { return await(id).optJSONObject("data").optString("state"); }

    @Test
    public void playsAudioInForegroundAndAnswersStatus() {
        String ev = listen("NowPlaying", "state");
        // Plain http is refused before any service is started.
        assertEquals("bad_url", code("NowPlaying", "play", "{\"url\":\"http://media.test/a.mp3\"}"));
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        MediaService s = play(10);
        assertEquals("loading", state(ev));
        assertEquals("playing", state(ev));
        Notification n = shadowOf(s).getLastForegroundNotification();
        assertEquals("Talk", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.ic_stat_listen, n.getSmallIcon().getResId());
        JSONObject st = status("status", "{}");
        assertEquals("Talk", st.optString("title"));
        assertEquals("t1", st.optString("id"));
        assertEquals(1.5, st.optDouble("rate"), 0.01);
        assertEquals(10.0, st.optDouble("position"), 0.01);
        assertTrue(st.optBoolean("playing"));
        assertFalse(status("pause", "{}").optBoolean("playing"));
        assertTrue(status("resume", "{}").optBoolean("playing"));
        status("seek", "{\"to\":70}");
        // Seeking past the end stops at 59.5, half a second short of the 60-second media; a
        // negative seek stops at 0.
        assertEquals(59.5, status("status", "{}").optDouble("position"), 0.01);
        status("seek", "{\"to\":-4}");
        assertEquals(0, status("status", "{}").optDouble("position"), 0.01);
        assertEquals(2.0, status("rate", "{\"rate\":2}").optDouble("rate"), 0.01);
        assertFalse(status("stop", "{}").optBoolean("playing"));
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void notificationButtonsAndFocusChanges() throws Exception {
        MediaService s = play(0);
        Notification n = shadowOf(s).getLastForegroundNotification();
        // actions[1] toggles pause and play; then from position 0 actions[2] moves to 30 and
        // actions[0] back to 15.
        press(n.actions[1].actionIntent);
        assertFalse(playing());
        press(n.actions[1].actionIntent);
        assertTrue(playing());
        press(n.actions[2].actionIntent);
        assertEquals(30.0, status("status", "{}").optDouble("position"), 0.01);
        press(n.actions[0].actionIntent);
        assertEquals(15.0, status("status", "{}").optDouble("position"), 0.01);
        // A transient loss pauses and a gain resumes, but after a permanent loss a gain leaves
        // playback paused.
        s.onAudioFocusChange(AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(playing());
        s.onAudioFocusChange(AUDIOFOCUS_GAIN);
        assertTrue(playing());
        s.onAudioFocusChange(AUDIOFOCUS_LOSS);
        s.onAudioFocusChange(AUDIOFOCUS_GAIN);
        assertFalse(playing());
        press(n.actions[1].actionIntent);
        // The unplug broadcast pauses the playback actions[1] just restarted.
        context.sendBroadcast(new Intent(ACTION_AUDIO_BECOMING_NOISY));
        assertFalse(playing());
        // Firing the notification's delete intent stops the service.
        press(n.deleteIntent);
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void trackEndLetsGoOfWifiLockFocusAndUnplugReceiver() {
        String ev = listen("NowPlaying", "state");
        MediaService s = play(57);
        assertEquals("loading", state(ev));
        assertEquals("playing", state(ev));
        WifiManager.WifiLock lock = ReflectionHelpers.getField(s, "wifiLock");
        assertTrue(lock.isHeld());
        // Starting at 57 of 60 seconds, four seconds of main-looper time run the track past its
        // end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        String last;
        // Skips any further playing ticks; the next other state must be ended.
        do last = state(ev); while ("playing".equals(last));
        assertEquals("ended", last);
        assertFalse(lock.isHeld());
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(ACTION_AUDIO_BECOMING_NOISY)));
        assertNotNull(shadowOf(context.getSystemService(AudioManager.class)).getLastAbandonedAudioFocusRequest());
        // Resuming after the end takes the wifi lock again.
        assertTrue(status("resume", "{}").optBoolean("playing"));
        assertTrue(lock.isHeld());
    }

    @Test
    public void videoSessionKeepsPageAliveAndRelaysButtons() throws Exception {
        WebView wv = bridge.getWebView();
        int[] seen = {-1};
        // The WebView's provider is wrapped in a proxy whose view delegate records the visibility
        // it receives, showing what reaches the provider after KeepAliveWebView handles a
        // visibility change.
        Object vd = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {WebViewProvider.ViewDelegate.class},
            (p, m, a) -> { if (m.getName().equals("onWindowVisibilityChanged")) seen[0] = (int) a[0]; return null; });
        Object prov = ReflectionHelpers.getField(wv, "mProvider");
        ReflectionHelpers.setField(wv, "mProvider", Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {WebViewProvider.class}, (p, m, a) -> m.getName().equals("getViewDelegate") ? vd : m.invoke(prov, a)));
        MediaService s = play(0);
        ok("NowPlaying", "videoStop", "{}");
        assertTrue(playing());
        // With no video session, GONE passes through unchanged.
        wv.dispatchWindowVisibilityChanged(View.GONE);
        assertEquals(View.GONE, seen[0]);
        ok("NowPlaying", "video", "{\"title\":\"Clip\",\"artist\":\"Ch\",\"playing\":true}");
        // The video call queues a start intent for the running service; deliver applies it.
        deliver();
        String ev = listen("NowPlaying", "state");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // no audio ticks go on under the video
        assertEquals("Clip", status("status", "{}").optString("title"));
        wv.dispatchWindowVisibilityChanged(View.GONE);
        // During the video session GONE is passed on as VISIBLE, so the page is told it is still
        // visible.
        assertEquals(View.VISIBLE, seen[0]);
        // The system delivers the session's buttons through its binder callback.
        MediaSession.CallbackStub cb = ReflectionHelpers.getField(ReflectionHelpers.getField(s, "session"), "mCbStub");
        cb.onPause("com.android.systemui", 0, 1000);
        assertEquals("video-pause", state(ev));
        cb.onPlay("com.android.systemui", 0, 1000);
        assertEquals("video-play", state(ev));
        cb.onNext("com.android.systemui", 0, 1000);
        assertEquals("video-fwd", state(ev));
        cb.onPrevious("com.android.systemui", 0, 1000);
        assertEquals("video-back", state(ev));
        ok("NowPlaying", "videoStop", "{}");
        // Ending the video session stops the service, and GONE passes through again.
        assertTrue(shadowOf(s).isStoppedBySelf());
        wv.dispatchWindowVisibilityChanged(View.GONE);
        assertEquals(View.GONE, seen[0]);
    }

    @Test
    public void pipEntersOnLeavingOnlyWhenEnabled() {
        String ev = listen("NowPlaying", "pip");
        ok("NowPlaying", "setPip", "{\"enabled\":false}");
        // With PiP disabled, the user-leaving hint changes nothing.
        app.userLeaving();
        assertFalse(activity.isInPictureInPictureMode());
        ok("NowPlaying", "setPip", "{\"enabled\":true}");
        app.userLeaving();
        assertTrue(activity.isInPictureInPictureMode());
        // The params the activity entered PiP with carry a 16:9 aspect ratio.
        assertEquals(new Rational(16, 9), PipActivity.params.getAspectRatio());
        // The mode change is relayed to the page as a pip event with on set.
        activity.onPictureInPictureModeChanged(true, activity.getResources().getConfiguration());
        assertTrue(await(ev).optJSONObject("data").optBoolean("on"));
    }
}
