package com.solvonix.sabconnect;

import static org.junit.Assert.*;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void opensSettings() {
        SettingsLauncherView activity = Robolectric.buildActivity(SettingsLauncherView.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.settingslauncherview_list);
        assertEquals(8, list.getAdapter().getCount());
    }
}
