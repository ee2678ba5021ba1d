package com.lannera.popdex;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONObject;

/**
 * PopDex self-updater, for the copy installed on the phone.
 *   1. Fetches a signed manifest from the website (one small file).
 *   2. Verifies the manifest's Ed25519 signature against the embedded public
 *      key, so a fake manifest is never accepted.
 *   3. Streams the new APK through a SHA-256, and only hands it to Android's
 *      installer once the hash matches the signed manifest and the APK is
 *      signed by the publisher's certificate.
 */
final class Updater {
    /**
     * No instances. All state is static and shared by the UI thread, the download thread and
     * Receiver.
     */
    private Updater() {}

    // Where updates are read from. One file, served by HTTPS.
    static final String SITE = "https://updates.example/downloads/";
    // Public half of the key whose signatures we trust. Embedded rather than
    // fetched, so the server alone can't make an update acceptable.
    static final String MANIFEST_KEY = "e7d3f2d83c8af7351a0c2c3d876db44486310e502a420fca4959744a6e29c219";

    /**
     * Status shown to the user. The methods below read it through state() and write it through
     * set(), and both lock the class.
     */
    static final JSONObject state = new JSONObject();

    /**
     * Hands out a copy made through JSON text, so callers can read it without the lock. If the
     * copy fails, an empty object is returned instead of throwing.
     */
    static synchronized JSONObject state() {
        try { return new JSONObject(state.toString()); } catch (Exception e) { return new JSONObject(); }
    }

    /**
     * Under org.json a null value removes the key, and a value it rejects is dropped here, leaving
     * the old entry.
     */
    static synchronized void set(String k, Object v) {
        try { state.put(k, v); } catch (Exception ignored) {}
    }

    // The manifest from the last good check - install() downloads from this and
    // nothing else.
    static JSONObject manifest;

    /** Step 1+2: find out what's latest. Cheap, no download. */
    static JSONObject check() {
        // While a download or install handoff is running, a check must not overwrite the state, so
        // it only reports it.
        String s = state().optString("state");
        if ("downloading".equals(s) || "restarting".equals(s)) return state();
        set("current", Signer.VERSION);
        set("checked", System.currentTimeMillis() / 1000);
        try {
            // cache-busting query string - this file changes and must not be
            // served from a cache anywhere along the way
            Http.Result r = Http.get(SITE + "popdex-android.json?t=" + System.currentTimeMillis(),
                    15000, null);
            // The error paths here leave any earlier manifest in place. Only a fully verified one
            // replaces it.
            if (r.status == 404) return fail("There's no update information online yet.");
            if (r.status != 200) return fail("The website answered " + r.status + ".");
            JSONObject env = new JSONObject(r.text());
            String payload = env.getString("payload");
            // Verify over the exact bytes we were sent - re-serialising the
            // parsed JSON would change the bytes and break the signature
            if (!Ed25519.verify(Ed25519.hex(MANIFEST_KEY), payload.getBytes(StandardCharsets.UTF_8),
                    Ed25519.hex(env.getString("sig"))))
                return fail("The update information isn't signed by Northgate, so it was ignored.");
            // install() and work() rely on these fields. The url must start with SITE. The sha256
            // must be 64 lowercase hex characters, because work() compares it as a plain string
            // against lowercase hex.
            JSONObject m = new JSONObject(payload);
            if (!"PopDex for Android".equals(m.optString("app")) ||
                    !m.optString("url").startsWith(SITE) ||
                    !m.optString("sha256").matches("[0-9a-f]{64}"))
                return fail("The update information is incomplete.");
            // Set under the same lock install() reads it with.
            synchronized (Updater.class) { manifest = m; }
            set("latest", m.optString("version"));
            set("notes", m.optString("notes"));
            set("changelog", m.optJSONArray("changelog"));
            set("released", m.optString("released"));
            set("size", m.optLong("size"));
            set("error", "");
            // a manifest code above Signer.CODE is newer than this build. A download
            // started while the manifest was fetched keeps its state, as at the top.
            synchronized (Updater.class) {
                s = state().optString("state");
                if (!"downloading".equals(s) && !"restarting".equals(s))
                    set("state", m.optInt("code") > Signer.CODE ? "available" : "latest");
            }
        } catch (Exception e) {
            // Parse, hex and network exceptions all end here with this one message.
            return fail("Couldn't reach updates.example - check your internet.");
        }
        return state();
    }

    /**
     * Returns the snapshot, so a caller can fail and return in one statement.
     */
    static JSONObject fail(String msg) { set("state", "error"); set("error", msg); return state(); }

    /** Step 3: download, verify the hash, hand to the installer. */
    static JSONObject install(Context ctx) {
        JSONObject m;
        // Taken once under the lock. A later check() replacing the manifest doesn't change this
        // install.
        synchronized (Updater.class) { m = manifest; }
        // Only starts from "available". A press while downloading or restarting just reports the
        // state.
        if (m == null || !"available".equals(state().optString("state"))) return state();
        // Android will not replace an app from a source it wasn't told about.
        // If that permission isn't switched on, open that one settings screen
        // and ask the user to toggle it.
        if (!ctx.getPackageManager().canRequestPackageInstalls()) {
            try {
                ctx.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + ctx.getPackageName()))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) { /* screen unavailable - instructions below cover it */ }
            // Show the instruction, but leave the update offered so it can be retried
            fail("Allow PopDex to install updates (the switch Android just opened), then press Update now again.");
            set("state", "available");
            // Nothing is downloaded until the permission is on.
            return state();
        }
        set("state", "downloading");
        set("done", 0);
        set("total", m.optLong("size"));
        set("error", "");
        // URL and hash are copied out before the thread starts, so the worker uses this manifest's
        // values only.
        final String url = m.optString("url"), want = m.optString("sha256");
        // The caller gets "downloading" back at once and follows progress through done/total.
        new Thread(() -> work(ctx, url, want), "popdex-update").start();
        return state();
    }

    static void work(Context ctx, String url, String wantHex) {
        // Fixed name in the cache dir. Each attempt overwrites the previous file.
        File apk = new File(ctx.getCacheDir(), "update.apk");
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setConnectTimeout(20000);
            c.setReadTimeout(60000);
            c.setRequestProperty("User-Agent", "PopDex-updater");
            if (c.getResponseCode() != 200) { c.disconnect(); throw new Exception("The website answered " + c.getResponseCode()); }
            try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                byte[] buf = new byte[65536];
                long all = 0; int n;
                // The digest covers exactly the bytes written, so the file needn't be re-read.
                // done is updated per 64 KiB chunk for progress.
                while ((n = in.read(buf)) > 0) { out.write(buf, 0, n); md.update(buf, 0, n); all += n; set("done", all); }
            }
            StringBuilder hex = new StringBuilder();
            // Two lowercase digits per byte, e.g. 0x0a becomes "0a", matching the pattern check()
            // requires.
            for (byte b : md.digest()) hex.append(String.format("%02x", b & 0xff));
            if (!hex.toString().equals(wantHex)) throw new Exception("The download didn't match - nothing was changed. Try again.");
            // Refuse to even offer an APK that isn't ours, so a redirected
            // download never reaches the installer.
            if (!signedByLannera(ctx, apk)) throw new Exception("The download isn't a genuine PopDex - nothing was changed.");
            // And finally hand it over. The system installer takes over from here.
            PackageInstaller pi = ctx.getPackageManager().getPackageInstaller();
            PackageInstaller.SessionParams sp =
                    new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
            // Ties the session to this package, so an APK for another package is not installed by
            // it.
            sp.setAppPackageName(ctx.getPackageName());
            // API 31 and up may install without a prompt. If the system still wants confirmation,
            // Receiver gets PENDING_USER_ACTION.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) sp.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
            int sid = pi.createSession(sp);
            try (PackageInstaller.Session s = pi.openSession(sid)) {
                try (InputStream in = new FileInputStream(apk);
                     OutputStream out = s.openWrite("popdex.apk", 0, apk.length())) {
                    byte[] buf = new byte[65536]; int n;
                    while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    // Flushes the written bytes to storage before the session is committed.
                    s.fsync(out);
                } catch (Exception e) { s.abandon(); throw e; }
                // Explicit class and package, so the result reaches only this app's Receiver.
                Intent done = new Intent(ctx, Receiver.class).setPackage(ctx.getPackageName());
                // Mutable so the installer can add its status extras to it
                PendingIntent statusIntent = PendingIntent.getBroadcast(ctx, 7, done,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                set("state", "restarting");
                s.commit(statusIntent.getIntentSender());
            }
        } catch (Exception e) {
            set("state", "error"); set("error", e.getMessage() == null ? "The update failed" : e.getMessage());
        } finally {
            // The download is only removed once the update has failed
            if ("error".equals(state().optString("state"))) apk.delete();
        }
    }

    // Checks that the downloaded APK is this app and that every signer is the
    // publisher's certificate.
    static boolean signedByLannera(Context ctx, File apk) {
        try {
            PackageManager pm = ctx.getPackageManager();
            PackageInfo pi;
            // API 28 and up report signers through signingInfo. Older versions only fill the
            // deprecated signatures array.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                pi = pm.getPackageArchiveInfo(apk.getPath(),
                        PackageManager.GET_SIGNING_CERTIFICATES);
            else
                pi = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
            // A file the package manager can't parse gives null. Another package name is refused
            // too.
            if (pi == null || !ctx.getPackageName().equals(pi.packageName)) return false;
            @SuppressWarnings("deprecation")
            Signature[] sigs = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? (pi.signingInfo == null ? null : pi.signingInfo.getApkContentsSigners())
                    : pi.signatures;
            // An empty signer list is refused, so the loop below can't pass with nothing checked.
            if (sigs == null || sigs.length == 0) return false;
            // Every signer must match the one fixed digest. A single other certificate rejects the
            // file.
            for (Signature s : sigs)
                if (!Signer.SHA256.equals(Integrity.sha256(s.toByteArray())))
                    return false;
            return true;
        } catch (Exception e) { return false; }
    }

    /** Where PackageInstaller reports the session's status. */
    public static class Receiver extends BroadcastReceiver {
        @Override public void onReceive(Context ctx, Intent i) {
            // A missing status counts as failure.
            int status = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
            // The installer wants confirmation. Its screen is started from a receiver context,
            // which needs NEW_TASK. The state stays "restarting".
            if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
                Intent act = i.getParcelableExtra(Intent.EXTRA_INTENT);
                if (act != null) ctx.startActivity(act.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
            // On success the app is being replaced, so nothing is recorded.
            if (status == PackageInstaller.STATUS_SUCCESS) return;
            set("state", "error");
            String msg = i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            set("error", status == PackageInstaller.STATUS_FAILURE_ABORTED ? "The update was cancelled."
                    : "Android didn't install the update" + (msg == null ? "." : ": " + msg));
        }
    }
}
