/*
 * Drives the Firebase plugin through page calls and inspects the object fa() returns: its event
 * list, collection flag, reset count and consent bundle. Before each test the manifest's content
 * providers are created by hand. That object lives for the whole process, so each test compares
 * counts with values read at its start.
 */
package com.galvatix.wowme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.z7_2;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** What the page sends reaches the measurement client (process-wide, so counts are relative). */
public class FirebaseTest extends AppTest {

    /** The host creates the manifest's providers at process start; Robolectric 4.18 leaves that out. */
    @Before
    public void startProviders() throws Exception {
        for (ProviderInfo p : context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            // Each provider is created with its manifest ProviderInfo, so it gets its declared
            // authority.
            Robolectric.buildContentProvider(Class.forName(p.name).asSubclass(ContentProvider.class)).create(p);
        }
    }

    /**
     * Reads field a of the analytics singleton afresh on each call.
     */
    z7_2 fa() { return FirebaseAnalytics.getInstance(context).a; }

    @Test
    public void readyAndLogsEventsWithTypedParams() {
        assertTrue(ok("Firebase", "state", "{}").optBoolean("ready"));
        int before = fa().events.size();
        ok("Firebase", "logEvent", "{\"name\":\"quiz\",\"params\":{\"n\":3,\"f\":0.5,\"s\":\"x\",\"b\":true,\"o\":{\"k\":1}}}");
        assertEquals(before + 1, fa().events.size());
        z7_2.Event e = fa().events.get(before);
        assertEquals("quiz", e.name);
        // Whole numbers arrive as long and fractions as double; the boolean b and the nested
        // object o are dropped, which the size of 3 confirms.
        assertEquals(3L, e.params.get("n"));
        assertEquals(0.5, e.params.get("f"));
        assertEquals("x", e.params.get("s"));
        assertEquals(3, e.params.size());
        // An empty event name still answers success but adds no event.
        ok("Firebase", "logEvent", "{\"name\":\"\",\"params\":{\"n\":1}}");
        assertEquals(before + 1, fa().events.size());
    }

    @Test
    public void setEnabledSetsConsentCollectionAndReset() {
        int resets = fa().resets;
        ok("Firebase", "setEnabled", "{\"on\":false}");
        consent("denied");
        assertFalse(fa().collectionEnabled);
        // Turning collection off resets once; turning it back on leaves the count unchanged.
        assertEquals(resets + 1, fa().resets);
        ok("Firebase", "setEnabled", "{\"on\":true}");
        consent("granted");
        assertTrue(fa().collectionEnabled);
        assertEquals(resets + 1, fa().resets);
    }

    void consent(String analytics) {
        Bundle c = fa().consent;
        assertEquals(analytics, c.getString("analytics_storage"));
        // The three ad consent types stay denied whether analytics is on or off.
        for (String k : new String[] {"ad_storage", "ad_user_data", "ad_personalization"}) {
            assertEquals(k, "denied", c.getString(k));
        }
    }
}
