/*
 * Speaks text through Android's TextToSpeech and lists installed voices for the web layer. load
 * opens the Google engine; if it fails to initialise, open retries once with the default engine.
 * Until initialisation reports in, whenReady holds voices and speak work in the waiting list,
 * which onInit drains and runs. Each speak registers its call under a fresh utterance id in calls,
 * and the progress listener, a refused speak or stop settles it and removes it so it is settled
 * once.
 */
package com.galvatix.wowme;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Native Android TTS for WowMe's host/quiz voice. Prefers Google's TTS engine and
 * falls back to the system default engine if it fails to initialise.
 *
 * <p>Calls made before the engine has initialised are queued and run once it is up.
 * Every speak call resolves or rejects when its utterance finishes.
 */
@CapacitorPlugin(name = "Voice")
public class VoicePlugin extends Plugin {

    /**
     * Package name of the engine handed to the TextToSpeech constructor; open(null) means the
     * system default engine.
     */
    private static final String GOOGLE = "com.google.android.tts";

    private TextToSpeech tts;
    /**
     * ready is only meaningful once started is true: started says initialisation finished, ready
     * says it succeeded.
     */
    private volatile boolean ready = false;
    private volatile boolean started = false;
    /**
     * Limits the fallback to one attempt, so a failing default engine does not reopen in a loop.
     */
    private boolean triedDefault = false;
    /**
     * Guarded by its own monitor; holds work submitted before initialisation finished.
     */
    private final List<Runnable> waiting = new ArrayList<>();

    /**
     * Pending speak calls keyed by utterance id, guarded by the plugin's monitor, as is next,
     * which yields ids v0, v1 and so on.
     */
    private final Map<String, PluginCall> calls = new HashMap<>();
    private int next = 0;

    @Override
    public void load() {
        open(GOOGLE);
    }

    private void open(final String engine) {
        TextToSpeech.OnInitListener onInit = new TextToSpeech.OnInitListener() {
            @Override public void onInit(int status) {
                // The fallback only applies when a named engine failed; a failure of the default
                // engine falls through and marks started with ready false.
                if (status != TextToSpeech.SUCCESS && engine != null && !triedDefault) {
                    triedDefault = true;
                    try { tts.shutdown(); } catch (Exception ignored) {}
                    open(null);
                    return;
                }
                final List<Runnable> ops;
                synchronized (waiting) {
                    ready = (status == TextToSpeech.SUCCESS);
                    started = true;
                    // The list is copied and cleared under the lock but run outside it, so the
                    // lock is not held while the ops talk to the engine.
                    ops = new ArrayList<>(waiting);
                    waiting.clear();
                }
                for (Runnable r : ops) r.run();
            }
        };
        tts = (engine == null)
            ? new TextToSpeech(getContext(), onInit)
            : new TextToSpeech(getContext(), onInit, engine);

        // onStop counts as success, so an utterance cut off by a later speak or stop resolves
        // rather than rejects.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override public void onStart(String id) {}
            @Override public void onDone(String id) { finish(id, null); }
            @Override public void onStop(String id, boolean interrupted) { finish(id, null); }
            @Override public void onError(String id) { finish(id, "speech_error"); }
        });
    }

    /**
     * Removing the entry first means each call is settled at most once; late callbacks for an id
     * already settled by stop find nothing and return.
     */
    private synchronized void finish(String id, String error) {
        PluginCall c = calls.remove(id);
        if (c == null) return;
        if (error == null) c.resolve();
        else c.reject(error);
    }

    private void whenReady(Runnable op) {
        // The check and the enqueue share the lock with onInit's drain, so an op is never added
        // after the list was emptied and left unrun.
        synchronized (waiting) {
            if (!started) { waiting.add(op); return; }
        }
        op.run();
    }

    @PluginMethod
    public void voices(PluginCall call) {
        whenReady(() -> {
            JSArray list = new JSArray();
            try {
                // Voices whose feature set says notInstalled are skipped, and local is true when a
                // voice needs no network. An exception stops the loop and resolves with the voices
                // gathered so far.
                for (Voice v : tts.getVoices()) {
                    if (v.getFeatures() != null && v.getFeatures().contains("notInstalled")) continue;
                    JSObject o = new JSObject();
                    o.put("name", v.getName());
                    o.put("lang", v.getLocale().toLanguageTag());
                    o.put("local", !v.isNetworkConnectionRequired());
                    list.put(o);
                }
            } catch (Exception ignored) { }
            JSObject ret = new JSObject();
            ret.put("voices", list);
            call.resolve(ret);
        });
    }

    @PluginMethod
    public void speak(PluginCall call) {
        final String text = call.getString("text", "");
        // Empty text resolves at once without waiting for the engine.
        if (text == null || text.isEmpty()) { call.resolve(); return; }

        whenReady(() -> {
            // Reached only after initialisation, so this rejects when both engines failed.
            if (!ready) { call.reject("no_engine"); return; }
            // Stopping first ends the previous utterance, whose call then resolves through onStop.
            tts.stop();

            // Defaults are en-IN, rate 1.0 and pitch 1.0. A named voice is set after the language,
            // so it wins when both are given; an unknown name leaves the voice the language chose.
            String lang = call.getString("lang", "en-IN");
            tts.setLanguage(Locale.forLanguageTag(lang));

            String voiceName = call.getString("voice", "");
            if (voiceName != null && !voiceName.isEmpty()) {
                try {
                    for (Voice v : tts.getVoices()) {
                        if (voiceName.equals(v.getName())) { tts.setVoice(v); break; }
                    }
                } catch (Exception ignored) {}
            }
            tts.setSpeechRate(call.getFloat("rate", 1.0f));
            tts.setPitch(call.getFloat("pitch", 1.0f));

            final String id;
            // The id is registered before speak so a callback that fires straight away can find
            // the call.
            synchronized (this) {
                id = "v" + (next++);
                calls.put(id, call);
            }
            Bundle params = new Bundle();
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 1.0f);
            // If the engine refuses the utterance no callback will come, so the call is rejected
            // here.
            if (tts.speak(text, TextToSpeech.QUEUE_FLUSH, params, id) != TextToSpeech.SUCCESS) {
                finish(id, "speech_error");
            }
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        // Runs at once rather than through whenReady, and resolves every pending speak before
        // resolving itself.
        if (tts != null) tts.stop();
        synchronized (this) {
            // Resolve (not reject) the current and any queued call so a pending
            // speak() promise doesn't leak after an interrupt.
            for (PluginCall c : calls.values()) c.resolve();
            calls.clear();
        }
        call.resolve();
    }

    @Override
    protected void handleOnDestroy() {
        if (tts != null) tts.shutdown();
    }
}
