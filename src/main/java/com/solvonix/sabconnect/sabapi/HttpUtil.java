/*
 * Plain HTTP GET helper shared by the SABnzbd and Headphones clients. Credentials given in a
 * UrlAndAuth are sent as HTTP basic auth; any connection failure or non-2xx answer surfaces as
 * ServerConnectionException.
 */
package com.solvonix.sabconnect.sabapi;

import android.util.Base64;

import com.solvonix.sabconnect.helpers.UrlAndAuth;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
    private static HttpUtil instance;

    public static synchronized HttpUtil instance() {
        if (instance == null)
            instance = new HttpUtil();
        return instance;
    }

    /** Opens a connection with timeouts and, when a user is given, basic auth. */
    public HttpURLConnection open(String url, UrlAndAuth auth) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        if (auth != null && auth.User != null && auth.User.length() > 0) {
            String token = Base64.encodeToString((auth.User + ":" + auth.Pass).getBytes("UTF-8"), Base64.NO_WRAP);
            conn.setRequestProperty("Authorization", "Basic " + token);
        }
        return conn;
    }

    public String getData(String url, UrlAndAuth auth) throws ServerConnectionException {
        try {
            return read(open(url, auth));
        } catch (IOException | RuntimeException e) { // e.g. an empty host, before the server is set up
            throw new ServerConnectionException(e.getMessage());
        }
    }

    /** Reads the whole answer of a connection as UTF-8 text. */
    public String read(HttpURLConnection conn) throws IOException, ServerConnectionException {
        try {
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300)
                throw new ServerConnectionException("HTTP " + code);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0)
                out.write(buf, 0, n);
            in.close();
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    public static class ServerConnectionException extends Exception {
        public ServerConnectionException(String message) {
            super(message);
        }
    }
}
