/*
 * Exercises the Installer plugin against a local HTTPS server: downloads are checked for host,
 * redirect, checksum and overlap, installs for package, signer and version code, and results
 * reaching InstallResultReceiver are relayed as page events. serve must run before any download.
 * After each test stop releases the slow-download gate, restores the default socket factory and
 * shuts the server. The Signers shadow answers signer checks from the shadowed package info, which
 * the install test fills in.
 */
package com.galvatix.wowme;

import static android.content.pm.PackageInstaller.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ApplicationPackageManager;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.*;
import android.os.Looper;
import android.provider.Settings;
import com.sun.net.httpserver.*;
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import javax.net.ssl.*;
import org.json.JSONObject;
import org.junit.*;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

/** Self-update download, install, install permission. */
@Config(shadows = InstallerTest.Signers.class)
public class InstallerTest extends AppTest {

    /** The system service's signer check, absent in Robolectric: the installed package's signers. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class Signers extends ShadowApplicationPackageManager {
        /**
         * Wraps the given bytes in a Signature and looks for an equal one among the package's APK
         * contents signers, so it answers true when any installed signer has those bytes.
         */
        @Implementation
        protected boolean hasSigningCertificate(String pkg, byte[] cert, int type) throws Exception {
            return Arrays.asList(getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
                    .signingInfo.getApkContentsSigners()).contains(new Signature(cert));
        }
    }

    static final String U = "https://updates.example/download/";
    static final byte[] APK = new byte[300_000];
    /**
     * Holds a slow download mid-body until the test or stop opens it.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    /**
     * Captured at construction so stop can restore the process-wide default that serve replaces.
     */
    final SSLSocketFactory saved = HttpsURLConnection.getDefaultSSLSocketFactory();
    HttpsServer server;

    /** Serves the allowed hosts over HTTPS with a throwaway key the client trusts. */
    void serve() throws Exception {
        File ks = new File(context.getFilesDir(), "k.p12");
        char[] pw = "secret".toCharArray();
        // Runs the JDK's keytool to make an EC key pair whose certificate names both the updates
        // and downloads hosts; a nonzero exit fails the test.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", ks.getPath(), "-storepass", "secret", "-keyalg", "EC", "-dname", "CN=updates.example",
                "-ext", "SAN=dns:updates.example,dns:downloads.example").inheritIO().start().waitFor());
        KeyStore k = KeyStore.getInstance(ks, pw);
        KeyManagerFactory km = KeyManagerFactory.getInstance("PKIX");
        km.init(k, pw);
        TrustManagerFactory tm = TrustManagerFactory.getInstance("PKIX");
        // The same keystore is both the server's key source and the client's trust store, so the
        // self-signed certificate is accepted.
        tm.init(k);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(km.getKeyManagers(), tm.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/download/", x -> {
            String p = x.getRequestURI().getPath();
            // Paths ending in hop.apk get a 302 to a host the certificate does not name; any other
            // path gets the full body.
            if (p.endsWith("hop.apk")) {
                x.getResponseHeaders().add("Location", "https://elsewhere.example/download/a.apk");
                x.sendResponseHeaders(302, -1);
            } else {
                x.sendResponseHeaders(200, APK.length);
                OutputStream o = x.getResponseBody();
                // One byte is written and flushed first, so the client is already reading when a
                // slow download blocks at the gate.
                o.write(APK, 0, 1);
                o.flush();
                if (p.endsWith("slow.apk")) try { gate.await(); } catch (InterruptedException e) { }
                o.write(APK, 1, APK.length - 1);
            }
            x.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // Opened first so a handler blocked on a slow download is not left waiting.
        gate.countDown();
        HttpsURLConnection.setDefaultSSLSocketFactory(saved);
        if (server != null) server.stop(0);
    }

    static JSONObject release(String url, String sha) throws Exception {
        return new JSONObject().put("url", url).put("sha256", sha).put("version", "2.3.11").put("size", APK.length);
    }

    static String sha() throws Exception {
        // Lower-case hex of the digest padded to 64 digits; signum 1 makes BigInteger read the
        // bytes as unsigned.
        return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(APK)));
    }

    @Test
    public void downloadsReportsPendingAndDiscards() throws Exception {
        serve();
        String progress = listen("Installer", "progress");
        JSONObject r = release(U + "app.apk", sha());
        String path = ok("Installer", "download", r.toString()).getString("path");
        // The listener was added before the download, so its first event carries total equal to
        // the 300000-byte body.
        assertEquals(APK.length, await(progress).getJSONObject("data").getLong("total"));
        JSONObject p = ok("Installer", "pending", "{}");
        r.put("path", path);
        // pending holds exactly the release fields plus path; comparing string forms avoids int
        // versus long mismatches in size.
        assertEquals(r.length(), p.length());
        for (Iterator<String> i = r.keys(); i.hasNext(); ) {
            String key = i.next();
            assertEquals(key, r.get(key).toString(), p.get(key).toString());
        }
        ok("Installer", "discard", "{}");
        assertEquals(0, new File(path).getParentFile().list().length);
    }

    @Test
    public void refusesWrongChecksumForeignRedirectAndUrl() throws Exception {
        serve();
        // 64 zeros do not match the digest, and the rejected file is not left in cache/updates.
        assertEquals("checksum", code("Installer", "download", release(U + "app.apk", "0".repeat(64)).toString()));
        assertEquals(0, new File(context.getCacheDir(), "updates").list().length);
        // A redirect to another host ends as unavailable, while naming that host directly is
        // refused up front as bad_release.
        assertEquals("unavailable", code("Installer", "download", release(U + "hop.apk", sha()).toString()));
        assertEquals("bad_release", code("Installer", "download", release("https://elsewhere.example/download/a.apk", sha()).toString()));
    }

    @Test
    public void secondDownloadIsBusyAndCancelStopsTheFirst() throws Exception {
        serve();
        // send rather than ok: the gated body keeps this download running while the second call is
        // made.
        String first = send("Installer", "download", release("https://downloads.example/download/slow.apk", sha()).toString());
        assertEquals("busy", code("Installer", "download", release(U + "app.apk", sha()).toString()));
        ok("Installer", "cancel", "{}");
        // Opening the gate lets the server finish the body; the first call then answers with
        // cancelled.
        gate.countDown();
        assertEquals("cancelled", code(await(first)));
    }

    static SigningInfo signed(String signer) {
        SigningInfo s = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(s)).setSignatures(new Signature[] {new Signature(signer)});
        return s;
    }

    String fetch() throws Exception {
        return ok("Installer", "download", release(U + "app.apk", sha()).toString()).getString("path");
    }

    @Test
    public void installsOnlyOwnNewerArchiveOfSameSigner() throws Exception {
        serve();
        String path = fetch(), pkg = context.getPackageName(), install = "{\"path\":\"" + path + "\"}";
        PackageManager pm = context.getPackageManager();
        // The installed app is signed c0ffee and the archive 0ddba1, so the first install answers
        // wrong_app.
        shadowOf(pm).getInternalMutablePackageInfo(pkg).signingInfo = signed("c0ffee");
        PackageInfo apk = new PackageInfo();
        apk.packageName = pkg;
        apk.signingInfo = signed("0ddba1");
        // The archive reports 20311; dropping it to 20310 later makes the same install answer
        // not_newer.
        apk.setLongVersionCode(20311);
        shadowOf(pm).setPackageArchiveInfo(path, apk);
        assertEquals("wrong_app", code("Installer", "install", install));
        // A fresh download lands at the same path, so the archive info set for that path still
        // applies.
        assertEquals(path, fetch());
        apk.signingInfo = signed("c0ffee");
        assertEquals("missing", code("Installer", "install", "{\"path\":\"" + path + "x\"}"));
        String status = listen("Installer", "installStatus");
        ok("Installer", "install", install);
        PackageInstaller pi = pm.getPackageInstaller();
        // Takes the status receiver handed to the first session's commit and sends it a success
        // result as the system would.
        IntentSender committed = ReflectionHelpers.getField(
                Shadow.extract(pi.openSession(pi.getAllSessions().get(0).getSessionId())), "statusReceiver");
        committed.sendIntent(context, 0, new Intent().putExtra(EXTRA_STATUS, STATUS_SUCCESS), null, null);
        await(status); // Robolectric's commit fires the sender itself, without a status
        assertEquals("installed", await(status).getJSONObject("data").getString("status"));
        apk.setLongVersionCode(20310);
        assertEquals("not_newer", code("Installer", "install", install));
        assertFalse(new File(path).exists());
    }

    void deliver(int status, Intent confirm) {
        // Sends the result straight to InstallResultReceiver, then idles the main looper so the
        // receiver runs before the test checks.
        context.sendBroadcast(new Intent(context, InstallResultReceiver.class)
                .putExtra(EXTRA_STATUS, status).putExtra(Intent.EXTRA_INTENT, confirm));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void receiverReportsAbortAndHoldsConfirmationUntilResume() throws Exception {
        String status = listen("Installer", "installStatus");
        deliver(STATUS_FAILURE_ABORTED, null);
        assertEquals("aborted", await(status).getJSONObject("data").getString("status"));
        ShadowApplication sa = shadowOf(RuntimeEnvironment.getApplication());
        sa.clearNextStartedActivities();
        app.pause();
        deliver(STATUS_PENDING_USER_ACTION, new Intent(ACTION_CONFIRM_INSTALL));
        assertNull(sa.getNextStartedActivity());
        app.resume();
        assertEquals(ACTION_CONFIRM_INSTALL, sa.getNextStartedActivity().getAction());
    }

    @Test
    public void answersSourceAndRightAndOpensSettings() throws Exception {
        ShadowPackageManager spm = shadowOf(context.getPackageManager());
        // Install source, install permission and manufacturer are set so source and canInstall
        // have values to report.
        spm.setInstallSourceInfo(context.getPackageName(), "x", "com.sec.android.app.samsungapps");
        spm.setCanRequestPackageInstalls(true);
        ShadowBuild.setManufacturer("Samsung");
        assertEquals("com.sec.android.app.samsungapps", ok("Installer", "source", "{}").getString("installer"));
        JSONObject can = ok("Installer", "canInstall", "{}");
        assertTrue(can.getBoolean("allowed") && can.getBoolean("samsung"));
        ok("Installer", "openInstallSettings", "{}");
        Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.getAction());
        // The settings intent targets this app's own package URI.
        assertEquals("package:com.galvatix.wowme", i.getDataString());
    }
}
