/*
 * Follows an opened .nzb file from the client chooser to each client's upload prompt. setUp
 * enables both clients so UploadNZBLauncher has to ask which one to use, and wraps a fresh temp
 * file in a VIEW intent. choose() starts the launcher with that intent, picks a client by label,
 * and checks both the started screen and that the file URI is passed on. Each test then builds
 * that screen from the handed-over intent, confirms the upload and expects a free user to reach
 * the upgrade screen.
 */
package com.solvonix.sabconnect.downloads;

import com.solvonix.sabconnect.Ui;
import static com.solvonix.sabconnect.TestSupport.nextStarted;
import static com.solvonix.sabconnect.TestSupport.settings;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.solvonix.sabconnect.NZBView;
import com.solvonix.sabconnect.NZBgetView;
import com.solvonix.sabconnect.UploadNZBLauncher;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** A .nzb opened in another app: the launcher asks which client gets it; that client offers the (Pro) upload. */
@RunWith(RobolectricTestRunner.class)
public class UploadNZBLauncherTest {
    Intent opened;

    @Before
    public void setUp() throws Exception {
        settings("server_enabled_preference", true, "nzbget_server_enabled_preference", true);
        // A real file is created because the upload prompt shows its name, taken from the URI
        // path.
        File nzb = Files.createTempFile("Opened", ".nzb").toFile();
        opened = new Intent(Intent.ACTION_VIEW, Uri.fromFile(nzb));
    }

    Intent choose(String client, Class<?> expected) {
        UploadNZBLauncher launcher = Robolectric.buildActivity(UploadNZBLauncher.class, opened).setup().get();
        // Chooses by the visible label, so a renamed option fails here rather than in a later
        // assertion.
        Ui.pick(client);
        Intent next = nextStarted(launcher);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // The next screen must receive the same data URI, or it would upload nothing or a
        // different file.
        assertEquals(opened.getData(), next.getData());
        return next;
    }

    @Test
    public void sendsToSabnzbd() {
        NZBView view = Robolectric.buildActivity(NZBView.class, choose("SABnzbd", NZBView.class)).setup().get();
        // The expected text is built from the temp file's name. For example, Opened123.nzb gives
        // Upload: Opened123.nzb?
        assertEquals("Upload: " + new File(opened.getData().getPath()).getName() + "?", Ui.dialog().getContentView().getText().toString());
        Ui.positive();
        Ui.assertGoPro(view);
    }

    @Test
    public void sendsToNzbget() {
        NZBgetView view = Robolectric.buildActivity(NZBgetView.class, choose("NZBGet", NZBgetView.class)).setup().get();
        // This screen's prompt is read through the latest AlertDialog shadow instead of
        // Ui.dialog().
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work the click posted, so the upgrade screen has started
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        Ui.assertGoPro(view);
    }
}
