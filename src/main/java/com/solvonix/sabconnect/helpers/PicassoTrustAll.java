/*
 * Lazily builds one shared Picasso whose OkHttp client uses ImageHelper's trust-all socket factory
 * and any-host verifier, with no auth headers added.
 */
package com.solvonix.sabconnect.helpers;

import android.content.Context;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.picasso.OkHttpDownloader;
import com.squareup.picasso.Picasso;

// One Picasso whose downloader accepts any TLS certificate and host name (indexers' cover images)
public class PicassoTrustAll {
    private static Picasso instance;

    public static synchronized Picasso getInstance(Context context) {
        if (instance == null) {
            OkHttpClient client = new OkHttpClient();
            client.setSslSocketFactory(ImageHelper.TrustAllSocketFactory());
            client.setHostnameVerifier(ImageHelper.ANY_HOST);
            // Holding the application context rather than the caller's keeps this long-lived
            // instance from holding on to an activity.
            instance = new Picasso.Builder(context.getApplicationContext()).downloader(new OkHttpDownloader(client)).build();
        }
        return instance;
    }
}
