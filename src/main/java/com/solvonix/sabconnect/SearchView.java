/*
 * Lists the search indexers and opens GenericIndexerView for the chosen one. The indexers are read
 * from file on a background thread and kept in the static Helpers.SearchIndexerList. Later resumes
 * reuse that list without reading again. When exactly one indexer exists, the screen opens that
 * indexer directly and finishes itself. The list is passed to the next screen through
 * ActivitiesBridge.setObject, and the position goes along as an intent extra.
 */
package com.solvonix.sabconnect;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.solvonix.sabconnect.helpers.ActivitiesBridge;
import com.solvonix.sabconnect.helpers.FontHelper;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.helpers.NZB360Activity;
import com.solvonix.sabconnect.helpers.NewznabIconHelper;
import com.solvonix.sabconnect.searchproviders.GenericIndexerView;
import com.solvonix.sabconnect.searchproviders.NewznabIndexer;

import java.util.ArrayList;

public class SearchView extends NZB360Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature and both flags are set before super.onCreate so they are in place
		// while the base activity's onCreate runs.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        BackButtonMenuEnabled = true;
		NetworkSwitcherEnabled = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.searchview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }
        SetUpNavBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(GlobalSettings.NAME_SEARCH);


        searchIndexersList = (ListView) findViewById(R.id.searchview_list);
		// The tapped row position goes as "index" into the shared list, with "multipleIndexers"
		// set to true.
		searchIndexersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id)
			{
                Intent in = new Intent(getApplicationContext(), GenericIndexerView.class);
                in.putExtra("index", position);
                in.putExtra("multipleIndexers", true);
                // Set right before the activity starts, so the receiver gets the same list the row
                // positions refer to.
                ActivitiesBridge.setObject(Helpers.SearchIndexerList);
                startActivity(in);
                overridePendingTransition(R.anim.blow_up_enter, R.anim.blow_up_exit);
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
        // The nav bar is reloaded only when ActivitiesBridge.reloadNavBar is set.
        if(ActivitiesBridge.reloadNavBar)
            ReloadNavBar();
		// Runs on each resume; once the shared list exists, it only rebuilds the adapter from it.
		LoadList();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.home_menu_about: {
                Intent about_intent = new Intent(this, AboutView.class);
                startActivity(about_intent);
                break;
            }
            case R.id.home_menu_sendfeedback: {
                Intent sendfeedback_intent = new Intent(this, SendFeedback.class);
                startActivity(sendfeedback_intent);
                break;
            }
            case R.id.home_menu_settings: {
                Intent i = new Intent(this, SettingsLauncherView.class);
                startActivity(i);
                break;
            }
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    ArrayList<NewznabIndexer> indexers;
	ListView searchIndexersList;
    /**
     * Reads indexers off the main thread only while Helpers.SearchIndexerList is null; otherwise
     * it goes straight to PopulateList.
     */
    private void LoadList()
    {
        if(Helpers.SearchIndexerList == null) {
            if(indexers == null) {
                indexers = new ArrayList<NewznabIndexer>();
            }

            final Activity activity = this;

            new AsyncTask<Integer, Void, Object>() {

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Object doInBackground(Integer... params) {
                    // Returns the indexer list on success, or the exception message as a String on
                    // failure; onPostExecute tells the two apart by type.
                    try {
                        return Helpers.GetIndexersFromFile(activity);
                    } catch (Exception e) {
                        Log.e("Getting indexers fail: ", String.valueOf(e.getMessage()), e);
                        return String.valueOf(e.getMessage());
                    }
                }

                @Override
                protected void onPostExecute(Object results) {

                    // A String result means the read failed, and its text is shown in a toast; a
                    // null list is ignored and leaves the screen unchanged.
                    if (!(results instanceof String)) {
                        ArrayList<NewznabIndexer> indexers = (ArrayList<NewznabIndexer>) results;
                        if (indexers != null) {
                            // The shared list is created on first load, or cleared and refilled,
                            // so afterwards it holds just the indexers read this time.
                            if(Helpers.SearchIndexerList == null)
                            {
                                Helpers.SearchIndexerList = new ArrayList<NewznabIndexer>();
                                Helpers.SearchIndexerList.addAll(indexers);
                            }
                            else
                            {
                                Helpers.SearchIndexerList.clear();
                                Helpers.SearchIndexerList.addAll(indexers);
                            }
                            PopulateList();
                        }


                    } else {
                        Toast.makeText(activity, "Failed to load indexers: " + results, Toast.LENGTH_LONG).show();
                    }
                }

            }.execute();
        }
        else
        {
            PopulateList();
        }
    }

    /**
     * Expects Helpers.SearchIndexerList to be non-null. With one indexer, it opens index 0 with no
     * transition animation and finishes, so going back skips a one-entry list. Any other count,
     * zero included, shows the list.
     */
    private void PopulateList()
    {
        if(Helpers.SearchIndexerList.size() == 1)
        {
            Intent in = new Intent(getApplicationContext(), GenericIndexerView.class);
            in.putExtra("index", 0);
            ActivitiesBridge.setObject(Helpers.SearchIndexerList);
            startActivity(in);
            overridePendingTransition(0, 0);
            finish();
        }
        else {
            ((TextView) findViewById(R.id.searchview_title)).setText("Indexers");
            searchIndexersList.setAdapter(new SearchIndexerListAdapter(this, R.layout.searchview_listitem, Helpers.SearchIndexerList));
        }
    }

	/**
	 * Builds each row from one NewznabIndexer: an icon picked by its Icon tag, its name in bold
	 * condensed font and its description in condensed font.
	 */
	public class SearchIndexerListAdapter extends ArrayAdapter<NewznabIndexer> {
		private Context context;
		private ArrayList<NewznabIndexer> items;
		public SearchIndexerListAdapter(Context context, int textViewResourceId, ArrayList<NewznabIndexer> items) {
			super(context, textViewResourceId, items);
			this.context = context;
			this.items = items;
		}
 
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row is reused; a row is inflated only when none is passed in.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.searchview_listitem, null);
			}
			NewznabIndexer item = items.get(position);
			if (item != null) {
				ImageView iv = (ImageView) v.findViewById(R.id.searchview_listitem_icon);
				if(iv != null)
                    iv.setImageResource(NewznabIconHelper.GetIconByTag(item.Icon));

				TextView titleView = (TextView) v.findViewById(R.id.searchview_listitem_title);
				if (titleView != null) {
					titleView.setText(item.Name);
                    FontHelper.SetFont(context,titleView, FontHelper.FontStyle.BoldCondensed);
				}
				TextView descriptionView = (TextView) v.findViewById(R.id.searchview_listitem_description);
				if (descriptionView != null) {
					descriptionView.setText(item.Description);
                    FontHelper.SetFont(context,descriptionView, FontHelper.FontStyle.Condensed);
				}
			}
			return v;
		}
	}
}
