// Stand-in for Headphones (music manager): the /api?cmd=...&apikey=... commands the app sends, over the
// made-up artists and albums of data/headphones-music.json (those without inIndex are only findable),
// and solid-colour PNGs as artwork.
package standins;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HeadphonesServer extends StandInServer {
    public static final String API_KEY = "c470ddd9587d18557e82c41fc3de0848";

    static class Album { String AlbumID, AlbumTitle, ReleaseDate, Type, Status; List<List<String>> tracks; }
    static class Artist { String ArtistID, ArtistName, ArtistSortName, disambiguation, Status, DateAdded, LastUpdated; boolean inIndex; List<Album> albums; }
    static class Snatch { String Title, AlbumID, Status, DateAdded; long Size; }
    static class Data { List<Artist> artists; List<Snatch> history; }

    final Data data;

    public HeadphonesServer() throws Exception {
        data = new Gson().fromJson(dataFile("headphones-music.json"), Data.class);
    }

    public static void main(String[] args) throws Exception {
        int port = new HeadphonesServer().start(portArg(args, 8181));
        System.out.println("Headphones stand-in on http://127.0.0.1:" + port + "  API key: " + API_KEY);
    }

    @Override
    protected void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/api")) {
            Object answer = api(params(ex, null), "http://" + ex.getRequestHeaders().getFirst("Host"));
            if (answer instanceof JsonElement)
                json(ex, answer);
            else
                send(ex, 200, "text/html", (String) answer);
        } else if (path.startsWith("/artwork/") && path.endsWith(".png")) {
            send(ex, 200, "image/png", SonarrServer.png(64, 64, Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.5f, 0.7f)));
        } else {
            send(ex, 404, "text/plain", "Not found");
        }
    }

    Object api(Map<String, String> p, String host) {
        if (!p.containsKey("apikey"))
            return "Missing api key";
        if (!API_KEY.equals(p.get("apikey")))
            return "Incorrect API key";
        String cmd = p.get("cmd");
        String id = p.get("id");
        if (cmd == null)
            return "Missing parameter: cmd";
        if (id == null && cmd.matches("getArtist|getAlbum|addArtist|addAlbum|delArtist|pauseArtist|resumeArtist|refreshArtist|queueAlbum|unqueueAlbum"))
            return "Missing parameter: id";
        if (p.get("name") == null && cmd.startsWith("find"))
            return "Missing parameter: name";
        Artist artist = null;
        Album album = null;
        for (Artist a : data.artists) {
            if (a.ArtistID.equals(id))
                artist = a;
            for (Album al : a.albums)
                if (al.AlbumID.equals(id)) {
                    album = al;
                    artist = a;
                }
        }
        boolean indexed = artist != null && artist.inIndex;
        JsonArray list = new JsonArray();
        switch (cmd) {
            case "getIndex":
                List<Artist> sorted = new ArrayList<>(data.artists);
                sorted.sort(Comparator.comparing(a -> a.ArtistSortName.toLowerCase(Locale.ROOT)));
                for (Artist a : sorted)
                    if (a.inIndex)
                        list.add(artistRow(a, host));
                return list;
            case "getArtist":
            case "getAlbum": {
                JsonObject o = new JsonObject();
                JsonArray rows = new JsonArray();
                if (indexed && (album != null) == cmd.equals("getAlbum")) {
                    if (album == null) {
                        rows.add(artistRow(artist, host));
                        for (Album al : artist.albums)
                            list.add(albumRow(al, artist, host));
                    } else {
                        rows.add(albumRow(album, artist, host));
                        for (int i = 0; i < album.tracks.size(); i++)
                            list.add(trackRow(album, artist, i));
                    }
                }
                o.add(cmd.equals("getAlbum") ? "album" : "artist", rows);
                o.add(cmd.equals("getAlbum") ? "tracks" : "albums", list);
                // The description is always an empty array here, rather than the artist or album
                // info that Headphones itself stores and returns.
                o.add("description", new JsonArray());
                return o;
            }
            case "getWanted":
                for (Artist a : data.artists)
                    for (Album al : a.albums)
                        if (a.inIndex && al.Status.equals("Wanted"))
                            list.add(albumRow(al, a, host));
                return list;
            case "getHistory":
                List<Snatch> history = new ArrayList<>(data.history);
                history.sort(Comparator.comparing((Snatch s) -> s.DateAdded).reversed());
                for (Snatch s : history) {
                    JsonObject o = new JsonObject();
                    o.addProperty("Status", s.Status);
                    o.addProperty("Kind", "nzb");
                    o.addProperty("DateAdded", s.DateAdded);
                    o.addProperty("Title", s.Title);
                    o.addProperty("URL", "https://indexer.example.invalid/getnzb/" + s.AlbumID + ".nzb");
                    o.addProperty("FolderName", s.Title);
                    o.addProperty("AlbumID", s.AlbumID);
                    o.addProperty("Size", s.Size);
                    list.add(o);
                }
                return list;
            case "findArtist":
            case "findAlbum":
                // Matches here are plain substrings of the data file's names with fixed scores of
                // 100, 95 or 85, unlike Headphones, which sends the name to a MusicBrainz search
                // and returns its scores.
                return find(cmd.equals("findAlbum"), p.get("name").toLowerCase(Locale.ROOT).trim(), p.getOrDefault("limit", "50"));
            case "addArtist":
                // addArtist only marks a listed artist as indexed and active, whereas Headphones
                // itself fetches the artist and its albums from MusicBrainz before listing them.
                if (artist == null || album != null)
                    return "No artist found with id " + id;
                if (!artist.inIndex) {
                    artist.inIndex = true;
                    artist.Status = "Active";
                    artist.DateAdded = now().substring(0, 10);
                }
                return "OK";
            case "addAlbum":
                if (album == null)
                    return "No release found with id " + id;
                if (!artist.inIndex) {
                    artist.inIndex = true;
                    artist.DateAdded = now().substring(0, 10);
                }
                album.Status = "Wanted";
                return "OK";
            // delArtist only hides the artist from the index and keeps its album statuses, where
            // Headphones deletes the artist and its albums from its database.
            case "delArtist":
                if (artist != null)
                    artist.inIndex = false;
                return "OK";
            case "pauseArtist":
            case "resumeArtist":
                if (indexed)
                    artist.Status = cmd.equals("pauseArtist") ? "Paused" : "Active";
                return "OK";
            case "refreshArtist":
                if (indexed)
                    artist.LastUpdated = now();
                return "OK";
            case "queueAlbum":
            case "unqueueAlbum":
                if (album != null && indexed)
                    album.Status = cmd.equals("queueAlbum") ? "Wanted" : "Skipped";
                return "OK";
            // forceSearch snatches every Wanted album of an indexed artist at once and writes a
            // history row sized at 9,500,000 bytes a track, whereas Headphones searches its
            // configured providers in the background.
            case "forceSearch":
                for (Artist a : data.artists)
                    for (Album al : a.albums)
                        if (a.inIndex && al.Status.equals("Wanted")) {
                            al.Status = "Snatched";
                            Snatch s = new Snatch();
                            s.Title = a.ArtistName + " - " + al.AlbumTitle;
                            s.AlbumID = al.AlbumID;
                            s.Status = "Snatched";
                            s.Size = al.tracks.size() * 9_500_000L;
                            s.DateAdded = now();
                            data.history.add(s);
                        }
                return "OK";
            // forceProcess flips all Snatched albums to Downloaded and their history rows to
            // Processed without touching any files, unlike Headphones, which post-processes the
            // download folder.
            case "forceProcess":
                for (Artist a : data.artists)
                    for (Album al : a.albums)
                        if (al.Status.equals("Snatched"))
                            al.Status = "Downloaded";
                for (Snatch s : data.history)
                    if (s.Status.equals("Snatched"))
                        s.Status = "Processed";
                return "OK";
            // restart answers OK and does nothing here, whereas Headphones restarts itself.
            case "restart":
                return "OK";
            // Commands that Headphones has, such as getUpcoming, getSimilar, getLogs and
            // getVersion, fall through to this answer here.
            default:
                return "Unknown command: " + cmd;
        }
    }

    JsonArray find(boolean albums, String term, String limitText) {
        List<JsonObject> hits = new ArrayList<>();
        for (Artist a : data.artists) {
            List<String> names = new ArrayList<>();
            if (!albums)
                names.add(a.ArtistName);
            else
                for (Album al : a.albums)
                    names.add(al.AlbumTitle);
            for (int i = 0; i < names.size(); i++) {
                String name = names.get(i).toLowerCase(Locale.ROOT);
                if (!name.contains(term))
                    continue;
                JsonObject o = new JsonObject();
                o.addProperty("id", a.ArtistID);
                o.addProperty("url", "https://musicbrainz.org/artist/" + a.ArtistID);
                o.addProperty("score", name.equals(term) ? 100 : name.startsWith(term) ? 95 : 85);
                if (albums) {
                    Album al = a.albums.get(i);
                    o.addProperty("title", al.AlbumTitle);
                    o.addProperty("uniquename", a.ArtistName);
                    o.addProperty("albumurl", "https://musicbrainz.org/release-group/" + al.AlbumID);
                    o.addProperty("albumid", al.AlbumID);
                } else {
                    o.addProperty("name", a.ArtistName);
                    o.addProperty("uniquename", a.disambiguation.isEmpty() ? a.ArtistName : a.ArtistName + " (" + a.disambiguation + ")");
                }
                hits.add(o);
            }
        }
        hits.sort(Comparator.comparingInt(o -> -o.get("score").getAsInt()));
        JsonArray out = new JsonArray();
        int limit;
        try {
            limit = Integer.parseInt(limitText);
        } catch (NumberFormatException e) {
            limit = 50;
        }
        for (int i = 0; i < Math.min(limit, hits.size()); i++)
            out.add(hits.get(i));
        return out;
    }

    JsonObject artistRow(Artist a, String host) {
        Album latest = null;
        int have = 0, total = 0;
        for (Album al : a.albums) {
            if (latest == null || al.ReleaseDate.compareTo(latest.ReleaseDate) > 0)
                latest = al;
            total += al.tracks.size();
            if (al.Status.equals("Downloaded"))
                have += al.tracks.size();
        }
        JsonObject o = new JsonObject();
        o.addProperty("ArtistID", a.ArtistID);
        o.addProperty("ArtistName", a.ArtistName);
        o.addProperty("ArtistSortName", a.ArtistSortName);
        o.addProperty("Status", a.Status);
        o.addProperty("DateAdded", a.DateAdded);
        o.addProperty("LatestAlbum", latest == null ? null : latest.AlbumTitle);
        o.addProperty("ReleaseDate", latest == null ? null : latest.ReleaseDate);
        o.addProperty("AlbumID", latest == null ? null : latest.AlbumID);
        o.addProperty("HaveTracks", have);
        o.addProperty("TotalTracks", total);
        o.addProperty("IncludeExtras", 0);
        o.addProperty("LastUpdated", a.LastUpdated != null ? a.LastUpdated : a.DateAdded + " 12:00:00");
        o.addProperty("ArtworkURL", host + "/artwork/" + a.ArtistID + ".png");
        o.addProperty("ThumbURL", host + "/artwork/" + a.ArtistID + ".png");
        return o;
    }

    JsonObject albumRow(Album al, Artist a, String host) {
        JsonObject o = new JsonObject();
        o.addProperty("Status", al.Status);
        o.addProperty("ThumbURL", host + "/artwork/" + al.AlbumID + ".png");
        o.addProperty("DateAdded", a.DateAdded);
        o.addProperty("AlbumASIN", (String) null);
        o.addProperty("ReleaseCountry", "US");
        o.addProperty("ArtistName", a.ArtistName);
        o.addProperty("ReleaseFormat", "Digital Media");
        o.addProperty("ReleaseDate", al.ReleaseDate);
        o.addProperty("AlbumID", al.AlbumID);
        o.addProperty("ArtistID", a.ArtistID);
        o.addProperty("ArtworkURL", host + "/artwork/" + al.AlbumID + ".png");
        o.addProperty("SearchTerm", (String) null);
        o.addProperty("ReleaseID", al.AlbumID);
        o.addProperty("Type", al.Type);
        o.addProperty("AlbumTitle", al.AlbumTitle);
        return o;
    }

    JsonObject trackRow(Album al, Artist a, int i) {
        String title = al.tracks.get(i).get(0);
        boolean have = al.Status.equals("Downloaded");
        JsonObject o = new JsonObject();
        o.addProperty("AlbumASIN", (String) null);
        o.addProperty("AlbumTitle", al.AlbumTitle);
        o.addProperty("TrackID", al.AlbumID.substring(0, 24) + String.format("%012d", i + 1));
        o.addProperty("Format", have ? "MP3" : null);
        o.addProperty("TrackDuration", Integer.parseInt(al.tracks.get(i).get(1)) * 1000);
        o.addProperty("ArtistName", a.ArtistName);
        o.addProperty("TrackTitle", title);
        o.addProperty("AlbumID", al.AlbumID);
        o.addProperty("ArtistID", a.ArtistID);
        o.addProperty("Location", have ? String.format("/music/%s/%s/%02d %s.mp3", a.ArtistName, al.AlbumTitle, i + 1, title) : null);
        o.addProperty("TrackNumber", i + 1);
        o.addProperty("CleanName", (a.ArtistName + " " + al.AlbumTitle + " " + title).toLowerCase(Locale.ROOT));
        o.addProperty("BitRate", have ? (Integer) 320000 : null);
        o.addProperty("ReleaseID", al.AlbumID);
        return o;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }
}
