/*
 * Serves the WebView's https requests to HOST. It relays the remote catalog API, the exchange-rate
 * service and the update manifest, streams two bundled assets, and serves images through a disk
 * cache in the img cache folder. MainActivity's request interceptor calls handle for each request
 * that is not a file URL and turns a null return into a 403. Every response is built by respond,
 * which adds a wildcard CORS header and no-store caching; image responses then replace
 * Cache-Control. Http calls block the thread that called shouldInterceptRequest.
 */
package com.lannera.popdex;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Answers the page's requests to https://popdex.local/: bundled assets,
 * HobbyDB's API and images, exchange rates and the update manifest.
 * Requests to any other host are not handled here.
 */
final class Proxy
{
    /** Host answered by this class rather than by the network. */
    static final String HOST = "popdex.local";

    final Context context;
    final File imgDir;
    /**
     * Time of the last trim that got past the throttle; 0 lets the first call run.
     */
    long lastTrim;

    Proxy(Context context)
    {
        this.context = context;
        this.imgDir = new File(context.getCacheDir(), "img");
        // The cache folder is created up front so image writes can open files in it directly.
        imgDir.mkdirs();
    }

    /** null means the request is not for this host. */
    WebResourceResponse handle(WebResourceRequest req)
    {
        Uri u = req.getUrl();
        if (!"https".equals(u.getScheme()) || !HOST.equals(u.getHost()))
            return null;
        // A non-GET request to this host gets a 405 and is not passed on.
        if (!"GET".equals(req.getMethod()))
            return status(405, "text/plain", "GET only");
        // With no path, "/" is used, which ends in the 404 below.
        String path = u.getEncodedPath() == null ? "/" : u.getEncodedPath();
        try
        {
            /* HobbyDB's API, forwarded with the query string. */
            if (path.startsWith("/hdb/api/"))
            {
                String q = u.getEncodedQuery();
                // substring(4) drops the leading "/hdb", so /hdb/api/items?x=1 is forwarded as
                // /api/items?x=1 with its encoded query unchanged.
                Http.Result r = Http.get("https://www.hobbydb.com"
                        + path.substring(4) + (q == null ? "" : "?" + q),
                        30000, "application/json");
                // The upstream status and body pass through as JSON, whatever they contain.
                return respond(r.status, "application/json", new ByteArrayInputStream(r.body));
            }
            if (path.equals("/img")) return image(u.getQueryParameter("u"));
            if (path.equals("/fx"))
            {
                Http.Result r = Http.get("https://open.er-api.com/v6/latest/USD",
                        20000, "application/json");
                return respond(r.status, "application/json", new ByteArrayInputStream(r.body));
            }
            if (path.equals("/catalog"))
                return respond(200, "application/json",
                        new GZIPInputStream(context.getAssets().open("catalog.json.gz"), 65536));
            if (path.equals("/words"))
                return respond(200, "application/json", context.getAssets().open("words.json"));
            /* The update manifest, fetched fresh each time. */
            if (path.equals("/site/popdex-android.json"))
            {
                // The millisecond timestamp makes each fetch a distinct URL, so no cached copy
                // answers it.
                Http.Result r = Http.get("https://downloads.example/downloads/popdex-android.json?t="
                        + System.currentTimeMillis(), 15000, null);
                return respond(r.status, "application/json", new ByteArrayInputStream(r.body));
            }
            return status(404, "text/plain", "not found");
        }
        catch (Exception e)
        {
            /* Any failure reaches the page as being offline. */
            return status(502, "application/json", "{\"error\":\"offline\"}");
        }
    }

    /**
     * Serves a HobbyDB image, cached on disk under a hash of its URL.
     */
    WebResourceResponse image(String target) throws Exception
    {
        // Only URLs on the allowed image host are fetched; anything else, or a missing u
        // parameter, gets 403.
        if (target == null || !target.startsWith("https://images.hobbydb.com/"))
            return status(403, "text/plain", "images.hobbydb.com only");
        // The cache name is the first 32 characters of Integrity.sha256 of the URL, so the same
        // URL always maps to the same file.
        File f = new File(imgDir, Integrity.sha256(
                target.getBytes(StandardCharsets.UTF_8)).substring(0, 32));
        // For a cached file the type is guessed from the URL, e.g. ".../a.PNG?w=1" contains ".png"
        // after lowercasing and is served as image/png; a URL with neither png nor webp is served
        // as JPEG.
        String mime = target.toLowerCase().contains(".png") ? "image/png"
                : target.toLowerCase().contains(".webp") ? "image/webp" : "image/jpeg";
        if (!f.isFile())
        {
            Http.Result r = Http.get(target, 30000, "image/*");
            // A non-200 reply or one that is not an image is not cached, and the page sees a 404.
            if (r.status != 200 || r.contentType == null || !r.contentType.startsWith("image/"))
                return status(404, "text/plain", "no picture");
            // Writing to a .part file and then renaming means an interrupted write leaves only the
            // .part file, not a file under the final name that isFile would serve.
            File part = new File(f.getPath() + ".part");
            try (FileOutputStream out = new FileOutputStream(part)) { out.write(r.body); }
            part.renameTo(f);
            // A fresh download is served with the server's Content-Type instead of the guess.
            mime = r.contentType;
            // Each new cache file may trigger a trim.
            trim();
        }
        WebResourceResponse resp = respond(200, mime, new FileInputStream(f));
        /* Let the page cache images for 30 days. */
        Map<String, String> h = new HashMap<>(resp.getResponseHeaders());
        h.put("Cache-Control", "max-age=2592000");
        resp.setResponseHeaders(h);
        return resp;
    }

    /** Keeps the image cache under 300 MB by deleting the oldest files down
        to 240 MB; runs at most once every two minutes. */
    void trim()
    {
        long now = System.currentTimeMillis();
        // A call within two minutes of the last run returns at once, e.g. 90 seconds later.
        if (now - lastTrim < 120_000) return;
        lastTrim = now;
        File[] all = imgDir.listFiles();
        if (all == null) return;
        long size = 0;
        for (File f : all) size += f.length();
        // Below 300 MB nothing is deleted, e.g. 299 MB of files is left untouched.
        if (size < 300L * 1024 * 1024) return;
        // Oldest last-modified time first, so the longest-unchanged images go first.
        Arrays.sort(all, (a, b) -> Long.compare(a.lastModified(), b.lastModified()));
        for (File f : all)
        {
            // Deletion stops once the running total is under 240 MB; .part files count toward the
            // total and may be deleted too.
            if (size < 240L * 1024 * 1024) break;
            size -= f.length();
            f.delete();
        }
    }

    static WebResourceResponse respond(int code, String mime, InputStream body)
    {
        Map<String, String> h = new HashMap<>();
        // The wildcard origin lets the page, which is loaded from a file URL, read these
        // responses.
        h.put("Access-Control-Allow-Origin", "*");
        h.put("Cache-Control", "no-store");
        // The reason phrase follows the code, e.g. 405 gets "Status" and 502 gets "Bad Gateway".
        String reason = code == 200 ? "OK" : code == 404 ? "Not Found"
                : code == 403 ? "Forbidden" : code >= 500 ? "Bad Gateway" : "Status";
        // utf-8 is declared for every response, images included.
        return new WebResourceResponse(mime, "utf-8", code, reason, h, body);
    }

    static WebResourceResponse status(int code, String mime, String text)
    {
        return respond(code, mime, new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
    }
}
