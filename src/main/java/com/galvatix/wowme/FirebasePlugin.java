/*
 * Gives the web layer three Firebase Analytics methods: logging an event, switching collection and
 * consent, and reporting readiness. Each method first asks getAnalytics for an instance. When it
 * returns null, logEvent and setEnabled resolve at once and state reports ready as false.
 * Otherwise the work is passed to the instance's measurement object as task objects. Every path
 * resolves the call, and none rejects it.
 */
package com.galvatix.wowme;

import android.os.Bundle;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.internal.measurement.l7_2;
import com.google.android.gms.internal.measurement.m7_2;
import com.google.android.gms.internal.measurement.o7_2;
import com.google.android.gms.internal.measurement.t7_2;
import com.google.android.gms.internal.measurement.z7_2;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;

import org.json.JSONObject;

import s5.f_2;

import t5.a_2;
import t5.b_2;

@CapacitorPlugin(name = "Firebase")
public class FirebasePlugin extends Plugin {

    /**
     * Copies the values of f_2.k while holding the f_2.j_2 lock. It returns null when that copy is
     * empty, and otherwise returns the context's FirebaseAnalytics instance.
     */
    private FirebaseAnalytics getAnalytics() {
        ArrayList<f_2> apps;
        synchronized (f_2.j_2) {
            apps = new ArrayList<>(f_2.k.values());
        }
        if (apps.isEmpty()) return null;
        return FirebaseAnalytics.getInstance(getContext());
    }

    @PluginMethod
    public void logEvent(PluginCall call) {
        FirebaseAnalytics analytics = getAnalytics();
        // A missing or empty name resolves the call without logging anything.
        String name = call.getString("name", "");
        if (analytics == null || name == null || name.isEmpty()) {
            call.resolve();
            return;
        }
        Bundle out = new Bundle();
        JSONObject params = call.getObject("params", new JSObject());
        Iterator<String> it = params.keys();
        while (it.hasNext()) {
            String k = it.next();
            Object v = params.opt(k);
            // Integer and Long become longs, other numbers become doubles, and strings stay
            // strings. Booleans, nested objects, arrays and JSON null are dropped. For example,
            // {"n":3,"x":1.5,"b":true} yields n=3L and x=1.5, with no b.
            if (v instanceof Integer || v instanceof Long) out.putLong(k, ((Number) v).longValue());
            else if (v instanceof Number) out.putDouble(k, ((Number) v).doubleValue());
            else if (v instanceof String) out.putString(k, (String) v);
        }
        // The event name and the converted bundle are handed to measurement.a inside a t7_2
        // object.
        z7_2 measurement = analytics.a;
        measurement.a(new t7_2(measurement, null, name, out, false));
        call.resolve();
    }

    @PluginMethod
    public void setEnabled(PluginCall call) {
        FirebaseAnalytics analytics = getAnalytics();
        if (analytics == null) {
            call.resolve();
            return;
        }
        z7_2 measurement = analytics.a;
        // Boolean.TRUE.equals treats a null from getBoolean as false, so only an explicit true
        // turns collection on.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        // Only analytics storage follows the flag. All three ad-related entries are always set to
        // denied.
        EnumMap<b_2, a_2> state = new EnumMap<>(b_2.class);
        state.put(b_2.ANALYTICS_STORAGE, on ? a_2.GRANTED : a_2.DENIED);
        state.put(b_2.AD_STORAGE, a_2.DENIED);
        state.put(b_2.AD_USER_DATA, a_2.DENIED);
        state.put(b_2.AD_PERSONALIZATION, a_2.DENIED);
        Bundle consent = new Bundle();
        putConsent(consent, "ad_storage", state.get(b_2.AD_STORAGE));
        putConsent(consent, "analytics_storage", state.get(b_2.ANALYTICS_STORAGE));
        putConsent(consent, "ad_user_data", state.get(b_2.AD_USER_DATA));
        putConsent(consent, "ad_personalization", state.get(b_2.AD_PERSONALIZATION));
        // The tasks are posted in a fixed order: first the consent bundle, then the on flag, and
        // when the flag is off one more o7_2 task.
        measurement.a(new m7_2(measurement, consent, 1));
        measurement.a(new l7_2(measurement, on));
        if (!on) measurement.a(new o7_2(measurement));
        call.resolve();
    }

    // GRANTED maps to "granted", DENIED to "denied"; other states are left out.
    private static void putConsent(Bundle bundle, String key, a_2 value) {
        if (value == null) return;
        if (value == a_2.GRANTED) bundle.putString(key, "granted");
        else if (value == a_2.DENIED) bundle.putString(key, "denied");
    }

    @PluginMethod
    public void state(PluginCall call) {
        JSObject o = new JSObject();
        // Ready is true exactly when getAnalytics finds at least one app entry.
        o.put("ready", getAnalytics() != null);
        call.resolve(o);
    }

}
