/*
 * Exercises Updater's static check, install, state and Receiver against the local update site.
 * Updater keeps its manifest and state in static fields shared across tests, so setUp clears the
 * manifest and nulls every state key first. offer sets a manifest directly, without a signature,
 * so that install can be tested. finished waits for a download to end.
 */
package com.lannera.popdex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The self-updater as the page drives it, through the stand-in update site. */
@RunWith(RobolectricTestRunner.class)
public class UpdaterTest
{
    /**
     * The digest offered to install. The download matches it but is still refused as not genuine;
     * changing each 5 to 6 gives a mismatch instead.
     */
    static final String APK_SHA256 = "5e6a7f22c40eee0bcf4dffeac831cf6dfcae85de1abbc0fbfba54b88a3473449";
    Application app;

    @Before
    public void setUp() throws Exception
    {
        Stubs.start();
        app = RuntimeEnvironment.getApplication();
        Updater.manifest = null;
        // Nulls every key the state reports, so no earlier test's state or error carries over.
        for (String k : Updater.state().keySet()) Updater.set(k, null);
    }

    @Test
    public void checkRefusesManifestNotSignedByTheTrustedKey()
    {
        // The local site's manifest is not signed by the trusted key, so check reports an error
        // and leaves manifest null.
        JSONObject s = Updater.check();
        assertEquals("error", s.optString("state"));
        assertEquals("The update information isn't signed by Northgate, so it was ignored.", s.optString("error"));
        assertNull(Updater.manifest);
    }

    @Test
    public void checkOnlyReportsWhileDownloadingAndSaysWhenOffline() throws Exception
    {
        Updater.set("state", "downloading");
        // During a download, check only reports and adds no checked field. With the server
        // stopped, it reports the site as unreachable.
        assertFalse(Updater.check().has("checked"));
        Updater.set("state", "latest");
        Stubs.stop();
        assertEquals("Couldn't reach updates.example - check your internet.", Updater.check().optString("error"));
    }

    /** The signed manifest a test stands in for: install() is reached only behind the signature check. */
    static void offer(String file, String sha256) throws Exception
    {
        // The declared size, 1099, is the same count state later reports as done.
        Updater.manifest = new JSONObject().put("url", Updater.SITE + file).put("sha256", sha256).put("size", 1099);
        Updater.set("state", "available");
    }

    static JSONObject finished() throws Exception
    {
        // Polls every 50 ms for up to 10 s, then returns whatever the state is.
        for (int i = 0; i < 200 && "downloading".equals(Updater.state().optString("state")); i++) Thread.sleep(50);
        return Updater.state();
    }

    @Test
    public void installWithoutPermissionOpensTheSystemScreen() throws Exception
    {
        offer("popdex-1.2.0.apk", APK_SHA256);
        // Without install permission, the state stays available and the system's unknown-sources
        // screen is opened.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        assertEquals("available", Updater.install(app).optString("state"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void installDownloadsChecksAndRefuses() throws Exception
    {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        File apk = new File(app.getCacheDir(), "update.apk");
        offer("popdex-1.2.0.apk", APK_SHA256);
        // Three refusals in turn: a matching digest that fails the genuine check, a digest
        // mismatch, and a 404 from the site. In the first and last, update.apk is left absent from
        // the cache.
        assertEquals("downloading", Updater.install(app).optString("state"));
        JSONObject s = finished();
        assertEquals("The download isn't a genuine PopDex - nothing was changed.", s.optString("error"));
        assertEquals(1099, s.optLong("done"));
        assertFalse(apk.exists());
        offer("popdex-1.2.0.apk", APK_SHA256.replace('5', '6'));
        Updater.install(app);
        assertEquals("The download didn't match - nothing was changed. Try again.", finished().optString("error"));
        offer("popdex-9.apk", APK_SHA256);
        Updater.install(app);
        assertEquals("The website answered 404", finished().optString("error"));
        assertFalse(apk.exists());
    }

    @Test
    public void receiverTurnsInstallerStatusIntoState()
    {
        Updater.Receiver r = new Updater.Receiver();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // A pending-action status starts the confirm intent carried in EXTRA_INTENT, and success
        // leaves the state at restarting. An aborted install and other failures become error
        // states; a failure's message includes EXTRA_STATUS_MESSAGE.
        Updater.set("state", "restarting");
        r.onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        assertEquals(confirm.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        r.onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertEquals("restarting", Updater.state().optString("state"));
        r.onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED));
        assertEquals("The update was cancelled.", Updater.state().optString("error"));
        r.onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space"));
        assertEquals("Android didn't install the update: no space", Updater.state().optString("error"));
        assertEquals("error", Updater.state().optString("state"));
    }

    /** RFC 8032, section 7.1, test 2. */
    @Test
    public void ed25519VerifiesRfc8032Vector()
    {
        byte[] key = Ed25519.hex("3d4017c3e843895a92b70aa74d1b7ebc9c982ccf2ec4968cc0cd55f12af4660c");
        byte[] sig = Ed25519.hex("92a009a9f0d4cab8720e820b5f642540a2b27b5416503f8fb3762223ebdb69da"
                + "085ac1e43e15996e458f3613d0f11d8c387b2eaeb4302aeeb00d291612bb0c00");
        // Verifies only over the exact message: a one-byte change fails, and a 10-byte signature
        // is refused for its size.
        assertTrue(Ed25519.verify(key, new byte[] {0x72}, sig));
        assertFalse(Ed25519.verify(key, new byte[] {0x73}, sig));
        assertFalse(Ed25519.verify(key, "r".getBytes(StandardCharsets.UTF_8), new byte[10]));
    }
}
