package com.solvonix.sabconnect;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.Callable;

import com.loopj.android.http.AsyncHttpClient;
import com.solvonix.sabconnect.newznabapi.NewznabItem;
import com.solvonix.sabconnect.nzbdroneapi.NzbDroneAPI;

import org.apache.http.client.protocol.RequestProxyAuthentication;
import org.apache.http.impl.client.DefaultHttpClient;

import org.robolectric.shadows.ShadowToast;

/** Shared by the tests: settings as the preference screens store them, and waiting for answers. */
public final class TestSupport {
    private TestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Stores key/value pairs in the current (default) server's settings and reloads GlobalSettings. */
    public static void settings(Object... keysAndValues) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context()).edit();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            if (value instanceof Boolean) {
                editor.putBoolean(key, (Boolean) value);
            } else {
                editor.putString(key, String.valueOf(value));
            }
        }
        editor.commit();
        GlobalSettings.RefreshSettings(context());
    }

    /** Runs the main looper until the condition holds (background threads answer meanwhile); fails after 15 s. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("condition not met in time");
                }
                Thread.sleep(25);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The activity the given one started last (its intent), or null. */
    public static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Waits for the licence check's answer (the maker's stand-in refuses at once), so that it reaches no later test. */
    public static void waitForLicenceAnswer() {
        waitFor(() -> context().getSharedPreferences("nzb360prefs", 0).contains("licensing_ispro_cache"));
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A 1 MB TV search result, as the offline queue takes it from the search screen. */
    public static NewznabItem searchItem(String title) {
        NewznabItem item = new NewznabItem();
        item.Title = title;
        item.Link = "http://indexer.invalid/get/" + title + ".nzb";
        item.Category = "5030";
        item.Size = "1048576";
        item.PubDate = new Date();
        return item;
    }

    /**
     * loopj shares one HttpContext among its requests, and HttpClient's proxy-authentication and
     * user-token steps read the connection from it: a Sonarr request could fail at random on another's
     * released connection ("Connection has been shut down"). Without those two steps (no proxy, no user
     * token here) the screens' parallel loads stay apart.
     */
    public static void keepSonarrRequestsApart() throws Exception {
        Field client = NzbDroneAPI.class.getDeclaredField("client");
        client.setAccessible(true);
        DefaultHttpClient http = (DefaultHttpClient) ((AsyncHttpClient) client.get(null)).getHttpClient();
        http.setUserTokenHandler(context -> null);
        http.removeRequestInterceptorByClass(RequestProxyAuthentication.class);
    }
}
