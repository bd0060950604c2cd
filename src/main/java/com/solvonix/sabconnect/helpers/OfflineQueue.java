/*
 * Keeps a list of downloads that could not be sent right away, stored as one JSON string in the
 * current server's shared preferences, and later pushes them to SABnzbd or NZBget. Every read, add
 * or remove loads the whole list from storage, changes it and writes the whole list back.
 * RunProcessQueue starts a background task that points each enabled service at the right host
 * through NetworkSwitcher, sends its items, and saves only the items that were not sent. appContext must
 * be set before processing, and isProcessingQueue keeps two runs from overlapping.
 */
package com.solvonix.sabconnect.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.solvonix.sabconnect.GlobalSettings;
import com.solvonix.sabconnect.helpers.events.OfflineQueueEvent;
import com.solvonix.sabconnect.newznabapi.NewznabHelper;
import com.solvonix.sabconnect.newznabapi.NewznabItem;
import com.solvonix.sabconnect.nzbgetapi.NZBGetAPI;
import com.solvonix.sabconnect.sabapi.SABnzbdController;

import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class OfflineQueue {

    /**
     * Context used by the background processing, which receives no context of its own; it must be
     * assigned before RunProcessQueue is called.
     */
    public static Context appContext;
    /**
     * True from the start of a background run until it posts its finished event; a second
     * ProcessQueue call while it is set does nothing.
     */
    public static Boolean isProcessingQueue = false;

    /**
     * Filters a fresh copy loaded from storage, so removing entries here never changes what is
     * stored. The i-- after each removal keeps the next element, which shifts into slot i, from
     * being skipped.
     */
    public static List<OfflineQueueItem> GetOfflineQueue(Context c, OfflineQueueItem.OfflineQueueService service) {
        List<OfflineQueueItem> QueuedItems = GetOfflineQueue(c);
        for (int i = 0; i < QueuedItems.size(); i++) {
            if (!QueuedItems.get(i).Service.equals(service)) {
                QueuedItems.remove(i);
                i--;
            }
        }
        return QueuedItems;
    }

    /**
     * An absent or empty stored string gives a new empty list. If reading or parsing throws, the
     * exception is swallowed and null is returned.
     */
    public static List<OfflineQueueItem> GetOfflineQueue(Context c) {
        List<OfflineQueueItem> result = null;
        try {
            Gson gson = new Gson();

            SharedPreferences prefs = ServerManager.GetCurrentSharedPreferences(c);

            String json = prefs.getString("offline_queue_items", "");
            if (json == null || json.length() == 0) {
                result = new ArrayList<OfflineQueueItem>();
                return result;
            }
            Type type = new TypeToken<List<OfflineQueueItem>>() {
            }.getType();

            result = gson.fromJson(json, type);
        } catch (Exception ex) {
        }
        return result;
    }

    /**
     * Counts entries of one service by loading the full stored list each time.
     */
    public static Integer GetOfflineQueueCount(Context c, OfflineQueueItem.OfflineQueueService service) {
        Integer total = 0;
        List<OfflineQueueItem> QueuedItems = GetOfflineQueue(c);
        for (OfflineQueueItem mItems : QueuedItems) {
            if (mItems.Service.equals(service)) total++;
        }
        return total;
    }

    /**
     * The item is named after the search result's title, and that name is what RemoveItemFromQueue
     * matches on. Returns false if loading, building or saving throws.
     */
    public static Boolean AddSearchItemToQueue(Context c, NewznabItem nItem, OfflineQueueItem.OfflineQueueService service, String category) {
        try {
            List<OfflineQueueItem> queuedItems = GetOfflineQueue(c);

            OfflineQueueItem qNItem = new OfflineQueueItem(nItem.Title, OfflineQueueItem.OfflineQueueType.SearchItem, service, nItem, category);
            queuedItems.add(qNItem);

            SaveQueue(c, queuedItems);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Removes only the first entry with the same name and service. The break is required because
     * continuing the for-each loop after removing from the list would throw a
     * ConcurrentModificationException.
     */
    public static Boolean RemoveItemFromQueue(Context c, OfflineQueueItem searchItem) {
        try {
            List<OfflineQueueItem> queuedItems = GetOfflineQueue(c);
            for (OfflineQueueItem mItem : queuedItems) {
                if (mItem.Name.equals(searchItem.Name) && mItem.Service.equals(searchItem.Service)) {
                    queuedItems.remove(mItem);
                    break;
                }
            }

            SaveQueue(c, queuedItems);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Replaces the whole stored queue with the given list; commit writes synchronously before
     * returning.
     */
    private static void SaveQueue(Context c, List<OfflineQueueItem> queuedItems) {
        Gson gson = new Gson();

        SharedPreferences prefs = ServerManager.GetCurrentSharedPreferences(c);
        String json = gson.toJson(queuedItems);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("offline_queue_items", json);
        editor.commit();
    }

    public static void RunProcessQueue() {
        ProcessQueue();
    }

    /**
     * Synchronized together with the flag: onPreExecute runs on the calling thread inside
     * execute(), so the flag is already set when a waiting second caller gets the lock.
     */
    private synchronized static void ProcessQueue() {
        if (isProcessingQueue) {
            Log.e("Offline Queue", "Another queue is running.");
            return;
        }
        if (GetOfflineQueue(appContext).size() == 0) {
            Log.e("Offline Queue", "Queue is empty.  Exiting.");
            return;
        }
        new AsyncTask<Integer, Void, Object>() {
            @Override
            protected void onPreExecute() {
                isProcessingQueue = true;
            }

            @Override
            protected Object doInBackground(Integer... obj) {
                try {
                    List<OfflineQueueItem> sabQueue = GetOfflineQueue(appContext, OfflineQueueItem.OfflineQueueService.SABnzbd);
                    List<OfflineQueueItem> nzbgetQueue = GetOfflineQueue(appContext, OfflineQueueItem.OfflineQueueService.NZBget);

                    if (GlobalSettings.SABNZBD_ENABLED) {
                        Log.e("Offline Queue", "~~~ Starting process of SAB offline queue ~~~");

                        // Points the SABnzbd address and port at the local or remote host before
                        // any push. This also makes SABnzbd the service that later connectivity
                        // changes re-target.
                        NetworkSwitcher.SmartSetHostAddress(appContext, GlobalSettings.NAME_SABNZBD);
                        sabQueue = GetOfflineQueue(appContext, OfflineQueueItem.OfflineQueueService.SABnzbd);

                        for (int i = 0; i < sabQueue.size(); i++) {
                            NewznabItem nzbItem = sabQueue.get(i).NzbItem;
                            Log.e("Offline Queue", "Pushing to SAB:" + nzbItem.Title);

                            String category;
                            // A missing or empty stored category falls back to the category name
                            // derived from the item's own category ID.
                            if (sabQueue.get(i).Category == null || sabQueue.get(i).Category.length() == 0)
                                category = NewznabHelper.GetCategoryNameForID(nzbItem.Category);
                            else
                                category = sabQueue.get(i).Category;

                            // The item's link is URL-encoded before it is handed to the
                            // synchronous add call.
                            Boolean success = SABnzbdController.addFileSyncronous(URLEncoder.encode(nzbItem.Link), category);
                            if (success) {
                                Log.e("Offline Queue", "Success, deleting item.");
                                // Sent items are removed and i steps back, so after the loop
                                // sabQueue holds only the items that failed.
                                sabQueue.remove(i);
                                i--;
                            } else {
                                Log.e("Offline Queue", "Failed push to SAB.");
                            }
                        }
                    }

                    if (GlobalSettings.NZBGET_ENABLED) {
                        Log.e("Offline Queue", "~~~ Starting process of NZBget offline queue ~~~");
                        NetworkSwitcher.SmartSetHostAddress(appContext, GlobalSettings.NAME_NZBGET);
                        nzbgetQueue = GetOfflineQueue(appContext, OfflineQueueItem.OfflineQueueService.NZBget);

                        for (int i = 0; i < nzbgetQueue.size(); i++) {
                            NewznabItem nzbItem = nzbgetQueue.get(i).NzbItem;
                            Log.e("Offline Queue", "Pushing to NZBget:" + nzbItem.Title);

                            try {
                                // Each push first cancels outstanding NZBget connections and then
                                // resumes them, in that order, before making the call.
                                NZBGetAPI.getInstance(appContext).CancelAllConnections();
                                NZBGetAPI.getInstance(appContext);
                                NZBGetAPI.ResumeConnections();

                                Object tObject = NZBGetAPI.getInstance(appContext).callMethod(appContext,
                                        "appendurl", "", nzbgetQueue.get(i).Category, 0, false, nzbItem.Link);

                                // A null or false reply counts as a failure and the item stays
                                // queued. A reply of any other type makes the cast throw, which
                                // the catch below handles.
                                if (tObject == null || (Boolean) tObject == false) {
                                    Log.e("Offline Queue", "Failed push to NZBget.");
                                } else {
                                    Log.e("Offline Queue", "Success, deleting item.");
                                    nzbgetQueue.remove(i);
                                    i--;
                                }
                            } catch (Exception ex) {
                                Log.e("Server fail: ", ex.getMessage());
                                // An exception here stops NZBget processing; this item and the
                                // ones after it stay queued, and the save below still runs.
                                break;
                            }
                        }
                        Log.e("Offline Queue", "~~~ Finished NZBget processing ~~~");
                    }

                    // The items still left for each service are joined and written back as the new
                    // stored queue.
                    List<OfflineQueueItem> totalList = new ArrayList<OfflineQueueItem>();
                    totalList.addAll(sabQueue);
                    totalList.addAll(nzbgetQueue);

                    SaveQueue(appContext, totalList);
                    Log.e("Offline Queue", "~~~ SAVED!  All finished processing. ~~~");
                } catch (Exception e) {
                    Log.e("Offline Queue", "!!! Error: " + e.getMessage());
                }

                return 0;
            }

            @Override
            protected void onPostExecute(Object v) {
                // Runs on the main thread after the background work ends, clears the running flag
                // and announces completion on the event bus.
                isProcessingQueue = false;
                Helpers.getBus().post(new OfflineQueueEvent("finished"));
            }
        }.execute();
    }
}
