/*
 * Stand-in, for tests on this machine, for the five HTTPS hosts PopDex calls and can't reach here:
 * www.hobbydb.com (catalog API), images.hobbydb.com (pictures), open.er-api.com (exchange rates),
 * downloads.example and updates.example (the update site). One HTTPS server on 127.0.0.1 tells
 * them apart by Host and answers from the data files beside it. The host names reach it through
 * -Djdk.net.hosts.file=stubs/hosts; its certificate is made by keytool when the build runs.
 *
 * Run from the project folder: java stubs/Stub.java <keystore.p12> <password> [port]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Runs one local HTTPS listener that routes each GET by its Host header, with any port suffix
 * stripped, to catalog, image, exchange-rate or download answers. Every answer is built from the
 * files under stubs, not from the live services. Any other method gets 405, and an unmatched host
 * or path gets 404.
 */
public class Stub
{
    static final Path DIR = Path.of("stubs");

    public static void main(String[] args) throws Exception
    {
        char[] pass = args[1].toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", Stub::handle);
        server.start();
        System.out.println("stub servers on 127.0.0.1:" + port);
    }

    static void handle(HttpExchange x)
    {
        try (x)
        {
            String host = x.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
            String path = x.getRequestURI().getPath();
            if (!"GET".equals(x.getRequestMethod())) send(x, 405, "text/plain", "GET only".getBytes());
            else if (host.equals("www.hobbydb.com") && path.equals("/api/catalog_items"))
                send(x, 200, "application/json", catalog(x.getRequestURI().getRawQuery()).getBytes(StandardCharsets.UTF_8));
            else if (host.equals("images.hobbydb.com")) file(x, DIR.resolve("images"), path.substring(1));
            else if (host.equals("open.er-api.com") && path.startsWith("/v6/latest/"))
                rates(x, path.substring("/v6/latest/".length()));
            else if ((host.equals("downloads.example") || host.equals("updates.example")) && path.startsWith("/downloads/"))
                file(x, DIR.resolve("downloads"), path.substring("/downloads/".length()));
            else send(x, 404, "text/plain", "not found".getBytes());
        }
        catch (Exception e) { e.printStackTrace(); }
    }

    /** The asked catalog_item_ids[] that hobbydb.tsv holds (id, name, date_from a line). */
    static String catalog(String query) throws Exception
    {
        Map<String, String[]> items = new LinkedHashMap<>();
        for (String line : Files.readAllLines(DIR.resolve("hobbydb.tsv")))
            items.put(line.split("\t")[0], line.split("\t", -1));
        StringBuilder out = new StringBuilder();
        for (String pair : query == null ? new String[0] : query.split("&"))
        {
            String[] kv = pair.split("=", 2);
            if (kv.length < 2 || !URLDecoder.decode(kv[0], "UTF-8").equals("catalog_item_ids[]")) continue;
            String[] it = items.get(URLDecoder.decode(kv[1], "UTF-8"));
            if (it == null) continue;
            out.append(out.length() == 0 ? "" : ",").append("{\"id\":").append(quote(it[0]))
                    .append(",\"type\":\"catalog_item\",\"attributes\":{\"name\":").append(quote(it[1]))
                    .append(",\"date_from\":").append(quote(it[2])).append("}}");
        }
        return "{\"data\":[" + out + "]}";
    }

    /** Rates for the asked base, worked out from the USD table in rates.tsv. */
    static void rates(HttpExchange x, String base) throws Exception
    {
        Map<String, Double> usd = new LinkedHashMap<>();
        for (String line : Files.readAllLines(DIR.resolve("rates.tsv")))
            usd.put(line.split("\t")[0], Double.parseDouble(line.split("\t")[1]));
        if (!usd.containsKey(base))
        {
            send(x, 404, "application/json", "{\"result\":\"error\",\"error-type\":\"unsupported-code\"}".getBytes());
            return;
        }
        StringBuilder out = new StringBuilder();
        // Each rate is the currency's USD figure divided by the base's USD figure, where the real
        // service publishes its own rates. For example, EUR 0.9 and GBP 0.8 give 1.125 as EUR's
        // rate for base GBP.
        for (Map.Entry<String, Double> e : usd.entrySet())
            out.append(out.length() == 0 ? "" : ",").append(quote(e.getKey())).append(":")
                    .append(e.getValue() / usd.get(base));
        send(x, 200, "application/json", ("{\"result\":\"success\",\"base_code\":" + quote(base)
                + ",\"rates\":{" + out + "}}").getBytes(StandardCharsets.UTF_8));
    }

    static void file(HttpExchange x, Path dir, String name) throws Exception
    {
        Path f = dir.resolve(name).normalize();
        if (name.isEmpty() || !f.startsWith(dir) || !Files.isRegularFile(f))
        {
            send(x, 404, "text/plain", "not found".getBytes());
            return;
        }
        String type = name.endsWith(".png") ? "image/png" : name.endsWith(".json") ? "application/json"
                : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
        send(x, 200, type, Files.readAllBytes(f));
    }

    static void send(HttpExchange x, int status, String type, byte[] body) throws Exception
    {
        x.getResponseHeaders().put("Content-Type", List.of(type));
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }

    static String quote(String s)
    {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
