/*
 * Robolectric tests of the app start. A first run shows the welcome screen and then starts the
 * SABnzbd screen with settings above it. A later run goes through PlayStoreTransition to the
 * service stored as the default. Each test runs a local MakerServer on port 80, which answers the
 * update and licence checks that the start sends. tearDown waits for those answers before stopping
 * the server, so no reply spills into another test.
 */
package com.solvonix.sabconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standins.MakerServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * JUnit makes a new test instance per test, so each test gets its own server.
     */
    MakerServer maker = new MakerServer(MakerServer.APP_VERSION_CODE); // no newer version: no update offer

    @Before
    public void setUp() throws Exception {
        maker.start(80);
    }

    /** The start's update and licence checks answer before the next test begins. */
    @After
    public void tearDown() {
        try {
            // The licence answer is visible as a cached preference. The update check's answer is
            // not observable, so the next line lets another 300 ms of looper idling pass.
            TestSupport.waitForLicenceAnswer();
            long answered = System.currentTimeMillis(); // the update check went out with it
            TestSupport.waitFor(() -> System.currentTimeMillis() - answered > 300);
        } finally {
            // Stops the server even when waiting fails, so port 80 is free for the next test.
            maker.stop();
        }
    }

    private static StartupLauncher launch() {
        StartupLauncher launcher = Robolectric.buildActivity(StartupLauncher.class).setup().get();
        // Advances the main looper by 150 ms, so work the start posts with a short delay has run
        // before the test looks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        return launcher;
    }

    @Test
    public void firstRunWelcomesThenOpensSabnzbdWithSettingsOnTop() {
        StartupLauncher launcher = launch();
        assertNotNull(launcher.findViewById(R.id.welcome_view_title));
        launcher.findViewById(R.id.welcome_view_getstarted).performClick();
        // Intents pop last-first, so the settings screen was started after NZBView and sits on top
        // of it.
        assertEquals(SettingsLauncherView.class.getName(), TestSupport.nextStarted(launcher).getComponent().getClassName());
        assertEquals(NZBView.class.getName(), TestSupport.nextStarted(launcher).getComponent().getClassName());
    }

    @Test
    public void laterRunGoesThroughPlayStoreTransitionToTheChosenService() {
        // Marking the first load as done skips the welcome screen.
        PreferenceManager.getDefaultSharedPreferences(TestSupport.context()).edit().putBoolean("isFirstLoad", false).commit();
        TestSupport.settings("general_defaultservice_preference", "6");
        StartupLauncher launcher = launch();
        Intent transition = TestSupport.nextStarted(launcher);
        assertEquals(PlayStoreTransition.class.getName(), transition.getComponent().getClassName());

        PlayStoreTransition store = Robolectric.buildActivity(PlayStoreTransition.class, transition).setup().get();
        Intent service = TestSupport.nextStarted(store);
        assertEquals(NZBDroneView.class.getName(), service.getComponent().getClassName());
        // The service screen replaces the whole task, so back does not return to the start
        // screens.
        assertTrue((service.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(store.isFinishing());
    }
}
