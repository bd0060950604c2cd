/*
 * Checks for and installs a newer app build. NewVersionCheck fetches a plain-text version code,
 * compares it with the installed versionCode and opens NewVersionDialog when they differ.
 * DownloadLatestVersion, called with that dialog, writes the APK to a fixed file on external
 * storage while a progress dialog shows the percentage. It then finishes the dialog and starts the
 * package installer on the same path.
 */
package com.solvonix.sabconnect.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.solvonix.sabconnect.NewVersionDialog;
import com.solvonix.sabconnect.R;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.Header;

public class AppUpdater {
    public static void NewVersionCheck(final Context context, final Boolean showNoNewVersionMessage) {
        AsyncHttpClient client = new AsyncHttpClient();
        // The response body must be only an integer version code; the callbacks run when the
        // request completes.
        client.get("http://updates.example/latestversion.html", new TextHttpResponseHandler() {
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                // Runs on network errors and non-success HTTP statuses.
                Toast.makeText(context, "Error checking for update.  Please make sure you have a valid internet connection.", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, String responseString) {
                try {
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                    // Any difference counts as an update, including a server code lower than the
                    // installed one. A body that is not a number makes parseInt throw, which the
                    // catch below turns into the error toast.
                    if (pInfo.versionCode != Integer.parseInt(responseString)) {
                        Log.e("App Updater", "A new version is available!");

                        Intent intent = new Intent(context, NewVersionDialog.class);
                        // Needed because context may not be an Activity, and starting an activity
                        // from a non-Activity context requires a new task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } else {
                        Log.e("App Updater", "No new version available.");
                        if (showNoNewVersionMessage)
                            Toast.makeText(context, "nzb360 is up to date", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, "There was a problem retrieving the update status.  Please make sure you have a valid internet connection.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The progress dialog is determinate with a 0–100 range, matching the percentage computed in
     * onProgressUpdate.
     */
    public void DownloadLatestVersion(final NewVersionDialog context) {
        final MaterialDialog progressDialog = new MaterialDialog.Builder(context)
                .content("Downloading update...")
                .backgroundColorRes(R.color.spotify_color)
                .contentColorRes(android.R.color.white)
                .progress(false, 100, false).show();

        new AsyncTask<Integer, Integer, Object>() {
            @Override
            protected void onPreExecute() {
                final AsyncTask task = this;
                // Cancelling the dialog interrupts the download and closes NewVersionDialog. After
                // cancel, AsyncTask calls onCancelled rather than onPostExecute, so the installer
                // is not launched.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        task.cancel(true);
                        context.finish();
                    }
                });
            }

            @Override
            protected Object doInBackground(Integer... arg0) {
                try {
                    URL url = new URL("http://updates.example/apk/nzb360.apk");
                    HttpURLConnection c = (HttpURLConnection) url.openConnection();
                    c.setRequestMethod("GET");
                    c.setDoOutput(false);
                    c.connect();

                    String PATH = "/sdcard/Download/";
                    File file = new File(PATH);
                    file.mkdirs();
                    File outputFile = new File(file, "nzb360.apk");
                    // Removes any earlier download before the new file is written.
                    if (outputFile.exists())
                        outputFile.delete();
                    FileOutputStream fos = new FileOutputStream(outputFile);
                    try {
                        InputStream is = c.getInputStream();
                        try {
                            // Is -1 when the server sends no length; onProgressUpdate ignores
                            // those updates.
                            int totalSize = c.getContentLength();
                            int downloadedSize = 0;
                            int len1 = 0;
                            byte[] buffer = new byte[1024];
                            // Copies in 1024-byte chunks and reports the bytes so far and the
                            // total after each chunk.
                            while ((len1 = is.read(buffer)) != -1) {
                                fos.write(buffer, 0, len1);
                                downloadedSize += len1;

                                publishProgress(downloadedSize, totalSize);
                            }
                        } finally {
                            is.close();
                        }
                    } finally {
                        fos.close();
                    }
                    // The Boolean result is boxed into Object; onPostExecute casts it back. Any
                    // exception above yields false.
                    return true;

                } catch (Exception e) {
                    Log.e("UpdateAPP", "Update error! " + e.getMessage());
                    return false;
                }
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                super.onProgressUpdate(progress);
                // Skips unknown or zero totals, which would otherwise divide by zero.
                if (progress[1] <= 0)
                    return;
                // Example: 512000 of 2048000 bytes gives 0.25 × 100 = 25, shown as 25 on the bar.
                Double percentage = (progress[0] * 1.0 / progress[1] * 1.0) * 100;
                progressDialog.setProgress(percentage.intValue());
            }

            @Override
            protected void onPostExecute(Object result) {
                progressDialog.dismiss();
                context.finish();
                if((Boolean)result) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Must match the directory and file name written in doInBackground; the MIME
                    // type makes the system open its package installer.
                    intent.setDataAndType(Uri.fromFile(new File("/sdcard/Download/nzb360.apk")), "application/vnd.android.package-archive");
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);
                }
                else
                    Toast.makeText(context, "Error downloading update.  Please try again.", Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }
}
