/*
 * Checks that a saved app order survives a reload with a new app added, and that StringToObject
 * gives null instead of throwing for input it can't read.
 */
package com.galneno.topboxlite;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** The rules the screens rest on: the stored order, and stored data that can't be read. */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {
    @Test
    public void newAppGoesAfterTheSavedOnesAndPositionsFollowTheList() throws Exception {
        TestHost.InstallApp("org.example.mail", "Main", "Mail");
        TestHost.InstallApp("org.example.clock", "Main", "Clock");
        ArrayList<InstalledApp> apps = TestHost.LoadApps();
        String before = "";
        // Reverses the loaded order. If the list loads as clock then mail, clock gets position 1
        // and mail gets 0. Each name is prepended, so before becomes "org.example.mail
        // org.example.clock ".
        for (int iter = 0; iter < apps.size(); iter++) {
            apps.get(iter).position = apps.size() - 1 - iter;
            before = apps.get(iter).package_name + " " + before;
        }
        DataManager.SaveAppSettings();

        TestHost.InstallApp("org.example.alarm", "Main", "Alarm");
        String after = "";
        apps = TestHost.LoadApps();
        for (int iter = 0; iter < apps.size(); iter++) {
            assertEquals(iter, apps.get(iter).position);
            after += apps.get(iter).package_name + " ";
        }
        // The app with no stored entry is expected last, after the two saved apps in their new
        // order, and every position must equal its index.
        assertEquals(before + "org.example.alarm ", after);
    }

    @Test
    public void unreadableStoredDataGivesNull() {
        assertNull(DataManager.StringToObject(null));
        // Neither string is something ObjectToString wrote, so the catch in StringToObject turns
        // the failure into null.
        assertNull(DataManager.StringToObject("not an object"));
        assertNull(DataManager.StringToObject("AAAA"));
    }
}
