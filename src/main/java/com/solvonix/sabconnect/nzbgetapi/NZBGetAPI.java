/*
 * Builds JSON-RPC requests from a method name and arguments, posts them to an address and
 * credentials read from GlobalSettings on each call, and converts the answer through ToJava. One
 * shared instance is handed out, but the cancel flag and the open-connection set are static, so
 * CancelAllConnections reaches every request in flight. UploadNZB wraps a file as Base64 and goes
 * through callMethod, and the static state helpers classify rows of list answers by Status or, on
 * older servers, by size and result fields.
 */
package com.solvonix.sabconnect.nzbgetapi;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.solvonix.sabconnect.GlobalSettings;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Client of NZBGet's JSON-RPC API (POST to /jsonrpc, HTTP basic auth). Answers come back as
 * HashMap<String, Object> (structs), Object[] (arrays), Long (integers), Double, Boolean or String;
 * null when the call failed.
 */
public class NZBGetAPI {

    public enum ItemState { PAUSED, DOWNLOADING, POST, QUEUED, UNKNOWN }

    public enum ItemHistoryState { SUCCESS, FAILURE, WARNING, UNKNOWN, DELETED }

    private static NZBGetAPI instance;
    /**
     * volatile, so a cancel set on one thread is seen by requests on other threads without
     * locking.
     */
    private static volatile boolean cancelled = false;
    /**
     * Guarded by its own monitor; it holds each connection from just before its body is sent until
     * its finally block, so CancelAllConnections can disconnect it mid-request.
     */
    private static final Set<HttpURLConnection> openConnections = new HashSet<HttpURLConnection>();
    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

    /**
     * Also clears the cancel flag, so fetching the instance again after CancelAllConnections lets
     * calls run; the context is unused.
     */
    public static synchronized NZBGetAPI getInstance(Context context) {
        if (instance == null)
            instance = new NZBGetAPI();
        cancelled = false;
        return instance;
    }

    /** Aborts every request under way; calls through a held instance fail until ResumeConnections. */
    public static void CancelAllConnections() {
        // Set before disconnecting, so a request whose read finishes in between still returns null
        // at the final cancelled check.
        cancelled = true;
        synchronized (openConnections) {
            for (HttpURLConnection c : openConnections)
                c.disconnect();
            openConnections.clear();
        }
    }

    public static void ResumeConnections() {
        cancelled = false;
    }

    public Object callMethod(Context context, String method, Object... args) {
        if (cancelled)
            return null;
        Map<String, Object> request = new LinkedHashMap<String, Object>();
        request.put("version", "1.1");
        request.put("method", method);
        // The map holds the args array itself, so decoding args[2] after this put still changes
        // the params that get serialized.
        request.put("params", args == null ? new Object[0] : args);
        HttpURLConnection conn = null;
        try {
            // editqueue's callers hand its text (name, category) URL-encoded: the JSON body carries it plain
            if (method.equals("editqueue") && args.length > 2 && args[2] instanceof String)
                args[2] = URLDecoder.decode((String) args[2], "UTF-8");
            conn = (HttpURLConnection) new URL(GetURL()).openConnection();
            if (conn instanceof HttpsURLConnection)
                TrustAll((HttpsURLConnection) conn);
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            // The header is sent only when a username or password is set; NO_WRAP keeps the Base64
            // on one line, since a line break would split the header.
            if (GlobalSettings.NZBGET_USERNAME.length() > 0 || GlobalSettings.NZBGET_PASSWORD.length() > 0) {
                String auth = GlobalSettings.NZBGET_USERNAME + ":" + GlobalSettings.NZBGET_PASSWORD;
                conn.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(auth.getBytes("UTF-8"), Base64.NO_WRAP));
            }
            synchronized (openConnections) {
                openConnections.add(conn);
            }
            OutputStream out = conn.getOutputStream();
            out.write(gson.toJson(request).getBytes("UTF-8"));
            out.close();
            // Any status but 200, such as a 401 from wrong credentials, is logged and returned as
            // null.
            if (conn.getResponseCode() != 200) {
                Log.e("NZBGetAPI", method + ": HTTP " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            // A body that is not a JSON object makes getAsJsonObject throw, and the catch below
            // turns that into null.
            JsonObject response = new JsonParser().parse(new InputStreamReader(in, "UTF-8")).getAsJsonObject();
            in.close();
            if (response.has("error") && !response.get("error").isJsonNull()) {
                Log.e("NZBGetAPI", method + ": " + response.get("error"));
                return null;
            }
            // Checked again after the read, so a call cancelled while in flight yields null
            // instead of a late answer.
            return cancelled ? null : ToJava(response.get("result"));
        } catch (Exception e) {
            Log.e("NZBGetAPI", method + ": " + e);
            return null;
        } finally {
            // Runs on every path, the early returns included, so the connection always leaves the
            // open set and is disconnected.
            if (conn != null) {
                synchronized (openConnections) {
                    openConnections.remove(conn);
                }
                conn.disconnect();
            }
        }
    }

    /** Sends a local nzb-file with append(NZBFilename, Category, Priority, AddToTop, Content). */
    public Boolean UploadNZB(Context context, String method, String nzbFilename, String category, int priority, boolean addToTop, String filePath) {
        try {
            InputStream in = new FileInputStream(filePath);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                bytes.write(buf, 0, n);
            in.close();
            // The file is held in memory twice, as bytes and as Base64 text about 4/3 as long; a
            // 300 KB file becomes 400 KB of text.
            String content = Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
            Object result = callMethod(context, method, nzbFilename, category, priority, addToTop, content);
            // A Long answer counts as success only above 0, so 0 gives false; a Boolean is
            // returned as is, and null or any other type gives false.
            if (result instanceof Long)
                return (Long) result > 0;
            return Boolean.TRUE.equals(result);
        } catch (Exception e) {
            Log.e("NZBGetAPI", "UploadNZB: " + e);
            return false;
        }
    }

    /** State of a listgroups row. */
    public static ItemState GetItemState(HashMap<String, Object> item) {
        Object status = item.get("Status");
        // Missing fields read as 0 through GetLong, so without Status a row is PAUSED when
        // PausedSizeMB is positive and at least RemainingSizeMB (500 and 500 gives PAUSED, 200 and
        // 500 does not), else DOWNLOADING when ActiveDownloads is above 0, else QUEUED.
        if (status == null) {
            // servers before v13 have no Status field
            if (GetLong(item, "PausedSizeMB") > 0 && GetLong(item, "PausedSizeMB") >= GetLong(item, "RemainingSizeMB"))
                return ItemState.PAUSED;
            return GetLong(item, "ActiveDownloads") > 0 ? ItemState.DOWNLOADING : ItemState.QUEUED;
        }
        String s = status.toString();
        if (s.equals("QUEUED"))
            return ItemState.QUEUED;
        if (s.equals("PAUSED"))
            return ItemState.PAUSED;
        if (s.equals("DOWNLOADING"))
            return ItemState.DOWNLOADING;
        // All post-processing states, meaning any PP_ prefix and the named verify, repair, unpack,
        // move and script steps, collapse to POST.
        if (s.startsWith("PP_") || s.equals("LOADING_PARS") || s.startsWith("VERIFYING") || s.equals("REPAIRING")
                || s.equals("RENAMING") || s.equals("UNPACKING") || s.equals("MOVING") || s.equals("EXECUTING_SCRIPT"))
            return ItemState.POST;
        return ItemState.UNKNOWN;
    }

    /** State of a history row from its Status field (DELETED/... counts as a failure). */
    public static ItemHistoryState GetItemHistoryState(HashMap<String, Object> item) {
        // A missing Status becomes the text "null", which matches no prefix and gives UNKNOWN;
        // prefix matching also accepts suffixed values of the form SUCCESS/x.
        String s = String.valueOf(item.get("Status"));
        if (s.startsWith("SUCCESS"))
            return ItemHistoryState.SUCCESS;
        if (s.startsWith("WARNING"))
            return ItemHistoryState.WARNING;
        // Unlike GetOldItemHistoryState, this method never returns DELETED.
        if (s.startsWith("FAILURE") || s.startsWith("DELETED"))
            return ItemHistoryState.FAILURE;
        return ItemHistoryState.UNKNOWN;
    }

    /** State of a history row from the separate par/unpack/move/script/delete results (servers without Status). */
    public static ItemHistoryState GetOldItemHistoryState(HashMap<String, Object> item) {
        // Checked first, so a deleted row reports DELETED whatever its other results say; a
        // missing DeleteStatus counts like NONE.
        Object deleted = item.get("DeleteStatus");
        if (deleted != null && !deleted.equals("NONE"))
            return ItemHistoryState.DELETED;
        // One FAILURE outweighs any SUCCESS, so ParStatus SUCCESS with UnpackStatus FAILURE gives
        // FAILURE; MoveStatus can signal failure but never success.
        if ("FAILURE".equals(item.get("ParStatus")) || "FAILURE".equals(item.get("UnpackStatus"))
                || "FAILURE".equals(item.get("MoveStatus")) || "FAILURE".equals(item.get("ScriptStatus")))
            return ItemHistoryState.FAILURE;
        if ("SUCCESS".equals(item.get("ParStatus")) || "SUCCESS".equals(item.get("UnpackStatus"))
                || "SUCCESS".equals(item.get("ScriptStatus")))
            return ItemHistoryState.SUCCESS;
        return ItemHistoryState.UNKNOWN;
    }

    /**
     * Missing keys and non-numbers give 0, and a Double from ToJava is truncated toward zero.
     */
    private static long GetLong(HashMap<String, Object> item, String key) {
        Object o = item.get(key);
        return o instanceof Number ? ((Number) o).longValue() : 0;
    }

    private static String GetURL() {
        String host = GlobalSettings.NZBGET_IP_ADDRESS.trim();
        if (host.toLowerCase().startsWith("http://"))
            host = host.substring(7);
        else if (host.toLowerCase().startsWith("https://"))
            host = host.substring(8);
        while (host.endsWith("/"))
            host = host.substring(0, host.length() - 1);
        String port = GlobalSettings.NZBGET_PORT.trim();
        return (GlobalSettings.NZBGET_USE_SSL ? "https://" : "http://") + host
                + (port.length() > 0 ? ":" + port : "") + "/jsonrpc";
    }

    private static Object ToJava(JsonElement e) {
        if (e == null || e.isJsonNull())
            return null;
        if (e.isJsonObject()) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            for (Map.Entry<String, JsonElement> entry : e.getAsJsonObject().entrySet())
                map.put(entry.getKey(), ToJava(entry.getValue()));
            return map;
        }
        if (e.isJsonArray()) {
            JsonArray array = e.getAsJsonArray();
            Object[] result = new Object[array.size()];
            for (int i = 0; i < result.length; i++)
                result[i] = ToJava(array.get(i));
            return result;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean())
            return p.getAsBoolean();
        if (p.isNumber()) {
            // The kind is decided from the literal text: 5 gives Long 5, while 5.0 or 1e3 gives
            // Double.
            String s = p.getAsString();
            if (s.contains(".") || s.contains("e") || s.contains("E"))
                return p.getAsDouble();
            return p.getAsLong();
        }
        return p.getAsString();
    }

    // NZBGet's own HTTPS port usually has a self-signed certificate
    private static void TrustAll(HttpsURLConnection conn) throws Exception {
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, new TrustManager[] { new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {}
            public void checkServerTrusted(X509Certificate[] chain, String authType) {}
            public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
        } }, null);
        conn.setSSLSocketFactory(sc.getSocketFactory());
        conn.setHostnameVerifier(new HostnameVerifier() {
            public boolean verify(String hostname, SSLSession session) { return true; }
        });
    }
}
