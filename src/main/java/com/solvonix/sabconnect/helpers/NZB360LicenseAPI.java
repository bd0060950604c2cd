/*
 * Sets GlobalSettings.IS_PRO by checking a license. UpdateLicense reloads settings and clears the
 * flag, then takes one of two paths. If the last check is under 24 hours old, it restores the
 * stored result. Otherwise it MD5-hashes the device's "com.google" account names and asks a
 * license server asynchronously. The response callbacks set the flag and save the outcome to the
 * "nzb360prefs" SharedPreferences, so IS_PRO reads false until the request completes.
 */
package com.solvonix.sabconnect.helpers;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.solvonix.sabconnect.GlobalSettings;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.joda.time.DateTime;
import org.joda.time.Hours;

public class NZB360LicenseAPI {

    /**
     * Same as calling UpdateLicense(true, c), which lets a recent cached result be used.
     */
    public static void UpdateLicense(Context c)
    {
        UpdateLicense(true, c);
    }

    /**
     * IS_PRO is reset to false before any check, so it stays false until the cached value is
     * restored or the server answers. Passing useCache false always makes the network request.
     */
    public static void UpdateLicense(Boolean useCache, final Context c)
    {
        List<String> accountIDs = getAccountId(c);

        GlobalSettings.RefreshSettings(c);

        GlobalSettings.IS_PRO = false;

        // See if we can use the Cache first.
        if (useCache) {
            // Joda counts whole hours, so a check made 23 h 59 min ago still counts as 23 and the
            // stored value is reused without a request.
            DateTime lastCheckDate = new DateTime(GlobalSettings.LICENSING_TIMECHECK);
            DateTime nowDateTime = new DateTime();
            Hours hoursBetween = Hours.hoursBetween(lastCheckDate, nowDateTime);
            if (hoursBetween.getHours()<24)
            {
                GlobalSettings.IS_PRO = GlobalSettings.LICENSING_STORED_ISPRO;
                return;
            }
        }

        // Joins the MD5 hex of each account name with commas. With no accounts, an empty id is
        // still sent.
        String accountString = "";
        for (int i=0;i<accountIDs.size(); i++) {
            if (i>0) accountString +=",";
            accountString += Helpers.MD5(accountIDs.get(i));
        }

        AsyncHttpClient client = new AsyncHttpClient();
        client.get("http://license.example/api/accountstatus.php?accountid=" + accountString,  new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                // Only the exact body "valid" counts as pro; any other body sets false.
                if (responseString.equals("valid")) {
                    GlobalSettings.IS_PRO = true;
                    Log.e("License Check", "Success... PRO? " + GlobalSettings.IS_PRO);
                } else {
                    GlobalSettings.IS_PRO = false;
                    Log.e("License Check", "Sucess... PRO? " + GlobalSettings.IS_PRO);
                }

                // Both "firsttimelaunched" and "licensing_stored_ispro" receive the same result,
                // and "licensing_ispro_cache" receives the MD5 of the current millisecond time.
                SharedPreferences sharedPrefs = c.getSharedPreferences("nzb360prefs", 0);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean("firsttimelaunched", GlobalSettings.IS_PRO);
                editor.putBoolean("licensing_stored_ispro", GlobalSettings.IS_PRO);
                editor.putLong("app_update_check", new Date().getTime());
                editor.putString("licensing_ispro_cache", Helpers.MD5(String.valueOf(new Date().getTime())));
                editor.commit();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // IS_PRO is not touched here and stays false from the earlier reset; the stored
                // values are set to not-pro with a zero "app_update_check".
                SharedPreferences sharedPrefs = c.getSharedPreferences("nzb360prefs",0);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putBoolean("firsttimelaunched", false);
                editor.putBoolean("licensing_stored_ispro", false);
                editor.putLong("app_update_check", 0);
                editor.putString("licensing_ispro_cache", Helpers.MD5(String.valueOf(new Date().getTime())));
                editor.commit();

                Log.e("License Check", "Fail retrieving server response.");
            }
        });
    }

    /**
     * Collects the names of accounts whose type is "com.google", in the order AccountManager
     * returns them; if there are none the list is empty.
     */
    public static List<String> getAccountId(Context c) {
        List<String> accountStrings = new ArrayList<String>();

        AccountManager manager = (AccountManager) c.getSystemService(Context.ACCOUNT_SERVICE);
        Account[] list = manager.getAccounts();

        for (Account account : list) {
            if (account.type.equalsIgnoreCase("com.google")) {
                accountStrings.add(account.name);
            }
        }

        return accountStrings;
    }
}
