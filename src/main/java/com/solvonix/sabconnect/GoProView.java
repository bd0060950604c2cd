/*
 * An Activity with a dialog theme that only shows a PRO-required prompt. Choosing upgrade opens
 * UpgradeToProView; declining or cancelling simply closes this activity.
 */
package com.solvonix.sabconnect;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;

public class GoProView extends Activity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// setTheme must run before super.onCreate so the dialog theme applies when the window is
		// created.
		setTheme(android.R.style.Theme_Holo_Dialog_NoActionBar);
		super.onCreate(savedInstanceState);
		ShowAddDialog();
	}
	
	public void ShowAddDialog() {
        // The activity is captured here so the anonymous button callbacks can finish it.
        final Activity activity = this;
        new MaterialDialog.Builder(this)
                .title("nzb360 PRO Required")
                .content("This feature requires nzb360 PRO.  To help support nzb360 and unlock all features, please consider upgrading your nzb360 experience.")
                .positiveText("UPGRADE TO PRO")
                .negativeText("NOT NOW")
                .positiveColorRes(R.color.ics_blue)
                .contentColorRes(R.color.nzbdrone_lightgray_color)
                .titleColorRes(R.color.nzbdrone_lightgray_color)
                .backgroundColorRes(R.color.spotify_color)
                .negativeColorRes(R.color.nzbdrone_lightgray_color)
                .icon(getResources().getDrawable(R.drawable.getpro_icon))
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        Intent intent = new Intent(getApplicationContext(), UpgradeToProView.class);
                        startActivity(intent);
                        // Finishing after startActivity takes this prompt off the back stack, so
                        // returning from the upgrade screen skips it.
                        activity.finish();
                    }

                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        activity.finish();
                    }
                })
                .cancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // A cancel, such as back or an outside tap, also finishes the activity so
                        // no empty dialog-themed window stays behind.
                        GoProView.this.finish();
                    }
                })
                .show();
	}
}
