/*
 * Each test first marks the framework credential service as unavailable, then adds or leaves out a
 * Google device account, calls googleIdToken, and reads either the result or the rejection code.
 * The success test decodes the token's middle, payload segment and checks that aud and nonce match
 * the serverClientId and nonce in the request.
 */
package com.galvatix.wowme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowServiceManager;

/** Google sign-in, with the host as on a device without the framework credential service. */
public class WordojoAuthTest extends AppTest {

    static final String ASK = "{\"serverClientId\":\"web.apps.example\",\"nonce\":\"n0\"}";

    @Before
    public void noFrameworkCredentialService() {
        ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false);
    }

    @Test
    public void returnsTokenForTheDeviceAccount() throws Exception {
        shadowOf(AccountManager.get(context)).addAccount(new Account("ann@example.com", "com.google"));
        JSONObject out = ok("WordojoAuth", "googleIdToken", ASK);
        assertEquals("ann@example.com", out.getString("email"));
        JSONObject payload = new JSONObject(new String(
                Base64.decode(out.getString("idToken").split("\\.")[1], Base64.URL_SAFE), "UTF-8"));
        assertEquals("web.apps.example", payload.getString("aud"));
        assertEquals("n0", payload.getString("nonce"));
    }

    @Test
    public void rejectsWithoutClientIdOrAccount() {
        // Without serverClientId the call rejects as not_ready. With serverClientId but no Google
        // account on the device, it rejects as google_failed.
        assertEquals("not_ready", code("WordojoAuth", "googleIdToken", "{\"nonce\":\"n0\"}"));
        assertEquals("google_failed", code("WordojoAuth", "googleIdToken", ASK));
    }
}
