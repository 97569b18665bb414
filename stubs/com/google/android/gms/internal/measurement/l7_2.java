/* Stand-in for Firebase Analytics' shrunk collection-enabled task l7_2, which no registry serves under this name; it records the switch in the stand-in z7_2. */
package com.google.android.gms.internal.measurement;

public final class l7_2 implements Runnable {
    private final z7_2 m;
    private final Boolean enabled;

    public l7_2(z7_2 m, Boolean enabled) {
        this.m = m;
        this.enabled = enabled;
    }

    @Override
    public void run() {
        m.setCollectionEnabled(enabled);
    }
}
