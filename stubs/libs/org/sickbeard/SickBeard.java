// Stand-in for the org.sickbeard client library (not served by any registry): calls the Sick Beard
// web API, http(s)://host:port[/dir]/api/<key>/?cmd=..., and turns its JSON answers into objects.
package org.sickbeard;

import android.util.Base64;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.sickbeard.json.OptionsJson;
import org.sickbeard.json.RootDirJson;

public class SickBeard {
    private final String apiUrl;
    private final String auth;

    public SickBeard(String url, String port, String apiKey, boolean https, String dir, String user, String pass) {
        String host = url == null ? "" : url.replaceFirst("^https?://", "");
        while (host.endsWith("/"))
            host = host.substring(0, host.length() - 1);
        String path = dir == null || dir.length() == 0 ? "" : "/" + dir.replaceAll("^/+|/+$", "");
        apiUrl = (https ? "https://" : "http://") + host + (port == null || port.length() == 0 ? "" : ":" + port)
                + path + "/api/" + apiKey + "/";
        auth = user == null || user.length() == 0 ? null
                : "Basic " + Base64.encodeToString((user + ":" + (pass == null ? "" : pass)).getBytes(), Base64.NO_WRAP);
    }

    public ArrayList<Show> shows() throws Exception {
        ArrayList<Show> list = new ArrayList<Show>();
        for (Map.Entry<String, JsonElement> e : data("shows").getAsJsonObject().entrySet()) {
            Show show = new Show(e.getValue().getAsJsonObject());
            show.id = e.getKey();
            list.add(show);
        }
        return list;
    }

    public Show show(String tvdbid) throws Exception {
        Show show = new Show(data("show", "tvdbid", tvdbid).getAsJsonObject());
        show.id = tvdbid;
        return show;
    }

    public ArrayList<Season> showSeasons(String tvdbid) throws Exception {
        ArrayList<Season> seasons = new ArrayList<Season>();
        for (Map.Entry<String, JsonElement> s : data("show.seasons", "tvdbid", tvdbid).getAsJsonObject().entrySet()) {
            Season season = new Season(Integer.parseInt(s.getKey()));
            for (Map.Entry<String, JsonElement> e : s.getValue().getAsJsonObject().entrySet()) {
                Episode ep = new Episode(e.getValue().getAsJsonObject());
                ep.episode = e.getKey();
                ep.season = season.season;
                season.getEpisodes().add(ep);
            }
            seasons.add(season);
        }
        return seasons;
    }

    public URL showGetPoster(String tvdbid) throws Exception {
        return new URL(url("show.getposter", "tvdbid", tvdbid));
    }

    public URI showGetBanner(String tvdbid) throws Exception {
        return new URI(url("show.getbanner", "tvdbid", tvdbid));
    }

    public FutureEpisodes future(FutureEpisodes.SortEnum sort) throws Exception {
        return new FutureEpisodes(data("future", "sort", sort.toJson(), "type", "today|soon|later|missed").getAsJsonObject());
    }

    public History history() throws Exception {
        return new History(data("history").getAsJsonArray());
    }

    public Boolean historyClear() throws Exception {
        return success(call("history.clear"));
    }

    public Boolean historyTrim() throws Exception {
        return success(call("history.trim"));
    }

    public Boolean sbRestart() throws Exception {
        return success(call("sb.restart"));
    }

    public Episode episode(String tvdbid, String season, String episode, boolean fullPath) throws Exception {
        Episode ep = new Episode(data("episode", "tvdbid", tvdbid, "season", season, "episode", episode,
                "full_path", fullPath ? "1" : "0").getAsJsonObject());
        ep.episode = episode;
        ep.season = Integer.parseInt(season);
        return ep;
    }

    public Boolean episodeSearch(String tvdbid, String season, String episode) throws Exception {
        return success(call("episode.search", "tvdbid", tvdbid, "season", season, "episode", episode));
    }

    /** A null episode sets the status of the whole season. */
    public Boolean episodeSetStatus(String tvdbid, String season, String episode, Episode.StatusEnum status) throws Exception {
        return success(call("episode.setstatus", "tvdbid", tvdbid, "season", season, "episode", episode, "status", status.toJson()));
    }

    public Boolean episodeSetStatus(String tvdbid, List<SeasonEpisodePair> episodes, Episode.StatusEnum status) throws Exception {
        boolean all = true;
        for (SeasonEpisodePair pair : episodes)
            all &= episodeSetStatus(tvdbid, String.valueOf(pair.season), String.valueOf(pair.episode), status);
        return all;
    }

    public Boolean showPause(String tvdbid, Boolean pause) throws Exception {
        return success(call("show.pause", "tvdbid", tvdbid, "pause", pause ? "1" : "0"));
    }

    public Boolean showDelete(String tvdbid) throws Exception {
        return success(call("show.delete", "tvdbid", tvdbid));
    }

    public Boolean showUpdate(String tvdbid) throws Exception {
        return success(call("show.update", "tvdbid", tvdbid));
    }

    public Boolean showSetQuality(String tvdbid, EnumSet<Show.QualityEnum> initial, EnumSet<Show.QualityEnum> archive) throws Exception {
        return success(call("show.setquality", "tvdbid", tvdbid, "initial", join(initial), "archive", join(archive)));
    }

    public SearchResults sbSearchTvDb(String name, LanguageEnum language) throws Exception {
        return new SearchResults(data("sb.searchtvdb", "name", name, "lang", language.abbrev).getAsJsonObject());
    }

    public OptionsJson sbGetDefaults() throws Exception {
        JsonObject o = data("sb.getdefaults").getAsJsonObject();
        OptionsJson options = new OptionsJson();
        options.initial = strings(o.get("initial"));
        options.archive = strings(o.get("archive"));
        return options;
    }

    public ArrayList<RootDirJson> sbGetRootDirs() throws Exception {
        ArrayList<RootDirJson> dirs = new ArrayList<RootDirJson>();
        for (JsonElement e : data("sb.getrootdirs").getAsJsonArray()) {
            RootDirJson dir = new RootDirJson();
            dir.location = str(e.getAsJsonObject(), "location");
            dirs.add(dir);
        }
        return dirs;
    }

    public boolean showAddNew(String tvdbid, String location, LanguageEnum language, Boolean seasonFolders,
            Episode.StatusEnum status, EnumSet<Show.QualityEnum> initial, EnumSet<Show.QualityEnum> archive) throws Exception {
        return success(call("show.addnew", "tvdbid", tvdbid, "location", location, "lang", language == null ? null : language.abbrev,
                "flatten_folders", seasonFolders == null ? null : seasonFolders ? "0" : "1",
                "status", status == null ? null : status.toJson(), "initial", join(initial), "archive", join(archive)));
    }

    private String url(String cmd, String... params) throws Exception {
        StringBuilder sb = new StringBuilder(apiUrl).append("?cmd=").append(cmd);
        for (int i = 0; i + 1 < params.length; i += 2)
            if (params[i + 1] != null)
                sb.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        return sb.toString();
    }

    /** Answers with result success or failure come back; denied, error and fatal ones throw. */
    private JsonObject call(String cmd, String... params) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url(cmd, params)).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(120000);
        if (auth != null)
            conn.setRequestProperty("Authorization", auth);
        try {
            int code = conn.getResponseCode();
            if (code != 200)
                throw new Exception("Sick Beard answered HTTP " + code + " " + conn.getResponseMessage());
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            in.close();
            JsonElement json;
            try {
                json = new JsonParser().parse(out.toString("UTF-8"));
            } catch (RuntimeException e) {
                json = null;
            }
            if (json == null || !json.isJsonObject())
                throw new Exception("Sick Beard sent an answer that is not JSON");
            JsonObject o = json.getAsJsonObject();
            String result = str(o, "result");
            String message = str(o, "message");
            if ("success".equals(result) || "failure".equals(result))
                return o;
            if ("denied".equals(result))
                throw new Exception("Sick Beard denied access: check the API key" + (empty(message) ? "" : " (" + message + ")"));
            throw new Exception(empty(message) ? "Sick Beard answered: " + result : message);
        } finally {
            conn.disconnect();
        }
    }

    private JsonElement data(String cmd, String... params) throws Exception {
        JsonObject o = call(cmd, params);
        if (!success(o))
            throw new Exception(empty(str(o, "message")) ? "Sick Beard could not run " + cmd : str(o, "message"));
        return o.get("data");
    }

    private static boolean success(JsonObject o) {
        return "success".equals(str(o, "result"));
    }

    private static boolean empty(String s) {
        return s == null || s.length() == 0;
    }

    private static String join(EnumSet<Show.QualityEnum> set) {
        if (set == null || set.isEmpty())
            return null;
        StringBuilder sb = new StringBuilder();
        for (Show.QualityEnum q : set)
            sb.append(sb.length() > 0 ? "|" : "").append(q.toJson());
        return sb.toString();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    static int num(JsonObject o, String key) {
        try {
            return Integer.parseInt(str(o, key));
        } catch (Exception e) {
            return 0;
        }
    }

    static ArrayList<String> strings(JsonElement e) {
        ArrayList<String> list = new ArrayList<String>();
        if (e != null && e.isJsonArray())
            for (JsonElement s : (JsonArray) e)
                list.add(s.getAsString());
        return list;
    }
}
