/* Stand-in for Firebase Analytics' shrunk reset-analytics-data task o7_2, which no registry serves under this name; it clears the events recorded in the stand-in z7_2. */
package com.google.android.gms.internal.measurement;

public final class o7_2 implements Runnable {
    private final z7_2 m;

    public o7_2(z7_2 m) {
        this.m = m;
    }

    @Override
    public void run() {
        m.reset();
    }
}
