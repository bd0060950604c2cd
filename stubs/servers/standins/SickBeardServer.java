// Stand-in for a Sick Beard server (none can be had here): answers the web API commands the app's
// org.sickbeard client sends, /api/<key>/?cmd=..., from shows, episodes and history held in memory.
// The library starts from the "library" entries of data/sickbeard-tvdb.json (made-up shows, dated
// relative to today); sb.searchtvdb and show.addnew use the whole file as the TVDB.
package standins;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

public class SickBeardServer extends StandInServer {
    public static final String API_KEY = "sickbeard0standin0key";
    static final List<String> ROOT_DIRS = List.of("/srv/tv", "/mnt/media/tv");
    static final List<String> QUALITIES = List.of("sdtv", "sddvd", "hdtv", "rawhdtv", "fullhdtv", "hdwebdl",
            "fullhdwebdl", "hdbluray", "fullhdbluray", "unknown");
    static final List<String> QUALITY_NAMES = List.of("SD TV", "SD DVD", "HD TV", "RawHD TV", "1080p HD TV",
            "720p WEB-DL", "1080p WEB-DL", "720p BluRay", "1080p BluRay", "Unknown");
    static final List<String> SETTABLE = List.of("wanted", "skipped", "archived", "ignored");
    static final String[] WORDS1 = {"Silver", "Broken", "Hidden", "Last", "Quiet", "Burning", "Paper", "Distant", "Iron", "Open"};
    static final String[] WORDS2 = {"Key", "Tide", "Letter", "Bridge", "Orchard", "Signal", "Door", "Winter", "Map", "Harvest", "Lantern"};
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    static class Ep {
        int season, number;
        String name, status, quality = "N/A", location = "";
        LocalDate airdate;
    }

    static class Show {
        int tvdbid;
        String name, network, airs, status, location, lang = "en";
        boolean paused, flatten;
        List<String> initial, archive;
        TreeMap<Integer, TreeMap<Integer, Ep>> seasons = new TreeMap<>();
    }

    record Hist(LocalDateTime date, int tvdbid, String show, int season, int episode, String status, String quality, String provider) {}

    final JsonArray tvdb;
    final Map<Integer, Show> shows = new LinkedHashMap<>();
    final List<Hist> history = new ArrayList<>();
    final List<String> defaultInitial = List.of("sdtv", "hdtv");
    LocalDate today;

    public SickBeardServer() throws Exception {
        tvdb = new JsonParser().parse(dataFile("sickbeard-tvdb.json")).getAsJsonArray();
        today = LocalDate.now();
        for (JsonElement e : tvdb) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("library")) {
                Show s = create(o, ROOT_DIRS.get(0), null, o.has("initial") ? strings(o, "initial") : defaultInitial,
                        o.has("archive") ? strings(o, "archive") : List.of(), false);
                s.paused = o.has("paused");
                shows.put(s.tvdbid, s);
                s.seasons.values().stream().flatMap(m -> m.values().stream()).filter(ep -> ep.status.equals("Downloaded"))
                        .sorted(Comparator.comparing((Ep ep) -> ep.airdate).reversed()).limit(2).forEach(ep -> {
                            LocalDateTime t = ep.airdate.plusDays(1).atTime(2, 10);
                            history.add(new Hist(t, s.tvdbid, s.name, ep.season, ep.number, "Snatched", ep.quality, "standin-indexer"));
                            history.add(new Hist(t.plusMinutes(35), s.tvdbid, s.name, ep.season, ep.number, "Downloaded", ep.quality, "STANDIN"));
                        });
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = new SickBeardServer().start(portArg(args, 8081));
        System.out.println("Sick Beard stand-in on http://127.0.0.1:" + port + "/  API key: " + API_KEY);
    }

    /** A show from a TVDB entry; pastStatus null gives a grown library (old episodes downloaded, last week's wanted). */
    Show create(JsonObject o, String root, String pastStatus, List<String> initial, List<String> archive, boolean flatten) {
        Show s = new Show();
        s.tvdbid = o.get("tvdbid").getAsInt();
        s.name = o.get("name").getAsString();
        s.network = o.get("network").getAsString();
        s.airs = cap(firstAired(o).getDayOfWeek().toString().toLowerCase()) + " " + o.get("airs").getAsString();
        s.status = o.get("status").getAsString();
        s.location = root + "/" + s.name;
        s.initial = new ArrayList<>(initial);
        s.archive = new ArrayList<>(archive);
        s.flatten = flatten;
        int seasons = o.get("seasons").getAsInt(), per = o.get("episodes").getAsInt(), n = seasons * per;
        int specials = o.has("specials") ? o.get("specials").getAsInt() : 0;
        for (int k = 0; k < n + specials; k++) {
            Ep ep = new Ep();
            ep.season = k < n ? k / per + 1 : 0;
            ep.number = k < n ? k % per + 1 : k - n + 1;
            int index = k < n ? k : (k - n + 1) * per - 1;
            ep.airdate = firstAired(o).plusDays(7L * index + (k < n ? 0 : 2));
            ep.name = WORDS1[(s.tvdbid + 3 * k) % WORDS1.length] + " " + WORDS2[(s.tvdbid + 7 * k) % WORDS2.length];
            if (!ep.airdate.isBefore(today))
                ep.status = "Unaired";
            else if (pastStatus != null)
                ep.status = cap(pastStatus);
            else if (ep.season == 0)
                ep.status = "Skipped";
            else if (ep.airdate.isBefore(today.minusDays(7)))
                download(s, ep, "Downloaded");
            else
                ep.status = "Wanted";
            s.seasons.computeIfAbsent(ep.season, x -> new TreeMap<>()).put(ep.number, ep);
        }
        return s;
    }

    LocalDate firstAired(JsonObject o) {
        int n = o.get("seasons").getAsInt() * o.get("episodes").getAsInt();
        return today.plusDays(o.get("lastAir").getAsInt() - 7L * (n - 1));
    }

    void download(Show s, Ep ep, String status) {
        ep.status = status;
        ep.quality = QUALITY_NAMES.get(QUALITIES.indexOf(s.initial.get(s.initial.size() - 1)));
        if (status.equals("Downloaded"))
            ep.location = s.location + (s.flatten ? "" : String.format("/Season %02d", ep.season))
                    + String.format("/%s - %dx%02d - %s.mkv", s.name, ep.season, ep.number, ep.name);
    }

    @Override
    protected void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        int at = path.indexOf("/api/");
        // Any path without /api/ gets a 404 here, whereas Sick Beard itself serves its web
        // interface on those paths.
        if (at < 0) {
            send(ex, 404, "text/plain", "Not found");
            return;
        }
        Map<String, String> p = params(ex, null);
        String cmd = p.getOrDefault("cmd", "");
        if (!path.substring(at + 5).replaceAll("/.*", "").equals(API_KEY)) {
            json(ex, answer("denied", "", new JsonObject()));
            return;
        }
        synchronized (this) {
            today = LocalDate.now();
            // Sick Beard answers these commands with the show's cached artwork. This stub paints a
            // solid PNG whose colour comes from the tvdbid, so posters and banners have only the
            // right sizes.
            if (cmd.equals("show.getposter") || cmd.equals("show.getbanner")) {
                Show s = shows.get(num(p.get("tvdbid")));
                boolean poster = cmd.endsWith("poster");
                BufferedImage img = new BufferedImage(poster ? 100 : 380, poster ? 150 : 70, BufferedImage.TYPE_INT_RGB);
                var g = img.createGraphics();
                g.setColor(s == null ? Color.GRAY : Color.getHSBColor((s.tvdbid % 37) / 37f, 0.6f, 0.8f));
                g.fillRect(0, 0, img.getWidth(), img.getHeight());
                g.dispose();
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(img, "png", out);
                send(ex, 200, "image/png", out.toByteArray());
                return;
            }
            json(ex, command(cmd, p));
        }
    }

    JsonObject command(String cmd, Map<String, String> p) {
        if (cmd.equals("shows")) {
            JsonObject data = new JsonObject();
            shows.values().forEach(s -> data.add(String.valueOf(s.tvdbid), summary(s)));
            return answer("success", "", data);
        }
        if (cmd.equals("future"))
            return answer("success", "", future(p.getOrDefault("sort", "date"), p.getOrDefault("type", "missed|today|soon|later")));
        if (cmd.equals("history")) {
            JsonArray data = new JsonArray();
            history.stream().sorted(Comparator.comparing(Hist::date).reversed()).limit(num(p.getOrDefault("limit", "100")))
                    .forEach(h -> data.add(history(h)));
            return answer("success", "", data);
        }
        if (cmd.equals("history.clear")) {
            history.clear();
            return answer("success", "History cleared", new JsonObject());
        }
        if (cmd.equals("history.trim")) {
            history.removeIf(h -> h.date().isBefore(LocalDateTime.now().minusDays(30)));
            return answer("success", "Removed history entries greater than 30 days old", new JsonObject());
        }
        // Sick Beard really restarts on this command. Here only the message is returned and no
        // state is reset.
        if (cmd.equals("sb.restart"))
            return answer("success", "SickBeard is restarting...", new JsonObject());
        if (cmd.equals("sb.getdefaults")) {
            JsonObject data = new JsonObject();
            data.add("initial", array(defaultInitial));
            data.add("archive", new JsonArray());
            data.addProperty("status", "skipped");
            data.addProperty("season_folders", 1);
            data.addProperty("future_show_paused", 0);
            return answer("success", "", data);
        }
        if (cmd.equals("sb.getrootdirs")) {
            JsonArray data = new JsonArray();
            for (String dir : ROOT_DIRS) {
                JsonObject o = new JsonObject();
                o.addProperty("default", dir.equals(ROOT_DIRS.get(0)) ? 1 : 0);
                o.addProperty("location", dir);
                o.addProperty("valid", 1);
                data.add(o);
            }
            return answer("success", "", data);
        }
        // Sick Beard looks names up on TVDB online. This stub only does a case-insensitive
        // substring match against the names in the data file.
        if (cmd.equals("sb.searchtvdb")) {
            String name = p.get("name");
            if (name == null || name.isBlank())
                return answer("error", "Missing parameter name", new JsonObject());
            JsonArray results = new JsonArray();
            for (JsonElement e : tvdb) {
                JsonObject o = e.getAsJsonObject();
                if (o.get("name").getAsString().toLowerCase().contains(name.trim().toLowerCase())) {
                    JsonObject r = new JsonObject();
                    r.addProperty("first_aired", firstAired(o).toString());
                    r.addProperty("name", o.get("name").getAsString());
                    r.addProperty("tvdbid", o.get("tvdbid").getAsInt());
                    results.add(r);
                }
            }
            JsonObject data = new JsonObject();
            data.addProperty("langid", 7);
            data.add("results", results);
            return answer("success", "", data);
        }
        if (!p.containsKey("tvdbid") || num(p.get("tvdbid")) <= 0)
            return answer(cmd.matches("show.*|episode.*") ? "error" : "fatal",
                    cmd.matches("show.*|episode.*") ? "Missing parameter tvdbid" : "Unknown command " + cmd, new JsonObject());
        int tvdbid = num(p.get("tvdbid"));
        if (cmd.equals("show.addnew"))
            return addNew(tvdbid, p);
        Show s = shows.get(tvdbid);
        if (s == null)
            return answer("failure", "Show not found", new JsonObject());
        switch (cmd) {
            case "show": {
                JsonObject data = summary(s);
                data.remove("tvdbid");
                data.addProperty("airs", s.airs);
                data.addProperty("location", s.location);
                data.addProperty("flatten_folders", s.flatten ? 1 : 0);
                JsonObject details = new JsonObject();
                details.add("initial", array(s.initial));
                details.add("archive", array(s.archive));
                data.add("quality_details", details);
                JsonArray seasons = new JsonArray();
                s.seasons.descendingKeySet().forEach(seasons::add);
                data.add("season_list", seasons);
                return answer("success", "", data);
            }
            case "show.seasons": {
                JsonObject data = new JsonObject();
                s.seasons.forEach((n, eps) -> {
                    JsonObject season = new JsonObject();
                    eps.forEach((k, ep) -> {
                        JsonObject o = new JsonObject();
                        o.addProperty("airdate", ep.airdate.toString());
                        o.addProperty("name", ep.name);
                        o.addProperty("quality", ep.quality);
                        o.addProperty("status", ep.status);
                        season.add(String.valueOf(k), o);
                    });
                    data.add(String.valueOf(n), season);
                });
                return answer("success", "", data);
            }
            case "show.pause":
                s.paused = num(p.getOrDefault("pause", "0")) == 1;
                return answer("success", s.name + " has been " + (s.paused ? "paused" : "unpaused"), new JsonObject());
            case "show.delete":
                shows.remove(tvdbid);
                return answer("success", s.name + " has been deleted", new JsonObject());
            // Sick Beard re-reads the show from TVDB on update. Here nothing is fetched; episodes
            // still marked Unaired whose airdate is before today only turn Wanted.
            case "show.update":
                s.seasons.values().forEach(eps -> eps.values().forEach(ep -> {
                    if (ep.status.equals("Unaired") && ep.airdate.isBefore(today))
                        ep.status = "Wanted";
                }));
                return answer("success", s.name + " has queued to be updated", new JsonObject());
            case "show.setquality": {
                List<String> initial = pipe(p.get("initial")), archive = pipe(p.get("archive"));
                if (initial == null || archive == null || initial.isEmpty())
                    return answer("error", "Invalid quality given", new JsonObject());
                s.initial = initial;
                s.archive = archive;
                return answer("success", s.name + " quality has been changed to " + quality(s), new JsonObject());
            }
            default:
                break;
        }
        if (!cmd.startsWith("episode"))
            return answer("fatal", "Unknown command " + cmd, new JsonObject());
        TreeMap<Integer, Ep> season = p.containsKey("season") ? s.seasons.get(num(p.get("season"))) : null;
        if (season == null)
            return answer("error", "Season not found", new JsonObject());
        Ep ep = p.containsKey("episode") ? season.get(num(p.get("episode"))) : null;
        if (ep == null && !cmd.equals("episode.setstatus"))
            return answer("error", "Episode not found", new JsonObject());
        switch (cmd) {
            case "episode": {
                JsonObject data = new JsonObject();
                data.addProperty("airdate", ep.airdate.toString());
                data.addProperty("description", "Episode " + ep.number + " of season " + ep.season + " of " + s.name + ".");
                data.addProperty("location", p.getOrDefault("full_path", "0").equals("1") || ep.location.isEmpty()
                        ? ep.location : ep.location.substring(s.location.length() + 1));
                data.addProperty("name", ep.name);
                data.addProperty("quality", ep.quality);
                data.addProperty("status", ep.status);
                return answer("success", "", data);
            }
            // Sick Beard searches its providers and can find nothing. Here any episode airing
            // today or earlier is snatched at once, with no provider call, in the last quality of
            // the show's initial list.
            case "episode.search": {
                if (ep.airdate.isAfter(today))
                    return answer("failure", "Unable to find episode", new JsonObject());
                download(s, ep, "Snatched");
                history.add(new Hist(LocalDateTime.now(), s.tvdbid, s.name, ep.season, ep.number, "Snatched", ep.quality, "standin-indexer"));
                JsonObject data = new JsonObject();
                data.addProperty("quality", ep.quality);
                return answer("success", "Snatched (" + ep.quality + ")", data);
            }
            case "episode.setstatus": {
                String status = p.getOrDefault("status", "");
                if (!SETTABLE.contains(status))
                    return answer("error", "Invalid status " + status, new JsonObject());
                if (ep != null && ep.status.equals("Unaired"))
                    return answer("failure", "Refusing to change status because it is UNAIRED", new JsonObject());
                JsonArray data = new JsonArray();
                for (Ep e : ep != null ? List.of(ep) : season.values()) {
                    if (e.status.equals("Unaired"))
                        continue;
                    e.status = cap(status);
                    if (!status.equals("archived"))
                        e.quality = "N/A";
                    JsonObject o = new JsonObject();
                    o.addProperty("episode", e.number);
                    o.addProperty("season", e.season);
                    o.addProperty("result", "success");
                    data.add(o);
                }
                return answer("success", "All status set successfully.", data);
            }
            default:
                return answer("fatal", "Unknown command " + cmd, new JsonObject());
        }
    }

    /**
     * Sick Beard queues the add and builds the episode list in the background. This stub builds
     * the whole show before answering, so it is listed at once despite the "queued" message.
     */
    JsonObject addNew(int tvdbid, Map<String, String> p) {
        if (shows.containsKey(tvdbid))
            return answer("failure", "An existing tvdbid already exists in the database", new JsonObject());
        JsonObject entry = null;
        for (JsonElement e : tvdb)
            if (e.getAsJsonObject().get("tvdbid").getAsInt() == tvdbid)
                entry = e.getAsJsonObject();
        if (entry == null)
            return answer("failure", "Unable to retrieve information from TVDB", new JsonObject());
        String location = p.getOrDefault("location", ROOT_DIRS.get(0));
        if (!ROOT_DIRS.contains(location))
            return answer("failure", "'" + location + "' is not a valid location", new JsonObject());
        String status = p.getOrDefault("status", "skipped");
        List<String> initial = p.containsKey("initial") ? pipe(p.get("initial")) : defaultInitial;
        List<String> archive = p.containsKey("archive") ? pipe(p.get("archive")) : List.of();
        if (!SETTABLE.contains(status) || initial == null || initial.isEmpty() || archive == null)
            return answer("error", "Invalid status or quality", new JsonObject());
        Show s = create(entry, location, status, initial, archive, p.getOrDefault("flatten_folders", "0").equals("1"));
        s.lang = p.getOrDefault("lang", "en");
        shows.put(tvdbid, s);
        JsonObject data = new JsonObject();
        data.addProperty("name", s.name);
        return answer("success", s.name + " has been queued to be added", data);
    }

    JsonObject summary(Show s) {
        JsonObject o = new JsonObject();
        JsonObject cache = new JsonObject();
        cache.addProperty("banner", 1);
        cache.addProperty("poster", 1);
        o.add("cache", cache);
        o.addProperty("language", s.lang);
        o.addProperty("network", s.network);
        o.addProperty("next_ep_airdate", s.seasons.values().stream().flatMap(m -> m.values().stream())
                .map(ep -> ep.airdate).filter(d -> !d.isBefore(today)).min(Comparator.naturalOrder()).map(LocalDate::toString).orElse(""));
        o.addProperty("paused", s.paused ? 1 : 0);
        o.addProperty("quality", quality(s));
        o.addProperty("show_name", s.name);
        o.addProperty("status", s.status);
        o.addProperty("tvdbid", s.tvdbid);
        o.addProperty("tvrage_id", s.tvdbid % 100000);
        return o;
    }

    JsonObject future(String sort, String types) {
        JsonObject data = new JsonObject();
        List<String> wanted = Arrays.asList(types.split("\\|"));
        Map<String, List<JsonObject>> buckets = new LinkedHashMap<>();
        for (String type : List.of("missed", "today", "soon", "later"))
            if (wanted.contains(type))
                buckets.put(type, new ArrayList<>());
        for (Show s : shows.values())
            for (TreeMap<Integer, Ep> eps : s.seasons.values())
                for (Ep ep : eps.values()) {
                    if (!(ep.status.equals("Unaired") || ep.status.equals("Wanted")) || ep.airdate.isBefore(today.minusDays(7)))
                        continue;
                    String type = ep.airdate.isBefore(today) ? "missed" : ep.airdate.equals(today) ? "today"
                            : ep.airdate.isBefore(today.plusDays(7)) ? "soon" : "later";
                    if (!buckets.containsKey(type))
                        continue;
                    JsonObject o = new JsonObject();
                    o.addProperty("airdate", ep.airdate.toString());
                    o.addProperty("airs", s.airs);
                    o.addProperty("ep_name", ep.name);
                    o.addProperty("episode", ep.number);
                    o.addProperty("network", s.network);
                    o.addProperty("paused", s.paused ? 1 : 0);
                    o.addProperty("quality", quality(s));
                    o.addProperty("season", ep.season);
                    o.addProperty("show_name", s.name);
                    o.addProperty("show_status", s.status);
                    o.addProperty("tvdbid", s.tvdbid);
                    buckets.get(type).add(o);
                }
        String key = sort.equals("network") ? "network" : sort.equals("name") ? "show_name" : "airdate";
        buckets.forEach((type, list) -> {
            list.sort(Comparator.comparing((JsonObject o) -> o.get(key).getAsString()).thenComparing(o -> o.get("show_name").getAsString()));
            JsonArray array = new JsonArray();
            list.forEach(array::add);
            data.add(type, array);
        });
        return data;
    }

    static JsonObject history(Hist h) {
        JsonObject o = new JsonObject();
        o.addProperty("date", h.date().format(STAMP));
        o.addProperty("episode", h.episode());
        o.addProperty("provider", h.provider());
        o.addProperty("quality", h.quality());
        o.addProperty("season", h.season());
        o.addProperty("show_name", h.show());
        o.addProperty("status", h.status());
        o.addProperty("tvdbid", h.tvdbid());
        return o;
    }

    static String quality(Show s) {
        if (s.archive.isEmpty() && s.initial.equals(List.of("sdtv", "sddvd")))
            return "SD";
        if (s.archive.isEmpty() && s.initial.equals(List.of("hdtv", "fullhdtv", "hdwebdl", "fullhdwebdl", "hdbluray", "fullhdbluray")))
            return "HD";
        return "Custom";
    }

    /** "hdtv|sdtv" as a list in quality order; null when a name is unknown. */
    static List<String> pipe(String value) {
        List<String> list = new ArrayList<>();
        if (value != null && !value.isEmpty())
            for (String q : value.split("\\|"))
                if (!QUALITIES.contains(q))
                    return null;
                else if (!list.contains(q))
                    list.add(q);
        list.sort(Comparator.comparing(QUALITIES::indexOf));
        return list;
    }

    static JsonObject answer(String result, String message, JsonElement data) {
        JsonObject o = new JsonObject();
        o.add("data", data);
        o.addProperty("message", message);
        o.addProperty("result", result);
        return o;
    }

    static JsonArray array(List<String> list) {
        JsonArray a = new JsonArray();
        list.forEach(a::add);
        return a;
    }

    static List<String> strings(JsonObject o, String key) {
        List<String> list = new ArrayList<>();
        o.getAsJsonArray(key).forEach(e -> list.add(e.getAsString()));
        return list;
    }

    static String cap(String s) {
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    static int num(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return -1;
        }
    }
}
