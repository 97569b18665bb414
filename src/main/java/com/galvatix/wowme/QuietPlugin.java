package com.galvatix.wowme;

import android.content.Context;
import android.media.AudioManager;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashSet;
import java.util.Set;

/**
 * Lets WowMe silence media, notification and system sounds. Only streams muted
 * here are restored (on unmute, pause and destroy), tracked by the mutedByUs guard.
 */
@CapacitorPlugin(name = "Quiet")
public class QuietPlugin extends Plugin {

    /** Streams we silence: media, notification, system. */
    private static final int[] STREAMS = {
            AudioManager.STREAM_MUSIC,
            AudioManager.STREAM_NOTIFICATION,
            AudioManager.STREAM_SYSTEM
    };

    /** Streams we muted (so we never un-mute something the user muted themselves). */
    private final Set<Integer> mutedByUs = new HashSet<>();

    private AudioManager audio() {
        return (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    @PluginMethod
    public synchronized void mute(PluginCall call) {
        AudioManager am = audio();
        if (am != null) {
            // A stream that is already muted is skipped and never recorded, so restore won't
            // unmute what the user silenced. Repeated mute calls skip streams already tracked.
            for (int s : STREAMS) {
                if (mutedByUs.contains(s)) continue;
                // A SecurityException leaves that stream unmuted and untracked, and the other
                // streams still proceed.
                try {
                    if (!am.isStreamMute(s)) {
                        am.adjustStreamVolume(s, AudioManager.ADJUST_MUTE, 0);
                        mutedByUs.add(s);
                    }
                } catch (SecurityException ignored) { }
            }
        }
        call.resolve();
    }

    @PluginMethod
    public void unmute(PluginCall call) {
        restore();
        call.resolve();
    }

    /**
     * Unmutes only recorded streams, then forgets all of them even if unmuting failed or there was
     * no AudioManager. Later calls therefore do nothing.
     */
    private synchronized void restore() {
        AudioManager am = audio();
        if (am != null) {
            for (int s : mutedByUs) {
                try { am.adjustStreamVolume(s, AudioManager.ADJUST_UNMUTE, 0); }
                catch (SecurityException ignored) { }
            }
        }
        mutedByUs.clear();
    }

    /**
     * Pausing restores sound, so a mute lasts only while the app is in front and must be requested
     * again after resume.
     */
    @Override
    protected void handleOnPause() { restore(); super.handleOnPause(); }

    @Override
    protected void handleOnDestroy() { restore(); super.handleOnDestroy(); }
}
