/*
 * Robolectric tests that drive the NZBgetView screen against an nzbget daemon, which is started
 * once for the whole class and read through the app's own NZBGetAPI. Before each test, setUp
 * points the preferences at the daemon, deletes every queued group and every history entry,
 * resumes downloading, resets the rate and appends three generated nzb files in a fixed order. The
 * helpers call(), list(), names(), group(), status() and logged() read the daemon's state back, so
 * tests can compare the screen with the server and wait for changes the screen has made. As in the
 * SABnzbd tests, waits step the main looper on by one refresh period between checks, and pro-only
 * features are checked for the prompt and then called directly.
 */
package com.solvonix.sabconnect.downloads;

import com.solvonix.sabconnect.Ui;
import static com.solvonix.sabconnect.TestSupport.context;
import static com.solvonix.sabconnect.TestSupport.settings;
import static com.solvonix.sabconnect.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.solvonix.sabconnect.GlobalSettings;
import com.solvonix.sabconnect.NZBgetView;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.filepicker.FileDialog;
import com.solvonix.sabconnect.helpers.NetworkSwitcher;
import com.solvonix.sabconnect.helpers.OfflineQueue;
import com.solvonix.sabconnect.helpers.OfflineQueueItem;
import com.solvonix.sabconnect.newznabapi.NewznabItem;
import com.solvonix.sabconnect.nzbgetapi.NZBGetAPI;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.AfterClass;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import standins.NzbgetDaemon;
import standins.StandInServer;

/** Against the real nzbget (started once for the class); each test begins with an emptied queue and history. */
@RunWith(RobolectricTestRunner.class)
public class NZBgetViewTest {
    /**
     * Static, so every test shares one daemon; setUp resets its state instead of restarting it.
     */
    static NzbgetDaemon nzbget = new NzbgetDaemon();
    static byte[] sample;
    NZBgetView view;
    ListView queue, history;

    @BeforeClass
    public static void startNzbget() throws Exception {
        nzbget.start(0);
        // The sample nzb is read once; nzb() derives a copy with a different name for each test
        // item from it.
        sample = StandInServer.readBytes(NzbgetDaemon.class.getResourceAsStream("/nzbget/sample.nzb"));
    }

    @AfterClass
    public static void stopNzbget() {
        nzbget.stop();
    }

    @Before
    public void setUp() {
        settings("nzbget_server_enabled_preference", true, "nzbget_server_url_preference", "127.0.0.1",
                "nzbget_server_port_preference", nzbget.port(), "nzbget_username", NzbgetDaemon.USER, "nzbget_password", NzbgetDaemon.PASSWORD);
        // Runs once the nzbget preferences are written and before the API calls that follow in
        // setUp.
        NetworkSwitcher.SmartSetHostAddress(context(), GlobalSettings.NAME_NZBGET);
        // Removes every group by its NZBID; the ids come back as Long and are passed as an Integer
        // array.
        for (HashMap<String, Object> g : list("listgroups"))
            call("editqueue", "GroupFinalDelete", 0, "", new Integer[] { ((Long) g.get("NZBID")).intValue() });
        for (HashMap<String, Object> h : list("history", true)) // hidden ones too: nzbget would take a new one of the name for a duplicate
            call("editqueue", "HistoryFinalDelete", 0, "", new Integer[] { ((Long) h.get("ID")).intValue() });
        // Undoes a pause or a rate limit that an earlier test may have left on the daemon.
        call("resumedownload");
        call("rate", 0);
        // Appended in this order, so the tests can rely on First, Second and Third sitting at
        // queue positions 0, 1 and 2.
        append("First.Sample");
        append("Second.Sample");
        append("Third.Sample");
    }

    @After
    public void tearDown() {
        Crouton.cancelAllCroutons();
    }

    static Object call(String method, Object... args) {
        return NZBGetAPI.getInstance(context()).callMethod(context(), method, args);
    }

    @SuppressWarnings("unchecked")
    static List<HashMap<String, Object>> list(String method, Object... args) {
        List<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();
        Object result = call(method, args); // null while the app has its connections cancelled: read again
        // A null result gives an empty list, so polling callers simply try again on their next
        // check.
        for (Object o : result == null ? new Object[0] : (Object[]) result)
            rows.add((HashMap<String, Object>) o);
        return rows;
    }

    /** An nzb-file of its own for each name (nzbget drops a second copy of the same content). */
    static byte[] nzb(String name) {
        // For example, nzb("First.Sample") replaces every "sample.home.video" in the sample, so
        // each name gets different content.
        return new String(sample, java.nio.charset.StandardCharsets.UTF_8).replace("sample.home.video", name).getBytes();
    }

    static void append(String name) {
        // Sends the bytes Base64-encoded on a single line (NO_WRAP), with the file name built as
        // name + ".nzb", and asserts that the daemon accepted them.
        assertEquals(true, call("append", name + ".nzb", "", 0, false, Base64.encodeToString(nzb(name), Base64.NO_WRAP)));
    }

    static List<String> names(String method) {
        List<String> names = new ArrayList<String>();
        // String.valueOf turns a missing NZBName into "null" instead of throwing.
        list(method).forEach(g -> names.add(String.valueOf(g.get("NZBName"))));
        return names;
    }

    static HashMap<String, Object> group(String name) {
        // Returns null when no group has that name; the callers check for null first whenever the
        // group may not exist yet.
        return list("listgroups").stream().filter(g -> g.get("NZBName").equals(name)).findFirst().orElse(null);
    }

    static Object status(String key) {
        Object status = call("status");
        // Null when the call fails, so callers compare with Boolean.TRUE or FALSE.equals rather
        // than unboxing.
        return status == null ? null : ((HashMap<?, ?>) status).get(key);
    }

    static boolean logged(String text) {
        // Looks through the entries that the log call returns for the arguments 0 and 50.
        return list("log", 0, 50).stream().anyMatch(l -> String.valueOf(l.get("Text")).contains(text));
    }

    boolean refresh() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(GlobalSettings.NZBGET_REFRESH_RATE));
        return false;
    }

    void open() {
        view = Robolectric.buildActivity(NZBgetView.class).setup().get();
        queue = (ListView) view.findViewById(R.id.nzbview_NZBList);
        // The rows must match the daemon's group names in order before the test goes on.
        waitFor(() -> Ui.names(queue, R.id.nzbview_queueRowLabelFilename).equals(names("listgroups")) || refresh());
    }

    void openHistory() {
        open();
        ((ViewPager) view.findViewById(R.id.nzbview_horizontalPager)).setCurrentItem(1);
        history = (ListView) view.getWindow().getDecorView().findViewWithTag("historyListView");
        waitFor(() -> Ui.names(history, R.id.nzbview_historyRowLabelFilename).equals(names("history")) || refresh());
    }

    void deleteToHistory(String name) {
        // GroupDelete moves the group into history, and the wait blocks until history lists it.
        call("editqueue", "GroupDelete", 0, "", new Integer[] { ((Long) group(name).get("NZBID")).intValue() });
        waitFor(() -> names("history").contains(name));
    }

    @Test
    public void queueHistoryAndLogShowServerState() {
        deleteToHistory("Third.Sample");
        openHistory();
        assertEquals(Arrays.asList("First.Sample", "Second.Sample"), Ui.names(queue, R.id.nzbview_queueRowLabelFilename));
        assertEquals("0 / 0 MB", Ui.text(Ui.row(queue, 0), R.id.nzbview_queueRowLabelCompleted));
        assertEquals("DELETED/MANUAL", Ui.text(Ui.row(history, 1), R.id.nzbview_historyRowLabelStatus));
        view.onOptionsItemSelected(new RoboMenuItem(R.id.home_menu_serverinfo_nzbget));
        ListView log = (ListView) view.findViewById(R.id.nzbgetview_sabdetail_loglist);
        waitFor(() -> Ui.names(log, R.id.nzbview_warning_listitem_title).contains("Collection Third.Sample added to history"));
    }

    @Test
    public void wrongPasswordShowsNotConnected() {
        settings("nzbget_password", "wrong");
        view = Robolectric.buildActivity(NZBgetView.class).setup().get();
        waitFor(() -> view.findViewById(R.id.nzbview_notconnected_display).getVisibility() == View.VISIBLE || refresh());
        // With a refused password the status text stays at "Connecting...".
        assertEquals("Connecting...", Ui.text(view.findViewById(R.id.topportion), R.id.nzbview_statusText));
    }

    @Test
    public void addByUrlThroughOfflineQueue() throws Exception {
        StandInServer files = new StandInServer() {
            // Answers every request with an nzb named "Url.Added", whatever path was asked for.
            protected void handle(com.sun.net.httpserver.HttpExchange ex) throws Exception {
                send(ex, 200, "application/x-nzb", nzb("Url.Added"));
            }
        };
        int port = files.start(0);
        try {
            NewznabItem item = new NewznabItem();
            item.Title = "Url.Added";
            item.Link = "http://127.0.0.1:" + port + "/Url.Added.nzb";
            // Queued while the screen is closed; opening the screen should send it to the daemon
            // with category "Movies" and then empty the offline queue.
            OfflineQueue.AddSearchItemToQueue(context(), item, OfflineQueueItem.OfflineQueueService.NZBget, "Movies");
            open();
            waitFor(() -> group("Url.Added") != null && group("Url.Added").get("Category").equals("Movies"));
            waitFor(() -> OfflineQueue.GetOfflineQueue(context()).isEmpty());
        } finally {
            files.stop();
        }
    }

    @Test
    public void uploadFileIsProOnlyAndUploadsToServer() throws Exception {
        File nzb = new File(Environment.getExternalStorageDirectory(), "Local.File.nzb");
        nzb.getParentFile().mkdirs();
        Files.write(nzb.toPath(), nzb("Local.File"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        open();
        view.onOptionsItemSelected(new RoboMenuItem(R.id.home_menu_addbyurl));
        ShadowActivity.IntentForResult picker = shadowOf(view).getNextStartedActivityForResult();
        FileDialog dialog = Robolectric.buildActivity(FileDialog.class, picker.intent).setup().get();
        ListView files = (ListView) dialog.findViewById(R.id.filedialog_list);
        int pos = 0;
        // The loop has no bound, so a missing file ends in an exception from getItem.
        while (!files.getAdapter().getItem(pos).equals("Local.File.nzb"))
            pos++;
        files.performItemClick(null, pos, pos);
        shadowOf(view).receiveResult(picker.intent, Activity.RESULT_OK, shadowOf(dialog).getResultIntent());
        Ui.assertGoPro(view);
        // After the pro check, the upload is made directly from the file's path.
        assertTrue(NZBGetAPI.getInstance(context()).UploadNZB(context(), "append", "Local.File.nzb", "", 0, false, nzb.getAbsolutePath()));
        assertTrue(names("listgroups").contains("Local.File"));
    }

    @Test
    public void pauseAndResumeDownloadQueue() {
        open();
        // Waits until the status bar has text, so the first poll is done before pause is pressed.
        waitFor(() -> Ui.text(view.findViewById(R.id.topportion), R.id.nzbview_statusText).length() > 0 || refresh());
        view.findViewById(R.id.nzbview_pausebutton).performClick();
        waitFor(() -> Boolean.TRUE.equals(status("DownloadPaused")));
        waitFor(() -> Ui.text(view.findViewById(R.id.topportion), R.id.nzbview_statusText).equals("Paused") || refresh());
        view.findViewById(R.id.nzbview_pausebutton).performClick();
        waitFor(() -> Boolean.FALSE.equals(status("DownloadPaused")));
    }

    @Test
    public void pauseAndResumeItem() {
        open();
        Ui.longPress(queue, 1, "Pause");
        waitFor(() -> group("Second.Sample").get("Status").equals("PAUSED"));
        // Also checks the state taken from the row's own data in the adapter, refreshing until the
        // screen's copy shows the pause.
        waitFor(() -> NZBGetAPI.GetItemState(queueRow(1)) == NZBGetAPI.ItemState.PAUSED || refresh());
        Ui.longPress(queue, 1, "Resume");
        waitFor(() -> group("Second.Sample").get("Status").equals("QUEUED"));
    }

    @SuppressWarnings("unchecked")
    HashMap<String, Object> queueRow(int i) {
        // Each adapter item is the group map as received from the daemon.
        return (HashMap<String, Object>) queue.getAdapter().getItem(i);
    }

    @Test
    public void deleteItem() {
        open();
        Ui.longPress(queue, 0, "Delete");
        waitFor(() -> names("listgroups").equals(Arrays.asList("Second.Sample", "Third.Sample")));
    }

    @Test
    public void moveItem() {
        open();
        Ui.longPress(queue, 0, "Move");
        Ui.pick("Move to End");
        waitFor(() -> names("listgroups").equals(Arrays.asList("Second.Sample", "Third.Sample", "First.Sample")));
    }

    @Test
    public void setPriorityAndCategory() {
        open();
        Ui.longPress(queue, 2, "Set Priority");
        Ui.pick("Very High");
        // "Very High" is stored on the daemon as MaxPriority 100, returned as a Long.
        waitFor(() -> group("Third.Sample").get("MaxPriority").equals(100L));
        Ui.longPress(queue, 2, "Set Category");
        waitFor(() -> Ui.dialog().getItems() != null && Ui.dialog().getItems().contains("Series"));
        Ui.pick("Series");
        waitFor(() -> group("Third.Sample").get("Category").equals("Series"));
        Ui.longPress(queue, 2, "Rename");
        ((android.widget.EditText) Ui.dialog().getCustomView().findViewById(R.id.edit_text)).setText("Delta Renamed Show");
        Ui.positive();
        // The renamed group is found by its new name.
        waitFor(() -> group("Delta Renamed Show") != null);
    }

    @Test
    public void downloadRateIsProOnlyAndSetsServerLimit() {
        open();
        view.findViewById(R.id.nzbview_throttlebutton_icon).performClick();
        Ui.pick(Ui.dialog().getItems().get(1).toString());
        Ui.assertGoPro(view);
        assertEquals(true, call("rate", 500));
        // A rate of 500 is read back as a DownloadLimit of 512000, that is 500 × 1024.
        assertEquals(512000L, status("DownloadLimit"));
    }

    @Test
    public void returnAndRemoveHistoryItems() {
        deleteToHistory("Second.Sample");
        deleteToHistory("Third.Sample");
        openHistory();
        // Adding one turns the index among the row names into the position that longPress takes.
        int second = Ui.names(history, R.id.nzbview_historyRowLabelFilename).indexOf("Second.Sample") + 1;
        Ui.longPress(history, second, "Retry download");
        // nzbget takes it back (HistoryReturn) but, with no news server, has no file of it left to fetch
        waitFor(() -> logged("Could not download remaining files for Second.Sample"));
        int third = Ui.names(history, R.id.nzbview_historyRowLabelFilename).indexOf("Third.Sample") + 1;
        Ui.longPress(history, third, "Remove from history");
        // Removal is checked on the daemon's history, not on the screen.
        waitFor(() -> !names("history").contains("Third.Sample"));
    }

    @Test
    public void pullingHistoryShowsNewEntryWithoutLayingOutTheList() {
        deleteToHistory("Third.Sample");
        openHistory();
        deleteToHistory("Second.Sample");
        // The pull-to-refresh wrapper is the history list's parent view.
        PullToRefreshBase<?> pull = (PullToRefreshBase<?>) history.getParent();
        List<Integer> laidOut = new ArrayList<Integer>(); // while the app swaps the rows in the background, a layout of the list ends the app
        // Records the list's height only while a refresh is running; any entry recorded means the
        // list was laid out during the row swap.
        history.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> { if (pull.isRefreshing()) laidOut.add(b - t); });
        // Starts one pixel above the bottom edge and drags up by 200 dp, converted to pixels
        // through the display density.
        float x = pull.getWidth() / 2f, y = pull.getHeight() - 1, far = 200 * pull.getResources().getDisplayMetrics().density;
        long time = android.os.SystemClock.uptimeMillis();
        pull.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves, 16 ms apart, each covering a tenth of the distance; the release follows at
        // 180 ms.
        for (int step = 1; step <= 10; step++)
            pull.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 16, MotionEvent.ACTION_MOVE, x, y - far * step / 10, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(time, time + 180, MotionEvent.ACTION_UP, x, y - far, 0));
        waitFor(() -> !pull.isRefreshing() || refresh());
        assertEquals(Arrays.asList("Second.Sample", "Third.Sample"), Ui.names(history, R.id.nzbview_historyRowLabelFilename));
        // The rows must show the new entry, and no layout may have happened while the refresh was
        // running.
        assertEquals(Arrays.asList(), laidOut);
    }

    @Test
    public void retryPostProcessSendsHistoryProcess() {
        deleteToHistory("Third.Sample");
        openHistory();
        Ui.longPress(history, 1, "Retry post process");
        // The daemon logs the post-process request, and the item should stay in history
        // afterwards.
        waitFor(() -> logged("post-process again Third.Sample"));
        assertTrue(names("history").contains("Third.Sample"));
    }
}
