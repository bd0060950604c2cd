/*
 * Image downloader for Universal Image Loader that adds authentication to image requests.
 * createConnection, used by the base class's normal path, adds a Basic Authorization header from
 * the URL's user info and an X-Api-Key header. When GlobalSettings.NZBDRONE_USE_SSL is set,
 * getStreamFromNetwork builds the connection itself instead. It takes credentials from
 * Helpers.GetUrlAndAuth on the configured server address rather than from the image URL.
 */
package com.solvonix.sabconnect.helpers;

import android.content.Context;
import android.util.Base64;

import com.solvonix.sabconnect.GlobalSettings;
import com.nostra13.universalimageloader.core.assist.FlushedInputStream;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class AuthImageDownloader extends BaseImageDownloader {

    public AuthImageDownloader(Context context) {
        super(context);
    }

    @Override
    protected HttpURLConnection createConnection(String url, Object extra) throws IOException {
        // The extra argument is not passed on; null is given to the base class instead.
        HttpURLConnection conn = super.createConnection(url, null);
        String creds = conn.getURL().getUserInfo();
        if (creds != null) {
            String auth = "Basic "
                    + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP);
            conn.setRequestProperty("Authorization", auth);
        }

        conn.setRequestProperty("X-Api-Key", GlobalSettings.NZBDRONE_API_KEY);
        return conn;
    }

    final static HostnameVerifier DO_NOT_VERIFY= new HostnameVerifier() {
            public boolean verify(String hostname, SSLSession session)
            {
                return true;
            }
        };

    @SuppressWarnings("deprecation")
    @Override
    protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
        // When SSL is off, the base class handles the request, which goes through createConnection
        // above.
        if(!GlobalSettings.NZBDRONE_USE_SSL)
            return super.getStreamFromNetwork(imageUri, extra);

        HttpURLConnection conn = null;

        URL url = null;
        try {
            url = new URL(imageUri);
        }
        catch (MalformedURLException mu) { }

        // Chooses the branch from the URI's scheme prefix.
        Scheme scheme = Scheme.ofUri(imageUri);
        if(scheme == Scheme.HTTPS) {
            trustAllHosts();
            HttpsURLConnection https = (HttpsURLConnection)url.openConnection();

            UrlAndAuth uaa = Helpers.GetUrlAndAuth(GlobalSettings.NZBDRONE_IP_ADDRESS);
            // The header is added only when both user and password are present.
            if(uaa != null && uaa.User != null && uaa.Pass != null) {
                String up = uaa.User + ":" + uaa.Pass;
                String auth = "Basic " + Base64.encodeToString(up.getBytes(), Base64.NO_WRAP);
                https.setRequestProperty("Authorization", auth);
            }
            https.setRequestProperty("X-Api-Key", GlobalSettings.NZBDRONE_API_KEY);

            https.setHostnameVerifier(DO_NOT_VERIFY);
            conn = https;
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.connect();
        }
        else {
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();

            UrlAndAuth uaa = Helpers.GetUrlAndAuth(GlobalSettings.NZBDRONE_IP_ADDRESS);
            if(uaa != null && uaa.User != null && uaa.Pass != null) {
                String up = uaa.User + ":" + uaa.Pass;
                String auth = "Basic " + Base64.encodeToString(up.getBytes(), Base64.NO_WRAP);
                httpURLConnection.setRequestProperty("Authorization", auth);
            }

            conn = httpURLConnection;
        }

        // In the plain HTTP branch the timeouts take effect here, before getInputStream opens the
        // connection.
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);

        // Buffers the response and wraps it in the library's FlushedInputStream before handing it
        // to the decoder.
        return new FlushedInputStream(new BufferedInputStream(conn.getInputStream()));
    }

    private static void trustAllHosts() {
        // Create a trust manager that does not validate certificate chains
        TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
            public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                return new java.security.cert.X509Certificate[] {};
            }

            public void checkClientTrusted(X509Certificate[] chain,
                                           String authType) throws CertificateException {
            }

            public void checkServerTrusted(X509Certificate[] chain,
                                           String authType) throws CertificateException {
            }
        } };

        // Install the all-trusting trust manager
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection
                    .setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
