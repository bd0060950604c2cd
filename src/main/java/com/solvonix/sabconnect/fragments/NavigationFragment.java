/*
 * Builds the app's navigation drawer and keeps its server status line current. onCreateView finds
 * the views and calls SetUpLists, which fills three lists (enabled services, other actions,
 * configured servers) and wires their click handlers to start activities, switch servers or send a
 * wake-on-LAN packet. StartServerStatsUpdates starts a repeating timer that calls
 * UpdateServerStatus every 1.3 s. Each tick queries one download server: results come back through
 * navMessageHandler or an AsyncTask and are written to static Helpers fields and the status
 * labels. The volatile waitingOnServerResponse flag keeps a tick from starting a request while one
 * is in flight, and StopServerStatsUpdates ends the loop.
 */
package com.solvonix.sabconnect.fragments;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.solvonix.sabconnect.AboutView;
import com.solvonix.sabconnect.CouchPotatoView;
import com.solvonix.sabconnect.GlobalSettings;
import com.solvonix.sabconnect.GoProView;
import com.solvonix.sabconnect.HeadphonesView;
import com.solvonix.sabconnect.NZBDroneView;
import com.solvonix.sabconnect.NZBView;
import com.solvonix.sabconnect.NZBgetView;
import com.solvonix.sabconnect.OfflineQueueView;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.SearchView;
import com.solvonix.sabconnect.SendFeedback;
import com.solvonix.sabconnect.SettingsLauncherView;
import com.solvonix.sabconnect.SickbeardView;
import com.solvonix.sabconnect.helpers.ActivitiesBridge;
import com.solvonix.sabconnect.helpers.CroutonHelper;
import com.solvonix.sabconnect.helpers.FontHelper;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.helpers.NZB360Activity;
import com.solvonix.sabconnect.helpers.NetworkSwitcher;
import com.solvonix.sabconnect.helpers.OfflineQueue;
import com.solvonix.sabconnect.helpers.OfflineQueueItem;
import com.solvonix.sabconnect.helpers.ServerManager;
import com.solvonix.sabconnect.helpers.WakeOnLan;
import com.solvonix.sabconnect.helpers.events.OfflineQueueEvent;
import com.solvonix.sabconnect.helpers.events.ServerSwitchedEvent;
import com.solvonix.sabconnect.nzbgetapi.NZBGetAPI;
import com.solvonix.sabconnect.sabapi.Calculator;
import com.solvonix.sabconnect.sabapi.Formatter;
import com.solvonix.sabconnect.sabapi.SABnzbdController;
import com.solvonix.sabconnect.searchproviders.GenericIndexerView;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The host activity must be an NZB360Activity, because several click paths cast getActivity() to
 * it to close the drawer. The fragment's tag must be set, because SetUpLists calls
 * getTag().equals(...) without a null check.
 */
public class NavigationFragment extends Fragment implements View.OnClickListener {
    ImageView proBadgeView;
    ListView servicesList;
    ListView otherList;
    ScrollView scrollView;
    RelativeLayout serverListLayout;
    RelativeLayout serverSelectionListLayout;
    RelativeLayout singleServerListLayout;
    ImageView serverListArrow;
    ListView serversList;
    TextView serverStatusTV;
    TextView serverDescriptionTV;
    TextView serverSelectedNameTV;
    TextView serverSelectedDescriptionTV;


    /**
     * Anonymous listeners and tasks below use this reference, since inside them "this" is the
     * listener itself and not the fragment.
     */
    NavigationFragment thisFragment;
    ArrayList<ServerItems> serverItems;
    ArrayList<OtherItems> otherItems;
    /**
     * Tracks whether the server selection list is expanded; onClick and ScrollToTop read it to
     * choose between opening and collapsing.
     */
    Boolean isServerDrawerOpen = false;
    View bufferHeight;
    /**
     * Receives the result of SABnzbdController.refreshQueue. Handler() with no Looper argument
     * binds to the thread that creates the fragment, so label updates run on the UI thread.
     */
    private Handler navMessageHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            Log.e("NZB360", "SABnzbd finished");
            // Cleared before the switch so that any message, including an unhandled what value,
            // lets the next timer tick start a new request.
            waitingOnServerResponse = false;
            switch (msg.what) {
                case 1:
                    // For what == 1 the payload is an Object[] whose element 0 is the JSONObject
                    // with the queue figures and element 2 the status text; element 1 is not read
                    // here.
                    final Object[] o = (Object[]) msg.obj;
                    JSONObject json = (JSONObject) o[0];
                    String status = (String) o[2];
                    updateSabnzbdLabels(json, status, false);
                    break;
                // For what == 12 the labels switch to the offline text and no JSON is passed.
                case 12:
                    updateSabnzbdLabels(null, null, true);
                    break;
            }
        }
    };

    Handler timerHandler = new Handler();
    /**
     * Polling loop: each run reposts itself 1300 ms later for as long as isOpen stays true. A run
     * that finds a request still pending only logs and waits for the next run, so requests never
     * overlap through this path.
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            if (isOpen) {
                if (!waitingOnServerResponse)
                    UpdateServerStatus();
                else {
                    Log.e("NZB360", "Waiting on server response...");
                }
                // Reposting happens even while waiting, so a slow server delays updates without
                // ending the loop; once isOpen is false the runnable simply stops reposting.
                timerHandler.postDelayed(this, 1300);
            }
        }
    };

    /**
     * True between StartServerStatsUpdates and StopServerStatsUpdates; the timer runnable checks
     * it before each reschedule.
     */
    Boolean isOpen = false;
    /**
     * Set to true when a request starts and back to false in the handler or onPostExecute. It is
     * volatile because the timer and the completion paths both read and write it.
     */
    volatile boolean waitingOnServerResponse = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navdrawer, container, false);
        thisFragment = this;
        scrollView = (ScrollView) view.findViewById(R.id.navdrawer_scrollview);
        view.findViewById(R.id.navdrawer_nzb360_logo).setOnClickListener(this);
        view.findViewById(R.id.navdrawer_top_header_gradient).setOnClickListener(this);
        proBadgeView = (ImageView) view.findViewById(R.id.navdrawer_pro_badge);
        servicesList = (ListView) view.findViewById(R.id.navdrawer_services_list);
        otherList = (ListView) view.findViewById(R.id.navdrawer_other_list);
        serversList = (ListView) view.findViewById(R.id.navdrawer_servers_list);
        serverStatusTV = (TextView) view.findViewById(R.id.navdrawer_server_status);
        serverDescriptionTV = (TextView) view.findViewById(R.id.navdrawer_server_status_description);
        // The last known status lives in static Helpers fields, so a newly created view shows the
        // previous text at once instead of being blank until the first poll returns.
        serverStatusTV.setText(Helpers.NavDrawerServerStatus);
        serverDescriptionTV.setText(Helpers.NavDrawerServerDescription);
        serverSelectedNameTV = (TextView) view.findViewById(R.id.navdrawer_server_selected_name);
        serverSelectedDescriptionTV = (TextView) view.findViewById(R.id.navdrawer_server_selected_status);
        // The selected-server labels belong to the multi-server layout; the single-server layout
        // uses serverStatusTV and serverDescriptionTV.
        serverSelectedNameTV.setText(ServerManager.GetCurrentlySelectedServerName(getActivity().getApplicationContext()));
        serverSelectedDescriptionTV.setText(Helpers.NavDrawerServerDescription);

        bufferHeight = view.findViewById(R.id.navdrawer_buffer_height);
        serverListArrow = (ImageView) view.findViewById(R.id.navdrawer_server_arrow);
        serverListLayout = (RelativeLayout) view.findViewById(R.id.navdrawer_servers_list_layout);
        serverSelectionListLayout = (RelativeLayout) view.findViewById(R.id.nzbdrawer_server_selection_layout);
        singleServerListLayout = (RelativeLayout) view.findViewById(R.id.nzbdrawer_single_server_layout);
        // Both calls need the views looked up above, so they must stay after the findViewById
        // block.
        UpdateProBadge();
        SetUpLists();
        return view;
    }

    /**
     * Bus callback, delivered only between onStart and onStop. It redraws the services list so the
     * offline queue badges are recomputed in getView.
     */
    public void onEvent(OfflineQueueEvent event) {
        ((BaseAdapter) servicesList.getAdapter()).notifyDataSetChanged();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering in onStop pairs with registering in onStart, so the fragment gets no bus
        // events while it is not visible.
        Helpers.getBus().unregister(this);

    }

    @Override
    public void onStart() {
        super.onStart();
        Helpers.getBus().register(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both null checks matter: onResume can run before SetUpLists has set an adapter.
        if (servicesList != null && servicesList.getAdapter() != null)
            ((BaseAdapter) servicesList.getAdapter()).notifyDataSetChanged();
    }


    public void UpdateProBadge() {
        if (GlobalSettings.IS_PRO) {
            proBadgeView.setVisibility(View.VISIBLE);
        } else {
            proBadgeView.setVisibility(View.GONE);
        }
    }

    public void SetUpLists() {
        // The enabled services for this drawer. The same list object is captured by the click
        // listener below, so positions in the adapter and the listener line up.
        final ArrayList<ServerManager.Service> services = ServerManager.GetEnabledServicesForNavDrawer(getActivity(), getTag());
        for (int i = 0; i < services.size(); i++) {
            // Every flag is reset first so that at most one row, the one matching this fragment's
            // tag, shows the selected indicator. A tag that matches no branch leaves every row
            // unselected.
            services.get(i).IsSelected = false;

            // Each tag pairs with one service name constant; note that the tag "sonarr" pairs with
            // GlobalSettings.NAME_NZBDRONE.
            if (getTag().equals("sabnzbd") && services.get(i).Name.equals(GlobalSettings.NAME_SABNZBD))
                services.get(i).IsSelected = true;
            else if (getTag().equals("nzbget") && services.get(i).Name.equals(GlobalSettings.NAME_NZBGET))
                services.get(i).IsSelected = true;
            else if (getTag().equals("search") && services.get(i).Name.equals(GlobalSettings.NAME_SEARCH))
                services.get(i).IsSelected = true;
            else if (getTag().equals("sickbeard") && services.get(i).Name.equals(GlobalSettings.NAME_SICKBEARD))
                services.get(i).IsSelected = true;
            else if (getTag().equals("sonarr") && services.get(i).Name.equals(GlobalSettings.NAME_NZBDRONE))
                services.get(i).IsSelected = true;
            else if (getTag().equals("couchpotato") && services.get(i).Name.equals(GlobalSettings.NAME_COUCHPOTATO))
                services.get(i).IsSelected = true;
            else if (getTag().equals("headphones") && services.get(i).Name.equals(GlobalSettings.NAME_HEADPHONES))
                services.get(i).IsSelected = true;

        }
        // The fragment itself is passed so that each row's offline queue area can use it as its
        // click listener.
        servicesList.setAdapter(new ServicesListAdapter(getActivity(), R.layout.navdrawer_server_listitem, services, this));
        Helpers.setSettingsListViewHeightBasedOnChildren(servicesList, 52);
        // Dispatches on the clicked row's Name, not its position, so the order of the list does
        // not affect which activity opens.
        servicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                if (services.get(position).Name.equals(GlobalSettings.NAME_SABNZBD)) {
                    // NEW_TASK plus CLEAR_TASK replaces the whole task with the chosen service
                    // screen, so back navigation does not return to the screen that was showing
                    // before.
                    Intent i = new Intent(thisFragment.getActivity(), NZBView.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    thisFragment.getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
                }
                else if (services.get(position).Name.equals(GlobalSettings.NAME_SEARCH)) {
                    // A null indexer list and a list with two or more entries both open
                    // SearchView. Only a list of exactly one entry skips straight to
                    // GenericIndexerView at index 0; an empty list falls to the final else and
                    // also opens SearchView.
                    if (Helpers.SearchIndexerList == null) {
                        Intent i = new Intent(thisFragment.getActivity(), SearchView.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        thisFragment.getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
                    }
                    else if (Helpers.SearchIndexerList.size() == 1)
                    {
                        Intent in = new Intent(thisFragment.getActivity(), GenericIndexerView.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        in.putExtra("index", 0);
                        // The list is handed over through ActivitiesBridge instead of the intent,
                        // and it has to be set before startActivity so the new screen can read it.
                        ActivitiesBridge.setObject(Helpers.SearchIndexerList);
                        startActivity(in);
                        thisFragment.getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
                    }
                    else {
                        Intent i = new Intent(thisFragment.getActivity(), SearchView.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(i);
                        thisFragment.getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
                    }
                }
                else if (services.get(position).Name.equals(GlobalSettings.NAME_NZBGET)) {
                    Intent i = new Intent(thisFragment.getActivity(), NZBgetView.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    thisFragment.getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
                }
                else if (services.get(position).Name.equals(GlobalSettings.NAME_SICKBEARD)) {
                    Intent i = new Intent(thisFragment.getActivity(), SickbeardView.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    thisFragment.getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
                }
                else if (services.get(position).Name.equals(GlobalSettings.NAME_NZBDRONE)) {
                    Intent i = new Intent(thisFragment.getActivity(), NZBDroneView.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    thisFragment.getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
                }
                else if (services.get(position).Name.equals(GlobalSettings.NAME_COUCHPOTATO)) {
                    Intent i = new Intent(thisFragment.getActivity(), CouchPotatoView.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    thisFragment.getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);
                }
                else if (services.get(position).Name.equals(GlobalSettings.NAME_HEADPHONES)) {
                    Intent i = new Intent(thisFragment.getActivity(), HeadphonesView.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(i);
                    thisFragment.getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out);

                }
                else if (services.get(position).Name.equals("Add a Service...")) {
                    // Unlike the service rows, this one opens settings on top of the current task
                    // and closes the drawer, so Back returns here.
                    Intent i = new Intent(thisFragment.getActivity(), SettingsLauncherView.class);
                    startActivity(i);
                    ((NZB360Activity)thisFragment.getActivity()).CloseNavBar();
                }
            }
        });

        otherItems = new ArrayList<OtherItems>();

        // "Wake Server" appears only when both the broadcast address and the MAC address are
        // non-null and non-empty, which SendWOLPacket needs. "Settings" is always added, so the
        // list is never empty.
        if (GlobalSettings.SABNZBD_BROADCAST_ADDRESS != null && GlobalSettings.SABNZBD_BROADCAST_ADDRESS.length() > 0
        && GlobalSettings.SABNZBD_MAC_ADDRESS != null && GlobalSettings.SABNZBD_MAC_ADDRESS.length() > 0) {
            otherItems.add(new OtherItems("Wake Server", R.drawable.wake_icon));
        }
        otherItems.add(new OtherItems("Settings", R.drawable.settings_icon));

        otherList.setAdapter(new OtherItemsListAdapter(getActivity(), R.layout.navdrawer_other_listitem, otherItems));
        otherList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Dispatch is by label text, so a label here must match the string used when the
                // item was added above.
                if (otherItems.get(position).Name.equals("About")) {
                    Intent i = new Intent(thisFragment.getActivity(), AboutView.class);
                    startActivity(i);
                    ((NZB360Activity)thisFragment.getActivity()).CloseNavBar();
                } else if (otherItems.get(position).Name.equals("Submit Feedback")) {
                    Intent i = new Intent(thisFragment.getActivity(), SendFeedback.class);
                    startActivity(i);
                    ((NZB360Activity)thisFragment.getActivity()).CloseNavBar();
                } else if (otherItems.get(position).Name.equals("Settings")) {
                    Intent i = new Intent(thisFragment.getActivity(), SettingsLauncherView.class);
                    startActivity(i);
                    ((NZB360Activity)thisFragment.getActivity()).CloseNavBar();
                } else if (otherItems.get(position).Name.equals("Wake Server")) {
                    // Without pro the drawer stays open and GoProView starts; with pro the drawer
                    // closes before the packet is sent.
                    if (!GlobalSettings.IS_PRO) {
                        Intent i = new Intent(thisFragment.getActivity(), GoProView.class);
                        startActivity(i);

                    } else {
                        ((NZB360Activity)thisFragment.getActivity()).CloseNavBar();
                        SendWOLPacket();
                    }
                }
            }
        });
        Helpers.setSettingsListViewHeightBasedOnChildren(otherList, 44);

        serverItems = new ArrayList<ServerItems>();
        // Server names as ServerManager stores them; the display adapter strips the ID part, but
        // the stored name is what SwitchServer receives.
        ArrayList<String> servers = ServerManager.GetServerNames(getActivity().getApplicationContext());
        for (int i = 0; i < servers.size(); i++)
            serverItems.add(new ServerItems(servers.get(i), R.drawable.server_icon));

        // More than one server shows the selectable header with the expandable list; one server or
        // none shows the fixed single-server layout. updateNzbGetLabels and updateSabnzbdLabels
        // make the same split when choosing which labels to fill.
        if (serverItems.size() > 1) {
            serverSelectionListLayout.setVisibility(View.VISIBLE);
            singleServerListLayout.setVisibility(View.GONE);
        }
        else
        {
            serverSelectionListLayout.setVisibility(View.GONE);
            singleServerListLayout.setVisibility(View.VISIBLE);
        }

        serversList.setAdapter(new ServerItemsListAdapter(getActivity(), R.layout.navdrawer_service_listitem, serverItems));
        serversList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // Order of the switch: collapse the list, make the new server current, rebuild
                // every list for its services, reset the labels, resolve host addresses again,
                // then fetch fresh status and notify the rest of the app.
                CloseServerDrawer(false);
                String serverName = serverItems.get(position).Name;
                // Receives the full stored name, including any ID part that the list rows hide.
                ServerManager.SwitchServer(getActivity().getApplicationContext(), serverName);
                // Rebuilding replaces all three adapters and their listeners, so the services list
                // reflects what the newly selected server has enabled.
                SetUpLists();
                serverSelectedNameTV.setText(ServerManager.GetCurrentlySelectedServerName(getActivity().getApplicationContext()));
                serverSelectedDescriptionTV.setText("--");
                // Both downloader addresses are resolved again because the new server may use
                // either one.
                NetworkSwitcher.SmartSetHostAddress(getActivity().getApplicationContext(), GlobalSettings.NAME_SABNZBD);
                NetworkSwitcher.SmartSetHostAddress(getActivity().getApplicationContext(), GlobalSettings.NAME_NZBGET);


                // Called directly, outside the timer's waitingOnServerResponse check, so the new
                // server's status is requested at once.
                UpdateServerStatus();
                ((NZB360Activity)thisFragment.getActivity()).updateBackButtonServices();
                // Other parts of the app that listen for ServerSwitchedEvent on this bus are told
                // the current server changed.
                Helpers.getBus().post(new ServerSwitchedEvent(""));
                Answers.getInstance().logCustom(new CustomEvent("Menu - Server Switched"));
            }
        });

        serverSelectedNameTV.setText(ServerManager.GetCurrentlySelectedServerName(getActivity().getApplicationContext()));
        Helpers.setSettingsListViewHeightBasedOnChildren(serversList, 50);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void ScrollToTop() {
        // setScrollY exists from API 14; on older versions only the drawer is collapsed.
        // Build.VERSION.SDK is a string, so it is parsed before the comparison.
        if (Integer.valueOf(android.os.Build.VERSION.SDK) >= 14)//API 14 is ICE_CREAM_SANDWICH
            scrollView.setScrollY(0);
        // Collapsed with instantAnim true so the drawer is already closed when it is next shown.
        if (isServerDrawerOpen)
            CloseServerDrawer(true);
    }

    public void ShowBufferHeight() {
    }


    public void SendWOLPacket() {
        // The packet is sent on a background thread; onPreExecute and onPostExecute run on the UI
        // thread, where the Crouton messages are shown in the view R.id.topportion.
        new AsyncTask<Integer, Void, String>() {

            @Override
            protected void onPreExecute() {
                Crouton.makeText(getActivity(), "Sending WOL packet...", CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
                Answers.getInstance().logCustom(new CustomEvent("WOL Pressed"));
            }

            @Override
            protected String doInBackground(Integer... obj) {
                // Reads the same two GlobalSettings values that SetUpLists checks before offering
                // the "Wake Server" item. The string WakePC returns is shown to the user as is.
                String result = WakeOnLan.WakePC(GlobalSettings.SABNZBD_BROADCAST_ADDRESS, GlobalSettings.SABNZBD_MAC_ADDRESS);
                return result;
            }

            protected void onPostExecute(final String result) {
                // Concatenating with "" turns a null result into the text "null" instead of
                // throwing.
                Crouton.makeText(getActivity(), "" + result, CroutonHelper.SABnzbd_SUCCESS, R.id.topportion).show();
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        if (v instanceof View) {
            // Clicks on the logo are ignored.
            if (v.getId() == R.id.navdrawer_nzb360_logo)
                return;
            // The header toggles the server list only when more than one server exists; with one
            // server it does nothing.
            if (v.getId() == R.id.navdrawer_top_header_gradient) {
                if (ServerManager.GetServerNames(getActivity().getApplicationContext()).size() > 1) {
                    if (!isServerDrawerOpen)
                        OpenServerDrawer();
                    else
                        CloseServerDrawer(false);
                }
            } else {
                // Any other view using this listener, such as the offline queue area set up in
                // ServicesListAdapter, opens the offline queue and closes the drawer.
                Answers.getInstance().logCustom(new CustomEvent("Menu - Offline Queue"));
                Intent i = new Intent(thisFragment.getActivity(), OfflineQueueView.class);
                startActivity(i);
                ((NZB360Activity)thisFragment.getActivity()).CloseNavBar();
            }
        }
    }

    /**
     * The flag is set before the animation so a quick second tap on the header runs the close
     * path.
     */
    private void OpenServerDrawer() {
        isServerDrawerOpen = true;
        Helpers.animateExpandView(serverListLayout);
        rotateArrow(false);
    }

    /**
     * instantAnim is passed through to Helpers.animateCollapseView; ScrollToTop passes true and
     * the other callers pass false.
     */
    private void CloseServerDrawer(boolean instantAnim) {
        Helpers.animateCollapseView(serverListLayout, instantAnim);
        rotateArrow(true);
        isServerDrawerOpen = false;
    }

    /**
     * isReturning true loads rotatation0 and false loads rotatation180; open passes false and
     * close passes true.
     */
    public void rotateArrow(boolean isReturning) {
        Animation rotateAnim;
        if (isReturning)
            rotateAnim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.rotatation0);
        else
            rotateAnim = AnimationUtils.loadAnimation(getActivity().getApplicationContext(), R.anim.rotatation180);
        serverListArrow.startAnimation(rotateAnim);
    }

    /**
     * Renders enabled services with a selected indicator and, for the two downloaders, a count of
     * offline queued items. It keeps the same list that SetUpLists' click listener indexes.
     */
    public class ServicesListAdapter extends ArrayAdapter<ServerManager.Service> {
        private ArrayList<ServerManager.Service> items;
        private Context context;
        private NavigationFragment navigationFragment;

        public ServicesListAdapter(Context c, int itemID, ArrayList<ServerManager.Service> items, NavigationFragment nf) {
            super(c, itemID, items);
            this.context = c;
            this.items = items;
            this.navigationFragment = nf;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when given and inflates a new one only when convertView is
            // null.
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.navdrawer_service_listitem, null);
            }
            ServerManager.Service item = items.get(position);
            if (item != null) {
                View selectedView = v.findViewById(R.id.navdrawer_service_listitem_selectedindicator);
                // Every branch sets visibility, so a recycled row never keeps the indicator from
                // another position.
                if (selectedView != null && item.IsSelected)
                    selectedView.setVisibility(View.VISIBLE);
                else
                    selectedView.setVisibility(View.INVISIBLE);
                ImageView iv = (ImageView) v.findViewById(R.id.navdrawer_service_listitem_icon);
                if (iv != null)
                    iv.setImageResource(item.ImageResource);

                TextView tt = (TextView) v.findViewById(R.id.navdrawer_service_listitem_title);
                if (tt != null) {
                    tt.setText(item.Name);
                    FontHelper.SetFont(getActivity(), tt, FontHelper.FontStyle.Light);
                }

                View bg_offlinequeue = v.findViewById(R.id.navdrawer_service_listitem_offlinequeue_bg);
                // Setting the fragment as the click listener sends taps on this area to onClick,
                // which opens the offline queue.
                bg_offlinequeue.setOnClickListener(navigationFragment);
                ImageView iv1 = (ImageView) v.findViewById(R.id.navdrawer_service_listitem_offlinequeue_icon);
                TextView tt1 = (TextView) v.findViewById(R.id.navdrawer_service_listitem_offlinequeue_count);
                // Both counts are read for every row, and each notifyDataSetChanged recomputes
                // them, which is how onEvent and onResume refresh the badges.
                int SabOfflineQueueCount = OfflineQueue.GetOfflineQueueCount(context, OfflineQueueItem.OfflineQueueService.SABnzbd);
                int NzbgetOfflineQueueCount = OfflineQueue.GetOfflineQueueCount(context, OfflineQueueItem.OfflineQueueService.NZBget);
                // The badge shows only for a row whose Name equals one of these two literals and
                // only when that service has items queued. For example, with 3 queued items the
                // "SABnzbd" row shows "3", and every other row hides all three badge views.
                if (item.Name.equals("SABnzbd") && SabOfflineQueueCount > 0) {
                    bg_offlinequeue.setVisibility(View.VISIBLE);
                    iv1.setVisibility(View.VISIBLE);
                    tt1.setVisibility(View.VISIBLE);
                    tt1.setText(Integer.toString(SabOfflineQueueCount));
                } else if (item.Name.equals("NZBget") && NzbgetOfflineQueueCount > 0) {
                    bg_offlinequeue.setVisibility(View.VISIBLE);
                    iv1.setVisibility(View.VISIBLE);
                    tt1.setVisibility(View.VISIBLE);
                    tt1.setText(Integer.toString(NzbgetOfflineQueueCount));
                } else {
                    bg_offlinequeue.setVisibility(View.GONE);
                    iv1.setVisibility(View.GONE);
                    tt1.setVisibility(View.GONE);
                }
            }
            return v;
        }
    }

    /**
     * Renders the configured servers using the name without its ID part, with a fixed server icon.
     */
    public class ServerItemsListAdapter extends ArrayAdapter<ServerItems> {
        private ArrayList<ServerItems> items;
        private Context context;

        public ServerItemsListAdapter(Context c, int itemID, ArrayList<ServerItems> items) {
            super(c, itemID, items);
            this.context = c;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.navdrawer_server_listitem, null);
            }
            ServerItems item = items.get(position);
            if (item != null) {
                ImageView iv = (ImageView) v.findViewById(R.id.navdrawer_server_listitem_icon);
                if (iv != null)
                    iv.setImageResource(item.ImageResource);

                TextView tt = (TextView) v.findViewById(R.id.navdrawer_server_listitem_title);
                if (tt != null) {
                    // Only the display text is stripped; the click handler in SetUpLists still
                    // reads the full Name from serverItems.
                    tt.setText(ServerManager.GetNameWithoutID(item.Name));
                    FontHelper.SetFont(getActivity(), tt, FontHelper.FontStyle.Light);
                }

            }
            return v;
        }
    }

    /**
     * One row of the server list: the stored server name and an icon resource.
     */
    public class ServerItems {
        public String Name;
        public int ImageResource;

        public ServerItems(String name, int imageresource) {
            this.Name = name;
            this.ImageResource = imageresource;
        }
    }

    /**
     * Renders the "other" actions as icon plus label, with the same view reuse as the other
     * adapters.
     */
    public class OtherItemsListAdapter extends ArrayAdapter<OtherItems> {
        private ArrayList<OtherItems> items;
        private Context context;

        public OtherItemsListAdapter(Context c, int itemID, ArrayList<OtherItems> items) {
            super(c, itemID, items);
            this.context = c;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.navdrawer_other_listitem, null);
            }
            OtherItems item = items.get(position);
            if (item != null) {
                ImageView iv = (ImageView) v.findViewById(R.id.navdrawer_other_listitem_icon);
                if (iv != null)
                    iv.setImageResource(item.ImageResource);

                TextView tt = (TextView) v.findViewById(R.id.navdrawer_other_listitem_title);
                if (tt != null) {
                    tt.setText(item.Name);
                    FontHelper.SetFont(getActivity(), tt, FontHelper.FontStyle.Light);
                }
            }
            return v;
        }
    }

    /**
     * One row of the other-actions list; its Name is also the key that the click handler matches
     * on.
     */
    public class OtherItems {
        public String Name;
        public int ImageResource;

        public OtherItems(String name, int imageresource) {
            this.Name = name;
            this.ImageResource = imageresource;
        }
    }

    /**
     * The SABnzbd check comes first, so when both downloaders are enabled only SABnzbdController
     * is queried. When neither is enabled nothing is requested and the flag stays false.
     */
    public void UpdateServerStatus() {
        Log.e("NZB360", "Updating Nav Drawer Server Stats");
        if (SettingsLauncherView.IsSABnzbdEnabled(getActivity(), false)) {
            // The flag is raised before the request so the next timer tick sees it even if the
            // reply is slow; navMessageHandler clears it.
            waitingOnServerResponse = true;
            SABnzbdController.refreshQueue(navMessageHandler);
        }
        else if (SettingsLauncherView.IsNZBGetEnabled(getActivity(), false))
            UpdateNzbGetStatus();
    }

    /**
     * Queries NZBGet off the UI thread. The flag is set in onPreExecute on the UI thread and
     * cleared in onPostExecute, so every run, including a failed one, releases the timer.
     */
    private void UpdateNzbGetStatus() {
        new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {
                waitingOnServerResponse = true;
            }

            @Override
            protected Object doInBackground(Integer... obj) {
                Object o;
                try {
                    // The fragment's activity is read on the background thread; the result is
                    // whatever callMethod returns for the "status" call.
                    o = NZBGetAPI.getInstance(getActivity()).callMethod(getActivity(), "status");
                } catch (Exception e) {
                    Log.e("Server fail: ", "" + e.getMessage());
                    // A failure returns the Integer 0, which fails the HashMap check in
                    // onPostExecute, so the labels keep their previous text.
                    o = 0;
                }
                return o;
            }

            @SuppressWarnings("unchecked")
            protected void onPostExecute(Object result) {
                Log.e("NZB360", "NZBGet finished");
                waitingOnServerResponse = false;
                // Only a HashMap result reaches the label update; any other type or null only
                // clears the flag.
                if (result != null && result instanceof HashMap)
                    updateNzbGetLabels((HashMap<String, Object>) result);
            }
        }.execute();
    }

    /**
     * Turns an NZBGet status map into the status and description strings, stores them in the
     * static Helpers fields, and writes them to the labels for the current layout.
     */
    private void updateNzbGetLabels(HashMap<String, Object> hashMap) {
        boolean isUsingMultipleServices = false;
        // More than one configured server selects the compact "Dling" status and the combined
        // single-label format below.
        if (getActivity() != null && getActivity().getApplicationContext() != null && ServerManager.GetServerNames(getActivity().getApplicationContext()).size() > 1) {
            isUsingMultipleServices = true;
        }
        // Any exception, such as a missing key unboxed to null or a value of another type, ends
        // the update silently. Fields already assigned before the failure, such as
        // NzbGetDownloadRate, keep their new values.
        try {
            Long mbleftLong = (Long) hashMap.get("RemainingSizeMB");
            Long kbpersecLong = (Long) hashMap.get("DownloadRate");
            // The rate is stored before the division, so Helpers.NzbGetDownloadRate holds the
            // value exactly as the server reported it.
            Helpers.NzbGetDownloadRate = kbpersecLong;
            // Integer division by 1000: a DownloadRate of 2,500,000 becomes 2500, which is at
            // least 1024, so speedString is formatted from 2500 / 1024.0 ≈ 2.44 with " MB/s". A
            // rate of 800,000 becomes 800 and is shown as KB/s.
            kbpersecLong = kbpersecLong / 1000;
            Long remainingBytes = (Long) hashMap.get("RemainingSizeLo");

            String speedString;
            if (kbpersecLong < 1024)
                speedString = Formatter.formatShort(kbpersecLong) + " KB/s";
            else speedString = Formatter.formatFull(kbpersecLong / 1024.0) + " MB/s";

            // Paused wins over standby, and standby wins over downloading. The last two branches
            // split the downloading case by layout: the full text with speed for one server, or
            // "Dling" for several.
            if ((Boolean) hashMap.get("DownloadPaused"))
                Helpers.NavDrawerServerStatus = "Paused";
            else if ((Boolean) hashMap.get("ServerStandBy"))
                Helpers.NavDrawerServerStatus = "Idle";
            else if (!isUsingMultipleServices && !(Boolean) hashMap.get("DownloadPaused"))
                Helpers.NavDrawerServerStatus = "Downloading..." + speedString;
            else if (isUsingMultipleServices && !(Boolean) hashMap.get("DownloadPaused"))
                Helpers.NavDrawerServerStatus = "Dling";

            // The ETA comes from the remaining MB and the rate after the division above.
            String etastring = Calculator.calculateETA(mbleftLong, kbpersecLong);

            // Not paused with 3072 MB left: the ETA text gets "  •  " plus the formatted 3072 /
            // 1024.0 = 3.0 and " GB left". Paused: the ETA is replaced by the GB-left text alone.
            // With 0 MB left the ETA text is used unchanged.
            if (mbleftLong > 0 && !Helpers.NavDrawerServerStatus.equals("Paused"))
                etastring += "  •  " + Formatter.formatFull(mbleftLong / 1024.0) + " GB left";
            else if (mbleftLong > 0)
                etastring = Formatter.formatFull(mbleftLong / 1024.0) + " GB left";
            Helpers.NavDrawerServerDescription = etastring;

            // One server fills the separate status and description labels; several servers fill
            // one label with "status: speed  •  description".
            if (!isUsingMultipleServices) {
                serverDescriptionTV.setText(Helpers.NavDrawerServerDescription);
                serverStatusTV.setText(Helpers.NavDrawerServerStatus);
            } else {
                serverSelectedDescriptionTV.setText(Helpers.NavDrawerServerStatus + ": " + speedString + "  •  " + etastring);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Same job as updateNzbGetLabels but for the SABnzbd queue JSON and status text passed on by
     * navMessageHandler; isOffline comes from the handler's what == 12 branch.
     */
    private void updateSabnzbdLabels(JSONObject json, String status, boolean isOffline) {
        boolean isUsingMultipleServices = false;
        if (getActivity() != null && getActivity().getApplicationContext() != null && ServerManager.GetServerNames(getActivity().getApplicationContext()).size() > 1) {
            isUsingMultipleServices = true;
        }
        // The offline text is written first. Execution then reaches the try block with a null
        // json, where getDouble throws and the catch ends the method, so the offline text stays in
        // place.
        if (isOffline) {
            if (!isUsingMultipleServices) {
                Helpers.NavDrawerServerStatus = "Offline";
                Helpers.NavDrawerServerDescription = "---";
                serverStatusTV.setText(Helpers.NavDrawerServerStatus);
                serverDescriptionTV.setText(Helpers.NavDrawerServerDescription);
            } else {
                Helpers.NavDrawerServerStatus = "Offline";
                Helpers.NavDrawerServerDescription = "";
                serverSelectedDescriptionTV.setText(Helpers.NavDrawerServerStatus);
            }
        }
        // As with NZBGet, any exception ends the update silently, and fields assigned before the
        // failure keep their values.
        try {
            Double mbleft = json.getDouble("mbleft");
            Double kbpersec = json.getDouble("kbpersec");
            String etastring = Calculator.calculateETA(mbleft, kbpersec);
            String speedString;
            // Here kbpersec is already in KB/s, so no division by 1000 is done: 1536 gives 1536 /
            // 1024.0 = 1.5 formatted with " MB/s", and 900 stays in KB/s.
            if (kbpersec < 1024)
                speedString = Formatter.formatShort(kbpersec) + " KB/s";
            else speedString = Formatter.formatFull(kbpersec / 1024.0) + " MB/s";

            // Statuses are compared in lower case, but the original casing is what gets displayed.
            // A status other than idle, downloading or paused leaves Helpers.NavDrawerServerStatus
            // as it was.
            if (status.toLowerCase().equals("idle"))
                Helpers.NavDrawerServerStatus = "Idle";
            else if (!isUsingMultipleServices && status.toLowerCase().equals("downloading"))
                Helpers.NavDrawerServerStatus = status + "... " + speedString;
            else if (isUsingMultipleServices && status.toLowerCase().equals("downloading"))
                Helpers.NavDrawerServerStatus = "Dling";
            else if (status.toLowerCase().equals("paused"))
                Helpers.NavDrawerServerStatus = status;
            // Paused is decided from the raw status text here, not from the stored label, but the
            // ETA and GB-left combination is the same as in updateNzbGetLabels.
            if (mbleft > 0 && !status.toLowerCase().equals("paused"))
                etastring += "  •  " + Formatter.formatFull(mbleft / 1024.0) + " GB left";
            else if (mbleft > 0)
                etastring = Formatter.formatFull(mbleft / 1024.0) + " GB left";
            Helpers.NavDrawerServerDescription = etastring;
            // Same layout split as in the NZBGet path, so both downloaders write to the same
            // labels in the same format.
            if (!isUsingMultipleServices) {
                serverDescriptionTV.setText(Helpers.NavDrawerServerDescription);
                serverStatusTV.setText(Helpers.NavDrawerServerStatus);
            } else {
                serverSelectedDescriptionTV.setText(Helpers.NavDrawerServerStatus + ": " + speedString + "  •  " + etastring);
            }
        } catch (Throwable t) {
        }

    }

    /**
     * Reloads settings and resolves the host address of the downloader that UpdateServerStatus
     * will query (SABnzbd first), then starts the polling loop.
     */
    public void StartServerStatsUpdates() {

        // Settings are refreshed first because the enabled checks and address resolution below
        // rely on current GlobalSettings values.
        GlobalSettings.RefreshSettings(getActivity());
        if (SettingsLauncherView.IsSABnzbdEnabled(getActivity(), false)) {
            NetworkSwitcher.SmartSetHostAddress(getActivity(), GlobalSettings.NAME_SABNZBD);
        } else if (SettingsLauncherView.IsNZBGetEnabled(getActivity(), false))
            NetworkSwitcher.SmartSetHostAddress(getActivity(), GlobalSettings.NAME_NZBGET);

        // isOpen must be true before the post, or the first run would neither poll nor reschedule.
        isOpen = true;
        timerHandler.post(timerRunnable);
    }

    /**
     * Clearing isOpen stops a run that is already executing from reposting, and removeCallbacks
     * drops the run that is already queued; a request in flight still completes and updates the
     * labels.
     */
    public void StopServerStatsUpdates() {
        isOpen = false;
        timerHandler.removeCallbacks(timerRunnable);
    }


}
