/*
 * Drives the Settings screen's "Check for Update" menu item against a MakerServer and checks three
 * outcomes. A newer version opens NewVersionDialog, whose download writes the APK and starts an
 * install intent. The installed version gives an up-to-date toast, and an unreachable server gives
 * an error toast. A further test runs the licence update with one device account and checks that
 * the server saw its MD5 and that pro stays off. setUp and tearDown start and stop the server
 * around every test.
 */
package com.solvonix.sabconnect.nav;

import static com.solvonix.sabconnect.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.solvonix.sabconnect.GlobalSettings;
import com.solvonix.sabconnect.NewVersionDialog;
import com.solvonix.sabconnect.R;
import com.solvonix.sabconnect.SettingsLauncherView;
import com.solvonix.sabconnect.Ui;
import com.solvonix.sabconnect.helpers.Helpers;
import com.solvonix.sabconnect.helpers.NZB360LicenseAPI;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standins.MakerServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * JUnit builds a new test instance for each test, so each test gets its own server and
     * recorded state.
     */
    MakerServer maker = new MakerServer();

    @Before
    public void setUp() throws Exception {
        GlobalSettings.PreferenceFile = "*";
        // The static indexer list is cleared so nothing loaded by an earlier test in the same JVM
        // carries over.
        Helpers.SearchIndexerList = null;
        // The server is started on fixed port 80 rather than a free port, and the test never
        // passes this port to the app.
        maker.start(80);
    }

    @After
    public void tearDown() {
        maker.stop();
    }

    /** Settings → menu "Check for Update"; returns the screen. */
    SettingsLauncherView checkForUpdate() {
        SettingsLauncherView settings = Robolectric.buildActivity(SettingsLauncherView.class).setup().get();
        // Draining the looper runs posted main-thread work, so the toolbar menu is populated
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) settings.findViewById(R.id.toolbar)).getMenu();
        // This guards that item 0 is the update entry before selecting it.
        assertEquals("Check for Update", menu.getItem(0).getTitle());
        settings.onOptionsItemSelected(menu.getItem(0));
        return settings;
    }

    @Test
    public void newerVersionOpensDialogAndUpdateDownloads() throws Exception {
        SettingsLauncherView settings = checkForUpdate();
        // A one-element array lets the lambda below store the intent it finds.
        Intent[] next = new Intent[1];
        // The check completes asynchronously, so this polls until the screen has started another
        // activity.
        waitFor(() -> (next[0] = nextStarted(settings)) != null);
        assertEquals(NewVersionDialog.class.getName(), next[0].getComponent().getClassName());

        Application app = (Application) context();
        // Write permission is granted before the dialog is built so the download can write under
        // /sdcard.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        NewVersionDialog dialog = Robolectric.buildActivity(NewVersionDialog.class, next[0]).setup().get();
        assertEquals("New Version Available!", Ui.dialog().getTitleView().getText().toString());
        File apk = new File("/sdcard/Download/nzb360.apk");
        // The test records whether /sdcard already existed so the finally block removes only
        // directories this test created.
        boolean hadSdcard = new File("/sdcard").exists();
        try {
            // The positive button starts the download, and the dialog finishing is the sign that
            // the install intent has been sent.
            Ui.positive();
            waitFor(dialog::isFinishing);
            Intent install = nextStarted(dialog);
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals(apk.getPath(), install.getData().getPath());
            // The saved file must match the server's APK byte for byte.
            assertArrayEquals(MakerServer.APK, Files.readAllBytes(apk.toPath()));
        } finally {
            apk.delete();
            if (!hadSdcard) {
                apk.getParentFile().delete();
                new File("/sdcard").delete();
            }
        }
    }

    @Test
    public void sameVersionIsUpToDate() throws Exception {
        // The server advertises the installed versionCode, so the app sees no newer version.
        maker.latestVersion = context().getPackageManager().getPackageInfo(context().getPackageName(), 0).versionCode;
        SettingsLauncherView settings = checkForUpdate();
        waitFor(() -> "nzb360 is up to date".equals(lastToast()));
        // An up-to-date result must not open any screen.
        assertNull(nextStarted(settings));
    }

    @Test
    public void unreachableServerShowsError() {
        // Stopping the server before the check makes the request fail.
        maker.stop();
        checkForUpdate();
        waitFor(() -> "Error checking for update.  Please make sure you have a valid internet connection.".equals(lastToast()));
    }

    @Test
    public void licenceServerRefusesEveryAccount() {
        // Adds one Google account, whose MD5 the licence call is expected to send.
        shadowOf(AccountManager.get(context())).addAccount(new Account("someone@example.com", "com.google"));
        NZB360LicenseAPI.UpdateLicense(false, context());
        // The stored update-check timestamp turning positive is used as the sign that the licence
        // call has finished.
        waitFor(() -> ServerPrefs.updateChecked());
        // Exactly one account check must reach the server, carrying the hashed name rather than
        // the plain one.
        assertEquals(1, maker.accountChecks.size());
        assertEquals(Helpers.MD5("someone@example.com"), maker.accountChecks.get(0));
        assertFalse(GlobalSettings.IS_PRO);
        // The default of true means a missing key fails too, so the flag must actually be stored
        // as false.
        assertFalse(context().getSharedPreferences("nzb360prefs", 0).getBoolean("licensing_stored_ispro", true));
    }

    /**
     * Reads the app_update_check timestamp from nzb360prefs, where the default of 0 means no check
     * has been stored.
     */
    static class ServerPrefs {
        static boolean updateChecked() {
            return context().getSharedPreferences("nzb360prefs", 0).getLong("app_update_check", 0) > 0;
        }
    }
}
