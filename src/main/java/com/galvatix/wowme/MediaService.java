/*
 * Plays a remote audio track as a foreground service, or, in video mode, stands in for a video the
 * page plays itself, and exposes both through one MediaSession and one media-style notification.
 * Commands arrive as start intents ("load", "toggle", "back", "fwd", "stop", "video") and as
 * session callbacks. The page bridge reaches the live instance through the static current field
 * and gets events through the static listener. Most state changes end with updateState() and
 * foreground() so the session and the card follow isPlaying(). Pausing then drops foreground
 * status but leaves the card in place. The static last* fields outlive the instance, so a later
 * control press can reload the last track.
 */
package com.galvatix.wowme;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import com.getcapacitor.JSObject;

/**
 * Foreground media host. Plays audio through a {@link MediaPlayer} with lock
 * screen / car / earbud / notification controls, pauses or ducks on audio-focus
 * loss, and pauses on unplug.
 *
 * In video mode the page's WebView plays the video itself; this service then
 * only owns the {@link MediaSession} and the foreground notification, relaying
 * control presses to the page. Loading audio leaves video mode, and entering
 * video mode releases the audio player.
 */
public class MediaService extends Service implements AudioManager.OnAudioFocusChangeListener {

    /** Receives state events; see {@link NowPlayingPlugin}. */
    interface Listener { void onState(JSObject state); }

    /**
     * Set in onCreate and cleared in onDestroy only if it still points at this instance; callers
     * must null-check it, since it is null while no service exists.
     */
    static MediaService current;
    /**
     * When null, send() and emit() drop their events silently.
     */
    static Listener listener;

    private static final String CHANNEL = "wowme_now_playing";
    private static final int ID = 0x1C21;

    private final Handler main = new Handler(Looper.getMainLooper());
    private MediaPlayer player;
    private AudioManager audio;
    private MediaSession session;
    private WifiManager.WifiLock wifiLock;
    private AudioFocusRequest focusRequest;

    /**
     * load() turns null arguments into "", so these never hold null once a track is loaded.
     */
    String url = "", id = "", title = "", artist = "";
    private boolean prepared = false;     // MediaPlayer finished prepareAsync()
    private boolean wantPlay = false;     // user intent
    private boolean pausedByFocus = false;
    /**
     * Guards against registering the receiver twice or unregistering it when it is not registered.
     */
    private boolean noisyRegistered = false;
    private boolean ended = false;        // playback ran to the end
    /**
     * Static so the values outlive this service; a new instance started by a notification press
     * can reload the track from them.
     */
    private static String lastUrl = "", lastId = "", lastTitle = "", lastArtist = "";
    /**
     * Refreshed by load, pause and every tick, so a reload starts at most about a second behind
     * where playback was.
     */
    private static int lastPosMs = 0;
    private static float lastRate = 1f;
    private boolean videoMode = false;    // a video (in the page's WebView) is live
    private boolean videoPlaying = false;
    private float rate = 1f;
    /**
     * Before preparation, seekTo() stores its target here and position() reports it.
     */
    private int startMs = 0;             // resume point, applied once prepared

    @Override
    public void onCreate() {
        super.onCreate();
        current = this;
        audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Lock-screen / car / earbud / notification transport controls.
        session = new MediaSession(this, "Wordojo");
        session.setCallback(new MediaSession.Callback() {
            @Override public void onPlay() {
                // The page's real state is not confirmed; videoPlaying is flipped as soon as the
                // command is relayed.
                if (videoMode) { send("video-play"); videoPlaying = true; updateState(); foreground(); }
                else resume();
            }
            @Override public void onPause() {
                // In video mode pause the video in the page, not the audio.
                if (videoMode) {
                    // foreground() posts the card with a Play button, and the detach then leaves
                    // it shown while the service stops being foreground.
                    send("video-pause"); videoPlaying = false; updateState(); foreground(); stopForegroundKeep();
                } else pause();
            }
            // Relays the stop first, because stopAll() clears videoMode.
            @Override public void onStop() { if (videoMode) send("video-stop"); stopAll(); }
            // No audio to seek in video mode.
            @Override public void onSeekTo(long posMs) { if (!videoMode) seekTo((int) posMs); }
            @Override public void onRewind() { if (videoMode) send("video-back"); else seekBy(-15_000); }
            @Override public void onFastForward() { if (videoMode) send("video-fwd"); else seekBy(30_000); }
            // Previous/next skip back or forward; in video mode the page does the skipping.
            @Override public void onSkipToPrevious() { if (videoMode) send("video-back"); else seekBy(-15_000); }
            @Override public void onSkipToNext() { if (videoMode) send("video-fwd"); else seekBy(30_000); }
        });
        session.setActive(true);

        // IMPORTANCE_LOW gives a channel that posts silently.
        NotificationChannel ch = new NotificationChannel(CHANNEL, "Now playing",
            NotificationManager.IMPORTANCE_LOW);
        ch.setDescription("Controls for what you're listening to");
        ch.setShowBadge(false);
        getSystemService(NotificationManager.class).createNotificationChannel(ch);

        WifiManager wm = (WifiManager) getApplicationContext()
            .getSystemService(Context.WIFI_SERVICE);
        // The lock is taken only in resume() and released on pause, completion and player release.
        if (wm != null) wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "wowme:listen");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action, so it falls through every branch to the final
        // foreground() call.
        String action = intent == null ? null : intent.getAction();

        // Video reuses the same session + notification for the in-page
        // WebView's playback.
        if ("video".equals(action)) {
            // Entering video mode drops any audio player and its position
            // ticks so the two don't play over each other.
            if (!videoMode) { main.removeCallbacks(tick); releasePlayer(); }
            videoMode = true;
            // nz keeps the previous title or artist when the extra is missing; "playing" defaults
            // to true.
            title = nz(intent.getStringExtra("title"), title);
            artist = nz(intent.getStringExtra("artist"), artist);
            videoPlaying = intent.getBooleanExtra("playing", true);
            updateMeta(); updateState(); foreground();
            // A paused video keeps its card but does not hold the service in the foreground.
            if (!videoPlaying) stopForegroundKeep();
            return START_NOT_STICKY;
        }
        // In video mode the card buttons become page events; "load" is not caught here, so it
        // falls through and load() leaves video mode.
        if (videoMode && ("toggle".equals(action) || "stop".equals(action) || "back".equals(action) || "fwd".equals(action))) {
            // For example "back" maps to "video-back" and "toggle" to "video-toggle".
            String state = "stop".equals(action) ? "video-stop"
                : "toggle".equals(action) ? "video-toggle"
                : "back".equals(action) ? "video-back" : "video-fwd";
            send(state);
            if ("stop".equals(action)) { stopAll(); return START_NOT_STICKY; }
            if ("toggle".equals(action)) {
                // The flag is flipped locally, without waiting for the page to confirm.
                videoPlaying = !videoPlaying;
                updateState(); foreground();
            }
            return START_NOT_STICKY;
        }

        // Reached when a fresh instance has no player yet, e.g. after stopSelf; back and fwd apply
        // no offset here, and the track restarts playing at lastPosMs.
        if (player == null && !lastUrl.isEmpty()
            && ("toggle".equals(action) || "back".equals(action) || "fwd".equals(action))) {
            // No player left: reload the last track where it left off.
            load(lastUrl, lastId, lastTitle, lastArtist, lastPosMs, lastRate);
            foreground();
            return START_NOT_STICKY;
        }
        // Missing extras default to a start of 0 and a rate of 1.
        if ("load".equals(action)) {
            load(intent.getStringExtra("url"), intent.getStringExtra("id"),
                intent.getStringExtra("title"), intent.getStringExtra("artist"),
                intent.getIntExtra("startMs", 0), intent.getFloatExtra("rate", 1f));
        } else if ("toggle".equals(action)) {
            if (isPlaying()) pause(); else resume();
        } else if ("back".equals(action)) seekBy(-15_000);
        else if ("fwd".equals(action)) seekBy(30_000);
        else if ("stop".equals(action)) { stopAll(); return START_NOT_STICKY; }
        // Every path that does not return early re-posts the card; the startForeground call in
        // foreground() is what a startForegroundService launch needs.
        foreground();
        return START_NOT_STICKY;
    }

    /**
     * Video events carry only the state and video=true, with none of the audio status fields.
     */
    private void send(String state) {
        if (listener == null) return;
        JSObject e = new JSObject();
        e.put("state", state);
        e.put("video", true);
        listener.onState(e);
    }

    // ---- engine ----

    private void load(String u, String i, String t, String a, int startMs, float r) {
        // Clears video mode and frees any old player before the fields are overwritten, so the old
        // player's listeners cannot act on the new track.
        videoMode = false;
        releasePlayer();
        url = u == null ? "" : u;
        id = i == null ? "" : i;
        title = t == null ? "" : t;
        artist = a == null ? "" : a;
        // Negative starts clamp to 0, and a rate of 0 or below becomes 1; e.g. rate -2 plays at 1.
        this.startMs = Math.max(0, startMs);
        this.rate = r > 0 ? r : 1f;
        prepared = false; wantPlay = true; ended = false;
        // Snapshot for the reload path in onStartCommand.
        lastUrl = url; lastId = id; lastTitle = title; lastArtist = artist;
        lastPosMs = this.startMs; lastRate = this.rate;

        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build());
        // Keeps the CPU awake while the player runs, alongside the Wi-Fi lock.
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(mp -> {
            prepared = true;
            // Seeks only when the start point is more than 2 s before the end: with a duration of
            // 60000 and startMs 59000, 59000 < 58000 is false, so playback starts at 0.
            if (this.startMs > 0 && this.startMs < mp.getDuration() - 2000) mp.seekTo(this.startMs);
            updateMeta();
            // wantPlay is false here if pause() ran while the player was preparing.
            if (wantPlay) resume(); else emit("paused");
        });
        player.setOnCompletionListener(mp -> {
            // wantPlay is cleared so a later focus change or tick does not restart playback on its
            // own.
            ended = true; wantPlay = false;
            // Nothing plays now: the Wi-Fi lock, unplug receiver and focus go until the next resume.
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
            unregisterNoisy(); abandonFocus();
            emit("ended");
            updateState();
            foreground();
            stopForegroundKeep();     // leave the notification, drop foreground
        });
        // Returning true marks the error as handled, so MediaPlayer does not go on to call the
        // completion listener.
        player.setOnErrorListener((mp, what, extra) -> { emit("error"); stopAll(); return true; });
        try {
            player.setDataSource(url);
            player.prepareAsync();
            // Only "loading" is emitted here; onPrepared emits "playing" or "paused" once the
            // source is ready.
            emit("loading");
        } catch (Exception e) { emit("error"); stopAll(); }
    }

    boolean isVideoMode() { return videoMode; }

    boolean isPlaying() {
        if (videoMode) return videoPlaying;
        // Exceptions from player calls in a bad state count as not playing.
        try { return player != null && prepared && player.isPlaying(); }
        catch (Exception e) { return false; }
    }

    void resume() {
        if (player == null) return;
        // Set before the prepared check so that onPrepared starts playback once loading finishes.
        wantPlay = true;
        if (!prepared) return;
        // If focus is denied, nothing changes and no event is sent.
        if (!requestFocus()) return;
        try {
            // After completion, play restarts from the beginning.
            if (ended) { player.seekTo(0); ended = false; }
            // The rate is applied on every start, so a rate set while paused takes effect here.
            player.setPlaybackParams(player.getPlaybackParams().setSpeed(rate));
            player.start();
        } catch (Exception e) { emit("error"); return; }
        pausedByFocus = false;
        if (wifiLock != null && !wifiLock.isHeld()) wifiLock.acquire();
        registerNoisy();
        emit("playing");
        updateState();
        foreground();
        // Removing first keeps only one tick chain running after repeated resumes.
        main.removeCallbacks(tick); main.postDelayed(tick, 1000);
    }

    void pause() {
        wantPlay = false;
        // Records the position first so a later reload resumes here.
        lastPosMs = position();
        // Focus is kept, so a focus GAIN can still arrive and resume after a transient loss.
        try { if (isPlaying()) player.pause(); } catch (Exception ignored) {}
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        unregisterNoisy();
        emit("paused");
        updateState();
        foreground();
        stopForegroundKeep();
    }

    void seekTo(int ms) {
        // Stored as the resume point; onPrepared applies it only if it is positive.
        if (player == null || !prepared) { startMs = ms; return; }
        // Clamps to 0 … duration−500: at 45000 of 60000, seekBy(30000) asks for 75000 and lands at
        // 59500.
        try { player.seekTo(Math.max(0, Math.min(ms, player.getDuration() - 500))); ended = false; }
        catch (Exception ignored) {}
        updateState(); emit(isPlaying() ? "playing" : "paused");
    }

    /**
     * Before preparation, position() returns startMs, so repeated presses add up on the pending
     * start point.
     */
    void seekBy(int ms) { seekTo(position() + ms); }

    void setRate(float r) {
        // While paused, the new rate is only stored; resume() applies it.
        rate = r > 0 ? r : 1f;
        if (isPlaying()) {
            try { player.setPlaybackParams(player.getPlaybackParams().setSpeed(rate)); }
            catch (Exception ignored) {}
        }
        updateState();
    }

    /**
     * Falls back to startMs when no player is prepared, and to 0 if the player throws.
     */
    int position() { try { return player != null && prepared ? player.getCurrentPosition() : startMs; } catch (Exception e) { return 0; } }
    /**
     * Reports 0 while the duration is unknown, as with no player or in video mode.
     */
    int duration() { try { return player != null && prepared ? player.getDuration() : 0; } catch (Exception e) { return 0; } }

    void stopAll() {
        main.removeCallbacks(tick);
        videoMode = false;
        videoPlaying = false;
        // Clearing the flag here is what ends the page keep-alive that the bridge set when video
        // mode started.
        KeepAliveWebView.keepAlive = false; // no session left to justify the force
        // Emitted before the player is released, so the event still carries the real position and
        // duration.
        emit("stopped");
        releasePlayer();
        abandonFocus();
        unregisterNoisy();
        // Removes the card as well, unlike the detach used when pausing.
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) { try { player.release(); } catch (Exception ignored) {} }
        // Track fields stay; clearing prepared makes position() fall back to startMs.
        player = null; prepared = false;
        if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
    }

    // ---- audio focus ----

    private boolean requestFocus() {
        // Built once and reused, so abandonFocus() does nothing until focus has been requested at
        // least once.
        if (focusRequest == null) focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setOnAudioFocusChangeListener(this).setWillPauseWhenDucked(false).build();
        // Any result other than GRANTED, including a delayed grant, counts as failure.
        return audio.requestAudioFocus(focusRequest) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    private void abandonFocus() {
        if (focusRequest != null) audio.abandonAudioFocusRequest(focusRequest);
    }

    @Override
    public void onAudioFocusChange(int change) {
        switch (change) {
            case AudioManager.AUDIOFOCUS_LOSS:
                pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (isPlaying()) {
                    // Set after pause(), since pause() leaves the flag alone and only resume()
                    // clears it.
                    pause();             // call / nav: pause, resume on regain
                    pausedByFocus = true;
                }
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                // Restores full volume after ducking, whether or not playback was paused.
                if (player != null) player.setVolume(1f, 1f);
                if (pausedByFocus) resume();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (player != null) player.setVolume(0.3f, 0.3f);   // nav prompt: duck
                break;
        }
    }

    // ---- unplug ----

    private final BroadcastReceiver noisy = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            // Sent when headphones or a Bluetooth output disconnect, so audio does not switch to
            // the speaker.
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(i.getAction())) pause();
        }
    };
    private void registerNoisy() {
        if (noisyRegistered) return;
        IntentFilter f = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // The RECEIVER_NOT_EXPORTED flag exists from Android 13; older versions use the
        // two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(noisy, f, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(noisy, f);
        noisyRegistered = true;
    }
    private void unregisterNoisy() {
        if (!noisyRegistered) return;
        // Any exception from unregistering is ignored, and the flag is cleared either way.
        try { unregisterReceiver(noisy); } catch (Exception ignored) {}
        noisyRegistered = false;
    }

    // ---- once-a-second position ticks → the page ----

    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // The chain ends itself once playback stops; resume() starts it again.
            if (!isPlaying()) return;
            lastPosMs = position();
            updateState();
            emit("playing");
            main.postDelayed(this, 1000);
        }
    };

    JSObject status() {
        JSObject o = new JSObject();
        o.put("id", id); o.put("url", url); o.put("title", title); o.put("artist", artist);
        o.put("playing", isPlaying()); o.put("prepared", prepared); o.put("ended", ended);
        // Converts to seconds for the page, e.g. 90500 ms becomes 90.5.
        o.put("position", position() / 1000.0);
        o.put("duration", duration() / 1000.0);
        o.put("rate", rate);
        return o;
    }

    private void emit(String state) {
        if (listener == null) return;
        // Every audio event carries the full status snapshot plus its state name.
        JSObject e = status();
        e.put("state", state);
        listener.onState(e);
    }

    // ---- notification + session ----

    private void updateMeta() {
        // In video mode, or before preparation, the duration sent is 0.
        session.setMetadata(new MediaMetadata.Builder()
            .putString(MediaMetadata.METADATA_KEY_TITLE, title)
            .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
            .putLong(MediaMetadata.METADATA_KEY_DURATION, duration()).build());
    }

    private void updateState() {
        // The same action set is advertised in both modes; each callback checks videoMode to
        // decide what to do.
        long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
            | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP
            | PlaybackState.ACTION_REWIND | PlaybackState.ACTION_FAST_FORWARD
            | PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS
            | PlaybackState.ACTION_SEEK_TO;
        // Stays BUFFERING only for audio that is not yet prepared; a prepared or video session
        // that is not playing shows PAUSED.
        int state = PlaybackState.STATE_BUFFERING;
        if (isPlaying()) state = PlaybackState.STATE_PLAYING;
        else if (prepared || videoMode) state = PlaybackState.STATE_PAUSED;
        session.setPlaybackState(new PlaybackState.Builder()
            .setActions(actions)
            // No audio position in video mode.
            .setState(state, videoMode ? PlaybackState.PLAYBACK_POSITION_UNKNOWN : position(), isPlaying() ? rate : 0f)
            .build());
    }

    private PendingIntent self(String action, int req) {
        // Each button gets its own request code (2 back, 3 toggle, 4 fwd, 5 stop), so their
        // PendingIntents stay separate.
        Intent i = new Intent(this, MediaService.class).setAction(action);
        return PendingIntent.getService(this, req, i,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private Notification.Action act(int icon, String label, String action, int req) {
        return new Notification.Action.Builder(
            Icon.createWithResource(this, icon), label, self(action, req)).build();
    }

    private void foreground() {
        // Tapping the card opens the app's launch activity.
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent content = PendingIntent.getActivity(this, 1, open,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // A track that is still loading but meant to play counts as active, so the card already
        // shows Pause and cannot be swiped away.
        boolean active = isPlaying() || (!videoMode && wantPlay && !prepared);
        Notification.Builder b = new Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_listen)
            .setContentTitle(title).setContentText(artist)
            .setContentIntent(content)
            .setDeleteIntent(self("stop", 5))   // swiping the card ends playback
            .setOngoing(active).setShowWhen(false)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .addAction(act(android.R.drawable.ic_media_rew, "Back 15 seconds", "back", 2))
            .addAction(act(active ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                active ? "Pause" : "Play", "toggle", 3))
            .addAction(act(android.R.drawable.ic_media_ff, "Forward 30 seconds", "fwd", 4))
            .setStyle(new Notification.MediaStyle()
                .setMediaSession(session.getSessionToken())
                .setShowActionsInCompactView(0, 1, 2));
        Notification n = b.build();
        try {
            // From Android 10 the foreground type is given explicitly as media playback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                startForeground(ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(ID, n);
        } catch (Exception e) {
            // Foreground start refused: just keep the notification current.
            try { getSystemService(NotificationManager.class).notify(ID, n); } catch (Exception ignored) {}
        }
    }

    /** Leaves foreground but keeps the notification, detached from the service. */
    private void stopForegroundKeep() {
        // DETACH leaves the card posted after the service drops foreground status.
        stopForeground(STOP_FOREGROUND_DETACH);
    }

    /** When the task is swiped away, stop unless audio is playing; video mode always stops. */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // A playing audio track survives the task being swiped away; anything else is stopped.
        if (videoMode || !isPlaying()) stopAll();
        super.onTaskRemoved(rootIntent);
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override
    public void onDestroy() {
        // Repeats stopAll's cleanup without emitting, then releases the session.
        main.removeCallbacks(tick);
        releasePlayer();
        abandonFocus();
        unregisterNoisy();
        if (session != null) { session.setActive(false); session.release(); }
        // Cleared only if no newer instance has replaced it.
        if (current == this) current = null;
        super.onDestroy();
    }

    /**
     * Returns d when s is null.
     */
    private static String nz(String s, String d) { return s == null ? d : s; }
}
