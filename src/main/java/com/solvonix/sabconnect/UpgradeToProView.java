/*
 * Shows the upgrade screen without a title bar and refreshes the licence state when it opens. The
 * buy button only shows a message and starts no purchase.
 */
package com.solvonix.sabconnect;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.solvonix.sabconnect.helpers.NZB360LicenseAPI;

public class UpgradeToProView extends Activity {
	private String accountID="";
	private String mPrice="";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The no-title feature has to be requested before the content view is set, otherwise
		// Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade_to_pro_view);
		
		NZB360LicenseAPI.UpdateLicense(false,this);
	}

	public void onBuyPressed(View pressed)
	{
		Toast.makeText(getApplicationContext(),"PRO upgrades are not needed at this time.",Toast.LENGTH_LONG).show();
	}
}
