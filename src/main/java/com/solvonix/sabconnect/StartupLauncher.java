package com.solvonix.sabconnect;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.solvonix.sabconnect.helpers.AppUpdater;
import com.solvonix.sabconnect.helpers.FontHelper;
import com.solvonix.sabconnect.helpers.NZB360LicenseAPI;

public class StartupLauncher extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.startup_view);

		Handler handler = new Handler();
	    handler.postDelayed(new Runnable() {
	      public void run() 
	      {
	    	DetectFirstLoadAndVersionChange();
	 		
	    	AppUpdater.NewVersionCheck(StartupLauncher.this.getApplicationContext(),false);
	    	NZB360LicenseAPI.UpdateLicense(StartupLauncher.this.getApplicationContext());
	      } 
	    }, 100);
	}
	
	private void ShowFirstTimeMessage()
	{
		TextView welcome_title=(TextView)findViewById(R.id.welcome_view_title);
		FontHelper.SetFont(this,welcome_title,FontHelper.FontStyle.Light);
		TextView welcome_description=(TextView)findViewById(R.id.welcome_view_description);
		FontHelper.SetFont(this,welcome_description,FontHelper.FontStyle.Light);
	}
	
	private void DetectFirstLoadAndVersionChange()
	{
		SharedPreferences nzb360prefs = getSharedPreferences("nzb360prefs", 0); //used to get the private preference file associated with nzb360.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this); //used to get the configured preferences.
		
		//update static global variables with the stored startup server:
		GlobalSettings.StartupServer = nzb360prefs.getString("startupServer", "*");
		GlobalSettings.PreferenceFile = GlobalSettings.StartupServer;
		
		Boolean isFirstLoad = sharedPrefs.getBoolean("isFirstLoad",true);
		Boolean nzb360prefs_isFirstLoad=nzb360prefs.getBoolean("isFirstLoad",true);
		SharedPreferences.Editor nzb360prefs_editor = nzb360prefs.edit();
		
		if(!isFirstLoad && nzb360prefs_isFirstLoad)
		{
			nzb360prefs_editor.putBoolean("isFirstLoad", false);
			nzb360prefs_isFirstLoad=false;
		}

		String mVersionNumber = "?";
		
		try 
		{
			String pkg = getPackageName();
			mVersionNumber = getPackageManager().getPackageInfo(pkg, 0).versionName;
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			
		}
		
		if(isFirstLoad && nzb360prefs_isFirstLoad) //first time load
		{
			ShowFirstLoadDialog();
		}
		else
		{
		    //refresh settings before we even proceed!
			GlobalSettings.RefreshSettings(this); 

			//go to the PlayStoreTransition view
			Intent i = new Intent(this, PlayStoreTransition.class)
			.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION); //NEW TASK & CLEAR TASK purges previous Activities from memory.  
			startActivity(i);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			
			String savedVersionNumber=sharedPrefs.getString("version", "1.0");
			String nzb360prefs_savedVersionNumber=nzb360prefs.getString("version", "1.0");
			
			if(!savedVersionNumber.equals("1.0")) // the setting is stored in normal preferences
			{
				// store in nzb360 prefs
				nzb360prefs_editor.putString("version", savedVersionNumber);
				nzb360prefs_savedVersionNumber = savedVersionNumber;
			}
							
			if(!mVersionNumber.equals(savedVersionNumber) && !mVersionNumber.equals(nzb360prefs_savedVersionNumber))
			{
			    //user has upgraded.  show info view:
				Intent i2 = new Intent(this, AboutView.class); 
				startActivity(i2);
			}
		}
		
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putBoolean("isFirstLoad",false);
		nzb360prefs_editor.putBoolean("isFirstLoad",false);
		
		if(!mVersionNumber.equals("?"))
		{
			editor.putString("version", mVersionNumber);
			nzb360prefs_editor.putString("version", mVersionNumber);
		}
		
		editor.commit();
		nzb360prefs_editor.commit();
	}
	
	private void ShowFirstLoadDialog()
	{
		setContentView(R.layout.welcome_view);
		ShowFirstTimeMessage();
	}
	
	private void goToSettingsView()
	{
		Intent i = new Intent(this, SettingsLauncherView.class); // create intent to open the settings
		startActivity(i);
	}
	
	public void getStartedClicked(View v)
	{
		//open the NZB view first
		Intent i = new Intent(this, NZBView.class);
		startActivity(i);

		//then open the settings on top of it
		goToSettingsView();
	}
}
