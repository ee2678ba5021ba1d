/*
 * Robolectric tests for the background release check and the notification path. Each test seeds
 * data.json through Store, then calls WatchJob.run or Notifier.post directly and reads back what
 * the shadow NotificationManager recorded. Store files persist between calls within a test, so
 * running twice checks that a Pop is only announced once. setUp starts the local catalog server,
 * grants the notification permission and empties the static list of recorded page scripts before
 * every test.
 */
package com.lannera.popdex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;

import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

/** The release watch and its notifications, against the stand-in HobbyDB. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Genuine.class, ShellTest.Recording.class}, instrumentedPackages = "com.lannera.popdex")
public class WatchTest
{
    Application app;
    NotificationManager nm;

    @Before
    public void setUp() throws Exception
    {
        // Must come before any WatchJob.run, since the job's requests go to this server;
        // failedBatchKeepsEarlierRecords stops it midway and restarts it.
        Stubs.start();
        app = RuntimeEnvironment.getApplication();
        nm = app.getSystemService(NotificationManager.class);
        // Granted here so posts go through; switchesAndPermissionDecide denies it at the end to
        // show a post is then dropped.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The list is static and shared by all tests, so without clearing it tapReachesThePage
        // would also see earlier tests' scripts.
        ShellTest.Recording.scripts.clear();
    }

    @Test
    public void launchCreatesChannelsAndSchedulesOnce()
    {
        // setup() drives the activity through create, start and resume, which must create all
        // three channels and schedule the job.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(3, nm.getNotificationChannels().size());
        JobScheduler js = app.getSystemService(JobScheduler.class);
        JobInfo job = js.getPendingJob(WatchJob.ID);
        assertTrue(job.isPeriodic() && job.isPersisted());
        // A second schedule call must leave the existing job in place: the same JobInfo object and
        // still one pending job.
        WatchJob.schedule(app);
        assertSame(job, js.getPendingJob(WatchJob.ID));
        assertEquals(1, js.getAllPendingJobs().size());
    }

    /** Released Pops notify once and are recorded; future, out, notified and bad ids are skipped. */
    @Test
    public void releaseCheckNotifiesOnceEach() throws Exception
    {
        // Only 31011 (name and ref) and 52341 (no item, so a generic title) are expected to
        // notify; 61203 is marked out, and the id containing & is one of the bad ids.
        Store.write(app, "data.json", "{\"watches\":["
                + "{\"id\":\"31011\",\"item\":{\"name\":\"Spider-Man\",\"ref\":\"03\"}},"
                + "{\"id\":\"52341\"},"
                + "{\"id\":\"70555\",\"item\":{\"name\":\"Sonic\"}},"
                + "{\"id\":\"61203\",\"out\":true},"
                + "{\"id\":\"31011&x=1\"}]}");
        WatchJob.run(app);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        // Sorting by title puts "A Pop is out now!" before "Spider-Man #03 is out now!", since A
        // sorts before S.
        posted.sort(Comparator.comparing(n -> n.extras.getString(Notification.EXTRA_TITLE))); // the shadow keeps no order
        assertEquals(2, posted.size());
        assertEquals("A Pop is out now!", posted.get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Spider-Man #03 is out now!", posted.get(1).extras.getString(Notification.EXTRA_TITLE));
        assertEquals(Notifier.RELEASES, posted.get(1).getChannelId());
        // Both notified ids are recorded in watch-results.json, and these records are what the
        // second run reads.
        assertEquals(2, new JSONObject(Store.read(app, "watch-results.json")).getJSONArray("out").length());
        WatchJob.run(app);
        // Still 2, so neither recorded Pop was announced again.
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
    }

    /** Stops the stand-in HobbyDB once a notification is posted, so the next request fails. */
    @Implements(NotificationManager.class)
    public static class GoesOffline extends ShadowNotificationManager
    {
        @Implementation
        protected void notify(int id, Notification n)
        {
            // Posts first, so the notification is recorded before the server goes down.
            super.notify(id, n);
            // Stubs.stop throws a checked exception, which notify cannot declare, so it is
            // rethrown unchecked.
            try { Stubs.stop(); } catch (Exception e) { throw new IllegalStateException(e); }
        }
    }

    /** A later batch failing keeps what earlier batches recorded, so those Pops don't notify again. */
    @Test
    @Config(shadows = GoesOffline.class)
    public void failedBatchKeepsEarlierRecords() throws Exception
    {
        StringBuilder watches = new StringBuilder("{\"watches\":[{\"id\":\"31011\"}");
        // 31011 comes first, followed by twenty plain numeric ids, so the first batch holds 31011
        // and a later one hits the stopped server.
        for (int i = 1; i <= 20; i++) watches.append(",{\"id\":\"").append(i).append("\"}");
        Store.write(app, "data.json", watches + "]}");
        // Posting 31011's notification stops the server, so a later request fails and the whole
        // run throws.
        assertThrows(Exception.class, () -> WatchJob.run(app));
        Stubs.start();
        WatchJob.run(app);
        // After a restart, the second run must not announce 31011 again; the count stays 1 because
        // the record from the failed run was kept.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
    }

    /** A tap opens MainActivity on the notifications page and marks the Pop, once the page has loaded. */
    @Test
    public void tapReachesThePage() throws Exception
    {
        // Arguments are title, text, kind and Pop id.
        Notifier.post(app, "Spider-Man is out now!", "Released.", "release", "31011");
        Intent tap = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        MainActivity a = ShellTest.launch(tap);
        ShellTest.pageLoaded(a);
        // The two scripts appear only after pageLoaded: the notifications page is opened first,
        // then Pop 31011 is marked.
        assertEquals(List.of("window.pdEvent && pdEvent(\"open\", \"notifications\")",
                "window.pdEvent && pdEvent(\"pop\", \"31011\")"), ShellTest.Recording.scripts);
    }

    @Test
    public void startReadsDateForms()
    {
        // A year alone gives the 1st of January, e.g. "2019" gives 20190101; a month and year give
        // the 1st of that month.
        assertEquals(20190101, WatchJob.start("2019"));
        assertEquals(20240401, WatchJob.start("Apr 2024"));
        assertEquals(20240412, WatchJob.start("12 Apr 2024"));
        // An unknown month name falls back to January, while text with no year, or null, gives 0.
        assertEquals(20240101, WatchJob.start("Xyz 2024"));
        assertEquals(0, WatchJob.start("soon"));
        assertEquals(0, WatchJob.start(null));
    }

    @Test
    public void switchesAndPermissionDecide() throws Exception
    {
        // notify_release false should drop only the release post below.
        Store.write(app, "data.json", "{\"settings\":{\"notify_release\":false}}");
        Notifier.post(app, "r", "r", "release", "1");
        Notifier.post(app, "d", "d", "deal", "2");
        // An update post with no Pop id; its tap intent carries page "settings".
        Notifier.post(app, "u", "u", "update", null);
        List<Notification> posted = shadowOf(nm).getAllNotifications();
        posted.sort(Comparator.comparing(n -> n.extras.getString(Notification.EXTRA_TITLE))); // the shadow keeps no order
        assertEquals(2, posted.size());
        assertEquals(Notifier.DEALS, posted.get(0).getChannelId());
        assertEquals(Notifier.UPDATES, posted.get(1).getChannelId());
        assertEquals("settings", shadowOf(posted.get(1).contentIntent).getSavedIntent().getStringExtra("page"));
        // Rewriting data.json replaces the earlier settings; with notify_windows false the deal
        // post adds nothing, so the count stays 2.
        Store.write(app, "data.json", "{\"settings\":{\"notify_windows\":false}}");
        Notifier.post(app, "d", "d", "deal", "3");
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
        // Settings are emptied, so the unchanged count below is due only to the denied permission.
        Store.write(app, "data.json", "{}");
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        Notifier.post(app, "d", "d", "deal", "4");
        assertEquals(2, shadowOf(nm).getAllNotifications().size());
    }
}
