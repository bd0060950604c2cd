/*
 * Wraps CouchPotato's HTTP API in methods that each send one GET command and map the JSON answer.
 * The constructor normalizes the address into a base URL ending in the API key and builds the
 * credential and HTTP client once. call adds the query parameters and authorization and turns a
 * non-2xx answer into an IOException; callJson also requires a JSON object, and callSuccess also
 * rejects "success": false. List results pass through list, which yields an empty list when the
 * key is missing, and Gson decodes with a Movie adapter that reads a boolean in place of a movie
 * as null.
 */
package com.solvonix.sabconnect.cp.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.squareup.okhttp.Credentials;
import com.squareup.okhttp.HttpUrl;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Client of the CouchPotato API: GET http(s)://host:port[/dir]/api/&lt;apikey&gt;/&lt;command&gt;?params,
 * answered in JSON. Every call blocks; failures are thrown as IOException with a readable message.
 */
public class CouchPotato {

    /** The page a movie is removed from (movie.delete delete_from). */
    public enum PageEnum {
        /**
         * Each constant carries the exact string sent as delete_from; name() is never used in the
         * request.
         */
        WANTED("wanted"), ALL("all");

        private final String value;

        PageEnum(String value) {
            this.value = value;
        }
    }

    // movie.search answers in_wanted / in_library with false when the movie is not in the library.
    private static final Gson gson = new GsonBuilder().registerTypeAdapterFactory(new TypeAdapterFactory() {
        @Override
        public <T> TypeAdapter<T> create(Gson gson, TypeToken<T> type) {
            // Only Movie is wrapped; for every other type the factory returns null, so Gson uses
            // its normal adapter.
            if (type.getRawType() != Movie.class) return null;
            // getDelegateAdapter skips this factory, so the delegate is Gson's own Movie adapter
            // and reading never loops back here.
            final TypeAdapter<T> delegate = gson.getDelegateAdapter(this, type);
            return new TypeAdapter<T>() {
                @Override
                public void write(JsonWriter out, T value) throws IOException {
                    delegate.write(out, value);
                }

                @Override
                public T read(JsonReader in) throws IOException {
                    // A boolean where a Movie is expected, as in "in_wanted": false, is consumed
                    // and read as null; anything else, including a JSON null, goes to the normal
                    // adapter.
                    if (in.peek() == JsonToken.BOOLEAN) {
                        in.nextBoolean();
                        return null;
                    }
                    return delegate.read(in);
                }
            };
        }
    }).create();

    /**
     * It ends with "/", so a command such as movie.list is appended directly.
     */
    private final String baseUrl;
    /**
     * A ready-made Basic Authorization header value, or null when no user name was given.
     */
    private final String credential;
    private final OkHttpClient client = new OkHttpClient();

    public CouchPotato(boolean useSsl, String host, int port, String dir, String apiKey, String user, String pass) {
        String h = host == null ? "" : host.trim().replaceFirst("(?i)^https?://", "").replaceAll("/+$", "");
        // Leading and trailing slashes are removed and inner ones kept: "/cp/web/" becomes
        // "cp/web".
        String d = dir == null ? "" : dir.trim().replaceAll("^/+|/+$", "");
        baseUrl = (useSsl ? "https://" : "http://") + h + ":" + port + (d.length() > 0 ? "/" + d : "") + "/api/" + apiKey + "/";
        // An empty host is rejected explicitly; otherwise a base that HttpUrl.parse cannot read,
        // for example with a port outside 1 to 65535, stops construction before any request.
        if (h.length() == 0 || HttpUrl.parse(baseUrl) == null)
            throw new IllegalArgumentException("Invalid CouchPotato address: " + baseUrl);
        // With a user name, a null password is sent as empty; an empty user name sends no header
        // at all, whatever the password.
        credential = user != null && user.length() > 0 ? Credentials.basic(user, pass == null ? "" : pass) : null;
        client.setConnectTimeout(15, TimeUnit.SECONDS);
        client.setReadTimeout(60, TimeUnit.SECONDS);
        if (useSsl) trustAll();
    }

    // Home servers mostly use self-signed certificates.
    private void trustAll() {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] { new X509TrustManager() {
                @Override public void checkClientTrusted(X509Certificate[] chain, String authType) { }
                @Override public void checkServerTrusted(X509Certificate[] chain, String authType) { }
                @Override public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
            } }, new java.security.SecureRandom());
            client.setSslSocketFactory(context.getSocketFactory());
            client.setHostnameVerifier(new HostnameVerifier() {
                @Override public boolean verify(String hostname, SSLSession session) { return true; }
            });
        } catch (Exception e) {
            // keep the platform's checks
        }
    }

    /** Sends a command with name/value pairs (null values left out) and returns the body. */
    private String call(String command, String... params) throws IOException {
        // The base was already parsed in the constructor, so appending a plain command name gives
        // a URL that parses.
        HttpUrl.Builder url = HttpUrl.parse(baseUrl + command).newBuilder();
        // Arguments are read as name/value pairs: a trailing name without a value is ignored, and
        // a pair with a null value is left out, so optional filters can be passed as null.
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] != null) url.addQueryParameter(params[i], params[i + 1]);
        }
        Request.Builder request = new Request.Builder().url(url.build());
        // The Basic credential goes on every request when a user is set; the API key travels in
        // the path either way.
        if (credential != null) request.header("Authorization", credential);
        Response response = client.newCall(request.build()).execute();
        // The body is read fully before the status is checked, so the error path below can quote
        // it.
        String body = response.body().string();
        if (!response.isSuccessful()) {
            // A wrong API key gives 404 "Wrong API key used".
            String text = body.trim();
            // The body becomes the message only if it is non-empty, shorter than 200 characters
            // and does not start with '<'; an HTML error page falls back to the status line, e.g.
            // "CouchPotato answered 500 Internal Server Error".
            throw new IOException(text.length() > 0 && text.length() < 200 && !text.startsWith("<") ? text : "CouchPotato answered " + response.code() + " " + response.message());
        }
        return body;
    }

    private JsonObject callJson(String command, String... params) throws IOException {
        String body = call(command, params);
        try {
            JsonElement json = new JsonParser().parse(body);
            // A parseable answer that is not an object, such as an array or a bare value, also
            // ends up at the generic error below.
            if (json.isJsonObject()) return json.getAsJsonObject();
        } catch (JsonParseException e) {
            // reported below
        }
        throw new IOException("Unexpected answer from CouchPotato to " + command);
    }

    /** Calls a command and throws when it answers "success": false. */
    private JsonObject callSuccess(String command, String... params) throws IOException {
        JsonObject json = callJson(command, params);
        // Only an explicit primitive that reads as false fails; a missing "success" key or a
        // non-primitive value passes. A string primitive counts as true only for "true" in any
        // letter case, so a numeric 1 also fails.
        if (json.has("success") && json.get("success").isJsonPrimitive() && !json.get("success").getAsBoolean())
            throw new IOException("CouchPotato could not complete " + command);
        return json;
    }

    private static <T> List<T> list(JsonObject json, String key, Type type) {
        JsonElement element = json.get(key);
        // A missing, null or non-array value yields a new empty list, so list results are never
        // null.
        if (element == null || !element.isJsonArray()) return new ArrayList<T>();
        return gson.fromJson(element, type);
    }

    private static String limitOffset(int limit, int offset) {
        // For example, limit 50 and offset 100 give "50,100".
        return limit + "," + offset;
    }

    public List<Movie> movieList(String status, int limit, int offset, String startsWith, String search) throws IOException {
        // A null status, startsWith or search is left out of the query; limit_offset is always
        // sent.
        JsonObject json = callSuccess("movie.list", "status", status, "limit_offset", limitOffset(limit, offset), "starts_with", startsWith, "search", search);
        return list(json, "movies", new TypeToken<List<Movie>>() { }.getType());
    }

    /** Movies shown on CouchPotato's Manage page: done, or with a done release. */
    public List<Movie> movieManageList(int limit, int offset) throws IOException {
        // status_or "1" is sent with the two status filters so that either one suffices, giving
        // the done-or-done-release rule.
        JsonObject json = callSuccess("movie.list", "status", "done", "release_status", "done", "status_or", "1", "limit_offset", limitOffset(limit, offset));
        return list(json, "movies", new TypeToken<List<Movie>>() { }.getType());
    }

    public List<Movie> soonList() throws IOException {
        return list(callSuccess("dashboard.soon"), "movies", new TypeToken<List<Movie>>() { }.getType());
    }

    public Movie movieGet(String id) throws IOException {
        JsonObject json = callSuccess("media.get", "id", id);
        // A missing "media" key makes fromJson return null, which the check below turns into an
        // error; a boolean under that key is read as null by the Movie adapter and fails the same
        // way.
        Movie movie = gson.fromJson(json.get("media"), Movie.class);
        if (movie == null) throw new IOException("Movie not found on CouchPotato");
        return movie;
    }

    public void movieAdd(String profileId, String categoryId, String imdb, String title) throws IOException {
        // Any null argument is left out of the query.
        callSuccess("movie.add", "identifier", imdb, "profile_id", profileId, "category_id", categoryId, "title", title);
    }

    public void movieEdit(String profileId, String categoryId, String id, String title) throws IOException {
        callSuccess("movie.edit", "id", id, "profile_id", profileId, "category_id", categoryId, "default_title", title);
    }

    public void movieDelete(List<String> ids, PageEnum page) throws IOException {
        // The ids are joined with commas into one parameter, so one request deletes them all; an
        // empty list sends an empty id.
        StringBuilder joined = new StringBuilder();
        for (String id : ids) {
            if (joined.length() > 0) joined.append(',');
            joined.append(id);
        }
        callSuccess("movie.delete", "id", joined.toString(), "delete_from", page.value);
    }

    /** Refreshes the movie's info; CouchPotato then searches for its releases. */
    public void movieRefresh(String id) throws IOException {
        callSuccess("movie.refresh", "id", id);
    }

    public SearchResultsJson movieSearch(String query) throws IOException {
        // Uses callJson rather than callSuccess, so an answer with "success": false is decoded
        // instead of thrown.
        return gson.fromJson(callJson("movie.search", "q", query), SearchResultsJson.class);
    }

    /** Looks an IMDb id up; the match carries in_wanted / in_library when already added. */
    public ImdbSearchResultJson movieSearchImdb(String imdb) throws IOException {
        // Sends the same command as movieSearch; only the type Gson decodes into differs.
        return gson.fromJson(callJson("movie.search", "q", imdb), ImdbSearchResultJson.class);
    }

    public void forceAllWantedSearch() throws IOException {
        callSuccess("movie.searcher.full_search");
    }

    public void releaseDownload(String id) throws IOException {
        callSuccess("release.manual_download", "id", id);
    }

    /** Toggles a release between ignored and available. */
    public void releaseIgnore(String id) throws IOException {
        callSuccess("release.ignore", "id", id);
    }

    public void releaseDelete(String id) throws IOException {
        callSuccess("release.delete", "id", id);
    }

    public List<ProfileJson> profileList() throws IOException {
        // The profiles sit under the "list" key here, unlike "movies" or "categories" elsewhere.
        return list(callSuccess("profile.list"), "list", new TypeToken<List<ProfileJson>>() { }.getType());
    }

    public List<Object> qualityList() throws IOException {
        // Qualities stay generic Gson values: objects become maps, arrays lists, and numbers
        // Double.
        return list(callSuccess("quality.list"), "list", new TypeToken<List<Object>>() { }.getType());
    }

    public List<Category> categoryList() throws IOException {
        return list(callSuccess("category.list"), "categories", new TypeToken<List<Category>>() { }.getType());
    }

    /** limitOffset: "" for all, else "limit" or "limit,offset". */
    public List<NotificationJson> notificationList(String limitOffset) throws IOException {
        // A null or empty string is turned into null, which call then leaves out of the query
        // entirely.
        JsonObject json = callSuccess("notification.list", "limit_offset", limitOffset == null || limitOffset.length() == 0 ? null : limitOffset);
        return list(json, "notifications", new TypeToken<List<NotificationJson>>() { }.getType());
    }

    public void renamerScan() throws IOException {
        callSuccess("renamer.scan");
    }

    /** True when CouchPotato answers that it is restarting. */
    public Boolean appRestart() throws IOException {
        // Skips JSON parsing and the success check: any 2xx body containing "restarting" gives
        // true, any other 2xx body false, and an error status throws.
        return call("app.restart").contains("restarting");
    }
}
