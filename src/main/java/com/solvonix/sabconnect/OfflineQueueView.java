/*
 * Shows the items waiting in the offline queue held by OfflineQueue, lets the user remove single
 * entries from a long-press menu, and starts sending the whole queue. LoadList reads the queue
 * again from OfflineQueue and rebuilds the adapter. It runs on create, on resume, after a removal
 * and on every OfflineQueueEvent, so the screen keeps no copy of its own between reloads.
 * UpdateRefreshIcon copies the static OfflineQueue.isProcessingQueue flag onto the send button and
 * a spinner menu item. Events come from the bus only between onStart and onStop, where the
 * activity registers and unregisters itself.
 */
package com.solvonix.sabconnect;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solvonix.sabconnect.helpers.AppMsg;
import com.solvonix.sabconnect.helpers.FontHelper;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.helpers.NZB360Activity;
import com.solvonix.sabconnect.helpers.OfflineQueue;
import com.solvonix.sabconnect.helpers.OfflineQueueItem;
import com.solvonix.sabconnect.helpers.events.OfflineQueueEvent;
import com.solvonix.sabconnect.newznabapi.NewznabHelper;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public class OfflineQueueView extends NZB360Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place while the base activity's
        // onCreate runs.
        NetworkSwitcherEnabled = true;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.offlinequeueview);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }
        SetUpNavBar();


        // Both button views must be found before UpdateRefreshIcon runs, since it uses them
        // without null checks.
        processQueueButton = (Button)findViewById(R.id.offlinequeueview_processqueue_button);
        processQueueButtonText = (TextView)findViewById(R.id.offlinequeueview_processqueue_button_text);
        LoadList();

        HideHamburgerMenu();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Does nothing on this first call because the options menu, and with it loadingMenu, does
        // not exist yet; the call in onCreateOptionsMenu covers that case.
        UpdateRefreshIcon();

    }

    /**
     * Spinner item shown in the action bar while the queue is being processed; it stays null until
     * onCreateOptionsMenu runs.
     */
    MenuItem loadingMenu;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        loadingMenu = menu.add(Menu.NONE, 0, Menu.NONE, "Loading");
        loadingMenu.setVisible(false);
        loadingMenu.setActionView(R.layout.indeterminateprogressbar);
        loadingMenu.setShowAsAction(2);

        // Called again here because the call from onCreate returned early while loadingMenu was
        // still null.
        UpdateRefreshIcon();
        return true;
    }

    /**
     * Every event reloads the list; the "finished" event also closes the send-all progress dialog
     * when one is open.
     */
    public void onEvent(OfflineQueueEvent event)
    {
        UpdateRefreshIcon();
        if(!event.Event.equals("finished"))
        {
            LoadList();
        }
        else
        {
            LoadList();
            if(sendAllProgressDialog != null)
                sendAllProgressDialog.dismiss();
        }
    }

	@Override
	public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop keeps queue events from reaching the
        // activity while it is not visible.
        Helpers.getBus().register(this);
    }

    @Override
	public void onStop() {
        super.onStop();
        Helpers.getBus().unregister(this);
    }

	@Override
	public void onResume() {
		super.onResume();
        ReloadNavBar();
        // Reloading on resume brings in items added or sent while another screen was in front.
        LoadList();
        UpdateRefreshIcon();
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

    /**
     * Switches the send button between a disabled gray "processing" state and an enabled "send"
     * state, and toggles the spinner, based on OfflineQueue.isProcessingQueue. Returns early until
     * the options menu exists.
     */
    private void UpdateRefreshIcon() {
        if(loadingMenu == null) return;
        if (OfflineQueue.isProcessingQueue)
        {

            processQueueButton.setEnabled(false);
            processQueueButton.setBackgroundColor(getResources().getColor(R.color.ics_gray));
            processQueueButtonText.setText("PROCESSING QUEUE...");
            loadingMenu.setVisible(true);
        }
        else
        {
            processQueueButton.setEnabled(true);
            processQueueButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.negative_button_selector));
            processQueueButtonText.setText("SEND QUEUED ITEMS");
            loadingMenu.setVisible(false);
        }
    }
    ListView queueItemList;
    List<OfflineQueueItem> offlineQueueItems;
	/**
	 * A null or empty queue shows the no-items layout and hides the send button; otherwise it does
	 * the reverse. Each call looks up the list view, registers it for the context menu and gives
	 * it a new adapter.
	 */
	private void LoadList()
    {
        offlineQueueItems = OfflineQueue.GetOfflineQueue(this);
        if(offlineQueueItems != null && offlineQueueItems.size() > 0)
        {
            findViewById(R.id.offlinequeueview_noitems_layout).setVisibility(View.GONE);
            findViewById(R.id.offlinequeueview_sendbutton_layout).setVisibility(View.VISIBLE);
        }
        else
        {
            findViewById(R.id.offlinequeueview_noitems_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.offlinequeueview_sendbutton_layout).setVisibility(View.GONE);
        }
        queueItemList = (ListView) findViewById(R.id.offlinequeueview_list);
        registerForContextMenu(queueItemList);
        // A new adapter over the list just read replaces the old one, so the rows match the
        // current queue contents.
        queueItemList.setAdapter(new OfflineQueueListAdapter(this, R.layout.offlinequeue_listitem, offlineQueueItems));
        queueItemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {


            }
        });
	}

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        // info.position indexes the adapter, so the long-pressed row maps to the OfflineQueueItem
        // shown in it.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        OfflineQueueItem nzbItem = (OfflineQueueItem)queueItemList.getAdapter().getItem(info.position);
        if(nzbItem != null)
        {
            menu.setHeaderTitle(nzbItem.Name);
            // Item id 0 is the value onContextItemSelected checks for.
            menu.add(Menu.NONE, 0, Menu.NONE, "Remove from queue");
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        OfflineQueueItem nzbItem = (OfflineQueueItem)queueItemList.getAdapter().getItem(info.position);
        // Id 0 is the "Remove from queue" entry added in onCreateContextMenu.
        if(item.getItemId() == 0)
        {
            // Removal is refused while the queue is being sent; the user gets a message and the
            // list stays as it is.
            if(OfflineQueue.isProcessingQueue)
            {
                AppMsg.Show(queueItemList, "Unable to remove items while queue is processing...", AppMsg.STYLE_CONFIRM);
            }
            else
            {
                OfflineQueue.RemoveItemFromQueue(this, nzbItem);
                // Posts the change on the bus so subscribers learn an item was removed; the list
                // here is reloaded right after.
                Helpers.getBus().post(new OfflineQueueEvent("item_deleted"));
                LoadList();
            }
        }
        return true;
    }

    /**
     * Builds each row from one OfflineQueueItem: a category icon and a size-and-age line for
     * search items, a service icon for SABnzbd or NZBget, and the item name.
     */
    public class OfflineQueueListAdapter extends ArrayAdapter<OfflineQueueItem> {
        private Context context;
        private List<OfflineQueueItem> items;
        public OfflineQueueListAdapter(Context context, int textViewResourceId, List<OfflineQueueItem> items) {
            super(context, textViewResourceId, items);
            this.context = context;
            this.items = items;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row view is reused as is; a new row is inflated only when the list passes
            // none in.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.offlinequeue_listitem, null);
            }
            OfflineQueueItem item = items.get(position);
            if (item != null) {
                ImageView iv = (ImageView) v.findViewById(R.id.offlinequeueview_listitem_icon);
                if(iv != null)  {
                    // The category icon comes from item.NzbItem, which this adapter reads only for
                    // search items.
                    if(item.Type.equals(OfflineQueueItem.OfflineQueueType.SearchItem))
                        iv.setImageResource(NewznabHelper.GetIconForCategoryId(item.NzbItem.Category));
                }

                ImageView serviceIcon = (ImageView) v.findViewById(R.id.offlinequeueview_listitem_serviceicon); {
                    if(serviceIcon != null)  {
                        if(item.Service.equals(OfflineQueueItem.OfflineQueueService.SABnzbd))
                            serviceIcon.setImageResource(R.drawable.sab2_64);
                        else if(item.Service.equals(OfflineQueueItem.OfflineQueueService.NZBget))
                            serviceIcon.setImageResource(R.drawable.nzbget_icon);
                    }
                }

                TextView titleView = (TextView) v.findViewById(R.id.offlinequeueview_listitem_title);
                if (titleView != null) {
                    titleView.setText(item.Name);
                    FontHelper.SetFont(context,titleView, FontHelper.FontStyle.BoldCondensed);
                }
                TextView descriptionView = (TextView) v.findViewById(R.id.offlinequeueview_listitem_description);
                if (descriptionView != null) {
                    if(item.Type.equals(OfflineQueueItem.OfflineQueueType.SearchItem))
                    {
                        try
                        {
                            DateTime now = new DateTime();
                            // Age is counted from the publish date plus a fixed 15-minute delay.
                            // For example, published at 10:00 and now 10:40 gives 10:15 to 10:40,
                            // 25 minutes, shown as "25 m". Now 10:05 gives a negative span,
                            // clamped to "0 m". A 3-hour span shows "3 hr", and 24 hours or more
                            // shows whole days with "d".
                            int userSabSearchDelay = 15;
                            DateTime timePosted = new DateTime(item.NzbItem.PubDate).plusMinutes(userSabSearchDelay);
                            Duration dur = new Duration(timePosted, now);
                            String timePostedString;
                            if(dur.getStandardMinutes() < 60)
                                timePostedString = Math.max(0, dur.getStandardMinutes()) + " m";
                            else if(dur.getStandardHours() < 24)
                                timePostedString = dur.getStandardHours() + " hr";
                            else
                                timePostedString = dur.getStandardDays() + " d";
                            // Size is parsed as a byte count and turned into a readable size
                            // string by Helpers.GetStringSizeFromBytes.
                            descriptionView.setText(" \u2022  " + Helpers.GetStringSizeFromBytes(Double.parseDouble(item.NzbItem.Size)) + "  \u2022  " + timePostedString);
                        }
                        catch(Exception e)
                        {
                            // A size or date that cannot be parsed ends up here, and the row shows
                            // "???" instead of failing.
                            descriptionView.setText("???");
                        }
                    }
                }
            }
            return v;
        }
    }
    /**
     * Starts processing the whole queue and refreshes the button at once, so it shows the
     * processing state if isProcessingQueue is already set; list reloads come later through
     * OfflineQueueEvent.
     */
    public void sendItemsClicked(View v)
    {
        OfflineQueue.RunProcessQueue();
        UpdateRefreshIcon();
    }

    Button processQueueButton;
    TextView processQueueButtonText;

    ProgressDialog sendAllProgressDialog;
    Boolean hasLoaded = false;
}
