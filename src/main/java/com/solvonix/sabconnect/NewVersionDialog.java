/*
 * Offers an app update in an activity whose only visible part is a dialog. Choosing update starts
 * AppUpdater's download once write access to external storage is granted, asking for it through
 * Permiso when it is missing; the other two buttons and a cancel close the activity. Permiso must
 * hold the current activity, so it is registered in onCreate and again in onResume, and permission
 * results are forwarded to it.
 */
package com.solvonix.sabconnect;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.greysonparrelli.permiso.Permiso;
import com.solvonix.sabconnect.helpers.AppUpdater;

public class NewVersionDialog extends Activity {
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    // The theme is applied before super.onCreate so the window is created with it.
    setTheme(R.style.AppThemeNoActionBar);
    super.onCreate(savedInstanceState);

    Permiso.getInstance().setActivity(this);

    ShowAddDialog();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Without this forwarding Permiso never learns the outcome, and the callback in
    // RequestPermissions would not run.
    Permiso.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Re-registering on resume keeps Permiso pointed at this instance when control comes back to
    // it, for example after the system permission prompt.
    Permiso.getInstance().setActivity(this);
  }
  /**
   * Asks for external storage write access and starts the download only when it is granted. A
   * denial explains why the update cannot proceed and closes the activity.
   */
  public void RequestPermissions() {
    final NewVersionDialog cpam = this;
    Permiso.getInstance().requestPermissions(new Permiso.IOnPermissionResult() {
      @Override
      public void onPermissionResult(Permiso.ResultSet resultSet) {
        if(resultSet.areAllPermissionsGranted()) {
          AppUpdater appUpdater = new AppUpdater();
          appUpdater.DownloadLatestVersion(cpam);
        }
        else {
          Toast.makeText(getApplicationContext(), "nzb360 cannot download the update without file write access.", Toast.LENGTH_LONG).show();
          NewVersionDialog.this.finish();
        }
      }

      @Override
      public void onRationaleRequested(Permiso.IOnRationaleProvided callback, String... permissions) {
        // Passes callback along with the explanation dialog so the request can continue once the
        // user has seen why storage access is needed.
        Permiso.getInstance().showRationaleInDialog("Storage Access", "nzb360 needs access to your internal storage to download and apply the new update.", null, callback);
      }
    }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
  }

  /**
   * Checks the permission without prompting the user, so a permission that is already granted
   * skips the request flow.
   */
  private boolean checkWriteExternalPermission()
  {
    String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
    int res = ContextCompat.checkSelfPermission(getApplicationContext(), permission);
    return (res == PackageManager.PERMISSION_GRANTED);
  }

  public void ShowAddDialog() {
    final NewVersionDialog newVersionDialog = this;
    new MaterialDialog.Builder(this)
      .title("New Version Available!")
      .content("There is a new version of nzb360 available.  Would you like to update?")
      .positiveText("UPDATE")
      .negativeText("NOT NOW")
      .neutralText("MORE INFO")
      .positiveColorRes(R.color.ics_blue)
      .contentColorRes(R.color.nzbdrone_lightgray_color)
      .titleColorRes(R.color.nzbdrone_lightgray_color)
      .negativeColorRes(R.color.nzbdrone_lightgray_color)
      .neutralColorRes(R.color.nzbdrone_lightgray_color)
      .backgroundColorRes(R.color.spotify_color)
      .icon(getResources().getDrawable(R.drawable.new_version_icon))
      .callback(new MaterialDialog.ButtonCallback() {
        @Override
        public void onPositive(MaterialDialog dialog) {
          // With access already granted the download starts at once; otherwise RequestPermissions
          // decides whether it starts.
          if (checkWriteExternalPermission()) {
            AppUpdater appUpdater = new AppUpdater();
            appUpdater.DownloadLatestVersion(newVersionDialog);
          } else {
            RequestPermissions();
          }
        }

        @Override
        public void onNegative(MaterialDialog dialog) {
          Toast.makeText(getApplicationContext(), "No worries.  We'll check again soon.", Toast.LENGTH_SHORT).show();
          NewVersionDialog.this.finish();
        }

        @Override
        public void onNeutral(MaterialDialog dialog) {
          // Opens an external browser page with more details, then closes this activity.
          Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://forum.example/forums/viewforum.php?f=3"));
          startActivity(browserIntent);
          NewVersionDialog.this.finish();
        }
      })
      .cancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialog) {
          NewVersionDialog.this.finish();
        }
      })
      .show();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

  }

}
