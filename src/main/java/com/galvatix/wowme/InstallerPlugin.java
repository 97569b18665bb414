package com.galvatix.wowme;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.lifecycle.Lifecycle;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.LongConsumer;
import java.util.regex.Pattern;

/**
 * Downloads app updates and installs the downloaded archive through
 * PackageInstaller.
 */
@CapacitorPlugin(name = "Installer")
public class InstallerPlugin extends Plugin {

    // Only these prefixes followed by a plain .apk file name are accepted.
    static final String[] ALLOWED = {
            "https://updates.example/download/",
            "https://downloads.example/download/",
    };
    /**
     * Letters, digits, dot, underscore and hyphen only, so a slash, query or fragment after the
     * prefix fails the match.
     */
    private static final Pattern FILE_NAME = Pattern.compile("[A-Za-z0-9._-]+\\.apk");

    /**
     * Only the first matching prefix is tried. The prefixes do not overlap, so at most one can
     * match.
     */
    public static boolean allowedUrl(String url) {
        if (url == null) return false;
        for (String base : ALLOWED) {
            if (!url.startsWith(base)) continue;
            String file = url.substring(base.length());
            // The pattern allows dots, so a name like "a..apk" passes it and is refused here.
            return FILE_NAME.matcher(file).matches() && !file.contains("..");
        }
        return false;
    }

    public static boolean validSha(String sha) {
        // Lowercase only, which matches what hex() produces, so the download check can use equals.
        return sha != null && sha.matches("[0-9a-f]{64}");
    }

    /**
     * Parses the stored version, sha256, url and size lines; null when any
     * part is missing or malformed.
     */
    public static String[] parseMeta(String text) {
        if (text == null) return null;
        // Text from metaText has no trailing newline. An empty version still yields a leading
        // empty part, keeping the count at four.
        String[] parts = text.split("\n");
        if (parts.length != 4) return null;
        if (!validSha(parts[1])) return null;
        if (!allowedUrl(parts[2])) return null;
        if (!parts[3].matches("\\d+")) return null;
        return parts;
    }

    /**
     * Decides whether the archive may be installed over this app; null means
     * it may, otherwise the reason it may not.
     */
    public static String verdict(String apkPackage, long apkVersion, boolean sameSigners, String ourPackage, long installedVersion) {
        // The order sets which reason wins: an unreadable archive first, then a foreign package or
        // signer, then the version.
        if (apkPackage == null) return "damaged";
        if (!apkPackage.equals(ourPackage) || !sameSigners) return "wrong_app";
        // An equal version is refused too, so reinstalling the same build is never offered.
        if (apkVersion <= installedVersion) return "not_newer";
        return null;
    }

    /**
     * Reads the downloaded archive and compares its package, version and
     * signers with the installed app.
     */
    private String check(File apk) {
        PackageManager pm = getContext().getPackageManager();
        String ourPackage = getContext().getPackageName();
        PackageInfo apkInfo = pm.getPackageArchiveInfo(apk.getAbsolutePath(), packageFlags());
        // A null result means the archive could not be parsed.
        if (apkInfo == null) {
            return verdict(null, 0, false, ourPackage, 0);
        }
        try {
            PackageInfo ours = pm.getPackageInfo(ourPackage, packageFlags());
            return verdict(
                    apkInfo.packageName,
                    versionOf(apkInfo),
                    sameSigners(pm, ourPackage, apkInfo, ours),
                    ourPackage,
                    versionOf(ours));
        } catch (PackageManager.NameNotFoundException e) {
            // Reached only when our own package cannot be looked up.
            return "install";
        }
    }

    @SuppressWarnings("deprecation")
    private static int packageFlags() {
        // From P on these flags fill signingInfo; before P they fill the signatures array.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return PackageManager.GET_SIGNING_CERTIFICATES;
        }
        return PackageManager.GET_SIGNATURES;
    }

    @SuppressWarnings("deprecation")
    private static long versionOf(PackageInfo info) {
        // From P on this is the full long code, whose upper 32 bits hold the major version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return info.getLongVersionCode();
        }
        return info.versionCode;
    }

    /**
     * Every signer of the archive must also sign the installed app; on older
     * versions the two signature sets must be equal.
     */
    @SuppressWarnings("deprecation")
    private static boolean sameSigners(PackageManager pm, String ours, PackageInfo apkInfo, PackageInfo installed) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (apkInfo.signingInfo == null) return false;
            Signature[] apkSigners = apkInfo.signingInfo.getApkContentsSigners();
            // An empty signer list would pass the loop with nothing checked, so it is refused
            // here.
            if (apkSigners == null || apkSigners.length == 0) return false;
            for (Signature signer : apkSigners) {
                if (!pm.hasSigningCertificate(
                        ours, signer.toByteArray(), PackageManager.CERT_INPUT_RAW_X509)) {
                    return false;
                }
            }
            return true;
        }
        if (apkInfo.signatures == null || installed.signatures == null) return false;
        if (apkInfo.signatures.length == 0) return false;
        // Sets ignore order and duplicates, so only the distinct signatures are compared.
        Set<Signature> apkSet = new HashSet<>(Arrays.asList(apkInfo.signatures));
        Set<Signature> installedSet = new HashSet<>(Arrays.asList(installed.signatures));
        return apkSet.equals(installedSet);
    }

    /** The loaded instance, which passes install results to the webview. */
    private static volatile InstallerPlugin current;

    /**
     * Results arriving while no plugin instance is loaded are dropped.
     */
    public static void result(String status, String detail) {
        InstallerPlugin c = current;
        if (c == null) return;
        JSObject info = new JSObject();
        info.put("status", status);
        if (detail != null) info.put("message", detail);
        c.notifyListeners("installStatus", info);
    }

    /** A confirmation intent held until the app's screen is in front again. */
    private static Intent waiting;

    private boolean inFront() {
        if (getActivity() == null) return false;
        return getActivity().getLifecycle().getCurrentState()
                .isAtLeast(Lifecycle.State.RESUMED);
    }

    /** Launch now if the app's screen is in front, otherwise wait for it. */
    public static void confirm(Context context, Intent intent) {
        InstallerPlugin c = current;
        // Starting an activity is only tried while the screen is resumed; otherwise the intent is
        // kept.
        if (c != null && c.inFront()) {
            try {
                c.getContext().startActivity(
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            } catch (Exception ignored) {
                // Could not open; fall through and keep it for later.
            }
        }
        synchronized (InstallerPlugin.class) {
            waiting = intent;
        }
    }

    @Override
    public void handleOnResume() {
        super.handleOnResume();
        // Launch a confirmation that was held while the app was in the background.
        Intent hold;
        // Taking and clearing under the lock launches a held intent at most once.
        synchronized (InstallerPlugin.class) {
            hold = waiting;
            waiting = null;
        }
        if (hold != null) {
            try {
                getContext().startActivity(hold.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
                result("failed", null);
            }
        }
    }

    @Override
    public void load() {
        // The worker field is static, so a download started by an earlier instance in the same
        // process still counts as running.
        current = this;
        // A partial file is stale when no download is running.
        if (worker == null) {
            partFile(getContext()).delete();
        }
    }

    private static final List<String> REASONS =
            Arrays.asList("checksum", "damaged", "unavailable", "storage", "cancelled");

    private static volatile Thread worker = null;
    private static volatile boolean cancelled = false;
    private static volatile HttpURLConnection live = null;

    @PluginMethod
    public void cancel(PluginCall call) {
        // The running download reports the cancellation when it rejects its call.
        cancelled = true;
        HttpURLConnection c = live;
        if (c != null) {
            // Disconnect runs on its own thread so this call resolves without waiting for the
            // connection to close.
            new Thread(c::disconnect).start();
        }
        call.resolve();
    }

    /** Files are only removed while no download is running. */
    @PluginMethod
    public void discard(PluginCall call) {
        if (worker == null) discardFiles();
        call.resolve();
    }

    /**
     * Fetches the update on a worker thread, reporting progress and keeping
     * the file in the app's cache. Nothing is installed here.
     */
    @PluginMethod
    public void download(PluginCall call) {
        String url = call.getString("url");
        String sha256 = call.getString("sha256");
        // An empty version is stored as is. A size of 0 turns off both the space check and the
        // size limit.
        String version = call.getString("version", "");
        long size = call.getLong("size", 0L);
        if (!allowedUrl(url) || !validSha(sha256)) {
            call.reject("bad_release", "bad_release");
            return;
        }
        // Only one download at a time.
        if (worker != null) {
            call.reject("busy", "busy");
            return;
        }
        Context context = getContext();
        // Require room for three times the announced size.
        if (size > 0 && dir(context).getUsableSpace() < 3L * size) {
            call.reject("storage", "storage");
            return;
        }
        // The flag is static and must be cleared before the new worker reads it.
        cancelled = false;
        File part = partFile(context);
        File target = apkFile(context);
        File meta = metaFile(context);
        worker = new Thread(() -> runDownload(target, meta, url, size, part, sha256, version, call),
                "wordojo-update-download");
        worker.start();
    }

    /** Runs on the worker thread and settles the call when done. */
    private void runDownload(File target, File meta, String url, long size, File part,
                             String sha256, String version, PluginCall call) {
        String path = null;
        String reason = "offline";
        HttpURLConnection conn = null;
        try {
            // Old results go before the new fetch, so an older file and its metadata never survive
            // next to a new partial file.
            target.delete();
            meta.delete();
            URL request = new URL(url);
            for (int redirects = 0; ; redirects++) {
                conn = (HttpURLConnection) request.openConnection();
                live = conn;
                // Redirects are followed by hand so that each target can be checked against the
                // allowed URLs.
                conn.setInstanceFollowRedirects(false);
                conn.setConnectTimeout(15_000);
                conn.setReadTimeout(30_000);
                // Ask for the raw bytes, so the hash covers exactly what is stored.
                conn.setRequestProperty("Accept-Encoding", "identity");
                int status = conn.getResponseCode();
                // Redirects 0, 1 and 2 are followed. A fourth 3xx response falls through to the
                // status check and fails as unavailable.
                if (status >= 300 && status < 400 && redirects < 3) {
                    // A redirect must still point at an allowed release URL.
                    String to = conn.getHeaderField("Location");
                    // A relative Location resolves against the current request. A missing one
                    // becomes null, and allowedUrl refuses it.
                    String resolved = to == null ? null : new URL(request, to).toString();
                    conn.disconnect();
                    if (!allowedUrl(resolved)) throw new IOException("unavailable");
                    request = new URL(resolved);
                    continue;
                }
                if (status != 200) throw new IOException("unavailable");
                break;
            }

            long length = conn.getContentLengthLong();
            // Progress uses the server length when known, else the announced size. When both are
            // 0, total is 0.
            long total = length > 0 ? length : size;
            // A one-element array, because the lambda can only capture effectively final locals.
            // Starting at 0 lets the first chunk report.
            long[] lastEvent = {0};
            String digest;
            try (InputStream in = new BufferedInputStream(conn.getInputStream());
                 OutputStream out = new FileOutputStream(part)) {
                // The limit is the announced size, not the server length.
                digest = copyAndHash(in, out, size,
                        () -> cancelled,
                        done -> {
                            // At most one progress event every 100 ms.
                            long now = System.currentTimeMillis();
                            if (now - lastEvent[0] > 100L) {
                                lastEvent[0] = now;
                                progress(done, total);
                            }
                        });
            }
            if (!digest.equals(sha256)) throw new IOException("checksum");

            // Only a verified file takes the final name.
            progress(part.length(), part.length());
            // The rename stays within one directory, so no data is copied.
            if (!part.renameTo(target)) throw new IOException("storage");
            // Metadata is written only after the rename. If writing fails, path stays null and all
            // three files are removed.
            writeText(meta, metaText(version, sha256, url, target.length()));
            path = target.getAbsolutePath();
            reason = null;
        } catch (IOException e) {
            String message = String.valueOf(e.getMessage());
            // A cancel closes the connection, so the flag decides the reason.
            if (cancelled) reason = "cancelled";
            else if (noSpace(e)) reason = "storage";
            else if (REASONS.contains(message)) reason = message;
        } catch (Exception e) {
            // Any other failure is reported as offline.
            reason = "offline";
        } finally {
            if (conn != null) conn.disconnect();
            live = null;
            if (path == null) {
                // A failed download leaves no files behind.
                part.delete();
                target.delete();
                meta.delete();
            }
            // Cleared after the files are removed, so a new download cannot start while cleanup is
            // still running.
            worker = null;
        }
        // The call is settled after cleanup, so the caller never sees files from a failed run.
        if (reason != null) {
            call.reject(reason, reason);
        } else {
            JSObject out = new JSObject();
            out.put("path", path);
            call.resolve(out);
        }
    }

    private void progress(long done, long total) {
        JSObject info = new JSObject();
        info.put("done", done);
        info.put("total", total);
        notifyListeners("progress", info);
    }

    /** Copies while hashing, so nothing is read back after being written. */
    public static String copyAndHash(InputStream in, OutputStream out, long limit,
                              BooleanSupplier halt,
                              LongConsumer report) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required algorithm, but a missing one is still reported under a known
            // reason.
            throw new IOException("offline");
        }
        byte[] buf = new byte[65536];
        long copied = 0;
        int n;
        while ((n = in.read(buf)) > 0) {
            // Checked after each read and before writing, so a chunk read after cancel is never
            // stored.
            if (halt.getAsBoolean()) throw new IOException("cancelled");
            copied += n;
            // Stop a response that runs past the expected size.
            if (limit > 0 && copied > limit) throw new IOException("damaged");
            out.write(buf, 0, n);
            digest.update(buf, 0, n);
            report.accept(copied);
        }
        // Always 64 lowercase hex characters.
        return hex(digest.digest());
    }

    public static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        // Masking stops sign extension, so byte -1 becomes "ff" rather than "ffffffff".
        for (byte b : bytes) out.append(String.format("%02x", b & 0xff));
        return out.toString();
    }

    /** True when the failure message reports a full disk. */
    public static boolean noSpace(IOException e) {
        String message = String.valueOf(e.getMessage());
        // Matches the errno name or its text as it appears in the exception message.
        return message.contains("ENOSPC") || message.contains("No space");
    }

    private static File dir(Context context) {
        // The directory is created on every lookup, so callers never find it missing.
        File folder = new File(context.getCacheDir(), "updates");
        if (!folder.exists()) folder.mkdirs();
        return folder;
    }

    private static File apkFile(Context context) {
        return new File(dir(context), "wordojo-update.apk");
    }

    private static File partFile(Context context) {
        return new File(dir(context), "wordojo-update.part");
    }

    private static File metaFile(Context context) {
        return new File(dir(context), "wordojo-update.txt");
    }

    public static String metaText(String version, String sha, String url, long size) {
        return version + "\n" + sha + "\n" + url + "\n" + size;
    }

    private static void writeText(File target, String content) throws IOException {
        try (OutputStream out = new FileOutputStream(target)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String readText(File source) {
        if (!source.exists()) return null;
        try (InputStream in = new FileInputStream(source)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    /** Removes the downloaded file, its metadata and any partial file together. */
    private void discardFiles() {
        Context context = getContext();
        apkFile(context).delete();
        metaFile(context).delete();
        partFile(context).delete();
    }

    @PluginMethod
    public void pending(PluginCall call) {
        JSObject out = new JSObject();
        Context context = getContext();
        File target = apkFile(context);
        String[] parts = parseMeta(readText(metaFile(context)));
        // Only a finished download whose hash still matches is offered again.
        if (worker == null && target.exists() && parts != null) {
            String digest = null;
            try (InputStream in = new FileInputStream(target)) {
                // The target is rehashed into a sink that discards the bytes, with no limit and no
                // cancel.
                digest = copyAndHash(in, new OutputStream() { public void write(int b) {} public void write(byte[] b, int o, int l) {} },
                        0L, () -> false, done -> {});
            } catch (IOException ignored) {
            }
            // A read failure leaves digest null, so the files are discarded below.
            if (parts[1].equals(digest)) {
                out.put("path", target.getAbsolutePath());
                out.put("version", parts[0]);
                out.put("sha256", parts[1]);
                out.put("url", parts[2]);
                out.put("size", Long.parseLong(parts[3]));
            } else {
                // A file that no longer verifies is treated as absent.
                discardFiles();
            }
        } else if (worker == null && (target.exists() || parts != null)) {
            // A file without valid metadata, or metadata without a file.
            discardFiles();
        }
        call.resolve(out);
    }

    @PluginMethod
    public void source(PluginCall call) {
        // Stays null when the installer is unknown or the lookup throws.
        String installer = null;
        try {
            String pkg = getContext().getPackageName();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                InstallSourceInfo info = getContext().getPackageManager().getInstallSourceInfo(pkg);
                installer = info.getInstallingPackageName();
            } else {
                installer = getContext().getPackageManager().getInstallerPackageName(pkg);
            }
        } catch (Exception ignored) {
            // Reported as an unknown installer.
        }
        JSObject out = new JSObject();
        out.put("installer", installer);
        call.resolve(out);
    }

    @PluginMethod
    public void canInstall(PluginCall call) {
        JSObject out = new JSObject();
        out.put("allowed", getContext().getPackageManager().canRequestPackageInstalls());
        // Compared without regard to case, since the manufacturer string can vary in case.
        out.put("samsung", "samsung".equalsIgnoreCase(Build.MANUFACTURER));
        call.resolve(out);
    }

    @PluginMethod
    public void openInstallSettings(PluginCall call) {
        Context context = getContext();
        // The screen for this app first, then the general list for devices that lack the former.
        Intent[] candidates = {
                new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + context.getPackageName())),
                new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES),
        };
        for (Intent intent : candidates) {
            try {
                context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                call.resolve();
                return;
            } catch (Exception ignored) {
                // Try the next screen.
            }
        }
        call.reject("no_settings", "no_settings");
    }

    /**
     * Installs the verified download at the given path. The path is accepted
     * only when it is this plugin's own copy, and the archive is checked first.
     */
    @PluginMethod
    public void install(PluginCall call) {
        File target = apkFile(getContext());
        String path = call.getString("path", "");
        // Only the exact absolute path of this plugin's own file is accepted, so no other file can
        // be installed.
        if (!target.exists() || !target.getAbsolutePath().equals(path)) {
            call.reject("missing", "missing");
            return;
        }
        String reason = check(target);
        if (reason != null) {
            // A copy that will not install is dead weight in the cache.
            discardFiles();
            call.reject(reason, reason);
            return;
        }
        try {
            commit(target);
            call.resolve();
        } catch (Exception e) {
            call.reject("install", "install");
        }
    }

    private void commit(File target) throws IOException {
        Context context = getContext();
        PackageInstaller installer = context.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params =
                new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Limits the session to this package.
        params.setAppPackageName(context.getPackageName());
        params.setSize(target.length());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From S on, an update to this app may proceed without a prompt when the system allows
            // it. Otherwise a confirmation is still requested.
            params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }

        int sessionId = installer.createSession(params);
        PackageInstaller.Session session = installer.openSession(sessionId);
        try {
            try (InputStream in = new FileInputStream(target);
                 OutputStream out = session.openWrite("base.apk", 0, target.length())) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                // Data is flushed to disk before the session is committed.
                session.fsync(out);
            }

            // The installer fills in the result extras, so the intent is mutable from S on.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            ? PendingIntent.FLAG_MUTABLE : 0);
            Intent intent = new Intent(context, InstallResultReceiver.class)
                    .setPackage(context.getPackageName());
            // The session id is the request code, so each session gets its own pending intent.
            PendingIntent pending = PendingIntent.getBroadcast(context, sessionId, intent, flags);
            session.commit(pending.getIntentSender());
        } catch (IOException | RuntimeException e) {
            // A session that failed to stage is abandoned, so its data does not stay behind.
            session.abandon();
            throw e;
        } finally {
            // Closing after commit only releases this handle; the commit stays in effect.
            session.close();
        }
    }
}
