// Stands in for Kodi's JSON-RPC over HTTP (POST /jsonrpc), as far as the app uses it: Player.Open
// with params.item.file. The opened paths are kept in memory (playedFiles / lastPlayedFile).
package standins;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.List;

public class KodiServer extends StandInServer {
    private final List<String> played = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        int port = new KodiServer().start(portArg(args, 8090));
        System.out.println("Kodi stand-in on 127.0.0.1:" + port + " (no authentication)");
    }

    public synchronized List<String> playedFiles() {
        return new ArrayList<>(played);
    }

    public synchronized String lastPlayedFile() {
        return played.isEmpty() ? null : played.get(played.size() - 1);
    }

    @Override
    protected void handle(HttpExchange ex) throws Exception {
        if (!ex.getRequestURI().getPath().equals("/jsonrpc") || !ex.getRequestMethod().equals("POST")) {
            send(ex, 404, "text/plain", "Not found");
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("jsonrpc", "2.0");
        JsonObject req;
        try {
            req = new JsonParser().parse(body(ex)).getAsJsonObject();
        } catch (Exception e) {
            answer.add("error", error(-32700, "Parse error."));
            json(ex, answer);
            return;
        }
        answer.add("id", req.get("id"));
        String method = req.has("method") ? req.get("method").getAsString() : "";
        // Only Player.Open is served here; the other methods Kodi implements get -32601.
        if (!method.equals("Player.Open")) {
            answer.add("error", error(-32601, "Method not found."));
        } else {
            try {
                // Only an item given by file is accepted, though Kodi's Player.Open also takes
                // other item forms such as a playlist id.
                String file = req.getAsJsonObject("params").getAsJsonObject("item").get("file").getAsString();
                synchronized (this) {
                    played.add(file);
                }
                answer.addProperty("result", "OK");
            } catch (Exception e) {
                answer.add("error", error(-32602, "Invalid params."));
            }
        }
        json(ex, answer);
    }

    private static JsonObject error(int code, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("message", message);
        return o;
    }
}
