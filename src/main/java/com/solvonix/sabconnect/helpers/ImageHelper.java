/*
 * Configures Glide image loading so that requests to a service carry its Basic auth, and supplies
 * the auth and TLS pieces that the Picasso helpers reuse. Each set*Glide call registers a GlideUrl
 * loader whose AuthFetcher opens the connection itself. On https it applies the trust-all factory
 * and host verifier, then copies the GlideUrl's headers and adds Authorization from AuthFor only
 * if none was given. AuthFor prefers credentials written in the image url; otherwise it uses the
 * service address's credentials, but only for that service's host.
 */
package com.solvonix.sabconnect.helpers;

import android.content.Context;
import android.util.Base64;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.solvonix.sabconnect.GlobalSettings;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

// Glide set up per service: images load with the server's basic auth (from the url or the
// service's address setting) and self-signed https certificates are accepted
public class ImageHelper {

    public static void setSickBeardGlide(Context context) {
        setGlide(context, GlobalSettings.SICKBEARD_IP_ADDRESS);
    }

    public static void setHeadphonesGlide(Context context) {
        setGlide(context, GlobalSettings.HEADPHONES_IP_ADDRESS);
    }

    public static void setCouchPotatoGlide(Context context) {
        setGlide(context, GlobalSettings.COUCHPOTATO_IP_ADDRESS);
    }

    public static void setSonarrGlide(Context context) {
        setGlide(context, GlobalSettings.NZBDRONE_IP_ADDRESS);
    }

    // A Sonarr image url with the API key header and the server's basic auth; null for no url
    public static GlideUrl GetSonarrGlideUrl(String address, String url) {
        if (url == null || url.length() == 0)
            return null;
        // Prefixing "" turns a null API key into the text "null" instead of a null header value.
        LazyHeaders.Builder headers = new LazyHeaders.Builder().addHeader("X-Api-Key", "" + GlobalSettings.NZBDRONE_API_KEY);
        String auth = BasicAuth(address);
        // Setting Authorization here makes AuthFetcher skip AuthFor, so these service credentials
        // are used even if the url holds its own.
        if (auth != null)
            headers.addHeader("Authorization", auth);
        return new GlideUrl(url, headers.build());
    }

    /**
     * Registers a loader for GlideUrl to InputStream in place of the one set by an earlier call,
     * so the address from the last set*Glide call serves every later load.
     */
    private static void setGlide(Context context, final String address) {
        Glide.get(context).register(GlideUrl.class, InputStream.class, new ModelLoaderFactory<GlideUrl, InputStream>() {
            @Override
            public ModelLoader<GlideUrl, InputStream> build(Context context, GenericLoaderFactory factories) {
                return new ModelLoader<GlideUrl, InputStream>() {
                    @Override
                    public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
                        return new AuthFetcher(model, address);
                    }
                };
            }

            @Override
            public void teardown() {
            }
        });
    }

    // "Basic ..." for the user and password in a service address ("user:pass@host"), or null
    static String BasicAuth(String address) {
        UrlAndAuth uaa = Helpers.GetUrlAndAuth(address);
        // No user name means no header; otherwise the user and password are joined with ':' and
        // encoded without url-decoding.
        if (uaa.User == null || uaa.User.length() == 0)
            return null;
        return BasicAuth(uaa.User + ":" + uaa.Pass, false);
    }

    private static String BasicAuth(String userInfo, boolean decode) {
        try {
            // Url user info is percent-encoded, so decode first turns "bob%40x:pw" into
            // "bob@x:pw". "bob:pw" becomes "Basic Ym9iOnB3", and NO_WRAP keeps the value on one
            // header line.
            return "Basic " + Base64.encodeToString((decode ? URLDecoder.decode(userInfo, "UTF-8") : userInfo).getBytes("UTF-8"), Base64.NO_WRAP);
        } catch (IOException e) {
            return null;
        }
    }

    // Authorization for an image url: its own user info, else the service's when the host is the service's
    static String AuthFor(URL url, String address) {
        if (url.getUserInfo() != null)
            return BasicAuth(url.getUserInfo(), true);
        String host = Helpers.GetUrlAndAuth(address).URL.replaceFirst("^[a-zA-Z]+://", "").split("[:/]")[0];
        // The host match ignores case; images on any other host get no Authorization from the
        // service address.
        return url.getHost().equalsIgnoreCase(host) ? BasicAuth(address) : null;
    }

    static final HostnameVerifier ANY_HOST = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    };

    private static SSLSocketFactory sTrustAll;

    /**
     * Built once on the first call and then cached. The method is synchronized so concurrent first
     * calls share one factory, and a setup failure surfaces as IllegalStateException.
     */
    static synchronized SSLSocketFactory TrustAllSocketFactory() {
        if (sTrustAll != null)
            return sTrustAll;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[] { new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return new X509Certificate[0];
                }

                public void checkClientTrusted(X509Certificate[] chain, String authType) {
                }

                public void checkServerTrusted(X509Certificate[] chain, String authType) {
                }
            } }, new SecureRandom());
            sTrustAll = sc.getSocketFactory();
            return sTrustAll;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A fetcher for a single load that keeps the connection and stream, so cleanup can release
     * them after Glide has read the stream.
     */
    private static class AuthFetcher implements DataFetcher<InputStream> {
        private final GlideUrl mUrl;
        private final String mAddress;
        private HttpURLConnection mConnection;
        private InputStream mStream;

        AuthFetcher(GlideUrl url, String address) {
            mUrl = url;
            mAddress = address;
        }

        @Override
        public InputStream loadData(Priority priority) throws Exception {
            URL url = mUrl.toURL();
            mConnection = (HttpURLConnection) url.openConnection();
            if (mConnection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) mConnection).setSSLSocketFactory(TrustAllSocketFactory());
                ((HttpsURLConnection) mConnection).setHostnameVerifier(ANY_HOST);
            }
            Map<String, String> headers = mUrl.getHeaders();
            for (Map.Entry<String, String> header : headers.entrySet())
                mConnection.addRequestProperty(header.getKey(), header.getValue());
            // An Authorization header already in the GlideUrl, such as the one GetSonarrGlideUrl
            // adds, is kept; otherwise AuthFor may supply one from the url or the service address.
            String auth = headers.containsKey("Authorization") ? null : AuthFor(url, mAddress);
            if (auth != null)
                mConnection.setRequestProperty("Authorization", auth);
            mConnection.setConnectTimeout(15000);
            mConnection.setReadTimeout(15000);
            int code = mConnection.getResponseCode();
            // Only 2xx codes pass: for 404, 404 / 100 = 4, so the load fails with the code and url
            // in the message and Glide gets no stream.
            if (code / 100 != 2)
                throw new IOException("Image request failed (" + code + "): " + mUrl.toStringUrl());
            mStream = mConnection.getInputStream();
            return mStream;
        }

        @Override
        public void cleanup() {
            // The stream is closed before disconnecting, and a close error is ignored so
            // disconnect still runs.
            try {
                if (mStream != null)
                    mStream.close();
            } catch (IOException ignored) {
            }
            if (mConnection != null)
                mConnection.disconnect();
        }

        @Override
        public String getId() {
            // Glide caches by this key, so identical urls share a cache entry.
            return mUrl.getCacheKey();
        }

        @Override
        public void cancel() {
        }
    }
}
