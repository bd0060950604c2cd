/*
 * Keeps two Picasso loaders, built lazily, for getSonarrImageLoader and getSickbeardImageLoader.
 * Each runs on an OkHttp client that accepts any certificate and host name. An interceptor
 * rewrites every request: the Sonarr loader adds the X-Api-Key header, and both add Basic auth
 * from ImageHelper.AuthFor when the url or the service host calls for it.
 */
package com.solvonix.sabconnect.helpers;

import android.content.Context;

import com.solvonix.sabconnect.GlobalSettings;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

import java.io.IOException;

// Picasso instances whose requests carry the server's auth (and Sonarr's API key); https with
// self-signed certificates is accepted
public class PicassoHelper {
    private static Picasso sonarrPicasso;
    private static Picasso sickbeardPicasso;

    /**
     * Synchronized so that two threads cannot each build a loader; only the first caller's
     * application context is kept.
     */
    public static synchronized Picasso getSonarrImageLoader(Context context) {
        if (sonarrPicasso == null)
            sonarrPicasso = build(context, true);
        return sonarrPicasso;
    }

    public static synchronized Picasso getSickbeardImageLoader(Context context) {
        if (sickbeardPicasso == null)
            sickbeardPicasso = build(context, false);
        return sickbeardPicasso;
    }

    private static Picasso build(Context context, final boolean sonarr) {
        OkHttpClient client = new OkHttpClient();
        client.setSslSocketFactory(ImageHelper.TrustAllSocketFactory());
        client.setHostnameVerifier(ImageHelper.ANY_HOST);
        client.interceptors().add(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                Request.Builder builder = request.newBuilder();
                if (sonarr)
                    builder.header("X-Api-Key", "" + GlobalSettings.NZBDRONE_API_KEY);
                // The address is read on each request, so a later change to the settings address
                // applies without rebuilding the client.
                String auth = ImageHelper.AuthFor(request.url(), sonarr ? GlobalSettings.NZBDRONE_IP_ADDRESS : GlobalSettings.SICKBEARD_IP_ADDRESS);
                if (auth != null)
                    builder.header("Authorization", auth);
                return chain.proceed(builder.build());
            }
        });
        return new Picasso.Builder(context.getApplicationContext()).downloader(new OkHttpDownloader(client)).build();
    }
}
