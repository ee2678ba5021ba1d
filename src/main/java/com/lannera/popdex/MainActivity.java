/*
 * Hosts the app's one WebView page, loaded from bundled assets, and connects it to native code.
 * Every request that is not a file URL goes to Proxy. A Bridge object is exposed to page script,
 * and intents, back presses, configuration changes and resumes reach the page as events through
 * bridge.emit. onCreate checks Integrity before building anything else. Intent extras wait in
 * pendingPage and pendingPop until onPageFinished sets pageReady. saveDocument and openDocument
 * block their calling thread and share docWait, docUri and saveText with onActivityResult, so
 * these fields hold one picker's state at a time.
 */
package com.lannera.popdex;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * The shell around the PopDex UI. The page is loaded from the APK's assets;
 * every other request it makes goes through the proxy, and whatever the
 * proxy does not answer is refused.
 */
public class MainActivity extends Activity
{
    /**
     * Request codes for the create and open document pickers; onActivityResult acts only on these
     * two.
     */
    static final int REQ_SAVE = 21;
    static final int REQ_OPEN = 22;
    /** Page background, also used for the system bars. */
    static final int BG = 0xFFFFF6E0;

    WebView web;
    Proxy proxy;
    Bridge bridge;
    FrameLayout root;
    /**
     * Volatile, so any thread that reads it sees the latest URL written by the page callbacks.
     */
    volatile String pageUrl;
    /**
     * Set by onPageFinished and never cleared. It gates flushPending, back handling and the config
     * and resume events.
     */
    boolean pageReady;
    /** A page and Pop from an intent, held until the page has loaded. */
    String pendingPage;
    String pendingPop;
    /** The document picker in progress. */
    CountDownLatch docWait;
    /**
     * Result of the current picker, set in onActivityResult; null means cancelled, failed or not
     * yet answered.
     */
    Uri docUri;
    /**
     * Text to write once the save picker returns a location.
     */
    String saveText;

    @Override
    protected void onCreate(Bundle state)
    {
        super.onCreate(state);
        /* One background shade behind the page and both system bars, with
           dark bar icons. */
        getWindow().getDecorView().setBackgroundColor(BG);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        /* A copy that fails the integrity check stops here. */
        if (!Integrity.genuine(this))
        {
            // Returning here leaves web, proxy and bridge null, which is why later lifecycle
            // methods check them before use.
            Integrity.showTampered(this);
            return;
        }
        // Channels are registered on every start, before anything can post to them.
        Notifier.channels(this);
        WatchJob.schedule(this);
        root = new FrameLayout(this);
        root.setBackgroundColor(BG);
        web = new WebView(this);
        web.setBackgroundColor(BG);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        root.addView(web, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        /* Pad the content clear of the system bars, the display cutout and
           the keyboard. */
        root.setOnApplyWindowInsetsListener((v, insets) ->
        {
            // On API 30 and later the typed insets also include the keyboard; older releases use
            // the system window insets.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime());
                v.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            }
            else
            {
                v.setPadding(insets.getSystemWindowInsetLeft(),
                        insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom());
            }
            return insets;
        });
        // On API 30 and later the window draws edge to edge, so only the listener's padding keeps
        // content off the bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            getWindow().setDecorFitsSystemWindows(false);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // File and content access are off for page script; pages under android_asset still load
        // with file access disabled.
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setTextZoom(100);   /* ignore the system font scale */
        s.setSupportZoom(false);
        // An https page may never load plain http content.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        WebView.setWebContentsDebuggingEnabled(false);

        proxy = new Proxy(this);
        bridge = new Bridge(this, web);
        // Page script reaches the Bridge as window.PDNative.
        web.addJavascriptInterface(bridge, "PDNative");
        web.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public boolean onConsoleMessage(ConsoleMessage m)
            {
                // Page console output goes to logcat with its source and line; returning true
                // stops WebView's own logging.
                Log.d("PopDexUI", m.message() + "  (" + m.sourceId() + ":" + m.lineNumber() + ")");
                return true;
            }
            @Override
            public boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> cb,
                                             FileChooserParams params)
            {
                /* Web file choosers are refused. */
                cb.onReceiveValue(null);
                // True tells WebView the chooser was handled, and the null value above has already
                // answered it as cancelled.
                return true;
            }
        });
        web.setWebViewClient(new WebViewClient()
        {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView wv, WebResourceRequest req)
            {
                String scheme = req.getUrl().getScheme();
                /* Asset files load normally; anything the proxy does not
                   answer is refused rather than sent to the network. */
                if ("file".equals(scheme)) return null;
                // handle returns null for any scheme or host other than Proxy.HOST.
                WebResourceResponse r = proxy.handle(req);
                return r != null ? r : Proxy.status(403, "text/plain", "blocked");
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView wv, WebResourceRequest req)
            {
                Uri u = req.getUrl();
                // Navigation inside the bundled ui folder stays in the WebView; returning false
                // lets it load.
                if (u.toString().startsWith("file:///android_asset/ui/")) return false;
                /* A link to the web opens in the browser, not in here. */
                if ("https".equals(u.getScheme()))
                {
                    // Any failure to start the browser, such as no app able to show the link, is
                    // ignored.
                    try { startActivity(new Intent(Intent.ACTION_VIEW, u)); }
                    catch (Exception ignored) { }
                }
                // Every other navigation is cancelled; links that are neither https nor ui assets
                // are dropped without any action.
                return true;
            }

            @Override
            public void onPageStarted(WebView wv, String url, Bitmap icon)
            {
                pageUrl = url;
            }

            @Override
            public void onPageFinished(WebView wv, String url)
            {
                pageUrl = url;
                pageReady = true;
                // Delivers intent extras that arrived before the page could receive them.
                flushPending();
            }
        });
        // pageUrl is set before loading, so it is not null before onPageStarted fires.
        pageUrl = "file:///android_asset/ui/index.html";
        web.loadUrl(pageUrl);
        // pageReady is still false here, so the launch intent's extras are only queued.
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    void handleIntent(Intent intent)
    {
        String page = intent == null ? null : intent.getStringExtra("page");
        String pop = intent == null ? null : intent.getStringExtra("pop");
        // Only lowercase page names of 2 to 16 letters and numeric Pop ids of up to 12 digits are
        // kept. For example, page "settings" and pop "12345" pass, while "Settings" or "12a" are
        // dropped. A newer valid value replaces a pending one.
        if (page != null && page.matches("[a-z]{2,16}")) pendingPage = page;
        if (pop != null && pop.matches("[0-9]{1,12}")) pendingPop = pop;
        if (pageReady) flushPending();
    }

    void flushPending()
    {
        if (pendingPage != null)
        {
            // JSONObject.quote turns the value into a JSON string literal, e.g. settings becomes
            // "settings", so the event payload is valid JSON.
            bridge.emit("open", JSONObject.quote(pendingPage));
            pendingPage = null;
        }
        if (pendingPop != null)
        {
            bridge.emit("pop", JSONObject.quote(pendingPop));
            pendingPop = null;
        }
    }

    /* --- files --------------------------------------------------------- */

    /** Blocks the calling thread until the picker returns; the picker is
        started on the UI thread. */
    String saveDocument(final String name, final String mime, final String text) throws Exception
    {
        // A fresh latch for each call; onActivityResult counts it down once to release this
        // thread.
        docWait = new CountDownLatch(1);
        docUri = null;
        saveText = text;
        runOnUiThread(() -> startActivityForResult(
                new Intent(Intent.ACTION_CREATE_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(mime)
                        .putExtra(Intent.EXTRA_TITLE, name), REQ_SAVE));
        // Waits up to 10 minutes; after a timeout docUri is usually still null, and the method
        // returns null as it does for a cancel.
        docWait.await(10, TimeUnit.MINUTES);
        if (docUri == null) return null;
        // Mode "wt" truncates the chosen document, so old content longer than the new text does
        // not remain.
        try (OutputStream out = getContentResolver().openOutputStream(docUri, "wt"))
        {
            out.write(saveText.getBytes(StandardCharsets.UTF_8));
        }
        String seg = docUri.getLastPathSegment();
        // The display name is the last path segment after its final slash, e.g.
        // "primary:Download/list.csv" gives "list.csv"; with no segment, the requested name is
        // returned.
        return seg != null ? seg.substring(seg.lastIndexOf('/') + 1) : name;
    }

    String openDocument(final String mime) throws Exception
    {
        docWait = new CountDownLatch(1);
        docUri = null;
        runOnUiThread(() -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE)
                        .setType(mime), REQ_OPEN));
        docWait.await(10, TimeUnit.MINUTES);
        if (docUri == null) return null;
        try (InputStream in = getContentResolver().openInputStream(docUri))
        {
            // Reads the whole document into memory and decodes it as UTF-8.
            return new String(Http.readAll(in), StandardCharsets.UTF_8);
        }
    }

    @Override
    protected void onActivityResult(int req, int res, Intent data)
    {
        super.onActivityResult(req, res, data);
        // Results for other request codes, or arriving when no picker was started, are passed
        // over.
        if ((req == REQ_SAVE || req == REQ_OPEN) && docWait != null)
        {
            // A cancel or a result without data leaves docUri null, which the waiting method
            // reports as null.
            docUri = res == RESULT_OK && data != null ? data.getData() : null;
            // Wakes the thread blocked in saveDocument or openDocument.
            docWait.countDown();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Until the page has loaded, back behaves as usual.
        if (!pageReady) { super.onBackPressed(); return; }
        // evaluateJavascript reports the result as JSON text, so the page has handled back only if
        // pdBack returns the boolean true, seen here as the string "true".
        web.evaluateJavascript("window.pdBack ? pdBack() : false", ret ->
        {
            /* If the page did not handle back, send the app to the
               background. */
            if (!"true".equals(ret)) moveTaskToBack(true);
        });
    }

    @Override
    public void onConfigurationChanged(Configuration c)
    {
        super.onConfigurationChanged(c);
        if (bridge != null && pageReady)
        {
            // Sends the Bridge's screen description; any failure building or sending it is
            // ignored.
            try { bridge.emit("config", bridge.screen().toString()); }
            catch (Exception ignored) { }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // The resume event carries an empty JSON object.
        if (bridge != null && pageReady) bridge.emit("resume", "{}");
    }

    @Override
    protected void onDestroy()
    {
        // web is null when onCreate returned early after the integrity check.
        if (web != null) web.destroy();
        super.onDestroy();
    }
}
