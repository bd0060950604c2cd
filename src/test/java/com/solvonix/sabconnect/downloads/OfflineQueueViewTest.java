/*
 * Checks that a search result queued for later download survives a failed send and is delivered
 * once the download server can be reached again. The first test starts a SabnzbdServer on a free
 * port and stops it, so sends fail. It later starts a new server on that same port and presses the
 * screen's process button. The second test shows that a processing pass leaves items meant for
 * another client in the queue. Both tests rely on OfflineQueue's static isProcessingQueue flag to
 * know when a background pass has ended.
 */
package com.solvonix.sabconnect.downloads;

import com.solvonix.sabconnect.Ui;
import static com.solvonix.sabconnect.TestSupport.context;
import static com.solvonix.sabconnect.TestSupport.searchItem;
import static com.solvonix.sabconnect.TestSupport.settings;
import static com.solvonix.sabconnect.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.solvonix.sabconnect.OfflineQueueView;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.helpers.OfflineQueue;
import com.solvonix.sabconnect.helpers.OfflineQueueItem;
import com.solvonix.sabconnect.newznabapi.NewznabItem;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standins.SabnzbdServer;

@RunWith(RobolectricTestRunner.class)
public class OfflineQueueViewTest {

    @Test
    public void itemWaitsWhileServerIsDownThenSends() throws Exception {
        // Starting and then stopping the server yields a port with nothing listening on it, so the
        // queued item cannot be sent yet.
        SabnzbdServer sab = new SabnzbdServer();
        int port = sab.start(0);
        sab.stop();
        settings("server_enabled_preference", true, "server_url_preference", "127.0.0.1",
                "server_port_preference", port, "sabapi_preference", SabnzbdServer.API_KEY);
        NewznabItem item = searchItem("Offline.Item.S01E02");
        assertTrue(OfflineQueue.AddSearchItemToQueue(context(), item, OfflineQueueItem.OfflineQueueService.SABnzbd, "tv"));
        // Processing runs in the background. Waiting for isProcessingQueue to clear means the size
        // check sees a finished pass, with the one failed item still stored.
        OfflineQueue.RunProcessQueue();
        waitFor(() -> !OfflineQueue.isProcessingQueue);
        assertEquals(1, OfflineQueue.GetOfflineQueue(context()).size());

        OfflineQueueView view = Robolectric.buildActivity(OfflineQueueView.class).setup().get();
        ListView list = (ListView) view.findViewById(R.id.offlinequeueview_list);
        assertEquals(Arrays.asList("Offline.Item.S01E02"), Ui.names(list, R.id.offlinequeueview_listitem_title));
        // A new server on the saved port makes the stored settings valid again without touching
        // preferences.
        sab = new SabnzbdServer();
        sab.start(port);
        try {
            view.findViewById(R.id.offlinequeueview_processqueue_button).performClick();
            // The lambda needs an effectively final reference, and sab was reassigned above.
            SabnzbdServer up = sab;
            // Matches both the job name and the category tv, so the item must reach the server
            // with the category it was queued with.
            waitFor(() -> up.queue.stream().anyMatch(j -> j.name.equals("Offline.Item.S01E02") && j.cat.equals("tv")));
            // The view's list has to empty on its own once the send succeeds, and the stored queue
            // must agree.
            waitFor(() -> list.getAdapter().getCount() == 0);
            assertEquals(0, OfflineQueue.GetOfflineQueue(context()).size());
        } finally {
            sab.stop();
        }
    }

    @Test
    public void nzbgetItemStaysQueuedWhileOnlySabIsProcessed() throws Exception {
        SabnzbdServer sab = new SabnzbdServer();
        int port = sab.start(0);
        try {
            settings("server_enabled_preference", true, "server_url_preference", "127.0.0.1",
                    "server_port_preference", port, "sabapi_preference", SabnzbdServer.API_KEY);
            NewznabItem item = searchItem("Later.For.Nzbget.S01E03");
            // The item targets NZBget while only the SABnzbd settings are filled in.
            assertTrue(OfflineQueue.AddSearchItemToQueue(context(), item, OfflineQueueItem.OfflineQueueService.NZBget, "tv"));
            OfflineQueue.RunProcessQueue();
            waitFor(() -> !OfflineQueue.isProcessingQueue);
            // Counts only NZBget entries, so the result is 1 only if the pass left that item in
            // place.
            assertEquals(1, OfflineQueue.GetOfflineQueue(context(), OfflineQueueItem.OfflineQueueService.NZBget).size());
        } finally {
            sab.stop();
        }
    }
}
