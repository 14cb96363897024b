package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Stand-in for the network between the app and its five outside servers: one HTTPS server on
 * 127.0.0.1:443 (stubs/hosts points the names here) that answers each host through its own
 * stand-in, told apart by the Host header. Its certificate is made at build time (pom.xml,
 * stub-tls) and trusted through javax.net.ssl.trustStore. The host side starts it once per JVM.
 */
public final class StandInServer {
    /** One request as a stand-in sees it: the query decoded, the body as text. */
    public static final class Request {
        public final String method, path, body;
        public final Map<String, String> query = new LinkedHashMap<>();
        private final HttpExchange exchange;

        Request(HttpExchange exchange) throws Exception {
            this.exchange = exchange;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) for (String part : raw.split("&")) {
                int split = part.indexOf('=');
                if (split > 0) query.put(decode(part.substring(0, split)), decode(part.substring(split + 1)));
            }
            try (InputStream in = exchange.getRequestBody()) { body = new String(in.readAllBytes(), StandardCharsets.UTF_8); }
        }

        public String header(String name) { return exchange.getRequestHeaders().getFirst(name); }

        public String param(String name) { return query.getOrDefault(name, ""); }

        private static String decode(String value) { return URLDecoder.decode(value, StandardCharsets.UTF_8); }
    }

    /** A status with a JSON (or other) body. */
    public static final class Reply {
        final int status; final String type, body;

        Reply(int status, String type, String body) { this.status = status; this.type = type; this.body = body; }

        static Reply json(int status, Object value) { return new Reply(status, "application/json", value.toString()); }

        static Reply error(int status, String code) throws Exception { return json(status, new JSONObject().put("error", code)); }
    }

    interface Site { Reply handle(Request request) throws Exception; }

    private static HttpsServer server;
    private static final Map<String, Site> sites = new LinkedHashMap<>();

    /** Starts the server once per JVM; later calls only return. Host.up resets its stand-ins. */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("stubs.serverKeystore"))) { keys.load(in, password); }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer created = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        created.setHttpsConfigurator(new HttpsConfigurator(tls));
        created.createContext("/", StandInServer::serve);
        created.start();
        server = created;
    }

    /** Forgets every stand-in's state: accounts, orders, devices and documents start afresh. */
    public static synchronized void reset() {
        Exchange exchange = new Exchange();
        sites.put("open-api.bingx.com", exchange);
        sites.put("api.service.example", new Backend());
        sites.put("chart-api.blocksquare.tech", new ChartApi());
        sites.put("tryex.xyz", new SignalList());
        sites.put("api.tradepreview.example", new TradeChartApi());
    }

    static synchronized <T extends Site> T site(String host, Class<T> type) { return type.cast(sites.get(host)); }

    private static void serve(HttpExchange exchange) {
        Reply reply;
        try {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            Site site;
            synchronized (StandInServer.class) { site = sites.get(host); }
            Request request = new Request(exchange);
            reply = site == null ? Reply.error(404, "HOST_UNKNOWN") : site.handle(request);
        } catch (Exception error) {
            reply = new Reply(500, "text/plain", String.valueOf(error));
        }
        try {
            byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", reply.type + "; charset=utf-8");
            exchange.sendResponseHeaders(reply.status, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        } catch (Exception ignored) {
        } finally {
            exchange.close();
        }
    }
}
