/*
 * Runs MainActivity with the integrity check shadowed to pass and a WebView shadow that records
 * every script evaluated. The tests then drive the WebViewClient, intents, lifecycle calls and
 * bridge by hand. pageLoaded calls onPageFinished directly, and several tests check that events
 * wait for it. withPicker runs a blocking bridge call on its own thread while the test thread
 * answers the document picker.
 */
package com.lannera.popdex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/** MainActivity's shell jobs behind the integrity check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Genuine.class, ShellTest.Recording.class}, instrumentedPackages = "com.lannera.popdex")
public class ShellTest
{
    /** Keeps every script the activity evaluates, not only the last. */
    @Implements(WebView.class)
    public static class Recording extends ShadowWebView
    {
        /**
         * Static, so tests can read it without reaching the shadow. It outlives each activity,
         * which is why setUp clears it.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback)
        {
            scripts.add(script);
            // Passing the call on keeps getLastEvaluatedJavascript and its callback working;
            // backAsksThePageFirst depends on both.
            super.evaluateJavascript(script, callback);
        }
    }

    @Before
    public void setUp() { Recording.scripts.clear(); }

    static MainActivity launch(Intent intent)
    {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    static void pageLoaded(MainActivity a)
    {
        // Uses the activity's own pageUrl, so the client sees the page it loaded as finished.
        shadowOf(a.web).getWebViewClient().onPageFinished(a.web, a.pageUrl);
    }

    @Test
    public void setsUpWebViewAndRoutesRequests() throws Exception
    {
        MainActivity a = launch(null);
        assertEquals("file:///android_asset/ui/index.html", shadowOf(a.web).getLastLoadedUrl());
        assertSame(a.bridge, shadowOf(a.web).getJavascriptInterface("PDNative"));
        WebViewClient c = shadowOf(a.web).getWebViewClient();
        // Asset URLs pass through (null), popdex.local goes to the proxy, and any other host is
        // refused with 403.
        assertNull(c.shouldInterceptRequest(a.web, ProxyTest.request("GET", "file:///android_asset/ui/index.html")));
        assertEquals(200, c.shouldInterceptRequest(a.web, ProxyTest.request("GET", "https://popdex.local/words")).getStatusCode());
        assertEquals(403, c.shouldInterceptRequest(a.web, ProxyTest.request("GET", "https://tracker.example/x.js")).getStatusCode());
    }

    @Test
    public void linksStayOpenInBrowserOrDrop()
    {
        MainActivity a = launch(null);
        WebViewClient c = shadowOf(a.web).getWebViewClient();
        ShadowActivity s = shadowOf(a);
        // An asset link stays in the WebView (false, nothing started). An https link starts
        // ACTION_VIEW with the same URL. An intent: URL is swallowed and starts nothing.
        assertFalse(c.shouldOverrideUrlLoading(a.web, ProxyTest.request("GET", "file:///android_asset/ui/about.html")));
        assertNull(s.getNextStartedActivity());
        assertTrue(c.shouldOverrideUrlLoading(a.web, ProxyTest.request("GET", "https://www.hobbydb.com/x")));
        Intent view = s.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.hobbydb.com/x", view.getDataString());
        assertTrue(c.shouldOverrideUrlLoading(a.web, ProxyTest.request("GET", "intent://evil")));
        assertNull(s.getNextStartedActivity());
    }

    @Test
    public void extrasWaitForThePageThenOpenAndPopOnce()
    {
        MainActivity a = launch(new Intent().putExtra("page", "settings").putExtra("pop", "31011"));
        // Nothing is emitted before the page loads. Then open comes before pop, each as a JSON
        // string, and a second load replays neither.
        assertTrue(Recording.scripts.isEmpty());
        pageLoaded(a);
        assertEquals(List.of("window.pdEvent && pdEvent(\"open\", \"settings\")",
                "window.pdEvent && pdEvent(\"pop\", \"31011\")"), Recording.scripts);
        pageLoaded(a);
        assertEquals(2, Recording.scripts.size());
        // A page of "Settings!" and a pop of "12a" emit nothing. A plain lowercase page name is
        // emitted at once, because the page has already loaded.
        a.onNewIntent(new Intent().putExtra("page", "Settings!").putExtra("pop", "12a"));
        assertEquals(2, Recording.scripts.size());
        a.onNewIntent(new Intent().putExtra("page", "notifications"));
        assertEquals("window.pdEvent && pdEvent(\"open\", \"notifications\")", Recording.scripts.get(2));
    }

    @Test
    public void backAsksThePageFirst()
    {
        MainActivity a = launch(null);
        pageLoaded(a);
        // The page is asked through pdBack. A "true" answer keeps the task in front, while "null"
        // (no handler) moves it to the back. An activity whose page never finished loading
        // finishes instead of asking.
        a.onBackPressed();
        assertEquals("window.pdBack ? pdBack() : false", shadowOf(a.web).getLastEvaluatedJavascript());
        shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(shadowOf(a).isTaskMovedToBack());
        shadowOf(a.web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(shadowOf(a).isTaskMovedToBack());
        MainActivity fresh = launch(null);
        fresh.onBackPressed();
        assertTrue(fresh.isFinishing());
    }

    @Test
    public void configAndResumeReachThePage() throws Exception
    {
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = ctl.get();
        ctl.pause().resume();
        // A resume before the page loads emits nothing. After loading, a resume sends an empty
        // object and a configuration change sends the current screen() JSON.
        assertTrue(Recording.scripts.isEmpty());
        pageLoaded(a);
        ctl.pause().resume();
        assertEquals("window.pdEvent && pdEvent(\"resume\", {})", shadowOf(a.web).getLastEvaluatedJavascript());
        a.onConfigurationChanged(new Configuration(a.getResources().getConfiguration()));
        assertEquals("window.pdEvent && pdEvent(\"config\", " + a.bridge.screen() + ")",
                shadowOf(a.web).getLastEvaluatedJavascript());
    }

    /** The page's call runs on its own thread; the picker's answer comes on the UI thread. */
    static String withPicker(MainActivity a, Callable<String> call, int res, Uri chosen) throws Exception
    {
        // The bridge call blocks until the picker answers, so it must run off the test thread. The
        // loop idles the main looper every 10 ms, for about 5 s at most, until the picker launch
        // appears.
        FutureTask<String> task = new FutureTask<>(call);
        new Thread(task).start();
        ShadowActivity.IntentForResult started = null;
        for (int i = 0; i < 500 && started == null; i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(a).getNextStartedActivityForResult();
        }
        // Replies with the activity's own request code; a cancelled pick passes a null Intent.
        a.onActivityResult(started.requestCode, res, chosen == null ? null : new Intent().setData(chosen));
        return task.get();
    }

    @Test
    public void exportAndImportThroughThePickers() throws Exception
    {
        MainActivity a = launch(null);
        File doc = new File(a.getCacheDir(), "pops.json");
        // saveFile writes the text to the chosen document and returns its name. openFile returns
        // the document's text, or null when cancelled.
        assertEquals("pops.json", withPicker(a, () -> a.bridge.saveFile("pops.json", "application/json", "{\"watches\":[]}"),
                Activity.RESULT_OK, Uri.fromFile(doc)));
        assertEquals("{\"watches\":[]}", Files.readString(doc.toPath()));
        assertEquals("{\"watches\":[]}", withPicker(a, () -> a.bridge.openFile("application/json"),
                Activity.RESULT_OK, Uri.fromFile(doc)));
        assertNull(withPicker(a, () -> a.bridge.openFile("application/json"), Activity.RESULT_CANCELED, null));
    }

    @Test
    public void pageFilesKeptUnderStoreNames()
    {
        MainActivity a = launch(null);
        assertTrue(a.bridge.write("data.json", "{\"settings\":{}}"));
        assertTrue(new File(a.getFilesDir(), "data.json").isFile());
        assertEquals("{\"settings\":{}}", a.bridge.read("data.json"));
        assertNull(a.bridge.read("missing.json"));
        // A name that steps up a directory is refused, and Data.json reads as null even though
        // data.json exists.
        assertFalse(a.bridge.write("../data.json", "x"));
        assertNull(a.bridge.read("Data.json"));
    }
}
