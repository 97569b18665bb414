/* Stand-in for Firebase Analytics' shrunk log-event task t7_2, which no registry serves under this name; it records the event in the stand-in z7_2. */
package com.google.android.gms.internal.measurement;

import android.os.Bundle;

public final class t7_2 implements Runnable {
    private final z7_2 m;
    private final String origin;
    private final String name;
    private final Bundle params;
    private final boolean flag;

    public t7_2(z7_2 m, String origin, String name, Bundle params, boolean flag) {
        this.m = m;
        this.origin = origin;
        this.name = name;
        this.params = params;
        this.flag = flag;
    }

    @Override
    public void run() {
        m.logEvent(origin, name, params, flag);
    }
}
