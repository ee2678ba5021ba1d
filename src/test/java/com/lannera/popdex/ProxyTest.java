/*
 * Calls Proxy.handle directly with hand-built requests and checks the status, body, MIME type and
 * headers the page would get on each route. setUp makes sure the local server process is up before
 * every test. One test stops that server part-way through to check cached and offline answers. The
 * trim test writes files straight into the proxy's image directory and counts what is left.
 */
package com.lannera.popdex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page's requests to https://popdex.local/, through the stand-in servers in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class ProxyTest
{
    Proxy proxy;

    @Before
    public void setUp() throws Exception
    {
        Stubs.start();
        proxy = new Proxy(RuntimeEnvironment.getApplication());
    }

    static WebResourceRequest request(String method, String url)
    {
        // Only the URL and the method vary; the other members return fixed values and the header
        // map is empty.
        return new WebResourceRequest()
        {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return method; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    WebResourceResponse get(String path) { return proxy.handle(request("GET", "https://popdex.local" + path)); }

    static String text(WebResourceResponse r) throws Exception
    {
        return new String(Http.readAll(r.getData()), StandardCharsets.UTF_8);
    }

    @Test
    public void bundledCatalogAndWords() throws Exception
    {
        WebResourceResponse r = get("/catalog");
        assertEquals(200, r.getStatusCode());
        assertEquals("31011", new JSONArray(text(r)).getJSONObject(0).getString("id"));
        assertEquals("Watch", new JSONObject(text(get("/words"))).getString("watch"));
    }

    @Test
    public void hobbyDbApiForwardedWithQueryAndStatus() throws Exception
    {
        // The bracketed, percent-encoded query must reach the API intact for this item to come
        // back. The second request checks that an upstream 404 keeps both its status and its body.
        WebResourceResponse r = get("/hdb/api/catalog_items?catalog_item_ids%5B%5D=52341");
        assertEquals(200, r.getStatusCode());
        JSONObject item = new JSONObject(text(r)).getJSONArray("data").getJSONObject(0);
        assertEquals("Apr 2024", item.getJSONObject("attributes").getString("date_from"));
        r = get("/hdb/api/nothing");
        assertEquals(404, r.getStatusCode());
        assertEquals("not found", text(r));
    }

    @Test
    public void ratesAndUpdateManifest() throws Exception
    {
        JSONObject fx = new JSONObject(text(get("/fx")));
        assertEquals(0.92, fx.getJSONObject("rates").getDouble("EUR"), 1e-9);
        WebResourceResponse r = get("/site/popdex-android.json");
        assertEquals(200, r.getStatusCode());
        assertTrue(new JSONObject(text(r)).getString("payload").contains("PopDex for Android"));
    }

    /** Downloaded once, then served from the disk cache even with the server gone; the rest is offline. */
    @Test
    public void imageCachedAndOfflineErrors() throws Exception
    {
        // The remote image address is URL-encoded into the u parameter, and the expected bytes
        // come from the file under stubs/images.
        String img = "/img?u=" + Uri.encode("https://images.hobbydb.com/31011.png");
        byte[] want = Files.readAllBytes(Path.of("stubs/images/31011.png"));
        WebResourceResponse r = get(img);
        assertEquals("image/png", r.getMimeType());
        assertArrayEquals(want, Http.readAll(r.getData()));
        // With the server gone, the image is still answered 200 with the same bytes and a
        // Cache-Control of 2592000 seconds (30 × 86400, thirty days). An API call now gets 502
        // with a JSON offline error.
        Stubs.stop();
        r = get(img);
        assertEquals(200, r.getStatusCode());
        assertEquals("max-age=2592000", r.getResponseHeaders().get("Cache-Control"));
        assertArrayEquals(want, Http.readAll(r.getData()));
        r = get("/hdb/api/catalog_items");
        assertEquals(502, r.getStatusCode());
        assertEquals("{\"error\":\"offline\"}", text(r));
    }

    @Test
    public void refusals() throws Exception
    {
        // Expected: 403 for an image on another host, 404 for an image the server lacks, 404 for
        // an unknown path, 405 for a POST, and null for a URL outside popdex.local.
        assertEquals(403, get("/img?u=" + Uri.encode("https://example.com/a.png")).getStatusCode());
        assertEquals(404, get("/img?u=" + Uri.encode("https://images.hobbydb.com/none.png")).getStatusCode());
        assertEquals(404, get("/elsewhere").getStatusCode());
        assertEquals(405, proxy.handle(request("POST", "https://popdex.local/catalog")).getStatusCode());
        assertNull(proxy.handle(request("GET", "https://www.hobbydb.com/api/catalog_items")));
    }

    /** 310 MB cached: the oldest files go until under 240 MB, and not again within two minutes. */
    @Test
    public void trimKeepsCacheUnderBounds() throws Exception
    {
        // 31 files of 10 MB make 310 MB. Dropping the oldest eight, f0 to f7, leaves 23 files (230
        // MB), the first count under 240 MB, so f8 is the oldest one kept.
        fill(31);
        proxy.trim();
        assertEquals(23, proxy.imgDir.listFiles().length);
        assertTrue(new File(proxy.imgDir, "f8").isFile());
        // The refill recreates f0 to f30. The second trim falls within two minutes of the first,
        // so it deletes nothing and all 31 remain.
        fill(31);
        proxy.trim();
        assertEquals(31, proxy.imgDir.listFiles().length);
    }

    /** Sparse 10 MB files, f0 the oldest. */
    void fill(int n) throws Exception
    {
        for (int i = 0; i < n; i++)
        {
            File f = new File(proxy.imgDir, "f" + i);
            // 10L << 20 is 10,485,760 bytes; the long literal keeps the shift in long arithmetic.
            try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) { raf.setLength(10L << 20); }
            // Timestamps one second apart give a fixed age order, so the test knows exactly which
            // files trim removes.
            f.setLastModified(1_000_000_000_000L + i * 1000L);
        }
    }
}
