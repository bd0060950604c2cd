/*
 * Settings hub screen with three areas: general app entries, a server spinner whose selected
 * server's service settings are listed below it, and the configured search indexers. onCreate
 * builds the adapters and the general and service lists. onResume rebuilds the indexer and server
 * lists and refreshes the enabled checkmarks from GlobalSettings. Choosing a spinner row either
 * switches the active server through ServerManager or, for the trailing add row, opens the
 * add-server dialog; the firstLoad and addingNewServer flags keep programmatic selections from
 * triggering either. The static Is*Enabled helpers read GlobalSettings fields, optionally
 * reloading them first, and GetAvailableServices gathers the enabled service names for other
 * screens.
 */
package com.solvonix.sabconnect;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.solvonix.sabconnect.helpers.ActivitiesBridge;
import com.solvonix.sabconnect.helpers.AppUpdater;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.helpers.NewznabIconHelper;
import com.solvonix.sabconnect.helpers.ServerManager;
import com.solvonix.sabconnect.searchproviders.NewznabIndexer;

import java.util.ArrayList;
import java.util.List;

public class SettingsLauncherView extends AppCompatActivity{
    ListView generalList;
    ListView settingsList;
	Spinner serverSpinner;
    ListView indexerList;

    /**
     * Row models for the four areas; the order of items in generalServices and settingServices
     * fixes the positions the click handlers and UpdateEnabledStatus rely on.
     */
    ArrayList<SettingsService> generalServices;
    ArrayList<SettingsService> settingServices;
    ArrayList<SettingsService> serversServices;
	ArrayList<SettingsService> indexerServices;

	/**
	 * Both adapters wrap the field lists directly, so clearing and refilling those lists and then
	 * calling notifyDataSetChanged updates the views without replacing the adapter.
	 */
	SettingsListAdapter servicesListAdapter;
    ServersSpinnerAdapter serverSpinnerAdapter;

	/**
	 * Per-row size handed to Helpers.setSettingsListViewHeightBasedOnChildren for the general,
	 * service and indexer lists.
	 */
	int listDpSize = 55;
    /**
     * The first onItemSelected delivery, caused by attaching the adapter and restoring the current
     * server in LoadServicesList, is swallowed so it neither switches server nor opens the add
     * dialog.
     */
    Boolean firstLoad = true;
    /**
     * Last spinner position that held a real server; the selection snaps back to it when the add
     * row is picked or the add dialog is dismissed.
     */
    int previousServerSpinnerPosition = 0;
    /**
     * While true, onItemSelected returns at once, so selections made during the add-server flow
     * are not treated as user choices.
     */
    Boolean addingNewServer = false;

    boolean tryLoadingIndexerListOneMoreTimeFlag = false;

	/**
	 * Both adapters must exist before LoadServicesList runs, because that method attaches
	 * serverSpinnerAdapter to the spinner and appends to settingServices, the list
	 * servicesListAdapter wraps.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingslauncherview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        getSupportActionBar().setTitle("Settings");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The "chooseStartup" extra, false when absent, opens the server options dialog as soon as
        // the screen is built.
        boolean chooseStartupService = false;
        if (getIntent().getExtras() != null) {
            chooseStartupService = getIntent().getExtras().getBoolean("chooseStartup", false);
        }

        settingServices = new ArrayList<>();
        servicesListAdapter = new SettingsListAdapter(SettingsLauncherView.this, R.layout.settingslauncherview_listitem, settingServices);
        serversServices = new ArrayList<>();
        serverSpinnerAdapter = new ServersSpinnerAdapter(SettingsLauncherView.this, R.layout.settingslauncherview_server_spinner_listitem, serversServices);

        LoadGeneralList();
		LoadServicesList();

        // Raises the static refresh flags in ActivitiesBridge and ServerManager each time this
        // screen is created, so code that reads them knows settings may have changed.
        ActivitiesBridge.reloadNavBar = true;
        ServerManager.refreshServicesForNavBar = true;
        ServerManager.refreshBackButtonServices = true;

        if (chooseStartupService) {
            // The view argument is never used; the dialog reads the spinner selection, which
            // LoadServicesList has already set to the current server.
            serverSettingsClicked(null);
        }
	}

    /**
     * Runs on first show and again on return from each child preference screen, so checkmarks,
     * indexers added or edited in AddNewIndexerView, and server names all reflect what those
     * screens saved.
     */
    @Override
    public void onResume() {
        super.onResume();
		UpdateEnabledStatus();
        LoadIndexerList();
    	UpdateServerList();
        serverSpinnerAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The title doubles as the item's identity: onOptionsItemSelected matches on this exact
        // text, so both must change together.
        menu.add("Check for Update").setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT	| MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    /**
     * Takes a View so it fits the click-handler signature. It offers options for the server
     * currently selected in the spinner, and the dialog title shows that server's name through
     * GetNameWithoutID.
     */
    public void serverSettingsClicked(View v) {
        // The order of these labels fixes the which values handled below: 0 rename, 1 startup
        // service, 2 startup server, 3 delete.
        CharSequence[] items = {"Rename", "Choose Startup Service", "Set as Startup Server", "Delete"};
        new MaterialDialog.Builder(this)
                .title("\"" + ServerManager.GetNameWithoutID(((SettingsService) serverSpinner.getAdapter().getItem(serverSpinner.getSelectedItemPosition())).Name) + "\" Server Options")
                .negativeText("Cancel")
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        if (which == 0) {
                            RenameServer();
                        } else if (which == 1) {
                            ChooseStartupService();
                        } else if (which == 2) {
                            // After storing the startup server, GlobalSettings is reloaded so
                            // StartupServer is current, and the list is rebuilt so the "
                            // (Startup)" suffix moves to the chosen row.
                            ServerManager.SetStartupServer(getApplicationContext(), ((SettingsService) serverSpinner.getAdapter().getItem(serverSpinner.getSelectedItemPosition())).Name);
                            GlobalSettings.RefreshSettings(getApplicationContext());
                            UpdateServerList();
                            serverSpinnerAdapter.notifyDataSetChanged();
                        } else if (which == 3) {
                            // Deletion runs only from the confirmation dialog's positive button;
                            // the spinner position is read at that moment.
                            new MaterialDialog.Builder(dialog.getContext())
                                    .title("Are you sure you want to delete server: \"" + ServerManager.GetNameWithoutID(((SettingsService) serverSpinner.getAdapter().getItem(serverSpinner.getSelectedItemPosition())).Name) + "\"")
                                    .positiveText("YES, DELETE")
                                    .negativeText("Cancel")
                                    .callback(new MaterialDialog.ButtonCallback() {
                                        @Override
                                        public void onPositive(MaterialDialog dialog) {
                                            super.onPositive(dialog);
                                            DeleteServer(serverSpinner.getSelectedItemPosition());
                                        }
                                    })
                                    .show();
                        }
                    }
                })
                .show();
    }

    /**
     * Maps the stored startup-service code to its row in R.array.general_default_startup_services,
     * since codes and rows are ordered differently. For example, code 1 preselects row 2, code 5
     * row 1, and any unknown code row 0. Choosing a row stores the string at the same index of
     * general_default_startup_services_values in the current server's preferences. The label and
     * value arrays must therefore stay the same length and order.
     */
    private void ChooseStartupService() {
        int selectedIndex;
        if (GlobalSettings.GENERAL_DEFAULT_STARTUP_SERVICE == 0) {
            selectedIndex = 0;
        } else if (GlobalSettings.GENERAL_DEFAULT_STARTUP_SERVICE == 1) {
            selectedIndex = 2;
        } else if (GlobalSettings.GENERAL_DEFAULT_STARTUP_SERVICE == 2) {
            selectedIndex = 4;
        } else if (GlobalSettings.GENERAL_DEFAULT_STARTUP_SERVICE == 3) {
            selectedIndex = 5;
        } else if (GlobalSettings.GENERAL_DEFAULT_STARTUP_SERVICE == 4) {
            selectedIndex = 6;
        } else if (GlobalSettings.GENERAL_DEFAULT_STARTUP_SERVICE == 5) {
            selectedIndex = 1;
        } else if (GlobalSettings.GENERAL_DEFAULT_STARTUP_SERVICE == 6) {
            selectedIndex = 3;
        } else {
            selectedIndex = 0;
        }
        new MaterialDialog.Builder(this)
                .title("Choose Startup Service")
                .items(R.array.general_default_startup_services)
                .itemsCallbackSingleChoice(-1, new MaterialDialog.ListCallbackSingleChoice() {
                    @Override
                    public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        String[] serviceValues = getResources().getStringArray(R.array.general_default_startup_services_values);
                        SharedPreferences.Editor editor = ServerManager.GetCurrentSharedPreferences(getApplicationContext()).edit();
                        // commit writes synchronously and returns whether the write succeeded;
                        // that result is only logged.
                        Boolean result = editor.putString("general_defaultservice_preference", serviceValues[which]).commit();
                        Log.e("Startup Service Save: ",  result.toString());
                        return true;
                    }
                })
                .positiveText("Save")
                .show().setSelectedIndex(selectedIndex);
    }

    /**
     * Deletes whatever server the spinner currently shows; pos is used only to choose the next
     * selection. After the rebuild, the entry before the deleted one is selected, so deleting at
     * position 2 selects 1. Deleting position 0 selects 0 when more than one entry remains, and
     * the trailing add row counts toward that size. The new selection then becomes
     * GlobalSettings.PreferenceFile, and settings and checkmarks are reloaded to match.
     */
    private void DeleteServer(int pos) {
		ServerManager.DeleteServer(this, ((SettingsService) serverSpinner.getAdapter().getItem(serverSpinner.getSelectedItemPosition())).Name);
		UpdateServerList();
		serverSpinnerAdapter.notifyDataSetChanged();

        if (pos > 0 && serversServices.size() > 0 ) {
			serverSpinner.setSelection(pos-1);
        } else if (pos == 0 && serversServices.size() > 1) {
            serverSpinner.setSelection(0);
        }

		SettingsService server = (SettingsService) serverSpinner.getSelectedItem();
		// The add and rename dialogs reject "*", so such a name never comes from them; a server
		// whose name holds "*" uses "*" as its preference file instead of an ID parsed from the
		// name.
		if (server.Name.contains("*")) {
            GlobalSettings.PreferenceFile = "*";
        } else {
            GlobalSettings.PreferenceFile = ServerManager.GetIDFromName(server.Name);
        }
        GlobalSettings.RefreshSettings(this);
		UpdateEnabledStatus();
	}

	/**
	 * Looks up the name by spinner position in serversServices, which is the list the spinner
	 * adapter shows, so both refer to the same server.
	 */
	private void RenameServer() {
		String originalName = "";
		SettingsService settingsService = serversServices.get(serverSpinner.getSelectedItemPosition());
		if (settingsService != null) {
            originalName = settingsService.Name;
        } else {
            Toast.makeText(this, "An error occurred trying to rename the current server.", Toast.LENGTH_LONG).show();
        }
		// Final copy so the anonymous callback can capture the name.
		final String finalOriginalName = originalName;
		MaterialDialog ad = new MaterialDialog.Builder(this)
		.title("Rename Server")
		.positiveText("Save")
		.negativeText("Cancel")
		.customView(R.layout.nzb_dialog_rename, false)
		.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
                Editable value = ((EditText)dialog.getCustomView().findViewById(R.id.edit_text)).getText();
                // Empty names and names containing "*" are refused with a toast. An accepted name
                // is trimmed before ServerManager.RenameServer, and any exception it throws is
                // reported as "That name doesn't seem to work."
                if (value.toString().length() < 1) {
                    Toast.makeText(getApplicationContext(), "You must enter a name.", Toast.LENGTH_SHORT).show();
                } else if (value.toString().contains("*")) {
                    Toast.makeText(getApplicationContext(), "The name cannot contain a \"*\" character.", Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        ServerManager.RenameServer(dialog.getContext().getApplicationContext(), finalOriginalName, value.toString().trim());
                        UpdateServerList();
                        serverSpinnerAdapter.notifyDataSetChanged();
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        // The keyboard was forced open when the dialog appeared, so each exit path
                        // here, on negative and on cancel toggles it closed again.
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), "That name doesn't seem to work.", Toast.LENGTH_SHORT).show();
                    }
                }
			}
			@Override
			public void onNegative(MaterialDialog dialog) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    	    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
			}
		}).
		cancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
			}
		})
		.show();
		// The custom view exists only after show, so it is prefilled here with the display name
		// and the cursor placed at its end.
		View view = ad.getCustomView();
		EditText tv = (EditText) view.findViewById(R.id.edit_text);
		tv.setText(ServerManager.GetNameWithoutID(originalName));
		tv.setSelection(ServerManager.GetNameWithoutID(originalName).length());
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
	}

	/**
	 * Item positions 0 to 4 match the branches of the click handler; "Upgrade to Pro!" is added
	 * only when GlobalSettings.IS_PRO is false, so position 4 can only be tapped then.
	 */
	private void LoadGeneralList() {
		generalServices = new ArrayList<>();
        generalServices.add(new SettingsService("General Settings", R.drawable.ic_menu_manage,false));
		generalServices.add(new SettingsService("Backup/Restore", R.drawable.ic_menu_backup,false));
        generalServices.add(new SettingsService("About / What's new?", R.drawable.about,false));
        generalServices.add(new SettingsService("Submit Feedback", R.drawable.submit_feedback_icon,false));
        if(!GlobalSettings.IS_PRO)
            generalServices.add(new SettingsService("Upgrade to Pro!", R.drawable.getpro_icon,false));
		
		generalList = (ListView)findViewById(R.id.settingslauncherview_general_list);
		generalList.setAdapter(new SettingsListAdapter(this, R.layout.settingslauncherview_listitem, generalServices));
		// Sizes the list from its row count through the shared helper, as is done for the service
		// and indexer lists.
		Helpers.setSettingsListViewHeightBasedOnChildren(generalList, listDpSize);
		final SettingsLauncherView launcher = this;
		generalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0)
				{
					Intent i = new Intent(launcher, PreferencesGeneralView.class);
					startActivity(i);
				}
				else if (position == 1)
				{
					Intent i = new Intent(launcher, BackupRestoreView.class);
					startActivity(i);
				}
				else if (position == 2)
				{
                    // Logs an Answers custom event before opening the about screen.
                    Answers.getInstance().logCustom(new CustomEvent("About nzb360"));
					Intent i = new Intent(launcher, AboutView.class);
					startActivity(i);
				}
				else if (position == 3)
				{
					Intent i = new Intent(launcher, SendFeedback.class);
					startActivity(i);
				}
                else if (position == 4)
                {
                    Intent i = new Intent(launcher, UpgradeToProView.class);
                    startActivity(i);
                }
			}
		});
	}

	/**
	 * Sets addingNewServer first so the spinner callbacks stay inert while the dialog is up. Every
	 * exit path, including validation failures and exceptions, clears the flag. Cancel and
	 * negative also restore previousServerSpinnerPosition. Unlike rename, the name is passed to
	 * CreateNewServer untrimmed.
	 */
	private void AddNewServer() {
        addingNewServer = true;
        MaterialDialog ad = new MaterialDialog.Builder(this)
		.title("Add New Server")
        .positiveText("Add Server")
		.negativeText("Cancel")
		.customView(R.layout.nzb_dialog_rename, false)
		.callback(new MaterialDialog.ButtonCallback() {
			@Override
			public void onPositive(MaterialDialog dialog) {
                Editable value = ((EditText)dialog.getCustomView().findViewById(R.id.edit_text)).getText();
                if (value.toString().length() < 1) {
                    Toast.makeText(getApplicationContext(), "You must enter a name.", Toast.LENGTH_SHORT).show();
                        addingNewServer = false;
                } else if (value.toString().contains("*")) {
                    Toast.makeText(getApplicationContext(), "The name cannot contain a \"*\" character.", Toast.LENGTH_SHORT).show();
                        addingNewServer = false;
                } else {
                    try {
                        ServerManager.CreateNewServer(getApplicationContext(),value.toString());
                        UpdateServerList();
                        serverSpinnerAdapter.notifyDataSetChanged();
                        // Selects the entry just before the trailing add row. With servers A and B
                        // plus a new C, the list holds four rows and position 2 is chosen, which
                        // is the new server when GetServerNames lists it last.
                        serverSpinner.setSelection(serverSpinner.getAdapter().getCount() - 2);

                        addingNewServer = false;

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    } catch (Exception e) {
                        addingNewServer = false;
                        Toast.makeText(getApplicationContext(), "That name doesn't seem to work.", Toast.LENGTH_SHORT).show();
                    }
                }
			}
			@Override
			public void onNegative(MaterialDialog dialog) {
                    addingNewServer = false;
					serverSpinner.setSelection(previousServerSpinnerPosition);
				    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    	        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
			}
		}).
		cancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
                    addingNewServer = false;
					serverSpinner.setSelection(previousServerSpinnerPosition);
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			        imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,0);
			}
		})
		.show();

        View view = ad.getCustomView();
        EditText ev = (EditText) view.findViewById(R.id.edit_text);
        ev.setHint("Server Name...");

        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
	}
	
	/**
	 * Refills serversServices in place rather than replacing it, because serverSpinnerAdapter
	 * holds this exact list. Real servers get image resource 0, so the spinner adapter leaves
	 * their icon untouched. The final sentinel row carries the add icon.
	 */
	private void UpdateServerList() {

		ArrayList<String> serverNames = ServerManager.GetServerNames(this);
		serversServices.clear();
		for (int i=0;i<serverNames.size();i++)
		{
			serversServices.add(new SettingsService(serverNames.get(i), 0, false));
		}		
		// This text must match the comparison in onItemSelected exactly, trailing spaces included,
		// or the add row would be treated as a server.
		serversServices.add(new SettingsService("999Add Additional Server...    ", R.drawable.ic_menu_add, false));
	}
	
	/**
	 * Attaches the spinner adapter and listener, then selects the row whose ID equals
	 * GlobalSettings.PreferenceFile; if several match, the last one wins. It then fills
	 * settingServices, whose order sets the click positions and the indexes used in
	 * UpdateEnabledStatus.
	 */
	private void LoadServicesList() {
		UpdateServerList();
		serverSpinner = (Spinner)findViewById(R.id.settingslauncherview_services_spinner);
		serverSpinner.setAdapter(serverSpinnerAdapter);
		serverSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    @Override
		    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (firstLoad) { firstLoad = false; return; }
                if (addingNewServer) return;
                Context context = parent.getContext().getApplicationContext();
                SettingsService server;
                server = serversServices.get(serverSpinner.getSelectedItemPosition());
                // Picking the add row first puts the selection back on the previous server, so the
                // spinner never rests on the sentinel, and then opens the add dialog.
                if (server.Name.equals("999Add Additional Server...    "))
                {
                    serverSpinner.setSelection(previousServerSpinnerPosition);
                    AddNewServer();
                }
                else
                {
                    // Only real server choices update previousServerSpinnerPosition before
                    // ServerManager switches to that server; UpdateEnabledStatus then reloads
                    // settings so the checkmarks reflect that server.
                    previousServerSpinnerPosition = position;
                    ServerManager.SwitchServer(getApplicationContext(), server.Name);
                }
                UpdateEnabledStatus();
		    }

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				return;
			}
		});
		
		for(int i=0;i<serversServices.size();i++)
		{
			if (ServerManager.GetIDFromName(serversServices.get(i).Name).equals(GlobalSettings.PreferenceFile))
			{
				serverSpinner.setSelection(i);
			}
		}
		
		// Indexes 0 to 7 here must stay aligned with the click branches below and with the fixed
		// indexes in UpdateEnabledStatus.
		settingServices.add(new SettingsService("Wake-On-Lan Configuration", R.drawable.wake_icon, false));
		settingServices.add(new SettingsService("SABnzbd", R.drawable.sab2_64,false));
		settingServices.add(new SettingsService("NZBGet", R.drawable.nzbget_icon,false));
		settingServices.add(new SettingsService("Sick Beard", R.drawable.sickbeard_logo,false));
		settingServices.add(new SettingsService(GlobalSettings.NAME_NZBDRONE, R.drawable.nzbdrone_icon,false));
		settingServices.add(new SettingsService(GlobalSettings.NAME_COUCHPOTATO, R.drawable.cplogo,false));
		settingServices.add(new SettingsService(GlobalSettings.NAME_HEADPHONES, R.drawable.headphoneslogo,false));
		settingServices.add(new SettingsService("Kodi", R.drawable.kodi_icon,false));
		
		settingsList = (ListView)findViewById(R.id.settingslauncherview_list);
		settingsList.setAdapter(servicesListAdapter);
		Helpers.setSettingsListViewHeightBasedOnChildren(settingsList, listDpSize);
		final SettingsLauncherView launcher = this;
		settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0)
				{
					Intent i = new Intent(launcher, PreferencesServerView.class);
					startActivity(i);
				}
				else if (position == 1)
				{
					Intent i = new Intent(launcher, PreferencesView.class);
					startActivity(i);
				}
				else if (position == 2)
				{					
					Intent i = new Intent(launcher, PreferencesNZBGetView.class);
					startActivity(i);
				}
				else if (position == 3)
				{
					Intent i = new Intent(launcher, PreferencesSickbeardView.class);
					startActivity(i);
				}
				else if (position == 4)
				{
					Intent i = new Intent(launcher, PreferencesNZBDroneView.class);
					startActivity(i);
				}
				else if (position == 5)
				{
					Intent i = new Intent(launcher, PreferencesCouchPotatoView.class);
					startActivity(i);
				}
				else if (position == 6)
				{
					Intent i = new Intent(launcher, PreferencesHeadphonesView.class);
					startActivity(i);
				}
                else if (position == 7)
                {
                    Intent i = new Intent(launcher, PreferencesKodiView.class);
                    startActivity(i);
                }
			}
		});
	}

    /**
     * Rebuilt on every resume from Helpers.SearchIndexerList; when that is null, only the "Add
     * new" row appears. Rows follow the list order, so a row's position equals the indexer's index
     * and is sent as "editNum". With two indexers there are three rows: position 2 opens
     * AddNewIndexerView empty, and position 1 opens it to edit indexer 1.
     */
    private void LoadIndexerList() {
        indexerServices = new ArrayList<>();
        if (Helpers.SearchIndexerList != null) {
            for (int i = 0; i < Helpers.SearchIndexerList.size(); i++) {
                NewznabIndexer indexer = Helpers.SearchIndexerList.get(i);
                indexerServices.add(new SettingsService(indexer.Name, NewznabIconHelper.GetIconByTag(indexer.Icon), false));
            }
        }
        indexerServices.add(new SettingsService("Add new", R.drawable.ic_menu_add, false));

        indexerList = (ListView) findViewById(R.id.settingslauncherview_indexer_list);
        indexerList.setAdapter(new SettingsListAdapter(getApplicationContext(), R.layout.settingslauncherview_listitem, indexerServices));
        Helpers.setSettingsListViewHeightBasedOnChildren(indexerList, listDpSize);
        indexerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == indexerList.getAdapter().getCount() - 1) {
                    Intent i = new Intent(getApplicationContext(), AddNewIndexerView.class);
                    startActivity(i);
                } else {
                    Intent i = new Intent(getApplicationContext(), AddNewIndexerView.class);
                    i.putExtra("editNum",position);
                    startActivity(i);
                }
            }
        });
    }
	
	/**
	 * Row model shared by every list and the spinner. IsEnabled starts false and is set only for
	 * settingServices by UpdateEnabledStatus. An ImageResource of 0 means the spinner row keeps
	 * its layout's default icon.
	 */
	public class SettingsService
	{
		public String Name;
		public int ImageResource;
		public Boolean IsEnabled;
        public Boolean IsBeta;
		public SettingsService(String name, int imageresource, Boolean isBeta)
		{
			Name = name;
			ImageResource = imageresource;
			IsEnabled = false;
            IsBeta = isBeta;
		}
	}
	
	/**
	 * Renders closed and dropdown spinner rows with the same layout, inflating a new row on every
	 * call instead of reusing convertView.
	 */
	public class ServersSpinnerAdapter extends ArrayAdapter<SettingsService> {
		private ArrayList<SettingsService> itemList;
		private Context context;
		LayoutInflater inflater;

		public ServersSpinnerAdapter(Context context, int textViewResourceId, ArrayList<SettingsService> itemList) {
		    super(context, textViewResourceId, itemList);
		    this.context = context;
		    this.itemList = itemList;
            this.inflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}
		
		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}
		
		public View getCustomView(int position, View convertView, ViewGroup parent) {
			View row = inflater.inflate(R.layout.settingslauncherview_server_spinner_listitem, parent, false);
            String startupSuffix = "";
            // && binds tighter than ||, so a row is marked when its ID equals StartupServer, or
            // when both it and StartupServer are the default server. The suffix appears only when
            // serversServices has more than 2 entries, meaning at least two real servers besides
            // the add row; one server plus the add row shows no suffix.
            if (serversServices.size() > 2 && (ServerManager.GetIDFromName(itemList.get(position).Name).equals(GlobalSettings.StartupServer)
                    || ServerManager.IsDefaultServer(itemList.get(position).Name) && ServerManager.IsDefaultServer(GlobalSettings.StartupServer)))
                startupSuffix = " (Startup)";
			TextView title = (TextView) row.findViewById(R.id.settingslaunhcerview_serverspinner_listitem_title);
		    title.setText(ServerManager.GetNameWithoutID(itemList.get(position).Name) + startupSuffix);
			// Only rows with a nonzero resource get an icon, which in this file means the add row
			// alone.
			if (itemList.get(position).ImageResource != 0)
			{
				ImageView image = (ImageView) row.findViewById(R.id.settingslaunhcerview_serverspinner_listitem_icon);
	            image.setImageResource(itemList.get(position).ImageResource);
			}
		    return row;
		}
	}

	/**
	 * Row renderer for the general, service and indexer lists. It reuses convertView when given
	 * and sets icon, title, beta tag and enabled check from the item. Each view is null-checked,
	 * so a layout missing one still renders.
	 */
	public class SettingsListAdapter extends ArrayAdapter<SettingsService> {
        private ArrayList<SettingsService> items;
        private Context context;

        public SettingsListAdapter(Context c,int textViewResourceId, ArrayList<SettingsService> items) {
            super(c, textViewResourceId, items);
            context = c;
            this.items = items;
        }
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
                View v = convertView;
                if (v == null) {
                    LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    v = vi.inflate(R.layout.settingslauncherview_listitem, null);
                }
                final SettingsService item = items.get(position);
                if (item != null) {
                		ImageView iv = (ImageView) v.findViewById(R.id.settingslaunhcerview_listitem_icon);
                    if (iv != null) {
                    	    iv.setImageResource(item.ImageResource);
                    }

                    TextView tt = (TextView) v.findViewById(R.id.settingslaunhcerview_listitem_title);
                    if (tt != null) {
                    	    tt.setText(item.Name);
                    }

                    ImageView iv3 = (ImageView) v.findViewById(R.id.settingslaunhcerview_listitem_betatag);
                    if (iv3 != null) {
                        if (item.IsBeta)
                            iv3.setVisibility(View.VISIBLE);
                        else
                            iv3.setVisibility(View.GONE);
                    }

                    ImageView iv2 = (ImageView) v.findViewById(R.id.settingslaunhcerview_listitem_enabledcheck);
                    if (iv2 != null) {
                    	if (item.IsEnabled)
                    	    iv2.setVisibility(View.VISIBLE);
                    	else
                    		iv2.setVisibility(View.GONE);
                    }
                }
                return v;
        }
    }
	
	/**
	 * Reloads GlobalSettings once, then calls each check with a null context so none reloads
	 * again. The fixed indexes 0 to 7 assume the insertion order in LoadServicesList, and this
	 * method needs settingsList to exist already, as it does after onCreate. Ends by notifying the
	 * service list adapter so the checkmarks redraw.
	 */
	private void UpdateEnabledStatus() {
		GlobalSettings.RefreshSettings(this);
		if (IsWOLEnabled(null,false))
			settingServices.get(0).IsEnabled = true;
		else
			settingServices.get(0).IsEnabled = false;
		if (IsSABnzbdEnabled(null,false))
			settingServices.get(1).IsEnabled = true;
		else
			settingServices.get(1).IsEnabled = false;
		if (IsNZBGetEnabled(null, false))
			settingServices.get(2).IsEnabled = true;
		else 
			settingServices.get(2).IsEnabled = false;
		if (IsSickBeardEnabled(null, false))
			settingServices.get(3).IsEnabled = true;
		else
			settingServices.get(3).IsEnabled = false;
		if (IsNZBDroneEnabled(null, false))
			settingServices.get(4).IsEnabled = true;
		else
			settingServices.get(4).IsEnabled = false;
		if (IsCouchPotatoEnabled(null, false))
			settingServices.get(5).IsEnabled = true;
		else
			settingServices.get(5).IsEnabled = false;
		if (IsHeadphonesEnabled(null, false))
			settingServices.get(6).IsEnabled = true;
		else
			settingServices.get(6).IsEnabled = false;
		settingServices.get(7).IsEnabled = IsKodiEnabled(null, false);
		
		((BaseAdapter) settingsList.getAdapter()).notifyDataSetChanged();
	}
	
	/**
	 * Static helper returning the display names of enabled services in a fixed order: SABnzbd,
	 * NZBGet, search, Sick Beard, NZBDrone, CouchPotato, Headphones. Only the first check reloads
	 * GlobalSettings, so the rest read that same snapshot. Wake-On-Lan and Kodi are never
	 * included.
	 */
	public static ArrayList<String> GetAvailableServices(Context c)
	{
		ArrayList<String> servs = new ArrayList<String>();
		if (IsSABnzbdEnabled(c, true))
			servs.add(GlobalSettings.NAME_SABNZBD);
        if (IsNZBGetEnabled(c, false))
        	servs.add(GlobalSettings.NAME_NZBGET);
		if (IsSearchEnabled(c))
			servs.add(GlobalSettings.NAME_SEARCH);
        if (IsSickBeardEnabled(c, false))
        	servs.add(GlobalSettings.NAME_SICKBEARD);
        if (IsNZBDroneEnabled(c, false))
        	servs.add(GlobalSettings.NAME_NZBDRONE);
        if (IsCouchPotatoEnabled(c, false))
        	servs.add(GlobalSettings.NAME_COUCHPOTATO);
        if (IsHeadphonesEnabled(c, false))
        	servs.add(GlobalSettings.NAME_HEADPHONES);
        return servs;
	}
	
	/**
	 * Shared pattern for the flag checks: settings are reloaded only when a context is given and
	 * shouldRefreshSettings is true; otherwise the last loaded value is returned.
	 */
	public static Boolean IsSABnzbdEnabled(Context c, Boolean shouldRefreshSettings)
	{
		if (c != null && shouldRefreshSettings) { GlobalSettings.RefreshSettings(c); }
		return GlobalSettings.SABNZBD_ENABLED;
	}
	
	public static Boolean IsNZBGetEnabled(Context c, Boolean shouldRefreshSettings)
	{
		if (c != null && shouldRefreshSettings) { GlobalSettings.RefreshSettings(c); }
		return GlobalSettings.NZBGET_ENABLED;
	}
	
	/**
	 * Loads indexers from file only while Helpers.SearchIndexerList is null and a context is
	 * given. A null read leaves it null so the next call tries again, while an empty list is
	 * cached and not reloaded. Search counts as enabled only when at least one indexer is present.
	 */
	public static Boolean IsSearchEnabled(Context c)
	{
        if (c != null && Helpers.SearchIndexerList == null) {
            List<NewznabIndexer> indexers = Helpers.GetIndexersFromFile(c);
            if (indexers != null) {
                Helpers.SearchIndexerList = new ArrayList<>(indexers);
            }
        }

		Boolean isEnabled = false;
        if (Helpers.SearchIndexerList != null && Helpers.SearchIndexerList.size() > 0) {
            isEnabled = true;
        }
		return isEnabled;
	}
	
	public static Boolean IsSickBeardEnabled(Context c, Boolean shouldRefreshSettings)
	{
		if (c != null && shouldRefreshSettings) { GlobalSettings.RefreshSettings(c); }
		return GlobalSettings.SICKBEARD_ENABLED;
	}
	
	public static Boolean IsNZBDroneEnabled(Context c, Boolean shouldRefreshSettings)
	{
		if (c != null && shouldRefreshSettings) { GlobalSettings.RefreshSettings(c); }
		return GlobalSettings.NZBDRONE_ENABLED; 
	}
	
	public static Boolean IsCouchPotatoEnabled(Context c, Boolean shouldRefreshSettings)
	{
		if (c != null && shouldRefreshSettings) { GlobalSettings.RefreshSettings(c); }
		return GlobalSettings.COUCHPOTATO_ENABLED; 
	}
	
	public static Boolean IsHeadphonesEnabled(Context c, Boolean shouldRefreshSettings)
	{
		if (c != null && shouldRefreshSettings) { GlobalSettings.RefreshSettings(c); }
		return GlobalSettings.HEADPHONES_ENABLED; 
	}
	
	/**
	 * Wake-On-Lan counts as configured only when both the MAC address and the broadcast address
	 * are non-empty.
	 */
	public static Boolean IsWOLEnabled(Context c, Boolean shouldRefreshSettings)
	{
		if (c != null && shouldRefreshSettings) { GlobalSettings.RefreshSettings(c); }
		return ((GlobalSettings.SABNZBD_MAC_ADDRESS != null && GlobalSettings.SABNZBD_MAC_ADDRESS.length() > 0) &&
				(GlobalSettings.SABNZBD_BROADCAST_ADDRESS != null && GlobalSettings.SABNZBD_BROADCAST_ADDRESS.length() > 0)) ? true : false;
	}

    /**
     * Kodi counts as configured only when both the IP address and the port are non-empty strings.
     */
    public static Boolean IsKodiEnabled(Context c, Boolean shouldRefreshSettings)
    {
        if (c != null && shouldRefreshSettings) { GlobalSettings.RefreshSettings(c); }
        return ((GlobalSettings.KODI_IPADDRESS != null && GlobalSettings.KODI_IPADDRESS.length() > 0) &&
                (GlobalSettings.KODI_PORT != null && GlobalSettings.KODI_PORT.length() > 0)) ? true : false;
    }

    /**
     * Home closes the screen. Other items are identified by title; "Check for Update" starts
     * AppUpdater.NewVersionCheck and logs an Answers event, then the call is passed on to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            if (item.getTitle().equals("Check for Update")) {
                AppUpdater.NewVersionCheck(SettingsLauncherView.this, true);
                Answers.getInstance().logCustom(new CustomEvent("Manual Check for Update"));
            }
            return super.onOptionsItemSelected(item);
        }

        return true;
    }
}
