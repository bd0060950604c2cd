// Stands in for Sonarr (its v2 REST API under /api/, key in the X-Api-Key header, 401 without it) for the
// app's NzbDroneAPI client. Shows come from data/sonarr-lookup.json (made up); episodes air weekly, dated
// relative to today. A grab (search command or picked release) downloads for a minute, one at a time, and
// is imported as an episode file by the DownloadedEpisodesScan command. Cover images are solid PNGs.
package standins;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class SonarrServer extends StandInServer {
    public static final String API_KEY = "5a0b3dd4032a658cbd40a58121cab4a9";
    static final long DOWNLOAD_MS = 60000;
    static final int[] QUALITY_IDS = {1, 4, 3, 9};
    static final String[] QUALITY_NAMES = {"SDTV", "HDTV-720p", "WEBDL-1080p", "HDTV-1080p"};
    static final String[] QUALITY_TAGS = {"HDTV.x264", "720p.HDTV.x264", "1080p.WEB-DL.DD5.1.H.264", "1080p.HDTV.x264"};
    static final long[] SIZES = {367001600L, 1181116006L, 2469606195L, 1932735283L};
    static final String[] PROFILES = {"Any", "SD", "HD-720p", "HD-1080p", "HD - 720p/1080p"};
    static final int[] PROFILE_QUALITY = {1, 0, 1, 2, 2}; // quality index a search grabs, by profile id - 1
    static final String[] WORDS = {"Arrival", "Low Tide", "The Ledger", "Signals", "Open Water", "Old Debts",
            "Night Shift", "Crossing", "Storm Warning", "Homecoming", "Lantern", "Last Light", "Undertow"};
    static final String ROOT = "/tv/";
    static final Pattern COVER = Pattern.compile("(?i)(?:/api)?/MediaCover/(?:lookup/)?(\\d+)/(\\w+)\\.png");

    static class Show { int id, profileId; JsonObject data; boolean monitored = true, seasonFolder = true;
        String seriesType = "standard", path, added, lastInfoSync; List<Integer> tags = new ArrayList<>();
        Map<Integer, Boolean> seasons = new TreeMap<>(); }
    static class Ep { int id, seriesId, season, number, fileId; String title; LocalDate airDate; boolean monitored = true; }
    static class EpFile { int id, seriesId, episodeId, quality; long size; String path, dateAdded; }
    static class Grab { int id, episodeId, quality; long size, at; String title, indexer; }
    static class Rec { int id, episodeId, seriesId, quality; String sourceTitle, eventType, indexer; Instant date; }

    final JsonArray shows;
    final Map<Integer, Show> series = new TreeMap<>();
    final Map<Integer, Ep> episodes = new TreeMap<>();
    final Map<Integer, EpFile> files = new TreeMap<>();
    final List<Grab> queue = new ArrayList<>();
    final List<Rec> history = new ArrayList<>();
    final Map<Integer, String> tags = new TreeMap<>();
    int nextId = 1;

    public SonarrServer() throws Exception {
        shows = new JsonParser().parse(dataFile("sonarr-lookup.json")).getAsJsonArray();
        tags.put(nextId++, "favorite");
        int n = 0;
        for (JsonElement e : shows) {
            JsonObject d = e.getAsJsonObject();
            if (!d.get("added").getAsBoolean()) continue;
            Show s = addShow(d, 3 + n % 2, ROOT + d.get("title").getAsString(), Instant.now().minusSeconds(86400L * 400));
            if (n++ == 0) s.tags.add(1);
            for (Ep ep : episodesOf(s.id)) {
                Instant aired = airInstant(ep);
                if (aired.isBefore(Instant.now().minusSeconds(7 * 86400)) && ep.id % 9 != 0) {
                    int q = PROFILE_QUALITY[s.profileId - 1];
                    Rec r = record(ep, q, "grabbed", releaseTitle(ep, q), aired.plusSeconds(7200));
                    r.indexer = "Newznab Stand-in";
                    importFile(ep, q, sizeOf(s, q), r.sourceTitle, aired.plusSeconds(9000));
                }
            }
        }
        episodes.values().stream().filter(ep -> ep.fileId == 0 && airInstant(ep).isBefore(Instant.now()))
                .max(Comparator.comparing(this::airInstant))
                .ifPresent(ep -> grab(ep, PROFILE_QUALITY[series.get(ep.seriesId).profileId - 1], "Newznab Stand-in",
                        System.currentTimeMillis() - 20000));
    }

    public static void main(String[] args) throws Exception {
        int port = new SonarrServer().start(portArg(args, 8989));
        System.out.println("Sonarr stand-in on http://127.0.0.1:" + port + "/api/  API key: " + API_KEY);
    }

    Show addShow(JsonObject d, int profileId, String path, Instant added) {
        Show s = new Show();
        s.id = nextId++;
        s.data = d;
        s.profileId = profileId;
        s.path = path;
        s.added = added.toString();
        s.lastInfoSync = added.toString();
        JsonArray counts = d.getAsJsonArray("seasons");
        LocalDate lastStart = LocalDate.now().plusDays(d.get("lastSeasonStart").getAsInt());
        for (int season = 1; season <= counts.size(); season++) {
            s.seasons.put(season, true);
            LocalDate start = lastStart.minusDays(365L * (counts.size() - season));
            for (int k = 1; k <= counts.get(season - 1).getAsInt(); k++) {
                Ep ep = new Ep();
                ep.id = nextId++;
                ep.seriesId = s.id;
                ep.season = season;
                ep.number = k;
                ep.title = WORDS[(season * 5 + k) % WORDS.length];
                ep.airDate = start.plusWeeks(k - 1);
                episodes.put(ep.id, ep);
            }
        }
        series.put(s.id, s);
        return s;
    }

    List<Ep> episodesOf(int seriesId) {
        List<Ep> list = new ArrayList<>();
        for (Ep ep : episodes.values()) if (ep.seriesId == seriesId) list.add(ep);
        return list;
    }

    Instant airInstant(Ep ep) {
        String time = series.get(ep.seriesId).data.get("airTime").getAsString();
        return ep.airDate.atTime(LocalTime.parse(time)).toInstant(ZoneOffset.UTC);
    }

    boolean aired(Ep ep) {
        return airInstant(ep).isBefore(Instant.now());
    }

    boolean queued(Ep ep) {
        return queue.stream().anyMatch(g -> g.episodeId == ep.id);
    }

    long sizeOf(Show s, int q) {
        return SIZES[q] * s.data.get("runtime").getAsInt() / 45;
    }

    String releaseTitle(Ep ep, int q) {
        return series.get(ep.seriesId).data.get("title").getAsString().replaceAll("[^A-Za-z0-9]+", ".")
                + String.format(".S%02dE%02d.", ep.season, ep.number) + QUALITY_TAGS[q] + "-STANDIN";
    }

    Rec record(Ep ep, int q, String type, String title, Instant date) {
        Rec r = new Rec();
        r.id = nextId++;
        r.episodeId = ep.id;
        r.seriesId = ep.seriesId;
        r.quality = q;
        r.eventType = type;
        r.sourceTitle = title;
        r.date = date;
        history.add(r);
        return r;
    }

    void grab(Ep ep, int q, String indexer, long at) {
        Grab g = new Grab();
        g.id = nextId++;
        g.episodeId = ep.id;
        g.quality = q;
        g.size = sizeOf(series.get(ep.seriesId), q);
        g.title = releaseTitle(ep, q);
        g.indexer = indexer;
        g.at = at;
        queue.add(g);
        record(ep, q, "grabbed", g.title, Instant.ofEpochMilli(at)).indexer = indexer;
    }

    void importFile(Ep ep, int q, long size, String title, Instant when) {
        Show s = series.get(ep.seriesId);
        EpFile f = new EpFile();
        f.id = nextId++;
        f.seriesId = ep.seriesId;
        f.episodeId = ep.id;
        f.quality = q;
        f.size = size;
        f.path = s.path + "/Season " + ep.season + "/" + title + ".mkv";
        f.dateAdded = when.toString();
        files.put(f.id, f);
        ep.fileId = f.id;
        record(ep, q, "downloadFolderImported", title, when);
    }

    /** Start and end (ms) of each queued download: one at a time, in grab order. */
    long[][] schedule() {
        long[][] times = new long[queue.size()][2];
        long free = 0;
        for (int i = 0; i < queue.size(); i++) {
            times[i][0] = Math.max(free, queue.get(i).at);
            free = times[i][1] = times[i][0] + DOWNLOAD_MS;
        }
        return times;
    }

    // ---- JSON ----

    static JsonObject quality(int q) {
        JsonObject inner = new JsonObject();
        inner.addProperty("id", QUALITY_IDS[q]);
        inner.addProperty("name", QUALITY_NAMES[q]);
        JsonObject revision = new JsonObject();
        revision.addProperty("version", 1);
        revision.addProperty("real", 0);
        JsonObject o = new JsonObject();
        o.add("quality", inner);
        o.add("revision", revision);
        return o;
    }

    JsonArray images(String base) {
        JsonArray a = new JsonArray();
        for (String type : new String[] {"fanart", "banner", "poster"}) {
            JsonObject i = new JsonObject();
            i.addProperty("coverType", type);
            i.addProperty("url", base + "/" + type + ".png");
            a.add(i);
        }
        return a;
    }

    /** Series fields shared by library and lookup answers. */
    JsonObject showData(JsonObject d) {
        JsonObject o = new JsonObject();
        for (String k : new String[] {"title", "status", "overview", "network", "airTime", "year", "runtime", "tvdbId", "certification"}) {
            o.add(k, d.get(k));
        }
        String title = d.get("title").getAsString();
        o.addProperty("sortTitle", title.toLowerCase());
        o.addProperty("cleanTitle", title.toLowerCase().replaceAll("[^a-z0-9]", ""));
        o.addProperty("titleSlug", title.toLowerCase().replaceAll("[^a-z0-9]+", "-"));
        o.addProperty("imdbId", "tt" + (9000000 + d.get("tvdbId").getAsInt() % 1000));
        o.addProperty("tvRageId", 0);
        o.addProperty("seasonCount", d.getAsJsonArray("seasons").size());
        o.addProperty("firstAired", LocalDate.now().plusDays(d.get("lastSeasonStart").getAsInt())
                .minusDays(365L * (d.getAsJsonArray("seasons").size() - 1)) + "T00:00:00Z");
        o.addProperty("useSceneNumbering", false);
        return o;
    }

    JsonObject seriesJson(Show s) {
        JsonObject o = showData(s.data);
        JsonArray seasons = new JsonArray();
        int episodeCount = 0, fileCount = 0, total = 0;
        long size = 0;
        for (Map.Entry<Integer, Boolean> season : s.seasons.entrySet()) {
            int count = 0, withFile = 0, all = 0;
            long seasonSize = 0;
            for (Ep ep : episodesOf(s.id)) {
                if (ep.season != season.getKey()) continue;
                all++;
                if (ep.fileId != 0) { withFile++; seasonSize += files.get(ep.fileId).size; }
                if (ep.fileId != 0 || (ep.monitored && aired(ep))) count++;
            }
            JsonObject stats = new JsonObject();
            stats.addProperty("episodeFileCount", withFile);
            stats.addProperty("episodeCount", count);
            stats.addProperty("totalEpisodeCount", all);
            stats.addProperty("sizeOnDisk", seasonSize);
            stats.addProperty("percentOfEpisodes", count == 0 ? 0.0 : 100.0 * withFile / count);
            JsonObject so = new JsonObject();
            so.addProperty("seasonNumber", season.getKey());
            so.addProperty("monitored", season.getValue());
            so.add("statistics", stats);
            seasons.add(so);
            episodeCount += count;
            fileCount += withFile;
            total += all;
            size += seasonSize;
        }
        o.add("seasons", seasons);
        o.addProperty("episodeCount", episodeCount);
        o.addProperty("episodeFileCount", fileCount);
        o.addProperty("totalEpisodeCount", total);
        o.addProperty("sizeOnDisk", size);
        o.add("images", images("/MediaCover/" + s.id));
        o.addProperty("path", s.path);
        o.addProperty("profileId", s.profileId);
        o.addProperty("qualityProfileId", s.profileId);
        o.addProperty("seasonFolder", s.seasonFolder);
        o.addProperty("monitored", s.monitored);
        o.addProperty("seriesType", s.seriesType);
        o.addProperty("lastInfoSync", s.lastInfoSync);
        o.addProperty("added", s.added);
        o.add("tags", new Gson().toJsonTree(s.tags));
        o.addProperty("id", s.id);
        return o;
    }

    JsonObject episodeJson(Ep ep, boolean withSeries) {
        JsonObject o = new JsonObject();
        o.addProperty("seriesId", ep.seriesId);
        o.addProperty("episodeFileId", ep.fileId);
        o.addProperty("seasonNumber", ep.season);
        o.addProperty("episodeNumber", ep.number);
        o.addProperty("title", ep.title);
        o.addProperty("airDate", ep.airDate.toString());
        o.addProperty("airDateUtc", airInstant(ep).toString());
        o.addProperty("overview", "Episode " + ep.number + " of season " + ep.season + ": " + ep.title + ".");
        o.addProperty("hasFile", ep.fileId != 0);
        o.addProperty("monitored", ep.monitored);
        o.addProperty("absoluteEpisodeNumber", ep.number);
        o.addProperty("unverifiedSceneNumbering", false);
        if (withSeries) o.add("series", seriesJson(series.get(ep.seriesId)));
        o.addProperty("id", ep.id);
        return o;
    }

    JsonObject fileJson(EpFile f) {
        JsonObject o = new JsonObject();
        o.addProperty("seriesId", f.seriesId);
        o.addProperty("seasonNumber", episodes.get(f.episodeId).season);
        o.addProperty("relativePath", f.path.substring(series.get(f.seriesId).path.length() + 1));
        o.addProperty("path", f.path);
        o.addProperty("size", f.size);
        o.addProperty("dateAdded", f.dateAdded);
        o.add("quality", quality(f.quality));
        o.addProperty("qualityCutoffNotMet", false);
        o.addProperty("id", f.id);
        return o;
    }

    JsonObject releaseJson(Ep ep, int q, int i) {
        Show s = series.get(ep.seriesId);
        double hours = Math.max(0, (System.currentTimeMillis() - airInstant(ep).toEpochMilli()) / 3600000.0) + i;
        JsonObject o = new JsonObject();
        o.addProperty("guid", "standin-" + ep.id + "-" + q);
        o.add("quality", quality(q));
        o.addProperty("age", (int) (hours / 24));
        o.addProperty("ageHours", hours);
        o.addProperty("ageMinutes", hours * 60);
        o.addProperty("size", sizeOf(s, q) + 1048576L * i);
        o.addProperty("indexerId", 1 + i % 2);
        o.addProperty("indexer", i % 2 == 0 ? "Newznab Stand-in" : "Indexer Two");
        o.addProperty("releaseGroup", "STANDIN");
        o.addProperty("title", releaseTitle(ep, q));
        o.addProperty("seasonNumber", ep.season);
        JsonArray numbers = new JsonArray();
        numbers.add(ep.number);
        o.add("episodeNumbers", numbers);
        o.addProperty("seriesTitle", s.data.get("title").getAsString());
        o.addProperty("approved", true);
        o.add("rejections", new JsonArray());
        o.addProperty("publishDate", Instant.ofEpochMilli(System.currentTimeMillis() - (long) (hours * 3600000)).toString());
        o.addProperty("downloadUrl", "http://indexer.invalid/getnzb/standin-" + ep.id + "-" + q + ".nzb");
        o.addProperty("downloadAllowed", true);
        o.addProperty("protocol", "usenet");
        return o;
    }

    JsonArray queueJson() {
        JsonArray a = new JsonArray();
        long now = System.currentTimeMillis();
        long[][] times = schedule();
        for (int i = 0; i < queue.size(); i++) {
            Grab g = queue.get(i);
            Ep ep = episodes.get(g.episodeId);
            long left = now < times[i][0] ? DOWNLOAD_MS : Math.max(0, times[i][1] - now);
            JsonObject o = new JsonObject();
            o.add("series", seriesJson(series.get(ep.seriesId)));
            o.add("episode", episodeJson(ep, false));
            o.add("quality", quality(g.quality));
            o.addProperty("size", (double) g.size);
            o.addProperty("title", g.title);
            o.addProperty("sizeleft", (double) (g.size * left / DOWNLOAD_MS));
            o.addProperty("timeleft", String.format("00:%02d:%02d", left / 60000, left / 1000 % 60));
            o.addProperty("estimatedCompletionTime", Instant.ofEpochMilli(times[i][1]).toString());
            o.addProperty("status", now < times[i][0] ? "Queued" : left > 0 ? "Downloading" : "Completed");
            o.addProperty("trackedDownloadStatus", "Ok");
            o.add("statusMessages", new JsonArray());
            o.addProperty("downloadId", "SABnzbd_nzo_" + g.id);
            o.addProperty("protocol", "usenet");
            o.addProperty("id", g.id);
            a.add(o);
        }
        return a;
    }

    JsonObject recordJson(Rec r) {
        JsonObject o = new JsonObject();
        o.addProperty("episodeId", r.episodeId);
        o.addProperty("seriesId", r.seriesId);
        o.addProperty("sourceTitle", r.sourceTitle);
        o.add("quality", quality(r.quality));
        o.addProperty("qualityCutoffNotMet", false);
        o.addProperty("date", r.date.toString());
        o.addProperty("eventType", r.eventType);
        JsonObject data = new JsonObject();
        if (r.indexer != null) {
            data.addProperty("indexer", r.indexer);
            data.addProperty("downloadClient", "SABnzbd");
        } else {
            data.addProperty("importedPath", series.get(r.seriesId).path + "/" + r.sourceTitle + ".mkv");
        }
        o.add("data", data);
        o.add("episode", episodeJson(episodes.get(r.episodeId), false));
        o.add("series", seriesJson(series.get(r.seriesId)));
        o.addProperty("id", r.id);
        return o;
    }

    static JsonObject named(int id, String key, String value) {
        JsonObject o = new JsonObject();
        o.addProperty(key, value);
        o.addProperty("id", id);
        return o;
    }

    static String param(Map<String, String> p, String name) {
        for (Map.Entry<String, String> e : p.entrySet()) if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
        return null;
    }

    static byte[] png(int w, int h, int rgb) throws Exception {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- requests ----

    @Override
    protected synchronized void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Matcher cover = COVER.matcher(path);
        if (cover.matches()) { // static files: no key needed
            String type = cover.group(2);
            int rgb = Color.HSBtoRGB((Integer.parseInt(cover.group(1)) * 0.17f) % 1, 0.55f, type.equals("fanart") ? 0.45f : 0.75f);
            send(ex, 200, "image/png", type.equals("poster") ? png(100, 150, rgb) : type.equals("banner") ? png(379, 70, rgb) : png(192, 108, rgb));
            return;
        }
        // Only the X-Api-Key header is checked. The apikey query parameter that Sonarr also
        // accepts is ignored here and gets the 401.
        if (!API_KEY.equals(ex.getRequestHeaders().getFirst("X-Api-Key"))) {
            send(ex, 401, "text/plain", "Unauthorized");
            return;
        }
        String method = ex.getRequestMethod();
        String body = body(ex);
        Map<String, String> p = params(ex, body);
        String[] seg = path.replaceFirst("^/+api/+", "").replaceAll("/+$", "").split("/");
        String res = seg[0].toLowerCase();
        Integer id = seg.length > 1 && seg[1].matches("\\d+") ? Integer.valueOf(seg[1]) : null;
        JsonObject in = body.trim().startsWith("{") ? new JsonParser().parse(body).getAsJsonObject() : new JsonObject();

        // Sonarr looks series up through an online metadata service. Here titles from the data
        // file are matched by case-insensitive substring, and series already in the library come
        // back in their full library form.
        if (res.equals("series") && seg.length > 1 && seg[1].equalsIgnoreCase("lookup")) {
            String term = String.valueOf(param(p, "term")).toLowerCase();
            JsonArray a = new JsonArray();
            for (JsonElement e : shows) {
                JsonObject d = e.getAsJsonObject();
                if (!d.get("title").getAsString().toLowerCase().contains(term)) continue;
                Show s = series.values().stream().filter(x -> x.data == d).findFirst().orElse(null);
                if (s != null) { a.add(seriesJson(s)); continue; }
                JsonObject o = showData(d);
                JsonArray seasons = new JsonArray();
                for (int i = 1; i <= d.getAsJsonArray("seasons").size(); i++) {
                    JsonObject so = new JsonObject();
                    so.addProperty("seasonNumber", i);
                    so.addProperty("monitored", true);
                    seasons.add(so);
                }
                o.add("seasons", seasons);
                o.add("images", images("http://127.0.0.1:" + port() + "/MediaCover/lookup/" + d.get("tvdbId").getAsInt()));
                o.addProperty("profileId", 0);
                o.addProperty("seasonFolder", false);
                o.addProperty("monitored", false);
                o.add("tags", new JsonArray());
                a.add(o);
            }
            json(ex, a);
        } else if (res.equals("series")) {
            if (id == null && in.has("id")) id = in.get("id").getAsInt();
            Show s = id == null ? null : series.get(id);
            if (method.equals("GET") && id == null) {
                JsonArray a = new JsonArray();
                for (Show x : series.values()) a.add(seriesJson(x));
                json(ex, a);
            } else if (method.equals("POST")) {
                addSeries(ex, in);
            } else if (s == null) {
                send(ex, 404, "application/json", "{\"message\":\"NotFound\"}");
            } else if (method.equals("GET")) {
                json(ex, seriesJson(s));
            } else if (method.equals("PUT")) {
                update(s, in);
                send(ex, 202, "application/json", seriesJson(s).toString());
            } else if (method.equals("DELETE")) {
                series.remove(s.id);
                episodes.values().removeIf(ep -> ep.seriesId == s.id);
                files.values().removeIf(f -> f.seriesId == s.id);
                queue.removeIf(g -> !episodes.containsKey(g.episodeId));
                history.removeIf(r -> r.seriesId == s.id);
                json(ex, "{}");
            }
        } else if (res.equals("episode")) {
            Ep ep = id == null ? null : episodes.get(id);
            if (id == null) {
                JsonArray a = new JsonArray();
                for (Ep e : episodesOf(Integer.parseInt(String.valueOf(param(p, "seriesId"))))) a.add(episodeJson(e, false));
                json(ex, a);
            } else if (ep == null) {
                send(ex, 404, "application/json", "{\"message\":\"NotFound\"}");
            } else {
                if (method.equals("PUT") && in.has("monitored")) ep.monitored = in.get("monitored").getAsBoolean();
                send(ex, method.equals("PUT") ? 202 : 200, "application/json", episodeJson(ep, false).toString());
            }
        } else if (res.equals("episodefile")) {
            int seriesId = Integer.parseInt(String.valueOf(param(p, "seriesId")));
            JsonArray a = new JsonArray();
            for (EpFile f : files.values()) if (f.seriesId == seriesId) a.add(fileJson(f));
            json(ex, a);
        } else if (res.equals("calendar")) {
            LocalDate start = param(p, "start") == null ? LocalDate.now() : LocalDate.parse(param(p, "start").substring(0, 10));
            LocalDate end = param(p, "end") == null ? start.plusDays(2) : LocalDate.parse(param(p, "end").substring(0, 10));
            JsonArray a = new JsonArray();
            episodes.values().stream()
                    .filter(ep -> ep.monitored && series.get(ep.seriesId).monitored && !ep.airDate.isBefore(start) && !ep.airDate.isAfter(end))
                    .sorted(Comparator.comparing(this::airInstant)).forEach(ep -> a.add(episodeJson(ep, true)));
            json(ex, a);
        } else if (res.equals("queue")) {
            json(ex, queueJson());
        } else if (res.equals("history")) {
            int page = Integer.parseInt(p.getOrDefault("page", "1")), size = Integer.parseInt(p.getOrDefault("pageSize", "10"));
            List<Rec> sorted = new ArrayList<>(history);
            sorted.sort(Comparator.comparing((Rec r) -> r.date));
            if (!"asc".equalsIgnoreCase(p.get("sortDir"))) java.util.Collections.reverse(sorted);
            JsonArray records = new JsonArray();
            for (int i = (page - 1) * size; i < Math.min(sorted.size(), page * size); i++) records.add(recordJson(sorted.get(i)));
            JsonObject o = new JsonObject();
            o.addProperty("page", page);
            o.addProperty("pageSize", size);
            o.addProperty("sortKey", p.getOrDefault("sortKey", "date"));
            o.addProperty("sortDirection", "asc".equalsIgnoreCase(p.get("sortDir")) ? "ascending" : "descending");
            o.addProperty("totalRecords", sorted.size());
            o.add("records", records);
            json(ex, o);
        } else if (res.equals("profile")) {
            JsonArray a = new JsonArray();
            for (int i = 0; i < PROFILES.length; i++) {
                JsonObject o = named(i + 1, "name", PROFILES[i]);
                o.add("cutoff", quality(PROFILE_QUALITY[i]).get("quality"));
                o.addProperty("language", "english");
                a.add(o);
            }
            json(ex, a);
        } else if (res.equals("rootfolder")) {
            JsonObject o = named(1, "path", ROOT);
            // Sonarr reports the disk's real free space. This stub reports a fixed 1 TiB minus the
            // sizes of the episode files it holds.
            o.addProperty("freeSpace", 1099511627776L - files.values().stream().mapToLong(f -> f.size).sum());
            o.add("unmappedFolders", new JsonArray());
            JsonArray a = new JsonArray();
            a.add(o);
            json(ex, a);
        } else if (res.equals("tag")) {
            if (method.equals("POST")) {
                String label = in.get("label").getAsString().toLowerCase();
                int tagId = tags.entrySet().stream().filter(t -> t.getValue().equals(label)).map(Map.Entry::getKey).findFirst().orElse(nextId);
                if (tagId == nextId) tags.put(nextId++, label);
                send(ex, 201, "application/json", named(tagId, "label", label).toString());
            } else {
                JsonArray a = new JsonArray();
                tags.forEach((k, v) -> a.add(named(k, "label", v)));
                json(ex, a);
            }
        } else if (res.equals("release")) {
            if (method.equals("POST")) {
                // Only guids built by releaseJson are recognised. A recognised release goes into
                // the simulated download queue, not to a download client.
                Matcher m = Pattern.compile("standin-(\\d+)-(\\d)").matcher(in.has("guid") ? in.get("guid").getAsString() : "");
                Ep ep = m.matches() ? episodes.get(Integer.valueOf(m.group(1))) : null;
                if (ep == null) {
                    send(ex, 404, "application/json", "{\"message\":\"Couldn't find requested release in cache, cache timeout probably expired.\"}");
                    return;
                }
                int q = Integer.parseInt(m.group(2));
                grab(ep, q, in.has("indexer") ? in.get("indexer").getAsString() : "Newznab Stand-in", System.currentTimeMillis());
                json(ex, releaseJson(ep, q, 0));
            } else {
                // Sonarr searches its indexers for releases. This stub makes up one approved
                // release per quality, ages them from the air time, and returns them only for
                // episodes that have aired.
                Ep ep = episodes.get(Integer.parseInt(String.valueOf(param(p, "episodeId"))));
                JsonArray a = new JsonArray();
                if (ep != null && aired(ep)) for (int q = 0; q < QUALITY_NAMES.length; q++) a.add(releaseJson(ep, q, q));
                json(ex, a);
            }
        } else if (res.equals("command") && method.equals("POST")) {
            command(ex, in);
        } else {
            send(ex, 404, "application/json", "{\"message\":\"NotFound\"}");
        }
    }

    void addSeries(HttpExchange ex, JsonObject in) throws Exception {
        int tvdbId = in.has("tvdbId") ? in.get("tvdbId").getAsInt() : 0;
        JsonObject d = null;
        for (JsonElement e : shows) if (e.getAsJsonObject().get("tvdbId").getAsInt() == tvdbId) d = e.getAsJsonObject();
        final JsonObject data = d;
        String error = d == null ? "Unknown tvdbId" : series.values().stream().anyMatch(s -> s.data == data) ? "This series has already been added" : null;
        if (error != null) {
            send(ex, 400, "application/json", "[{\"propertyName\":\"TvdbId\",\"errorMessage\":\"" + error + "\"}]");
            return;
        }
        String path = in.has("path") ? in.get("path").getAsString()
                : (in.has("rootFolderPath") ? in.get("rootFolderPath").getAsString() : ROOT).replaceFirst("/*$", "/") + d.get("title").getAsString();
        Show s = addShow(d, 1, path, Instant.now());
        update(s, in);
        JsonObject options = in.has("addOptions") ? in.getAsJsonObject("addOptions") : new JsonObject();
        boolean ignoreWithFiles = options.has("ignoreEpisodesWithFiles") && options.get("ignoreEpisodesWithFiles").getAsBoolean();
        boolean ignoreWithout = options.has("ignoreEpisodesWithoutFiles") && options.get("ignoreEpisodesWithoutFiles").getAsBoolean();
        for (Ep ep : episodesOf(s.id)) {
            ep.monitored = s.seasons.get(ep.season) && !(ignoreWithFiles && ep.fileId != 0) && !(ignoreWithout && ep.fileId == 0 && aired(ep));
        }
        send(ex, 201, "application/json", seriesJson(s).toString());
    }

    void update(Show s, JsonObject in) {
        if (in.has("monitored")) s.monitored = in.get("monitored").getAsBoolean();
        if (in.has("profileId") && in.get("profileId").getAsInt() > 0) s.profileId = in.get("profileId").getAsInt();
        else if (in.has("qualityProfileId") && in.get("qualityProfileId").getAsInt() > 0) s.profileId = in.get("qualityProfileId").getAsInt();
        if (in.has("seriesType")) s.seriesType = in.get("seriesType").getAsString().toLowerCase();
        if (in.has("seasonFolder")) s.seasonFolder = in.get("seasonFolder").getAsBoolean();
        if (in.has("path")) s.path = in.get("path").getAsString();
        if (in.has("tags")) {
            s.tags.clear();
            for (JsonElement t : in.getAsJsonArray("tags")) if (tags.containsKey(t.getAsInt())) s.tags.add(t.getAsInt());
        }
        if (in.has("seasons")) {
            for (JsonElement e : in.getAsJsonArray("seasons")) {
                JsonObject so = e.getAsJsonObject();
                int n = so.get("seasonNumber").getAsInt();
                boolean monitored = so.get("monitored").getAsBoolean();
                if (s.seasons.containsKey(n) && s.seasons.get(n) != monitored) {
                    s.seasons.put(n, monitored);
                    for (Ep ep : episodesOf(s.id)) if (ep.season == n) ep.monitored = monitored;
                }
            }
        }
    }

    /** Automatic search: grabs the profile's release for each aired episode with no file that is not queued. */
    void search(List<Ep> eps) {
        // Sonarr asks its indexers and may find nothing or a different quality. Here every episode
        // that passes the test is grabbed, at the quality its profile maps to in PROFILE_QUALITY.
        for (Ep ep : eps) {
            if (ep.fileId == 0 && aired(ep) && !queued(ep)) {
                grab(ep, PROFILE_QUALITY[series.get(ep.seriesId).profileId - 1], "Newznab Stand-in", System.currentTimeMillis());
            }
        }
    }

    void command(HttpExchange ex, JsonObject in) throws Exception {
        String name = in.has("name") ? in.get("name").getAsString() : "";
        int seriesId = in.has("seriesId") ? in.get("seriesId").getAsInt() : 0;
        List<Ep> wanted = new ArrayList<>();
        switch (name.toLowerCase()) {
            case "episodesearch":
                for (JsonElement e : in.getAsJsonArray("episodeIds")) if (episodes.containsKey(e.getAsInt())) wanted.add(episodes.get(e.getAsInt()));
                search(wanted);
                break;
            case "seriessearch":
            case "seasonsearch":
                for (Ep ep : episodesOf(seriesId)) {
                    if (ep.monitored && (!in.has("seasonNumber") || ep.season == in.get("seasonNumber").getAsInt())) wanted.add(ep);
                }
                search(wanted);
                break;
            // Sonarr reads indexer RSS feeds here. This stub instead searches monitored episodes
            // of monitored series whose air time is later than one day ago; search then keeps only
            // those that have aired.
            case "rsssync":
                for (Ep ep : episodes.values()) {
                    if (ep.monitored && series.get(ep.seriesId).monitored && airInstant(ep).isAfter(Instant.now().minusSeconds(86400))) wanted.add(ep);
                }
                search(wanted);
                break;
            // Sonarr refreshes series metadata online. Here only lastInfoSync is stamped, for one
            // series or, with seriesId 0, for all of them.
            case "refreshseries":
                for (Show s : series.values()) if (seriesId == 0 || s.id == seriesId) s.lastInfoSync = Instant.now().toString();
                break;
            // Sonarr scans a download folder on disk. This stub imports queued grabs whose
            // simulated minute has ended and drops them from the queue.
            case "downloadedepisodesscan":
                long[][] times = schedule();
                List<Grab> done = new ArrayList<>();
                for (int i = 0; i < queue.size(); i++) if (times[i][1] <= System.currentTimeMillis()) done.add(queue.get(i));
                for (Grab g : done) importFile(episodes.get(g.episodeId), g.quality, g.size, g.title, Instant.now());
                queue.removeAll(done);
                break;
            default:
                send(ex, 400, "application/json", "{\"message\":\"Unknown command: " + name + "\"}");
                return;
        }
        // Sonarr queues commands and runs them in the background. Here the work is already done
        // before the answer, which reports the command as completed.
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        o.add("body", in);
        o.addProperty("priority", "normal");
        o.addProperty("status", "completed");
        o.addProperty("queued", Instant.now().toString());
        o.addProperty("trigger", "manual");
        o.addProperty("state", "completed");
        o.addProperty("manual", true);
        o.addProperty("id", nextId++);
        send(ex, 201, "application/json", o.toString());
    }
}
