// Stands in for a CouchPotato server (movie manager; API at /[dir/]api/<key>/<command>, usual port 5050).
// Movies, releases, profiles, categories and notifications live in memory; movie search runs over
// data/couchpotato-movies.json (made-up titles). Poster/backdrop images are solid-colour PNGs drawn here.
package standins;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class CouchPotatoServer extends StandInServer {
    public static final String API_KEY = "5fbc7d9ff20d40f85d690a3923bc709a";

    private final String apiKey;
    private final long started = System.currentTimeMillis() / 1000;
    private final JsonArray catalogue;
    private final Map<String, JsonObject> media = new LinkedHashMap<>();
    private final List<JsonObject> releases = new ArrayList<>();
    private final List<JsonObject> notifications = new ArrayList<>();
    private final JsonArray qualities = new JsonArray();
    private final JsonArray profiles = new JsonArray();
    private final JsonArray categories = new JsonArray();
    private int nextId = 1;

    public CouchPotatoServer() throws IOException {
        this(API_KEY);
    }

    public CouchPotatoServer(String apiKey) throws IOException {
        System.setProperty("java.awt.headless", "true");
        this.apiKey = apiKey;
        catalogue = new JsonParser().parse(dataFile("couchpotato-movies.json")).getAsJsonObject().getAsJsonArray("movies");
        Object[][] q = {{"bd50", "BR-Disk", 20000, 60000}, {"1080p", "1080p", 4000, 20000}, {"720p", "720p", 3000, 10000},
                {"brrip", "BR-Rip", 700, 7000}, {"dvdr", "DVD-R", 3000, 10000}, {"dvdrip", "DVD-Rip", 600, 2400},
                {"scr", "Screener", 600, 1600}, {"r5", "R5", 600, 1000}, {"tc", "TeleCine", 600, 1000},
                {"ts", "TeleSync", 600, 1000}, {"cam", "Cam", 600, 1000}};
        for (int i = 0; i < q.length; i++) {
            JsonObject o = new JsonObject();
            o.addProperty("identifier", (String) q[i][0]);
            o.addProperty("label", (String) q[i][1]);
            o.addProperty("size_min", (Integer) q[i][2]);
            o.addProperty("size_max", (Integer) q[i][3]);
            o.addProperty("order", i);
            qualities.add(o);
        }
        addProfile("Best", false, "720p", "1080p", "brrip");
        addProfile("HD", false, "720p", "1080p");
        addProfile("SD", false, "dvdrip", "brrip");
        addProfile("Anything", true, "cam", "ts", "dvdrip");
        for (String label : new String[] {"Kids", "Documentaries"}) {
            JsonObject c = new JsonObject();
            c.addProperty("_id", newId());
            c.addProperty("label", label);
            c.addProperty("order", categories.size());
            categories.add(c);
        }
        // The wanted list is seeded from the catalogue at start-up instead of from a saved
        // database as in CouchPotato. Entries whose library field is done go to the second profile
        // with one done 720p release. The others go to the first profile, and if they have a
        // releases field they get one invented release for each of its qualities.
        for (JsonElement e : catalogue) {
            JsonObject m = e.getAsJsonObject();
            if (!m.has("library")) continue;
            boolean done = m.get("library").getAsString().equals("done");
            JsonObject doc = addMedia(m, profileId(done ? 1 : 0), null, null);
            if (done) {
                doc.addProperty("status", "done");
                addRelease(doc, "720p").addProperty("status", "done");
            } else if (m.has("releases")) {
                search(doc);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        CouchPotatoServer server = new CouchPotatoServer();
        int port = server.start(portArg(args, 5050));
        System.out.println("CouchPotato stand-in on http://127.0.0.1:" + port + "  API key: " + server.apiKey);
    }

    private String newId() {
        return String.format("%032x", nextId++);
    }

    private void addProfile(String label, boolean hide, String... quals) {
        JsonObject p = new JsonObject();
        p.addProperty("_id", newId());
        p.addProperty("label", label);
        p.addProperty("hide", hide);
        p.addProperty("core", true);
        p.addProperty("order", profiles.size());
        JsonArray a = new JsonArray();
        for (String s : quals) a.add(s);
        p.add("qualities", a);
        profiles.add(p);
    }

    private String profileId(int index) {
        return profiles.get(index).getAsJsonObject().get("_id").getAsString();
    }

    private JsonObject find(JsonArray array, String id) {
        for (JsonElement e : array) {
            if (e.getAsJsonObject().get("_id").getAsString().equals(id)) return e.getAsJsonObject();
        }
        return null;
    }

    private void notify(String message) {
        JsonObject n = new JsonObject();
        n.addProperty("_id", newId());
        n.addProperty("_t", "notification");
        n.addProperty("message", message);
        n.addProperty("time", System.currentTimeMillis() / 1000);
        n.addProperty("read", false);
        n.addProperty("listener", "core");
        notifications.add(n);
    }

    /** The catalogue entry of a movie as CouchPotato's "info" block (images added when answering). */
    private JsonObject info(JsonObject m) {
        JsonObject info = new JsonObject();
        for (String k : new String[] {"imdb", "titles", "year", "plot", "runtime", "genres", "directors", "actors", "released"}) {
            info.add(k, m.get(k).deepCopy());
        }
        info.addProperty("original_title", m.getAsJsonArray("titles").get(0).getAsString());
        JsonObject rating = new JsonObject();
        rating.add("imdb", m.get("rating").deepCopy());
        info.add("rating", rating);
        JsonObject dates = new JsonObject();
        dates.addProperty("dvd", started + m.get("dvd_days").getAsLong() * 86400);
        dates.addProperty("theater", 0);
        info.add("release_date", dates);
        return info;
    }

    private JsonObject addMedia(JsonObject m, String profile, String category, String title) {
        JsonObject doc = new JsonObject();
        doc.addProperty("_id", newId());
        doc.addProperty("_t", "media");
        doc.addProperty("type", "movie");
        doc.addProperty("status", "active");
        JsonObject ids = new JsonObject();
        ids.addProperty("imdb", m.get("imdb").getAsString());
        doc.add("identifiers", ids);
        doc.add("info", info(m));
        doc.addProperty("profile_id", profile);
        doc.addProperty("category_id", category);
        doc.addProperty("title", title != null ? title : m.getAsJsonArray("titles").get(0).getAsString());
        doc.addProperty("last_edit", System.currentTimeMillis() / 1000);
        media.put(doc.get("_id").getAsString(), doc);
        return doc;
    }

    private JsonObject mediaByImdb(String imdb) {
        for (JsonObject doc : media.values()) {
            if (doc.getAsJsonObject("identifiers").get("imdb").getAsString().equals(imdb)) return doc;
        }
        return null;
    }

    private List<JsonObject> releasesOf(JsonObject doc) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject r : releases) {
            if (r.get("media_id").getAsString().equals(doc.get("_id").getAsString())) list.add(r);
        }
        return list;
    }

    private JsonObject release(String id) {
        for (JsonObject r : releases) {
            if (r.get("_id").getAsString().equals(id)) return r;
        }
        return null;
    }

    /** A release of the movie in the given quality, as an indexer would list it. */
    private JsonObject addRelease(JsonObject doc, String quality) {
        JsonObject q = null;
        for (JsonElement e : qualities) {
            if (e.getAsJsonObject().get("identifier").getAsString().equals(quality)) q = e.getAsJsonObject();
        }
        String title = doc.get("title").getAsString();
        int hash = Math.abs((title + quality).hashCode());
        int min = q.get("size_min").getAsInt(), max = q.get("size_max").getAsInt();
        JsonObject r = new JsonObject();
        String id = newId();
        r.addProperty("_id", id);
        r.addProperty("_t", "release");
        r.addProperty("media_id", doc.get("_id").getAsString());
        r.addProperty("identifier", doc.getAsJsonObject("identifiers").get("imdb").getAsString() + "." + quality);
        r.addProperty("quality", quality);
        r.addProperty("is_3d", false);
        r.addProperty("status", "available");
        r.addProperty("last_edit", System.currentTimeMillis() / 1000);
        JsonObject info = new JsonObject();
        info.addProperty("name", title.replaceAll("[^A-Za-z0-9]+", ".") + "." + doc.getAsJsonObject("info").get("year").getAsInt()
                + "." + q.get("label").getAsString().replace("-", "") + ".x264-GRP" + (hash % 90 + 10));
        info.addProperty("size", min + hash % (max - min) / 2);
        info.addProperty("score", 40 + hash % 60);
        info.addProperty("age", hash % 30);
        info.addProperty("provider", "Newznab");
        info.addProperty("provider_extra", ", indexer.example");
        info.addProperty("type", "nzb");
        info.addProperty("detail_url", "http://indexer.example/details/" + id);
        info.addProperty("url", "http://indexer.example/getnzb/" + id + ".nzb");
        r.add("info", info);
        releases.add(r);
        return r;
    }

    /** Searches releases for a movie: one per wanted quality of its profile not found yet. */
    private void search(JsonObject doc) {
        JsonObject profile = find(profiles, doc.get("profile_id").getAsString());
        if (profile == null || !doc.get("status").getAsString().equals("active")) return;
        Set<String> have = new TreeSet<>();
        for (JsonObject r : releasesOf(doc)) have.add(r.get("quality").getAsString());
        for (JsonElement q : profile.getAsJsonArray("qualities")) {
            if (!have.contains(q.getAsString())) addRelease(doc, q.getAsString());
        }
    }

    /** A media document as the API answers it: with releases, category and image links. */
    private JsonObject out(JsonObject doc, String base) {
        JsonObject o = doc.deepCopy();
        JsonArray rel = new JsonArray();
        for (JsonObject r : releasesOf(doc)) rel.add(r.deepCopy());
        o.add("releases", rel);
        if (!doc.get("category_id").isJsonNull()) {
            JsonObject c = find(categories, doc.get("category_id").getAsString());
            if (c != null) o.add("category", c.deepCopy());
        }
        addImages(o.getAsJsonObject("info"), base);
        return o;
    }

    private void addImages(JsonObject info, String base) {
        JsonObject images = new JsonObject();
        for (String kind : new String[] {"poster", "backdrop"}) {
            JsonArray a = new JsonArray();
            a.add(base + "file.cache/" + info.get("imdb").getAsString() + "-" + kind + ".png");
            images.add(kind, a);
        }
        info.add("images", images);
    }

    private static JsonObject ok(boolean success) {
        JsonObject o = new JsonObject();
        o.addProperty("success", success);
        return o;
    }

    private static List<String> csv(String value) {
        List<String> list = new ArrayList<>();
        if (value != null) {
            for (String s : value.split(",")) {
                if (!s.trim().isEmpty()) list.add(s.trim());
            }
        }
        return list;
    }

    private static <T> List<T> page(List<T> list, String limitOffset) {
        List<String> lo = csv(limitOffset);
        int limit = lo.isEmpty() ? list.size() : Integer.parseInt(lo.get(0));
        int offset = lo.size() > 1 ? Integer.parseInt(lo.get(1)) : 0;
        return list.subList(Math.min(offset, list.size()), Math.min(list.size(), offset + limit));
    }

    private static String titleOf(JsonObject doc) {
        return doc.get("title").getAsString();
    }

    @Override
    protected void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        int at = path.indexOf("/api/");
        if (at < 0) {
            send(exchange, 404, "text/plain", "Not Found");
            return;
        }
        String[] parts = path.substring(at + 5).split("/");
        if (!parts[0].equals(apiKey)) {
            send(exchange, 404, "text/plain", "Wrong API key used");
            return;
        }
        String command = parts.length > 1 ? parts[1] : "";
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + path.substring(0, at) + "/api/" + apiKey + "/";
        Map<String, String> p = params(exchange, body(exchange));
        synchronized (this) {
            if (command.equals("file.cache") && parts.length > 2) {
                image(exchange, parts[2]);
            } else if (command.equals("app.restart")) {
                send(exchange, 200, "text/plain", "restarting");
            } else {
                JsonObject answer = answer(command, p, base);
                if (answer == null) send(exchange, 404, "text/plain", "Not Found");
                else json(exchange, answer);
            }
        }
    }

    private JsonObject answer(String command, Map<String, String> p, String base) {
        JsonObject o = ok(true);
        switch (command) {
            case "movie.list":
            case "media.list": {
                List<String> status = csv(p.get("status")), relStatus = csv(p.get("release_status"));
                String starts = p.get("starts_with"), search = p.get("search");
                List<JsonObject> list = new ArrayList<>();
                for (JsonObject doc : media.values()) {
                    boolean st = status.isEmpty() || status.contains(doc.get("status").getAsString());
                    boolean rs = relStatus.isEmpty();
                    for (JsonObject r : releasesOf(doc)) rs |= relStatus.contains(r.get("status").getAsString());
                    boolean keep = p.containsKey("status_or") && !status.isEmpty() && !relStatus.isEmpty() ? st || rs : st && rs;
                    String title = titleOf(doc).toLowerCase(Locale.ROOT);
                    if (starts != null && !starts.isEmpty() && !title.startsWith(starts.toLowerCase(Locale.ROOT).substring(0, 1))) keep = false;
                    if (search != null && !search.isEmpty() && !title.contains(search.toLowerCase(Locale.ROOT))) keep = false;
                    if (keep) list.add(doc);
                }
                list.sort(Comparator.comparing(d -> titleOf(d).toLowerCase(Locale.ROOT)));
                JsonArray movies = new JsonArray();
                for (JsonObject doc : page(list, p.get("limit_offset"))) movies.add(out(doc, base));
                o.addProperty("empty", movies.size() == 0);
                o.addProperty("total", list.size());
                o.add("movies", movies);
                return o;
            }
            case "media.get":
            case "movie.get": {
                String id = p.getOrDefault("id", "");
                JsonObject doc = id.matches("tt\\d+") ? mediaByImdb(id) : media.get(id);
                o = ok(doc != null);
                o.add("media", doc != null ? out(doc, base) : null);
                return o;
            }
            case "movie.add": {
                String imdb = p.getOrDefault("identifier", "");
                JsonObject entry = null;
                for (JsonElement e : catalogue) {
                    if (e.getAsJsonObject().get("imdb").getAsString().equals(imdb)) entry = e.getAsJsonObject();
                }
                if (entry == null) {
                    o = ok(false);
                    o.add("movie", null);
                    return o;
                }
                String profile = p.get("profile_id") != null && find(profiles, p.get("profile_id")) != null ? p.get("profile_id") : profileId(0);
                String category = p.get("category_id") == null || p.get("category_id").isEmpty() ? null : p.get("category_id");
                String title = p.get("title");
                if (title != null && !entry.getAsJsonArray("titles").toString().contains("\"" + title + "\"")) title = null;
                JsonObject doc = mediaByImdb(imdb);
                if (doc == null) {
                    doc = addMedia(entry, profile, category, title);
                } else {
                    doc.addProperty("status", "active");
                    doc.addProperty("profile_id", profile);
                    doc.addProperty("category_id", category);
                    if (title != null) doc.addProperty("title", title);
                }
                notify("Successfully added \"" + titleOf(doc) + "\" to your wanted list.");
                o.add("movie", out(doc, base));
                return o;
            }
            case "movie.edit": {
                for (String id : csv(p.get("id"))) {
                    JsonObject doc = media.get(id);
                    if (doc == null) continue;
                    if (p.get("profile_id") != null && find(profiles, p.get("profile_id")) != null) doc.addProperty("profile_id", p.get("profile_id"));
                    if (p.get("category_id") != null) doc.addProperty("category_id", p.get("category_id").isEmpty() ? null : p.get("category_id"));
                    String title = p.get("default_title");
                    if (title != null && doc.getAsJsonObject("info").getAsJsonArray("titles").toString().contains("\"" + title + "\"")) doc.addProperty("title", title);
                    doc.addProperty("last_edit", System.currentTimeMillis() / 1000);
                }
                return o;
            }
            case "movie.delete":
            case "media.delete": {
                String from = p.getOrDefault("delete_from", "all");
                for (String id : csv(p.get("id"))) {
                    JsonObject doc = media.get(id);
                    if (doc != null) delete(doc, from);
                }
                return o;
            }
            // Refresh only tops up releases through search(), which adds one invented release per
            // profile quality not yet listed; CouchPotato also fetches fresh movie info on
            // refresh.
            case "movie.refresh":
            case "media.refresh":
                for (String id : csv(p.get("id"))) {
                    if (media.containsKey(id)) search(media.get(id));
                }
                return o;
            // Runs at once over a copy of the list and invents releases as search() does, where
            // CouchPotato asks its configured search providers.
            case "movie.searcher.full_search":
                for (JsonObject doc : new ArrayList<>(media.values())) search(doc);
                return o;
            case "movie.search": {
                String q = p.getOrDefault("q", "").trim().toLowerCase(Locale.ROOT);
                JsonArray movies = new JsonArray();
                for (JsonElement e : catalogue) {
                    JsonObject m = e.getAsJsonObject();
                    boolean match = q.matches("tt\\d+") ? m.get("imdb").getAsString().equals(q)
                            : !q.isEmpty() && m.get("titles").toString().toLowerCase(Locale.ROOT).contains(q);
                    if (!match) continue;
                    JsonObject result = info(m);
                    addImages(result, base);
                    JsonObject doc = mediaByImdb(m.get("imdb").getAsString());
                    boolean wanted = doc != null && doc.get("status").getAsString().equals("active");
                    boolean library = false;
                    if (doc != null) {
                        for (JsonObject r : releasesOf(doc)) library |= r.get("status").getAsString().equals("done");
                    }
                    result.add("in_wanted", wanted ? out(doc, base) : new JsonPrimitive(false));
                    result.add("in_library", library ? out(doc, base) : new JsonPrimitive(false));
                    movies.add(result);
                }
                if (movies.size() > 0) o.add("movies", movies);
                return o;
            }
            case "dashboard.soon": {
                List<JsonObject> list = new ArrayList<>();
                long now = System.currentTimeMillis() / 1000;
                for (JsonObject doc : media.values()) {
                    long dvd = doc.getAsJsonObject("info").getAsJsonObject("release_date").get("dvd").getAsLong();
                    if (doc.get("status").getAsString().equals("active") && dvd > now) list.add(doc);
                }
                list.sort(Comparator.comparingLong(d -> d.getAsJsonObject("info").getAsJsonObject("release_date").get("dvd").getAsLong()));
                JsonArray movies = new JsonArray();
                for (JsonObject doc : list) movies.add(out(doc, base));
                o.addProperty("empty", movies.size() == 0);
                o.add("movies", movies);
                return o;
            }
            // Only the release's status changes to snatched and a notification is queued; nothing
            // is handed to a downloader as CouchPotato would do.
            case "release.manual_download": {
                JsonObject r = release(p.getOrDefault("id", ""));
                if (r == null) return ok(false);
                r.addProperty("status", "snatched");
                notify("Snatched \"" + r.getAsJsonObject("info").get("name").getAsString() + "\"");
                return o;
            }
            case "release.ignore": {
                JsonObject r = release(p.getOrDefault("id", ""));
                if (r == null) return ok(false);
                r.addProperty("status", r.get("status").getAsString().equals("ignored") ? "available" : "ignored");
                return o;
            }
            case "release.delete":
                return ok(releases.remove(release(p.getOrDefault("id", ""))));
            case "profile.list":
                o.add("list", profiles.deepCopy());
                return o;
            case "quality.list":
                o.add("list", qualities.deepCopy());
                return o;
            case "category.list":
                o.add("categories", categories.deepCopy());
                return o;
            case "notification.list": {
                List<JsonObject> list = new ArrayList<>(notifications);
                list.sort(Comparator.comparingLong((JsonObject n) -> n.get("time").getAsLong()).reversed());
                JsonArray a = new JsonArray();
                for (JsonObject n : page(list, p.get("limit_offset"))) a.add(n.deepCopy());
                o.addProperty("empty", a.size() == 0);
                o.add("notifications", a);
                return o;
            }
            // No folder is scanned. Every snatched release becomes done together with its movie,
            // with one notification each, whereas CouchPotato's renamer looks for downloaded files
            // to move and rename.
            case "renamer.scan":
                for (JsonObject r : releases) {
                    if (!r.get("status").getAsString().equals("snatched")) continue;
                    r.addProperty("status", "done");
                    JsonObject doc = media.get(r.get("media_id").getAsString());
                    doc.addProperty("status", "done");
                    notify("Downloaded " + titleOf(doc) + " (" + r.get("quality").getAsString() + ")");
                }
                return o;
            default:
                return null;
        }
    }

    /** movie.delete: "all" drops the movie; "wanted" keeps it only as done if a release is done; "manage" drops done files. */
    private void delete(JsonObject doc, String from) {
        List<JsonObject> rel = releasesOf(doc);
        if (from.equals("wanted")) {
            rel.removeIf(r -> r.get("status").getAsString().equals("done"));
            releases.removeAll(rel);
            if (releasesOf(doc).isEmpty()) media.remove(doc.get("_id").getAsString());
            else doc.addProperty("status", "done");
        } else if (from.equals("manage")) {
            rel.removeIf(r -> !r.get("status").getAsString().equals("done"));
            releases.removeAll(rel);
            if (doc.get("status").getAsString().equals("done")) media.remove(doc.get("_id").getAsString());
        } else {
            releases.removeAll(rel);
            media.remove(doc.get("_id").getAsString());
        }
    }

    /**
     * Every file.cache request gets a freshly drawn plain PNG, 200 by 300 when the name contains
     * poster and 320 by 180 otherwise, filled with a colour taken from the low 24 bits of the
     * name's hash. CouchPotato itself sends back the image file it cached under that name.
     */
    private void image(HttpExchange exchange, String name) throws IOException {
        boolean poster = name.contains("poster");
        BufferedImage img = new BufferedImage(poster ? 200 : 320, poster ? 300 : 180, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(name.hashCode() & 0xffffff));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        send(exchange, 200, "image/png", out.toByteArray());
    }
}
