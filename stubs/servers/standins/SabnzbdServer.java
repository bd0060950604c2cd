// Stands in for SABnzbd: its /api JSON interface (output=json), as far as the app's
// SABnzbdController, UploadNZBFileApi and OfflineQueue use it. State is in memory.
// Download rule: every listing request (mode=queue without name) moves the first job that may run
// (not paused; with the queue paused only Force priority runs) on by 10% of its size, so a job
// finishes after 10 polls and goes to history: Completed, or Failed when its name contains "fail"
// (not again after a retry). addurl fetches only 127.0.0.1/localhost URLs (a failed fetch gives a
// Failed history entry and a warning); other URLs are not fetched: name and size come from the URL.
package standins;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SabnzbdServer extends StandInServer {
    /**
     * Only this one fixed key is accepted, while a real SABnzbd installation generates its own
     * key.
     */
    public static final String API_KEY = "5ab0c0ffee5ab0c0ffee5ab0c0ffee00";
    /**
     * The line speed is fixed at 10240 KB/s, and the reported speed, time left and percentage
     * speed limits are all worked out from it, not from a measured transfer as in real SABnzbd.
     */
    static final double LINE_KBPS = 10240;
    static final List<String> CATEGORIES = List.of("*", "movies", "tv", "audio", "software");

    public static class Job {
        public String id, name, cat = "*", status = "Queued", url = "", failMessage = "";
        public double mb, mbleft;
        public int priority;
        public long completed;
        boolean retried;
    }

    public final List<Job> queue = new ArrayList<>();
    public final List<Job> history = new ArrayList<>();
    final List<JsonObject> warnings = new ArrayList<>();
    final List<double[]> downloaded = new ArrayList<>(); // {epoch s, MB}
    public boolean paused;
    long resumeAt;
    double limitKbps;
    String finishAction;
    long startedAt = System.currentTimeMillis();
    int nextId = 1;

    public SabnzbdServer() {
        add("Made.Up.Show.S01E01.720p.HDTV.x264", "tv", 730, "");
        add("Imaginary.Movie.2019.1080p.BluRay.x264", "movies", 4200, "");
        add("Fictional.Band-Pretend.Album-2020-FLAC", "audio", 350, "");
        long now = System.currentTimeMillis() / 1000;
        finish(add("Invented.Documentary.2018.720p.WEB", "movies", 1800, ""), now - 3 * 86400);
        finish(add("Sample.Broken.Upload.FAIL.2017", "tv", 500, ""), now - 86400);
    }

    public static void main(String[] args) throws Exception {
        int port = new SabnzbdServer().start(portArg(args, 8080));
        System.out.println("SABnzbd stand-in on 127.0.0.1:" + port + ", API key " + API_KEY);
    }

    Job add(String name, String cat, double mb, String url) {
        Job j = new Job();
        j.id = String.format("SABnzbd_nzo_%06d", nextId++);
        j.name = name;
        j.cat = cat == null || cat.isEmpty() || !CATEGORIES.contains(cat) ? "*" : cat;
        j.mb = j.mbleft = mb;
        j.url = url;
        queue.add(j);
        return j;
    }

    void finish(Job j, long when) {
        queue.remove(j);
        j.mbleft = 0;
        j.completed = when;
        // Failure is decided by the name alone, not by repair and unpack results as in real
        // SABnzbd; a retried job always completes.
        boolean failed = !j.retried && j.name.toLowerCase(Locale.ROOT).contains("fail");
        j.status = failed ? "Failed" : "Completed";
        j.failMessage = failed ? "Repair failed, not enough repair blocks" : "";
        downloaded.add(new double[] { when, j.mb });
        history.add(0, j);
    }

    void warn(String text) {
        JsonObject w = new JsonObject();
        w.addProperty("text", text);
        w.addProperty("type", "WARNING");
        w.addProperty("time", System.currentTimeMillis() / 1000);
        warnings.add(w);
    }

    Job find(List<Job> list, String id) {
        for (Job j : list)
            if (j.id.equals(id))
                return j;
        return null;
    }

    static JsonObject status(boolean ok) {
        JsonObject o = new JsonObject();
        o.addProperty("status", ok);
        return o;
    }

    static JsonObject error(String text) {
        JsonObject o = status(false);
        o.addProperty("error", text);
        return o;
    }

    static String units(double mb) {
        return mb >= 1024 ? String.format(Locale.US, "%.1f G", mb / 1024) : String.format(Locale.US, "%.1f M", mb);
    }

    static String hms(long s) {
        return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }

    @Override
    protected void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (!path.equals("/api") && !path.equals("/sabnzbd/api")) {
            send(ex, 404, "text/plain", "Not found");
            return;
        }
        byte[] raw = readBytes(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Map<String, String> p = params(ex, new String(raw, StandardCharsets.UTF_8));
        String[] file = type.startsWith("multipart/form-data") ? multipart(raw, type, p) : null;
        String mode = p.getOrDefault("mode", "");
        if (mode.equals("version")) {
            JsonObject o = new JsonObject();
            o.addProperty("version", "4.3.2");
            json(ex, o);
            return;
        }
        String key = p.get("apikey");
        synchronized (this) {
            if (key == null || key.isEmpty()) {
                json(ex, error("API Key Required"));
            } else if (!key.equals(API_KEY)) {
                warn("API key incorrect, Use the api key from Config->General in your 3rd party program: 127.0.0.1");
                json(ex, error("API Key Incorrect"));
            } else {
                json(ex, answer(mode, p, file));
            }
        }
    }

    JsonObject answer(String mode, Map<String, String> p, String[] file) {
        String name = p.getOrDefault("name", ""), value = p.getOrDefault("value", ""), value2 = p.getOrDefault("value2", "");
        if (paused && resumeAt > 0 && System.currentTimeMillis() >= resumeAt) {
            paused = false;
            resumeAt = 0;
        }
        switch (mode) {
            case "queue":
                if (name.isEmpty())
                    return queueJson();
                return queueAction(name, value, value2);
            case "history":
                if (name.equals("delete"))
                    return deleteHistory(value);
                return historyJson(Integer.parseInt(p.getOrDefault("start", "0")), Integer.parseInt(p.getOrDefault("limit", "0")));
            case "pause":
            case "resume":
                paused = mode.equals("pause");
                resumeAt = 0;
                return status(true);
            case "config":
                if (name.equals("set_pause")) {
                    paused = true;
                    resumeAt = System.currentTimeMillis() + (long) (Double.parseDouble(value) * 60000);
                    return status(true);
                }
                if (name.equals("speedlimit")) {
                    String v = value.toUpperCase(Locale.ROOT).trim();
                    double n = v.isEmpty() ? 0 : Double.parseDouble(v.replaceAll("[KM]$", ""));
                    limitKbps = v.endsWith("M") ? n * 1024 : v.endsWith("K") ? n : n >= 100 ? 0 : n * LINE_KBPS / 100;
                    return status(true);
                }
                // Of the config calls, only set_pause and speedlimit do anything here; every other
                // config call, which real SABnzbd would carry out, gets this error.
                return error("not implemented");
            case "addurl":
                if (name.isEmpty())
                    return error("expects one parameter");
                return added(addUrl(name, p.get("nzbname"), p.get("cat")));
            case "addfile":
                if (file == null)
                    return error("expects one parameter");
                String nzbName = p.getOrDefault("nzbname", "");
                return added(add(nzbName.isEmpty() ? file[0].replaceAll("(?i)\\.nzb$", "") : nzbName, p.get("cat"), nzbSize(file[1], file[1].length()), ""));
            case "switch": {
                Job j = find(queue, value);
                JsonObject r = new JsonObject();
                int pos = -1;
                if (j != null) {
                    queue.remove(j);
                    pos = Math.max(0, Math.min(Integer.parseInt(value2), queue.size()));
                    queue.add(pos, j);
                }
                r.addProperty("priority", j == null ? 0 : j.priority);
                r.addProperty("position", pos);
                JsonObject o = new JsonObject();
                o.add("result", r);
                return o;
            }
            case "change_cat": {
                Job j = find(queue, value);
                String cat = value2.equals("Default") ? "*" : value2;
                if (j == null || !CATEGORIES.contains(cat))
                    return status(false);
                j.cat = cat;
                return status(true);
            }
            case "get_cats": {
                JsonObject o = new JsonObject();
                o.add("categories", new Gson().toJsonTree(CATEGORIES));
                return o;
            }
            case "retry": {
                Job j = find(history, value);
                if (j == null)
                    return status(false);
                history.remove(j);
                j.status = "Queued";
                j.mbleft = j.mb;
                j.failMessage = "";
                j.retried = true;
                queue.add(j);
                JsonObject o = status(true);
                o.addProperty("nzo_id", j.id);
                return o;
            }
            case "change_complete_action":
                // The action is only stored and shown again in the queue listing; nothing is run
                // when the queue empties, as real SABnzbd would do.
                finishAction = value.isEmpty() ? null : value;
                return status(true);
            case "warnings": {
                JsonObject o = new JsonObject();
                JsonArray a = new JsonArray();
                warnings.forEach(a::add);
                o.add("warnings", a);
                return o;
            }
            case "restart":
                // No process is restarted, unlike real SABnzbd; only the uptime shown in history
                // starts over.
                startedAt = System.currentTimeMillis();
                return status(true);
            default:
                return error("not implemented");
        }
    }

    JsonObject added(Job j) {
        JsonObject o = status(true);
        JsonArray ids = new JsonArray();
        ids.add(j.id);
        o.add("nzo_ids", ids);
        return o;
    }

    JsonObject queueAction(String name, String value, String value2) {
        if (name.equals("priority")) {
            Job j = find(queue, value);
            int pos = -1;
            if (j != null) {
                j.priority = Integer.parseInt(value2);
                if (j.priority == -4)
                    j.status = "Paused";
                queue.remove(j);
                pos = 0;
                while (pos < queue.size() && queue.get(pos).priority >= j.priority)
                    pos++;
                queue.add(pos, j);
            }
            JsonObject o = new JsonObject();
            o.addProperty("position", pos);
            return o;
        }
        List<String> ids = new ArrayList<>();
        for (String id : value.split(",")) {
            Job j = find(queue, id);
            if (j == null && !(name.equals("delete") && id.equals("all")))
                continue;
            switch (name) {
                case "delete" -> {
                    if (j == null) {
                        queue.forEach(q -> ids.add(q.id));
                        queue.clear();
                        continue;
                    }
                    queue.remove(j);
                }
                case "pause" -> j.status = "Paused";
                case "resume" -> j.status = j.priority == -4 ? "Paused" : "Queued";
                case "rename" -> j.name = value2;
                default -> {
                    return error("not implemented");
                }
            }
            ids.add(j.id);
        }
        JsonObject o = status(!ids.isEmpty());
        o.add("nzo_ids", new Gson().toJsonTree(ids));
        return o;
    }

    JsonObject queueJson() {
        Job active = null;
        for (Job j : queue)
            if (!j.status.equals("Paused") && (!paused || j.priority == 2)) {
                active = j;
                break;
            }
        double kbps = 0;
        if (active != null) {
            kbps = limitKbps > 0 ? limitKbps : LINE_KBPS;
            // Progress comes from listing calls, not from time as in real SABnzbd: each call takes
            // 10% of the job's size off, so a 730 MB job goes 730, 657, 584 and so on and finishes
            // on the tenth call; without polling, nothing ever downloads.
            active.mbleft = Math.max(0, active.mbleft - active.mb * 0.1);
            if (active.mbleft < 0.001)
                finish(active, System.currentTimeMillis() / 1000);
            else
                active.status = "Downloading";
        }
        double mbTotal = 0, mbLeft = 0;
        JsonArray slots = new JsonArray();
        for (int i = 0; i < queue.size(); i++) {
            Job j = queue.get(i);
            if (j != active && !j.status.equals("Paused"))
                j.status = "Queued";
            mbTotal += j.mb;
            mbLeft += j.mbleft;
            JsonObject s = new JsonObject();
            s.addProperty("index", i);
            s.addProperty("nzo_id", j.id);
            s.addProperty("filename", j.name);
            s.addProperty("cat", j.cat);
            s.addProperty("priority", switch (j.priority) {
                case 2 -> "Force";
                case 1 -> "High";
                case -1 -> "Low";
                case -4 -> "Stop";
                default -> "Normal";
            });
            s.addProperty("status", j.status);
            s.addProperty("mb", String.format(Locale.US, "%.2f", j.mb));
            s.addProperty("mbleft", String.format(Locale.US, "%.2f", j.mbleft));
            s.addProperty("percentage", String.valueOf((int) Math.round(100 * (j.mb - j.mbleft) / j.mb)));
            s.addProperty("size", units(j.mb) + "B");
            s.addProperty("sizeleft", units(j.mbleft) + "B");
            s.addProperty("timeleft", kbps > 0 ? hms(Math.round((mbLeft) * 1024 / kbps)) : "0:00:00");
            slots.add(s);
        }
        boolean running = active != null && queue.contains(active);
        JsonObject q = new JsonObject();
        q.addProperty("version", "4.3.2");
        q.addProperty("status", paused && !running ? "Paused" : running ? "Downloading" : "Idle");
        q.addProperty("paused", paused);
        q.addProperty("pause_int", paused && resumeAt > 0 ? String.format(Locale.US, "%d:%02d", (resumeAt - System.currentTimeMillis()) / 60000, (resumeAt - System.currentTimeMillis()) / 1000 % 60) : "0");
        q.addProperty("speedlimit", String.valueOf(limitKbps > 0 ? Math.round(limitKbps * 100 / LINE_KBPS) : 100));
        q.addProperty("speedlimit_abs", limitKbps > 0 ? String.valueOf(limitKbps * 1024) : "");
        q.addProperty("kbpersec", String.format(Locale.US, "%.2f", running ? kbps : 0.0));
        q.addProperty("speed", running ? units(kbps / 1024) : "0 ");
        q.addProperty("mb", String.format(Locale.US, "%.2f", mbTotal));
        q.addProperty("mbleft", String.format(Locale.US, "%.2f", mbLeft));
        q.addProperty("size", units(mbTotal) + "B");
        q.addProperty("sizeleft", units(mbLeft) + "B");
        q.addProperty("timeleft", running ? hms(Math.round(mbLeft * 1024 / kbps)) : "0:00:00");
        // Free disk space is a fixed 500 GB total less the size, in GB, of every job that went
        // through finish, failed or not, not the real free space of any download folder.
        q.addProperty("diskspace1", String.format(Locale.US, "%.2f", 500 - downloaded.stream().mapToDouble(d -> d[1]).sum() / 1024));
        q.addProperty("diskspacetotal1", "500.00");
        q.addProperty("finishaction", finishAction);
        q.addProperty("have_warnings", String.valueOf(warnings.size()));
        q.addProperty("noofslots", queue.size());
        q.addProperty("noofslots_total", queue.size());
        q.add("categories", new Gson().toJsonTree(CATEGORIES));
        q.add("slots", slots);
        JsonObject o = new JsonObject();
        o.add("queue", q);
        return o;
    }

    JsonObject historyJson(int start, int limit) {
        JsonArray slots = new JsonArray();
        int end = limit <= 0 ? history.size() : Math.min(history.size(), start + limit);
        for (int i = start; i < end; i++) {
            Job j = history.get(i);
            JsonObject s = new JsonObject();
            s.addProperty("nzo_id", j.id);
            s.addProperty("name", j.name);
            s.addProperty("category", j.cat);
            s.addProperty("status", j.status);
            s.addProperty("completed", j.completed);
            s.addProperty("size", units(j.mb) + "B");
            s.addProperty("bytes", (long) (j.mb * 1048576));
            s.addProperty("action_line", "");
            s.addProperty("fail_message", j.failMessage);
            s.addProperty("url", j.url);
            s.addProperty("storage", j.status.equals("Completed") ? "/downloads/complete/" + j.name : "/downloads/incomplete/" + j.name);
            JsonArray log = new JsonArray();
            // This download line is made from the fixed line speed, not from a real transfer: a
            // 730 MB job reads 730 × 1024 / 10240 = 73 seconds at 10.0 MB/s.
            log.add(stage("Download", "Downloaded in " + Math.round(j.mb * 1024 / LINE_KBPS) + " seconds at an average of 10.0 MB/s"));
            log.add(stage("Repair", j.status.equals("Failed") ? "[" + j.name + "] " + j.failMessage : "[" + j.name + "] Quick Check OK"));
            if (j.status.equals("Completed"))
                log.add(stage("Unpack", "[" + j.name + "] Unpacked 1 files/folders in 2 seconds"));
            s.add("stage_log", log);
            slots.add(s);
        }
        long now = System.currentTimeMillis() / 1000;
        double[] sums = new double[4];
        for (double[] d : downloaded) {
            long age = now - (long) d[0];
            sums[0] += age < 86400 ? d[1] : 0;
            sums[1] += age < 7 * 86400 ? d[1] : 0;
            sums[2] += age < 30 * 86400 ? d[1] : 0;
            sums[3] += d[1];
        }
        long up = (System.currentTimeMillis() - startedAt) / 60000;
        JsonObject h = new JsonObject();
        h.addProperty("day_size", units(sums[0]));
        h.addProperty("week_size", units(sums[1]));
        h.addProperty("month_size", units(sums[2]));
        h.addProperty("total_size", units(sums[3]));
        h.addProperty("uptime", up >= 1440 ? up / 1440 + "d" : up >= 60 ? up / 60 + "h" : up + "m");
        h.addProperty("noofslots", history.size());
        h.add("slots", slots);
        JsonObject o = new JsonObject();
        o.add("history", h);
        return o;
    }

    static JsonObject stage(String name, String action) {
        JsonObject o = new JsonObject();
        o.addProperty("name", name);
        JsonArray a = new JsonArray();
        a.add(action);
        o.add("actions", a);
        return o;
    }

    JsonObject deleteHistory(String value) {
        Iterator<Job> it = history.iterator();
        List<String> ids = List.of(value.split(","));
        while (it.hasNext()) {
            Job j = it.next();
            if (value.equals("all") || value.equals("completed") && j.status.equals("Completed")
                    || value.equals("failed") && j.status.equals("Failed") || ids.contains(j.id))
                it.remove();
        }
        return status(true);
    }

    /** Name and size from the URL; 127.0.0.1/localhost URLs are fetched and measured. */
    Job addUrl(String url, String nzbName, String cat) {
        URI uri = URI.create(url.trim().replace(" ", "%20"));
        String host = String.valueOf(uri.getHost());
        String name = nzbName != null && !nzbName.isEmpty() ? nzbName : nameFromUrl(uri);
        double mb = 100 + Math.floorMod(url.hashCode(), 4000);
        // Only local URLs are fetched; for any other host the job is queued without downloading
        // anything, with its name taken from the URL and a size from the URL's hash between 100
        // and 4099 MB, while real SABnzbd fetches every URL.
        if (host.equals("127.0.0.1") || host.equals("localhost")) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(3000);
                c.setReadTimeout(5000);
                String nzb = new String(readBytes(c.getInputStream()), StandardCharsets.UTF_8);
                Matcher m = Pattern.compile("<meta type=\"name\">([^<]+)</meta>").matcher(nzb);
                if ((nzbName == null || nzbName.isEmpty()) && m.find())
                    name = m.group(1);
                mb = nzbSize(nzb, mb * 1048576);
            } catch (Exception e) {
                Job j = add(name, cat, mb, url);
                queue.remove(j);
                j.status = "Failed";
                j.failMessage = "URL Fetching failed; " + e.getMessage();
                j.completed = System.currentTimeMillis() / 1000;
                history.add(0, j);
                warn("Error getting url " + url + ": " + e.getMessage());
                return j;
            }
        }
        return add(name, cat, mb, url);
    }

    static String nameFromUrl(URI uri) {
        Map<String, String> q = new java.util.LinkedHashMap<>();
        parseInto(q, uri.getRawQuery());
        String name = q.getOrDefault("title", q.getOrDefault("name", ""));
        if (name.isEmpty() && uri.getPath() != null)
            for (String seg : uri.getPath().split("/"))
                if (!seg.isEmpty())
                    name = seg;
        name = name.replaceAll("(?i)\\.nzb$", "");
        return name.isEmpty() ? String.valueOf(uri.getHost()) : name;
    }

    /** MB from the segments' bytes="N" attributes of an NZB, else from the fallback byte count. */
    static double nzbSize(String nzb, double fallbackBytes) {
        Matcher m = Pattern.compile("bytes=\"(\\d+)\"").matcher(nzb);
        long sum = 0;
        while (m.find())
            sum += Long.parseLong(m.group(1));
        return Math.max(0.01, (sum > 0 ? sum : fallbackBytes) / 1048576.0);
    }

    /** Parses a multipart body: text fields go into params; returns {filename, content} of the file part. */
    static String[] multipart(byte[] raw, String type, Map<String, String> params) {
        String body = new String(raw, StandardCharsets.ISO_8859_1);
        String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
        String[] file = null;
        for (String part : body.split(Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0)
                continue;
            String head = part.substring(0, split);
            String content = part.substring(split + 4).replaceAll("\r\n$", "");
            Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (f.find())
                file = new String[] { f.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8) };
            else if (n.find())
                params.putIfAbsent(n.group(1), content);
        }
        return file;
    }
}
