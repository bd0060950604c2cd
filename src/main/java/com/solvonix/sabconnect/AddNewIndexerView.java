/*
 * A form to add or edit a Newznab indexer stored through Helpers. The "editNum" intent extra picks
 * the mode: -1 (also the default when absent) means add, and any other value is an index into the
 * stored indexer list, which LoadEdits reads to fill the fields. Menu item titles drive the
 * actions: "Save" runs validation and then SaveIndexer, and "Delete" removes the entry. Both write
 * the list to file, replace Helpers.SearchIndexerList and finish. Back press checks for unsaved
 * input and offers a save-or-discard dialog. Tapping an icon records its numeric tag and may fill
 * in name and host.
 */
package com.solvonix.sabconnect;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.searchproviders.NewznabIndexer;

import java.util.ArrayList;
import java.util.List;

public class AddNewIndexerView extends ActionBarActivity {

	/**
	 * Selected icon id. It starts as the drawable resource id and becomes a parsed ImageView tag
	 * once an icon is tapped or matched in LoadEdits; it is stored as the indexer's Icon.
	 */
	int imageID;
	EditText name;
	EditText description;
	EditText hostAddress;
	EditText apiKey;
	CheckBox sexyMovieLayout;
	CheckBox defaultToImdb;
	CheckBox enhancedSpotweb;
	/**
	 * Boxed from getIntExtra with a default of -1, so it is non-null after onCreate.
	 */
	Integer editNum;
	/**
	 * Set only by LoadEdits, so it stays null in add mode; DetermineIfEditedIndexer then reports
	 * no edits.
	 */
	List<NewznabIndexer> indexers;
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.addnewindexerview);

	    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

	    if (toolbar != null) {
	        setSupportActionBar(toolbar);
	    }
	    
	    imageID = R.drawable.indexer_0;
	    editNum = getIntent().getIntExtra("editNum", -1);
	    if (editNum < 0)
	    
	    	getSupportActionBar().setTitle(("Add New Indexer"));
	    else
	    	getSupportActionBar().setTitle(("Edit Indexer"));	    
	    
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Typeface robotoLightFontType = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Light.ttf"); 
    	((TextView) findViewById(R.id.addnewindexerview_title)).setTypeface(robotoLightFontType);
    	if (editNum >= 0)
    		((TextView) findViewById(R.id.addnewindexerview_title)).setText("Edit Indexer");
    	name = (EditText) findViewById(R.id.addnewindexerview_name);
    	description = (EditText) findViewById(R.id.addnewindexerview_description);
    	hostAddress = (EditText) findViewById(R.id.addnewindexerview_hostaddress);
    	apiKey = (EditText) findViewById(R.id.addnewindexerview_apikey);
    	sexyMovieLayout = (CheckBox) findViewById(R.id.addnewindexerview_sexymovielayout_checkbox);
    	defaultToImdb = (CheckBox) findViewById(R.id.addnewindexerview_defaultToImdb_checkbox);
    	enhancedSpotweb = (CheckBox) findViewById(R.id.addnewindexerview_enhancedspotweb_checkbox);
    	// LoadEdits must run after the views are looked up, because it writes into them.
    	if (editNum >= 0)
    		LoadEdits();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items are created with titles only, and onOptionsItemSelected identifies them by title
		// text, so renaming an item changes which action it triggers.
		if (editNum < 0)
			menu.add("Save Indexer").setTitle("Save Indexer").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		else {
			menu.add("Delete Indexer").setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			menu.add("Save Changes").setTitle("Save Changes").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
        return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    if (item.getItemId() == android.R.id.home) {
	    	onBackPressed();
	    }
	    else if (item.getTitle().toString().contains("Save")) {
	    	validateAndSave();
	    }
	    else if (item.getTitle().toString().contains("Delete")) {
	    	DeleteIndexer();
	    }
	    return true;
	}
	@Override
	public void onBackPressed()
	{
		// In edit mode DetermineIfAddedIndexer is always false, so only the edit check decides
		// there.
		if (DetermineIfAddedIndexer()) {
			new MaterialDialog.Builder(this)
	    	.title("Save your changes?")
	    	.content("It looks like you have configured your indexer, but haven't saved it.  Would you like to save this indexer now?")
	    	.positiveText("SAVE")
	    	.negativeText("DISCARD")
	    	.positiveColorRes(R.color.ics_blue)
	    	.contentColorRes(R.color.nzbdrone_lightgray_color)
	    	.titleColorRes(R.color.nzbdrone_lightgray_color)
	    	.negativeColorRes(R.color.nzbdrone_lightgray_color)
	    	.neutralColorRes(R.color.nzbdrone_lightgray_color)
	    	.backgroundColorRes(R.color.spotify_color)
	    	.callback(new MaterialDialog.ButtonCallback() {
				@Override
				public void onPositive(MaterialDialog dialog) {
					// validateAndSave finishes only when every field passes; otherwise a toast
					// appears and the form stays open.
					validateAndSave();
				}
				@Override
				public void onNegative(MaterialDialog dialog) {
					AddNewIndexerView.this.finish();
				}
	    	})
	    	.show();
		}
		else if (DetermineIfEditedIndexer()) {
			new MaterialDialog.Builder(this)
	    	.title("Save your changes?")
	    	.content("It looks like you have unsaved changes.  Would you like to save the edits to this indexer now?")
	    	.positiveText("SAVE")
	    	.negativeText("DISCARD")
	    	.positiveColorRes(R.color.ics_blue)
	    	.contentColorRes(R.color.nzbdrone_lightgray_color)
	    	.titleColorRes(R.color.nzbdrone_lightgray_color)
	    	.negativeColorRes(R.color.nzbdrone_lightgray_color)
	    	.neutralColorRes(R.color.nzbdrone_lightgray_color)
	    	.backgroundColorRes(R.color.spotify_color)
	    	.callback(new MaterialDialog.ButtonCallback() {
				@Override
				public void onPositive(MaterialDialog dialog) {
					validateAndSave();
				}
				@Override
				public void onNegative(MaterialDialog dialog) {
					AddNewIndexerView.this.finish();
				}
	    	})
	    	.show();
		} else
		super.onBackPressed();
	}
	/**
	 * In add mode any typed API key counts as a configured indexer, whatever the other fields
	 * hold.
	 */
	private boolean DetermineIfAddedIndexer() {
		boolean value= false;
		if (editNum < 0) { 
			if (apiKey.length() > 0)
				value = true;
		}
		return value;
	}
	private boolean DetermineIfEditedIndexer() {
		boolean value= false;
		// Returns true at the first difference. A stored null flag counts as an edit, so such an
		// entry always prompts. Field text is compared untrimmed while SaveIndexer stores trimmed
		// text, so a trailing space alone counts as a change.
		if (editNum >= 0 && indexers != null) {//edit mode:
			NewznabIndexer indexer = indexers.get(editNum.intValue());
			if (indexer.EnhancedSpotweb == null || indexer.SexyMovieLayoutEnabled == null || indexer.DefaultToIMDB == null) {
				value=true;
			}
			else if(indexer.EnhancedSpotweb != enhancedSpotweb.isChecked()) {
				value=true;
			}
			else if (indexer.APIKey.equals(apiKey.getText().toString()) == false) {
				value = true;
			}
			else if (indexer.DefaultToIMDB != defaultToImdb.isChecked()) {
				value = true;
			}
			else if (indexer.Description.equals(description.getText().toString()) == false) {
				value = true;
			}
			else if (indexer.Host.equals(hostAddress.getText().toString()) == false) {
				value = true;
			}
			else if (indexer.Icon != imageID) {
				value = true;
			}
			else if (indexer.Name.equals(name.getText().toString()) == false) {
				value = true;
			}
			else if (indexer.SexyMovieLayoutEnabled != sexyMovieLayout.isChecked()) {
				value = true;
			}
		}
		return value;
	}
	private void LoadEdits() {
		// The loaded list is kept in indexers so that DetermineIfEditedIndexer can compare against
		// it later.
		indexers = Helpers.GetIndexersFromFile(this);
		if (editNum == null || indexers == null) {
			return;
		}
		NewznabIndexer indexer = indexers.get(editNum.intValue());
		name.setText(indexer.Name);
		description.setText(indexer.Description);
		hostAddress.setText(indexer.Host);
		apiKey.setText(indexer.APIKey);
		// Null stored flags get defaults: the sexy movie layout checked, IMDB and enhanced Spotweb
		// unchecked.
		if (indexer.SexyMovieLayoutEnabled != null)
			sexyMovieLayout.setChecked(indexer.SexyMovieLayoutEnabled.booleanValue());
		else
			sexyMovieLayout.setChecked(true);
		if (indexer.DefaultToIMDB != null)
			defaultToImdb.setChecked(indexer.DefaultToIMDB.booleanValue());
		else
			defaultToImdb.setChecked(false);
		if (indexer.EnhancedSpotweb != null)
			enhancedSpotweb.setChecked(indexer.EnhancedSpotweb.booleanValue());
		else
			enhancedSpotweb.setChecked(false);
		// Every child of the icon row must be an ImageView with a numeric String tag; a
		// non-numeric tag makes parseInt throw. If no tag equals the stored Icon, imageID keeps
		// its initial drawable id.
		LinearLayout ll = (LinearLayout)findViewById(R.id.addnewindexerview_imagelayout);
		for(int i=0;i<ll.getChildCount();i++){
		     ImageView iview = (ImageView) ll.getChildAt(i);
		     if(iview!=null){
		    	 String stringTag = (String) iview.getTag();
		    	 int tag = Integer.parseInt(stringTag) ;
		    	 if (tag == indexer.Icon) {
		    		 iview.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.ics_blue_faded));
		    		 imageID = tag;
		    	 }
		     }
		}

	}
	private void validateAndSave() {
    	if (name.length() < 3) {
    		Toast.makeText(this, "Please type a name (more than 2 characters)",Toast.LENGTH_SHORT).show();
    	}
    	else if (description.length() < 1) {
    		Toast.makeText(this, "Please fill out a description.  It makes it easier to distinguish between separate indexers.",Toast.LENGTH_SHORT).show();
    	}
    	else if (hostAddress.length() < 8) {
    		Toast.makeText(this, "Please type in a valid URL.  Include http:// or https://",Toast.LENGTH_SHORT).show();
    	}
    	else if (apiKey.length() < 1) {
    		Toast.makeText(this, "Please enter your API key.",Toast.LENGTH_SHORT).show();
    	}
    	else {
    		SaveIndexer();
    	}

	}
	private void SaveIndexer() {
		// Rereads the file instead of using the cached list, so an edit is applied to the entry at
		// editNum in the current file contents.
		List<NewznabIndexer> indexers = Helpers.GetIndexersFromFile(this);
		if (editNum < 0) {
			NewznabIndexer newIndexer = new NewznabIndexer(
					name.getText().toString().trim(), 
					hostAddress.getText().toString().trim(), 
					apiKey.getText().toString().trim(), 
					description.getText().toString().trim(), 
					imageID, 
					sexyMovieLayout.isChecked(), 
					defaultToImdb.isChecked(),
					enhancedSpotweb.isChecked()
					);
			// A null result means no list is stored yet, so a new one is started.
			if (indexers != null)
	    		indexers.add(newIndexer);
			else {
	    		indexers = new ArrayList<NewznabIndexer>();
	    		indexers.add(newIndexer);
			}
			
		} else { //edit mode:
			// In edit mode the entry is changed in place within the reread list, so saving the
			// whole list persists it.
			NewznabIndexer indexer = indexers.get(editNum.intValue());
			indexer.Name = name.getText().toString().trim();
			indexer.Host = hostAddress.getText().toString().trim();
			indexer.APIKey = apiKey.getText().toString().trim();
			indexer.Description = description.getText().toString().trim();
			indexer.Icon = imageID;
			indexer.SexyMovieLayoutEnabled = sexyMovieLayout.isChecked();
			indexer.DefaultToIMDB = defaultToImdb.isChecked();
			indexer.EnhancedSpotweb = enhancedSpotweb.isChecked();
		}

		Helpers.SaveIndexersToFile(indexers, this);
		// The shared search list becomes a copy, so later changes to this local list do not reach
		// it.
		Helpers.SearchIndexerList = new ArrayList<NewznabIndexer>(indexers);
		if (editNum < 0)
			Toast.makeText(this, name.getText().toString() + " has been added!", Toast.LENGTH_SHORT).show();
		else
			Toast.makeText(this, name.getText().toString() + " changes has been saved!", Toast.LENGTH_SHORT).show();
		finish();
	}

	/**
	 * Clears the highlight on every icon, highlights the tapped one, stores its tag as imageID,
	 * then offers prefilled fields for that tag.
	 */
	public void imageButtonClicked(View v) {
		LinearLayout ll = (LinearLayout)findViewById(R.id.addnewindexerview_imagelayout);
		for(int i=0;i<ll.getChildCount();i++){
		     ImageView iview = (ImageView) ll.getChildAt(i);
		     if(iview!=null){
		    	 iview.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.transparent));
		     }
		}
		ImageView iv = (ImageView)v;
		iv.setBackgroundColor(getApplicationContext().getResources().getColor(R.color.ics_blue_faded));
		String index = (String) iv.getTag();
		int tagId = Integer.parseInt(index);
		imageID = tagId;
		prefillData(tagId);
	}
	private void prefillData(int tag) {
		String tName = "";
		String tAddress = "";
		// Only these tags map to a name and host; any other tag leaves both empty strings.
		switch (tag) {
		case 1: tName = "NZBs.in";tAddress = "https://nzbs.in";break;
		case 2: tName = "NZB.su";tAddress = "https://api.nzb.su";break;
		case 3: tName = "DogNZB.cr";tAddress = "https://api.dognzb.cr";break;
		case 4: tName = "NZBs.org";tAddress = "http://nzbs.org";break;
		case 13: tName = "NZBgeek";tAddress = "https://api.nzbgeek.info";break;
		case 14: tName = "NZBPlanet";tAddress = "https://nzbplanet.net";break;
		case 15: tName = "OZnzb";tAddress = "https://api.oznzb.com";break;
		case 16: tName = "altHUB";tAddress = "https://api.althub.co.za";break;
		}
		// Fields are filled only while the API key is empty. Once a key is typed, picking an icon
		// changes only imageID. With an empty key, an unmapped tag clears name and host to "".
		if (apiKey.length() == 0) {
			name.setText(tName);
			hostAddress.setText(tAddress);
			description.requestFocus();
		}
	}
	/**
	 * Reached only from the edit-mode menu. It removes the editNum entry from a fresh read of the
	 * file, saves, replaces the shared search list and closes the screen.
	 */
	private void DeleteIndexer() {
		List<NewznabIndexer> indexers = Helpers.GetIndexersFromFile(this);
		indexers.remove(indexers.get(editNum.intValue()));
		Helpers.SaveIndexersToFile(indexers, this);
		Helpers.SearchIndexerList = new ArrayList<NewznabIndexer>(indexers);
		Toast.makeText(this, name.getText().toString() + " has been deleted.", Toast.LENGTH_SHORT).show();
		finish();
	}
	
}
