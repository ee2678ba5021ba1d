package com.lannera.popdex;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Plain HTTPS GETs for the proxy, the release watch and the updater. */
final class Http
{
    private Http() {}

    /** A finished response: any status, with its body. */
    static final class Result
    {
        final int status;
        final byte[] body;
        final String contentType;

        Result(int status, byte[] body, String contentType)
        {
            this.status = status;
            this.body = body;
            this.contentType = contentType;
        }

        String text() { return new String(body, StandardCharsets.UTF_8); }
    }

    /**
     * An error status comes back as a Result with the server's body. A network failure throws.
     */
    static Result get(String url, int timeoutMs, String accept) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try
        {
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setRequestProperty("User-Agent", "PopDex");
            if (accept != null) c.setRequestProperty("Accept", accept);
            int status = c.getResponseCode();
            InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
            byte[] body;
            if (in == null) body = new byte[0];
            else try (InputStream s = in) { body = readAll(s); }
            return new Result(status, body, c.getContentType());
        }
        finally { c.disconnect(); }
    }

    static byte[] readAll(InputStream in) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[65536];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
