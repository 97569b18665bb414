/* Stand-in for Firebase Analytics' FirebaseAnalytics entry point; the analytics service is not rebuilt: it only hands out the recording measurement client. */
package com.google.firebase.analytics;

import android.content.Context;

import com.google.android.gms.internal.measurement.z7_2;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    public final z7_2 a;

    private FirebaseAnalytics(z7_2 a) {
        this.a = a;
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) instance = new FirebaseAnalytics(new z7_2());
        return instance;
    }
}
