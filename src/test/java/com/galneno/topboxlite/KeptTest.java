/*
 * Checks behaviour that outlives one screen. Apps marked for autostart must be started by
 * StartingService once their delay has passed. Settings written through the settings page must
 * come back after the process's memory is wiped and the Application is created again. Both tests
 * build their state through the real save paths, SaveAppSettings and the settings page's links, so
 * what they read back is what those wrote to the shared preferences.
 */
package com.galneno.topboxlite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;

/** Autostart on launch, and settings kept across a restart. */
@RunWith(RobolectricTestRunner.class)
public class KeptTest {
    @Test
    public void autostartAppsStartOnceAfterTheirDelay() throws Exception {
        TestHost.InstallApp("org.example.mail", "Main", "Mail");
        // Mail gets a second launcher activity, so two list entries share its package. The test
        // still expects one start for that package.
        TestHost.InstallApp("org.example.mail", "Compose", "Compose");
        TestHost.InstallApp("org.example.clock", "Main", "Clock");
        for (InstalledApp app : TestHost.LoadApps()) {
            // Both mail entries get autostart and a 5 second delay. Clock gets the delay but not
            // autostart.
            app.autostart = app.package_name.equals("org.example.mail");
            app.delay = 5;
        }
        DataManager.SaveAppSettings();

        TestHost.HomePage();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        assertEquals(StartingService.class.getName(), application.getNextStartedService().getComponent().getClassName());
        // Drains the activities started so far, so the later checks see only what the service
        // starts.
        while (application.getNextStartedActivity() != null) { }

        // The service reads the app_data that SaveAppSettings stored above.
        ServiceController<StartingService> service = Robolectric.buildService(StartingService.class).create().startCommand(0, 1);
        // 4900 ms is just short of the 5 s delay, so nothing may start yet. 200 ms more passes
        // 5000 ms, and mail must start exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(application.getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("org.example.mail", application.getNextStartedActivity().getComponent().getPackageName());
        assertNull(application.getNextStartedActivity());

        // A second start command to the same service must not start the apps again, even after 10
        // s.
        service.startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertNull(application.getNextStartedActivity());
    }

    @Test
    public void settingsSurviveARestart() throws Exception {
        TestHost.InstallApp("org.example.alpha", "Main", "Alpha");
        TestHost.InstallApp("org.example.bravo", "Main", "Bravo");
        TestHost.InstallApp("org.example.charlie", "Main", "Charlie");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        String page = TestHost.WaitForPage(settings, null);
        // set_dim picks index 2, and set_position with -10000 moves charlie to the front.
        // set_visible with 1 hides alpha, and set_autostart with 1 marks bravo and opens the delay
        // dialog answered just below.
        for (String command : new String[] { "set_dim/2", "set_position/org.example.charlie#!#-10000", "set_visible/org.example.alpha#!#1", "set_autostart/org.example.bravo#!#1" })
            TestHost.Tap(settings, "http://topboxlite.com/" + command);
        AlertDialog delay = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) delay.findViewById(R.id.dialog_delay_value)).setText("7");
        delay.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // No password is stored yet, so only the new and confirm fields are filled.
        TestHost.Tap(settings, "http://topboxlite.com/change_pass");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_pass_new)).setText("pw");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_pass_confirm)).setText("pw");
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_pass_submit).performClick();
        TestHost.Tap(settings, "http://topboxlite.com/set_background");
        // Answers the image picker with a file URI, which the home page later shows as its path.
        shadowOf(settings).receiveResult(shadowOf(settings).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/sea.png")));
        TestHost.WaitForPage(settings, page);

        // The restart: the process's memory is gone, the stored preferences stay.
        DataManager.settings_pass = DataManager.background_image_path = null;
        DataManager.screen_dim_index = 0;
        DataManager.installed_apps = new ArrayList<>();
        // An anonymous Application attached to the test app's base context runs onCreate again, as
        // a new process would. The assertions below expect it to rebuild the settings and app list
        // from the stored preferences.
        new Application() { { attachBaseContext(RuntimeEnvironment.getApplication().getBaseContext()); } }.onCreate();

        String home = TestHost.HomePage();
        assertEquals("pw", DataManager.settings_pass);
        assertEquals(2, DataManager.screen_dim_index);
        assertTrue(home.contains("url('/sdcard/sea.png')"));
        // Alpha was hidden and charlie was moved ahead of bravo. Bravo must keep autostart with
        // the 7 second delay typed into the dialog.
        assertFalse(home.contains("org.example.alpha"));
        assertTrue(home.indexOf("org.example.charlie") < home.indexOf("org.example.bravo"));
        for (InstalledApp app : DataManager.installed_apps)
            if (app.package_name.equals("org.example.bravo")) assertTrue(app.autostart && app.delay == 7);
    }
}
