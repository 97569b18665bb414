/* Stand-in for Firebase Analytics' shrunk set-consent task m7_2, which no registry serves under this name; it records the consent in the stand-in z7_2. */
package com.google.android.gms.internal.measurement;

import android.os.Bundle;

public final class m7_2 implements Runnable {
    private final z7_2 m;
    private final Bundle consent;
    private final int source;

    public m7_2(z7_2 m, Bundle consent, int source) {
        this.m = m;
        this.consent = consent;
        this.source = source;
    }

    @Override
    public void run() {
        m.setConsent(consent, source);
    }
}
