package com.lannera.popdex;

import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

/**
 * What the page reaches as PDNative: its files, the document pickers, the
 * updater and notifications. The page's calls arrive on the WebView's
 * bridge thread, never on the UI thread.
 */
final class Bridge
{
    final MainActivity activity;
    final WebView web;

    Bridge(MainActivity activity, WebView web)
    {
        this.activity = activity;
        this.web = web;
    }

    /** Calls the page's pdEvent(event, data); json is already a JavaScript literal. */
    void emit(String event, String json)
    {
        String js = "window.pdEvent && pdEvent(" + JSONObject.quote(event) + ", " + json + ")";
        activity.runOnUiThread(() -> web.evaluateJavascript(js, null));
    }

    /** The window in dp, the density and whether night mode is on. */
    JSONObject screen() throws Exception
    {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int night = activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        return new JSONObject()
                .put("width", Math.round(dm.widthPixels / dm.density))
                .put("height", Math.round(dm.heightPixels / dm.density))
                .put("density", dm.density)
                .put("night", night == Configuration.UI_MODE_NIGHT_YES);
    }

    /** Null when the file is missing or the name is refused. */
    @JavascriptInterface
    public String read(String name)
    {
        try { return Store.read(activity, name); }
        catch (Exception e) { return null; }
    }

    @JavascriptInterface
    public boolean write(String name, String text)
    {
        try { return Store.write(activity, name, text); }
        catch (Exception e) { return false; }
    }

    /** The saved document's name, or null when the picker was cancelled or the write failed. */
    @JavascriptInterface
    public String saveFile(String name, String mime, String text)
    {
        try { return activity.saveDocument(name, mime, text); }
        catch (Exception e) { return null; }
    }

    @JavascriptInterface
    public String openFile(String mime)
    {
        try { return activity.openDocument(mime); }
        catch (Exception e) { return null; }
    }

    @JavascriptInterface
    public String updateCheck() { return Updater.check().toString(); }

    @JavascriptInterface
    public String updateInstall() { return Updater.install(activity).toString(); }

    @JavascriptInterface
    public String updateState() { return Updater.state().toString(); }

    @JavascriptInterface
    public void post(String title, String text, String kind, String popId)
    {
        Notifier.post(activity, title, text, kind, popId);
    }
}
