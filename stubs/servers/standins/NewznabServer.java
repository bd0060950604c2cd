// Stand-in for a Newznab usenet indexer (API at /api: t=caps, t=search|tvsearch|movie as RSS with
// newznab:attr; NZB downloads, detail pages and cover images), over data/newznab-releases.json.
// A request under /https-only/ answers 301 to https, like an indexer that only serves https.
package standins;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class NewznabServer extends StandInServer {
    /**
     * Only this one fixed key is accepted wherever a key is checked, unlike a real Newznab
     * indexer, which gives each user their own key.
     */
    public static final String API_KEY = "5f6a3f2270279c66c767b6b8f52bd9fc";

    static class Category { String id, name; List<Category> subcats = new ArrayList<>(); }
    static class Release { String guid, title, rating, imdb, imdbtitle; int category, grabs, comments, hoursAgo; long size; }
    static class Data { Map<String, Integer> limits; List<Category> categories; List<Release> releases; }

    final Data data;
    final long startedAt = System.currentTimeMillis();

    public NewznabServer() throws Exception {
        data = new Gson().fromJson(dataFile("newznab-releases.json"), Data.class);
    }

    public static void main(String[] args) throws Exception {
        int port = new NewznabServer().start(portArg(args, 5075));
        System.out.println("Newznab stand-in on http://127.0.0.1:" + port + "  API key: " + API_KEY);
    }

    @Override
    protected void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String host = "http://" + ex.getRequestHeaders().getFirst("Host");
        Map<String, String> p = params(ex, null);
        if (path.startsWith("/https-only/")) {
            String query = ex.getRequestURI().getRawQuery();
            ex.getResponseHeaders().set("Location", host.replace("http:", "https:") + path.substring(11) + (query == null ? "" : "?" + query));
            send(ex, 301, "text/html", "<html><body>Moved Permanently</body></html>");
        } else if (path.equals("/api")) {
            api(ex, p, host);
        } else if (path.startsWith("/getnzb/") && path.endsWith(".nzb")) {
            Release r = find(path.substring(8, path.length() - 4));
            if (!API_KEY.equals(p.get("apikey")))
                error(ex, 100, "Incorrect user credentials");
            else if (r == null)
                error(ex, 300, "No such item");
            else {
                r.grabs++;
                ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + r.title + ".nzb\"");
                send(ex, 200, "application/x-nzb", nzb(r));
            }
        } else if (path.startsWith("/details/") && find(path.substring(9)) != null) {
            Release r = find(path.substring(9));
            send(ex, 200, "text/html; charset=UTF-8", "<html><head><title>" + esc(r.title) + "</title></head><body><h1>" + esc(r.title)
                    + "</h1><p>Category: " + esc(catName(r.category)) + "<br>Size: " + r.size + " bytes<br>Posted: " + date(r)
                    + "<br>Grabs: " + r.grabs + "<br>Comments: " + r.comments + (r.imdb != null ? "<br>IMDb: tt" + r.imdb : "") + "</p></body></html>");
        } else if (path.startsWith("/covers/") && find(path.substring(8).replace(".png", "")) != null) {
            // Instead of real cover art, a plain 60 by 90 image is drawn with a hue taken from the
            // path's hash, so the same cover URL always gets the same colour.
            send(ex, 200, "image/png", SonarrServer.png(60, 90, Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.5f, 0.7f)));
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }

    void api(HttpExchange ex, Map<String, String> p, String host) throws Exception {
        String t = p.getOrDefault("t", "");
        if (t.equals("caps")) {
            StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<caps>\n<server version=\"0.2.3\" title=\"Stand-in indexer\"/>\n");
            sb.append("<limits max=\"").append(data.limits.get("max")).append("\" default=\"").append(data.limits.get("default")).append("\"/>\n");
            sb.append("<searching><search available=\"yes\"/><tv-search available=\"yes\"/><movie-search available=\"yes\"/></searching>\n<categories>\n");
            for (Category c : data.categories) {
                sb.append("<category id=\"").append(c.id).append("\" name=\"").append(esc(c.name)).append("\">\n");
                for (Category s : c.subcats)
                    sb.append("<subcat id=\"").append(s.id).append("\" name=\"").append(esc(s.name)).append("\"/>\n");
                sb.append("</category>\n");
            }
            send(ex, 200, "text/xml; charset=UTF-8", sb.append("</categories>\n</caps>\n").toString());
            return;
        }
        if (!t.equals("search") && !t.equals("tvsearch") && !t.equals("movie")) {
            error(ex, 202, "No such function");
            return;
        }
        if (!API_KEY.equals(p.get("apikey"))) {
            error(ex, 100, "Incorrect user credentials");
            return;
        }
        // Query parameters other than t, q, cat, limit, offset, extended and apikey are ignored,
        // so the season, episode and IMDb id narrowing that a real Newznab indexer applies to
        // tvsearch and movie searches has no effect here; only title words and categories filter.
        String cat = p.getOrDefault("cat", t.equals("movie") ? "2000" : t.equals("tvsearch") ? "5000" : "");
        String[] words = p.getOrDefault("q", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
        List<Release> hits = new ArrayList<>();
        for (Release r : data.releases) {
            String name = r.title.toLowerCase(Locale.ROOT).replaceAll("[._\\-]", " ");
            boolean ok = cat.isEmpty();
            for (String c : cat.split(","))
                ok |= !c.isEmpty() && (c.equals("" + r.category) || (c.endsWith("000") && c.equals(r.category / 1000 + "000")));
            for (String w : words)
                ok &= name.contains(w);
            if (ok)
                hits.add(r);
        }
        hits.sort(Comparator.comparingInt(r -> r.hoursAgo));
        int max = data.limits.get("max");
        int limit = Math.max(1, Math.min(max, intParam(p, "limit", data.limits.get("default"))));
        int offset = Math.max(0, intParam(p, "offset", 0));
        boolean extended = "1".equals(p.get("extended"));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\" xmlns:atom=\"http://www.w3.org/2005/Atom\" xmlns:newznab=\"http://www.newznab.com/DTD/2010/feeds/attributes/\">\n<channel>\n");
        sb.append("<title>Stand-in indexer</title>\n<description>Stand-in indexer API results</description>\n<link>").append(host).append("/</link>\n");
        sb.append("<newznab:response offset=\"").append(offset).append("\" total=\"").append(hits.size()).append("\"/>\n");
        for (int i = offset; i < Math.min(hits.size(), offset + limit); i++) {
            Release r = hits.get(i);
            String link = host + "/getnzb/" + r.guid + ".nzb?apikey=" + API_KEY;
            sb.append("<item>\n<title>").append(esc(r.title)).append("</title>\n<guid isPermaLink=\"false\">").append(r.guid).append("</guid>\n");
            sb.append("<link>").append(esc(link)).append("</link>\n<comments>").append(host).append("/details/").append(r.guid).append("#comments</comments>\n");
            sb.append("<pubDate>").append(date(r)).append("</pubDate>\n<category>").append(esc(catName(r.category))).append("</category>\n");
            sb.append("<enclosure url=\"").append(esc(link)).append("\" length=\"").append(r.size).append("\" type=\"application/x-nzb\"/>\n");
            attr(sb, "category", r.category / 1000 + "000");
            attr(sb, "category", "" + r.category);
            attr(sb, "size", "" + r.size);
            if (extended) {
                attr(sb, "grabs", "" + r.grabs);
                attr(sb, "comments", "" + r.comments);
                attr(sb, "rating", r.rating);
                attr(sb, "imdb", r.imdb);
                attr(sb, "imdbtitle", r.imdbtitle);
                if (r.imdb != null)
                    attr(sb, "coverurl", host + "/covers/" + r.guid + ".png");
            }
            sb.append("</item>\n");
        }
        send(ex, 200, "application/rss+xml; charset=UTF-8", sb.append("</channel>\n</rss>\n").toString());
    }

    Release find(String guid) {
        for (Release r : data.releases)
            if (r.guid.equals(guid))
                return r;
        return null;
    }

    String catName(int id) {
        for (Category c : data.categories)
            for (Category s : c.subcats)
                if (s.id.equals("" + id))
                    return c.name + " > " + s.name;
        return "Other";
    }

    String date(Release r) {
        return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(startedAt - r.hoursAgo * 3600_000L);
    }

    /**
     * Unlike a real indexer's NZB, this one always lists one file with one segment of at most
     * 750000 bytes, with placeholder poster, group and message id, so nothing in it can be
     * downloaded and its byte total can be far below the release size.
     */
    String nzb(Release r) {
        long when = (startedAt - r.hoursAgo * 3600_000L) / 1000;
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<nzb xmlns=\"http://www.newzbin.com/DTD/2003/nzb\">\n<head><meta type=\"title\">" + esc(r.title) + "</meta></head>\n"
                + "<file poster=\"poster@example.invalid\" date=\"" + when + "\" subject=\"" + esc(r.title) + " - &quot;" + esc(r.title) + ".rar&quot; yEnc (1/1)\">\n"
                + "<groups><group>alt.binaries.example</group></groups>\n<segments><segment bytes=\"" + Math.min(r.size, 750000) + "\" number=\"1\">"
                + r.guid + ".1@example.invalid</segment></segments>\n</file>\n</nzb>\n";
    }

    static void attr(StringBuilder sb, String name, String value) {
        if (value != null && !value.isEmpty())
            sb.append("<newznab:attr name=\"").append(name).append("\" value=\"").append(esc(value)).append("\"/>\n");
    }

    static void error(HttpExchange ex, int code, String description) throws Exception {
        send(ex, 200, "text/xml; charset=UTF-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<error code=\"" + code + "\" description=\"" + description + "\"/>\n");
    }

    static int intParam(Map<String, String> p, String name, int fallback) {
        try {
            return Integer.parseInt(p.get(name));
        } catch (Exception e) {
            return fallback;
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
