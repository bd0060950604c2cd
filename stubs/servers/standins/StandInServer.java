// Shared base of the server stand-ins in this folder (they replace SABnzbd, Sick Beard, Sonarr,
// CouchPotato, Headphones, a Newznab indexer, Kodi and the maker's update/licence host, none of
// which can be had here): a small com.sun.net.httpserver server on 127.0.0.1 with helpers to read
// a request and write an answer. Each stand-in keeps its state in memory.
package standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class StandInServer {
    protected HttpServer server;

    /** Starts on 127.0.0.1 at the given port (0 picks a free one); returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e));
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    protected abstract void handle(HttpExchange exchange) throws Exception;

    /** Query parameters, then form fields of a url-encoded body, decoded; the first value wins. */
    public static Map<String, String> params(HttpExchange exchange, String body) {
        Map<String, String> map = new LinkedHashMap<>();
        parseInto(map, exchange.getRequestURI().getRawQuery());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (body != null && type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseInto(map, body);
        }
        return map;
    }

    public static void parseInto(Map<String, String> map, String query) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = decode(eq < 0 ? pair : pair.substring(0, eq));
            String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
            map.putIfAbsent(key, value);
        }
    }

    public static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    public static byte[] readBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static String body(HttpExchange exchange) throws IOException {
        return new String(readBytes(exchange.getRequestBody()), StandardCharsets.UTF_8);
    }

    /** Reads a data file shipped beside the stand-ins (stubs/servers/data). */
    public static String dataFile(String name) throws IOException {
        try (InputStream in = StandInServer.class.getResourceAsStream("/data/" + name)) {
            return new String(readBytes(in), StandardCharsets.UTF_8);
        }
    }

    public static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        send(exchange, status, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void json(HttpExchange exchange, Object json) throws IOException {
        send(exchange, 200, "application/json", String.valueOf(json));
    }

    /** Port from the first program argument, else the stand-in's usual port. */
    public static int portArg(String[] args, int usual) {
        return args.length > 0 ? Integer.parseInt(args[0]) : usual;
    }
}
