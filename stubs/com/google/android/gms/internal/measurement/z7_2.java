/* Stand-in for Firebase Analytics' shrunk measurement client com.google.android.gms.internal.measurement.z7_2, which no registry serves under this name; the analytics service is not rebuilt: this records what it is sent. */
package com.google.android.gms.internal.measurement;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class z7_2 {
    static final String TAG = "FA-stub";

    /** One logged event. */
    public static final class Event {
        public final String origin;
        public final String name;
        public final Bundle params;
        public final boolean flag;

        Event(String origin, String name, Bundle params, boolean flag) {
            this.origin = origin;
            this.name = name;
            this.params = params;
            this.flag = flag;
        }

        @Override
        public String toString() {
            return name + " " + params;
        }
    }

    public final List<Event> events = new ArrayList<>();
    public Bundle consent;
    public int consentSource;
    public Boolean collectionEnabled;
    public int resets;

    /** Runs the task synchronously. */
    public void a(Runnable task) {
        task.run();
    }

    synchronized void logEvent(String origin, String name, Bundle params, boolean flag) {
        Event e = new Event(origin, name, params == null ? new Bundle() : new Bundle(params), flag);
        events.add(e);
        Log.i(TAG, "event " + e);
    }

    synchronized void setConsent(Bundle consent, int source) {
        this.consent = consent == null ? null : new Bundle(consent);
        this.consentSource = source;
        Log.i(TAG, "consent " + consent + " source " + source);
    }

    synchronized void setCollectionEnabled(Boolean enabled) {
        this.collectionEnabled = enabled;
        Log.i(TAG, "collection enabled " + enabled);
    }

    synchronized void reset() {
        events.clear();
        resets++;
        Log.i(TAG, "reset analytics data (" + resets + ")");
    }
}
