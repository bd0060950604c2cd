/*
 * Uploads an NZB file to SABnzbd as a multipart POST (mode=addfile, file field "name").
 */
package com.solvonix.sabconnect.uploadapi;

import com.solvonix.sabconnect.GlobalSettings;
import com.solvonix.sabconnect.helpers.UrlAndAuth;
import com.solvonix.sabconnect.sabapi.HttpUtil;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

public class UploadNZBFileApi {

    /** Returns SABnzbd's answer; throws when the upload fails or SABnzbd refuses it. */
    public String UploadNZB(File file, String port, String apiKey, String category, UrlAndAuth auth) throws Exception {
        String host = auth.URL.replaceFirst("(?i)^https?://", "");
        if (host.endsWith("/"))
            host = host.substring(0, host.length() - 1);
        // The category is form-encoded, so "tv shows" is sent as "tv+shows".
        String url = (GlobalSettings.SABNZBD_USE_SSL ? "https://" : "http://") + host + ":" + port
                + "/api?mode=addfile&output=json&apikey=" + apiKey + "&cat=" + URLEncoder.encode(category, "UTF-8");

        String boundary = "----nzbupload" + System.currentTimeMillis();
        HttpURLConnection conn = HttpUtil.instance().open(url, auth);
        // Must be set before getOutputStream, which HttpURLConnection refuses otherwise.
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream out = conn.getOutputStream();
        // SABnzbd reads the upload from the form field "name". The blank line (\r\n\r\n) ends the
        // part headers, and the file bytes follow directly.
        out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"name\"; filename=\"" + file.getName()
                + "\"\r\nContent-Type: application/x-nzb\r\n\r\n").getBytes("UTF-8"));
        InputStream in = new FileInputStream(file);
        byte[] buf = new byte[8192];
        int n;
        // Copies the file in 8192-byte chunks. read returns -1 at the end of the file, which ends
        // the loop.
        while ((n = in.read(buf)) > 0)
            out.write(buf, 0, n);
        in.close();
        // The CRLF ends the file content, and "--boundary--" closes the multipart body.
        out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
        out.close();

        String response = HttpUtil.instance().read(conn);
        // The body must be JSON, or the JSONObject constructor throws. A missing or false "status"
        // is treated as a refusal, and the raw answer goes into the exception.
        if (!new JSONObject(response).optBoolean("status", false))
            throw new HttpUtil.ServerConnectionException("SABnzbd did not accept the file: " + response);
        return response;
    }
}
