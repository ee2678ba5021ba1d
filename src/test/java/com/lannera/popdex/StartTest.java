/*
 * Checks start-up with the real integrity check, which fails here. The activity shows only the
 * altered-copy message, leaves web and bridge null, and schedules no job and creates no
 * notification channel. A second test checks sha256's output on a fixed input.
 */
package com.lannera.popdex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.view.ViewGroup;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    /** A build made here isn't the publisher's: it shows the tampered screen and starts nothing. */
    @Test
    public void launchShowsTamperedScreenOnly()
    {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = a.findViewById(android.R.id.content);
        TextView t = (TextView) content.getChildAt(0);
        assertTrue(t.getText().toString().contains("has been altered"));
        assertNull(a.web);
        assertNull(a.bridge);
        // The empty job and channel lists show that start-up stopped before any job or channel was
        // set up.
        assertTrue(a.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        assertTrue(a.getSystemService(NotificationManager.class).getNotificationChannels().isEmpty());
    }

    @Test
    public void sha256IsLowercaseHex()
    {
        // The expected value is 64 lowercase hex digits, two for each of the 32 digest bytes.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
                Integrity.sha256("abc".getBytes(StandardCharsets.UTF_8)));
    }
}
