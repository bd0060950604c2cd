package com.solvonix.sabconnect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.afollestad.materialdialogs.MaterialDialog;

public class UploadNZBLauncher extends Activity {
	Intent intent;
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {	
    	//must be called before setting the content view:
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	super.onCreate(savedInstanceState); 
    	 
    	//check configuration and intent to make sure they are valid:
    	DetectIntents();
    	
 
    }
    private void DetectIntents()    	    	
    {
    	intent = getIntent();	
    	
    	String action = intent.getAction();
    	if(action != null)
    	if (action.equals(Intent.ACTION_VIEW))
    	{
    		//Only show NZB launcher view if both clients are enabled:
    		if(SettingsLauncherView.IsSABnzbdEnabled(this,true) && SettingsLauncherView.IsNZBGetEnabled(this,false))
    			ShowSendNZBDialog();
    		else
    		{
    			//otherwise send to whichever client is enabled:
    			if(SettingsLauncherView.IsSABnzbdEnabled(this,false))
    			{
    				Intent i = new Intent(this, NZBView.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION); //NEW TASK & CLEAR TASK purges previous Activities from memory.
    				i.setData(intent.getData());												
    				i.setAction(intent.getAction());  
    				startActivity(i);
    			}
    			if(SettingsLauncherView.IsNZBGetEnabled(this,false))
    			{
    				Intent i = new Intent(this, NZBgetView.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION); //NEW TASK & CLEAR TASK purges previous Activities from memory.  	    		 
    				i.setData(intent.getData());												
    				i.setAction(intent.getAction());  
    				startActivity(i);
    			}
    		}
    	}		
    	
    }
    
    private void ShowSendNZBDialog()
	{		
		CharSequence[] items = new CharSequence[] {"SABnzbd","NZBGet"};
		new MaterialDialog.Builder(this)
        .title("Upload to...")
        .items(items)
        .negativeText("Cancel")
        .itemsCallback(new MaterialDialog.ListCallback() {

			@Override
			public void onSelection(MaterialDialog dialog, View view,
					int which, CharSequence text) {
				if(which==0)
				{
					Intent i = new Intent(getApplicationContext(), NZBView.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION); //NEW TASK & CLEAR TASK purges previous Activities from memory.
    				i.setData(intent.getData());												
    				i.setAction(intent.getAction());  
    				startActivity(i);
				}
				else if(which==1)
				{
					Intent i = new Intent(getApplicationContext(), NZBgetView.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION); //NEW TASK & CLEAR TASK purges previous Activities from memory.  	    		 
    				i.setData(intent.getData());												
    				i.setAction(intent.getAction());  
    				startActivity(i);
				}
			}
        	    
        })
        .callback(new MaterialDialog.ButtonCallback() {
        	@Override
        	public void onNegative(MaterialDialog dialog) {
        		//just go to the NZB view when the user presses Cancel
        		Intent i = new Intent(getApplicationContext(), NZBView.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION); //NEW TASK & CLEAR TASK purges previous Activities from memory.
	    		 
	    		 startActivity(i);
        	}
    
        }).show();
	}
}
