/*
 * Robolectric tests that drive the NZBView screen against a local SABnzbd-like HTTP server, `sab`,
 * which listens on a free port for each test. setUp writes the server's address, port and API key
 * into the app's preferences, and tearDown cancels pending croutons and stops the server. Most
 * tests call open() or openHistory() first; these wait until the lists match the server's current
 * queue or history, moving the main looper on by one refresh period between checks. The tests then
 * act through menus, long presses, clicks or raw touches, and poll either the server's state
 * through job() or the screen through waitFor. For pro-only features, the test checks that the pro
 * prompt appears and then makes the same server call directly.
 */
package com.solvonix.sabconnect.downloads;

import com.solvonix.sabconnect.Ui;
import static com.solvonix.sabconnect.TestSupport.settings;
import static com.solvonix.sabconnect.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.solvonix.sabconnect.GlobalSettings;
import com.solvonix.sabconnect.NZBView;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.TestSupport;
import com.solvonix.sabconnect.filepicker.FileDialog;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.sabapi.Formatter;
import com.solvonix.sabconnect.sabapi.SABnzbdController;
import com.solvonix.sabconnect.uploadapi.UploadNZBFileApi;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import standins.KodiServer;
import standins.SabnzbdServer;

@RunWith(RobolectricTestRunner.class)
public class NZBViewTest {
    /**
     * start(0) lets the server pick a free port and returns it; setUp stores that port in the
     * preferences, so each test talks to its own server.
     */
    SabnzbdServer sab = new SabnzbdServer();
    NZBView view;
    ListView queue, history;

    @Before
    public void setUp() throws Exception {
        // These key/value pairs must be written before any activity is built, because the screen
        // reads them when it starts.
        settings("server_enabled_preference", true, "server_url_preference", "127.0.0.1",
                "server_port_preference", sab.start(0), "sabapi_preference", SabnzbdServer.API_KEY);
    }

    @After
    public void tearDown() {
        // Croutons still queued from one test would otherwise show up on the next test's screen.
        Crouton.cancelAllCroutons();
        sab.stop();
    }

    /** Opens the screen, waits for its first answer and then for the auto refresh, which fills the list. */
    void open() {
        view = Robolectric.buildActivity(NZBView.class).setup().get();
        queue = (ListView) view.findViewById(R.id.nzbview_NZBList);
        // refresh() always returns false, so the wait ends only once shown() is true; each failed
        // check runs one auto-refresh period of the main looper first.
        waitFor(() -> shown() || refresh());
    }

    /** The list shows the server's queue as it now is (rows left from an earlier screen are not enough). */
    boolean shown() {
        // Builds the server's job names in queue order, because the comparison with the list's
        // rows is order-sensitive.
        java.util.List<String> names = new java.util.ArrayList<String>();
        sab.queue.forEach(j -> names.add(j.name));
        // The queue must be non-empty, or get(0) throws. The progress text ties the first row to
        // the current mb and mbleft, which names alone would not.
        SabnzbdServer.Job first = sab.queue.get(0);
        return Ui.names(queue, R.id.nzbview_queueRowLabelFilename).equals(names) && Ui.text(Ui.row(queue, 0), R.id.nzbview_queueRowLabelCompleted)
                .equals(Formatter.formatShort(first.mb - first.mbleft) + " / " + Formatter.formatShort(first.mb) + " MB");
    }

    /** Lets the screen's auto refresh run once (the user waits). */
    boolean refresh() {
        // idleFor runs every main-looper task due within REFRESH_RATE seconds, which includes the
        // screen's next scheduled refresh.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(GlobalSettings.REFRESH_RATE));
        return false;
    }

    void openHistory() {
        open();
        ((ViewPager) view.findViewById(R.id.nzbview_horizontalPager)).setCurrentItem(1);
        // The history list is looked up by its tag on the decor view after the pager has switched
        // to page 1.
        history = (ListView) view.getWindow().getDecorView().findViewWithTag("historyListView");
        // Only the row count is compared here; the tests that use history check the content
        // themselves.
        waitFor(() -> Ui.names(history, R.id.nzbview_historyRowLabelFilename).size() == sab.history.size() || refresh());
    }

    void menu(int id) {
        // Calls the activity's handler directly with a bare menu item that has only the id,
        // without opening the options menu.
        view.onOptionsItemSelected(new RoboMenuItem(id));
    }

    SabnzbdServer.Job job(String name) {
        synchronized (sab) { // the stand-in changes its queue under this lock while it answers
            // Returns null when no job has that name, which the delete test uses to see that the
            // job is gone.
            return sab.queue.stream().filter(j -> j.name.equals(name)).findFirst().orElse(null);
        }
    }

    @Test
    public void queueShowsServerItems() {
        open();
        View row = Ui.row(queue, 0);
        assertEquals("Made.Up.Show.S01E01.720p.HDTV.x264", Ui.text(row, R.id.nzbview_queueRowLabelFilename));
        // The expected percent comes from a 730 MB total: with mbleft 365 it is round(100 - 50) =
        // 50, giving "50%". substring(4) drops the first four characters of the label before
        // comparing.
        assertEquals(Math.round(100 - 100 * sab.queue.get(0).mbleft / 730) + "%", Ui.text(row, R.id.nzbview_queueRowLabelCompletedPerc).substring(4));
        assertEquals("movies", Ui.text(Ui.row(queue, 1), R.id.nzbview_queueRowLabelCategory));
        View bar = view.findViewById(R.id.topportion);
        // The status bar fills in later than the list, so its texts are polled with refreshes in
        // between.
        waitFor(() -> Ui.text(bar, R.id.nzbview_statusText).equals("Downloading") && Ui.text(bar, R.id.nzbview_totalTime).endsWith(" GB left") || refresh());
    }

    @Test
    public void historyShowsServerItems() {
        openHistory();
        View row = Ui.row(history, 1);
        assertEquals("Sample.Broken.Upload.FAIL.2017", Ui.text(row, R.id.nzbview_historyRowLabelFilename));
        assertEquals("Failed", Ui.text(row, R.id.nzbview_historyRowLabelStatus));
        assertEquals("500.0 MB", Ui.text(row, R.id.nzbview_historyRowLabelSize));
        // Clicking history row 1 opens its detail view, whose status joins the status and the fail
        // message.
        history.performItemClick(null, 1, 1);
        assertEquals("Failed - Repair failed, not enough repair blocks", Ui.text(view.getWindow().getDecorView(), R.id.nzbview_historydetail_status));
    }

    @Test
    public void wrongApiKeyShowsNotConnected() {
        // Overridden before the activity is built, so that the very first request is refused by
        // the server.
        settings("sabapi_preference", "wrong");
        view = Robolectric.buildActivity(NZBView.class).setup().get();
        waitFor(() -> view.findViewById(R.id.nzbview_notconnected_display).getVisibility() == View.VISIBLE || refresh());
        // The total-time field stays at "---" while the screen has no connection.
        assertEquals("---", Ui.text(view.findViewById(R.id.topportion), R.id.nzbview_totalTime));
    }

    /** Waits until the screen's version calls are done and their answers handled. */
    static void waitForVersionCalls() {
        // A FutureTask placed on the serial executor runs only after every AsyncTask queued before
        // it, so once it is done the version requests have finished; idle() then runs their
        // main-thread callbacks.
        java.util.concurrent.FutureTask<Boolean> after = new java.util.concurrent.FutureTask<Boolean>(() -> true);
        android.os.AsyncTask.SERIAL_EXECUTOR.execute(after);
        waitFor(after::isDone);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void versionIsAskedAgainOnceServerIsBack() throws Exception {
        // The port is kept so the server can come back on the same port the preferences already
        // name.
        int port = sab.port();
        sab.stop();
        org.robolectric.android.controller.ActivityController<NZBView> c = Robolectric.buildActivity(NZBView.class).setup();
        waitForVersionCalls();
        sab.start(port);
        // Pausing and resuming makes the screen ask for the version again; the test passes once
        // the stored version reads "4.3.2".
        c.pause().resume();
        waitFor(() -> com.solvonix.sabconnect.helpers.ServerManager.GetCurrentSharedPreferences(TestSupport.context()).getString("sabnzbd_version_number", "").equals("4.3.2"));
    }

    @Test
    public void firstRunWithoutAddressLeavesVersionToAskOnceSetUp() throws Exception {
        settings("server_url_preference", "");
        org.robolectric.android.controller.ActivityController<NZBView> c = Robolectric.buildActivity(NZBView.class).setup();
        waitForVersionCalls();
        settings("server_url_preference", "127.0.0.1");
        c.pause().resume();
        waitFor(() -> com.solvonix.sabconnect.helpers.ServerManager.GetCurrentSharedPreferences(TestSupport.context()).getString("sabnzbd_version_number", "").equals("4.3.2"));
    }

    @Test
    public void addByUrlIsProOnlyAndAddsToServer() {
        open();
        menu(R.id.home_menu_addbyurl);
        Ui.pick("By URL");
        Ui.assertGoPro(view);
        // After the pro check, the add is made directly with a main-looper handler, so the server
        // side is still exercised.
        SABnzbdController.addFile(new Handler(Looper.getMainLooper()), "http://indexer.invalid/get/Some.Made.Up.Title.nzb", "", null, view);
        waitFor(() -> job("Some.Made.Up.Title") != null);
    }

    @Test
    public void uploadFileIsProOnlyAndUploadsToServer() throws Exception {
        File nzb = new File(Environment.getExternalStorageDirectory(), "Home.Video.nzb");
        nzb.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(nzb)) {
            out.write("<nzb><file><segments><segment bytes=\"2097152\">a@b</segment></segments></file></nzb>".getBytes());
        }
        // The file dialog must be allowed to read external storage, or it cannot list the file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        menu(R.id.home_menu_addbyurl);
        Ui.pick("By File");
        ShadowActivity.IntentForResult picker = shadowOf(view).getNextStartedActivityForResult();
        FileDialog dialog = Robolectric.buildActivity(FileDialog.class, picker.intent).setup().get();
        ListView files = (ListView) dialog.findViewById(R.id.filedialog_list);
        // Searches for the file's position in the list; the loop has no bound, so a missing file
        // ends in an exception from getItem.
        int pos = 0;
        while (!files.getAdapter().getItem(pos).equals("Home.Video.nzb"))
            pos++;
        files.performItemClick(null, pos, pos);
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
        // Hands the dialog's result intent back to the screen, as if the picker had returned.
        shadowOf(view).receiveResult(picker.intent, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        Ui.assertGoPro(view);
        new UploadNZBFileApi().UploadNZB(nzb, GlobalSettings.SABNZBD_PORT, GlobalSettings.SABNZBD_API_KEY, "*",
                Helpers.GetUrlAndAuth(GlobalSettings.SABNZBD_IP_ADDRESS));
        assertEquals(2.0, job("Home.Video").mb, 0.001);
    }

    @Test
    public void pauseAndResumeQueue() {
        open();
        view.findViewById(R.id.nzbview_pausebutton).performClick();
        // Checks the server's pause flag first, then waits for the status bar to show it after a
        // refresh.
        waitFor(() -> sab.paused);
        waitFor(() -> Ui.text(view.findViewById(R.id.topportion), R.id.nzbview_statusText).equals("Paused") || refresh());
        view.findViewById(R.id.nzbview_pausebutton).performClick();
        waitFor(() -> !sab.paused);
    }

    @Test
    public void pauseAndResumeItem() {
        open();
        String name = sab.queue.get(1).name;
        Ui.longPress(queue, 1, "Pause");
        // A paused item shows "PAUSED" in its ETA field.
        waitFor(() -> Ui.text(Ui.row(queue, 1), R.id.nzbview_queueRowLabelEta).equals("PAUSED"));
        assertEquals("Paused", job(name).status);
        Ui.longPress(queue, 1, "Resume");
        waitFor(() -> !job(name).status.equals("Paused"));
    }

    @Test
    public void deleteItem() {
        open();
        String name = sab.queue.get(2).name;
        Ui.longPress(queue, 2, "Delete");
        // Both the server and the list must have lost the job.
        waitFor(() -> job(name) == null && !Ui.names(queue, R.id.nzbview_queueRowLabelFilename).contains(name));
    }

    @Test
    public void dragMovesItem() {
        open();
        String name = sab.queue.get(0).name;
        // Grabs the first row by the centre of its grabber and moves it to the same offset inside
        // the third row; dy is that offset measured within the row.
        View first = queue.getChildAt(0), last = queue.getChildAt(2), grabber = first.findViewById(R.id.nzbview_queueRowGrabber);
        float x = grabber.getLeft() + grabber.getWidth() / 2f, dy = grabber.getTop() + grabber.getHeight() / 2f;
        touch(android.view.MotionEvent.ACTION_DOWN, x, first.getTop() + dy);
        touch(android.view.MotionEvent.ACTION_MOVE, x, last.getTop() + dy);
        touch(android.view.MotionEvent.ACTION_UP, x, last.getTop() + dy);
        // Dropping the first row onto the third should leave the job at index 2 on the server.
        waitFor(() -> sab.queue.get(2).name.equals(name));
    }

    void touch(int action, float x, float y) {
        // Down time and event time are both 0, and meta state is 0; recycle() hands the event back
        // to the pool after dispatch.
        android.view.MotionEvent e = android.view.MotionEvent.obtain(0, 0, action, x, y, 0);
        queue.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void setPriority() {
        open();
        String name = sab.queue.get(2).name;
        Ui.longPress(queue, 2, "Set Priority");
        Ui.pick("Force");
        // "Force" is stored as priority 2 on the server, which also moves the job to the front of
        // the queue.
        waitFor(() -> job(name).priority == 2 && sab.queue.get(0).name.equals(name));
    }

    @Test
    public void setCategory() {
        open();
        String name = sab.queue.get(0).name;
        Ui.longPress(queue, 0, "Set Category");
        // The category list is filled in asynchronously, so the test waits until "software" is
        // among the dialog's items.
        waitFor(() -> Ui.dialog().getItems() != null && Ui.dialog().getItems().contains("software"));
        Ui.pick("software");
        waitFor(() -> job(name).cat.equals("software"));
    }

    @Test
    public void renameItem() {
        open();
        String id = sab.queue.get(0).id;
        Ui.longPress(queue, 0, "Rename");
        ((EditText) Ui.dialog().getCustomView().findViewById(R.id.edit_text)).setText("Renamed Show & Co");
        Ui.positive();
        waitFor(() -> sab.queue.get(0).id.equals(id) && sab.queue.get(0).name.equals("Renamed Show & Co"));
    }

    @Test
    public void speedLimitIsProOnlyAndSetsServerLimit() throws Exception {
        open();
        view.findViewById(R.id.nzbview_throttlebutton_icon).performClick();
        Ui.pick(Ui.dialog().getItems().get(2).toString());
        Ui.assertGoPro(view);
        // A limit of "500" is read back as 512000.0, that is 500 × 1024.
        assertTrue(SABnzbdController.SetSpeed("500"));
        JSONObject q = new JSONObject(SABnzbdController.makeApiCall("queue", "")).getJSONObject("queue");
        assertEquals("512000.0", q.getString("speedlimit_abs"));
    }

    @Test
    public void onFinishIsProOnlyAndSetsServerAction() throws Exception {
        open();
        menu(R.id.home_menu_onfinish_sabnzbd);
        Ui.pick("Shutdown PC");
        Ui.assertGoPro(view);
        // Called with a null handler; the result is checked only through the server's queue data.
        SABnzbdController.setOnFinishAction(null, "shutdown_pc");
        waitFor(() -> new JSONObject(SABnzbdController.makeApiCall("queue", "")).getJSONObject("queue").optString("finishaction").equals("shutdown_pc"));
    }

    @Test
    public void clearFailedHistory() {
        openHistory();
        menu(R.id.home_menu_clearhistory);
        Ui.pick("Clear only failed items");
        // Clearing only failed items should leave just the one completed entry, both on screen and
        // on the server.
        waitFor(() -> Ui.names(history, R.id.nzbview_historyRowLabelFilename).equals(java.util.Arrays.asList("Invented.Documentary.2018.720p.WEB")));
        assertEquals(1, sab.history.size());
    }

    @Test
    public void removeOneHistoryItem() {
        openHistory();
        Ui.longPress(history, 2, "Remove from history");
        waitFor(() -> Ui.names(history, R.id.nzbview_historyRowLabelFilename).equals(java.util.Arrays.asList("Sample.Broken.Upload.FAIL.2017")));
    }

    @Test
    public void serverInfoShowsStatsAndWarnings() throws Exception {
        // A request with a bad key makes the server log an "API key incorrect" warning; reading
        // the response code makes sure the request is actually sent.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + sab.port() + "/api?mode=queue&output=json&apikey=bad").openConnection();
        c.getResponseCode();
        c.disconnect();
        open();
        menu(R.id.home_menu_serverinfo_sabnzbd);
        ListView log = (ListView) view.findViewById(R.id.nzbview_sabdetail_loglist);
        waitFor(() -> Ui.names(log, R.id.nzbview_warning_listitem_title).size() == 1);
        assertTrue(Ui.names(log, R.id.nzbview_warning_listitem_title).get(0).startsWith("API key incorrect"));
        waitFor(() -> Ui.text(view.findViewById(R.id.nzbview_sabDetailLayer), R.id.nzbview_sabdetail_total).equals("2.2 GB"));
    }

    @Test
    public void restartSabnzbd() {
        open();
        menu(R.id.home_menu_restartsabnzbd);
        waitFor(() -> Ui.shows(view.findViewById(R.id.topportion), "Restarting SABnzbd..."));
    }

    @Test
    public void playFinishedDownloadOnKodi() throws Exception {
        KodiServer kodi = new KodiServer(), moved = new KodiServer();
        // The second Kodi server is started only later, when it takes over the port preference, to
        // show that a changed port is used on the next play.
        settings("kodi_url_preference", "127.0.0.1", "kodi_port_preference", kodi.start(0));
        try {
            openHistory();
            Ui.longPress(history, 2, "Play On Kodi");
            waitFor(() -> "/downloads/complete/Invented.Documentary.2018.720p.WEB".equals(kodi.lastPlayedFile()));
            settings("kodi_port_preference", moved.start(0)); // Kodi's port changed in Settings
            Ui.longPress(history, 2, "Play On Kodi");
            waitFor(() -> moved.lastPlayedFile() != null);
        } finally {
            // Both servers are stopped even if a wait fails.
            kodi.stop();
            moved.stop();
        }
    }
}
