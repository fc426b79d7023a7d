/*
 * Drives the home screen, MainActivity, by tapping its page links and checks what they start: app
 * launches with a new-task flag, the settings screen behind the stored password, and the su
 * commands behind the reboot and shutdown dialogs. Each test starts from the page that setUp
 * builds with two installed apps, Mail and Clock. It also checks that the screen dims after the
 * stored dim delay and that a touch clears the dim.
 */
package com.galneno.topboxlite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

/** The home screen and its links. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private String page;

    @Before
    public void setUp() throws Exception {
        TestHost.InstallApp("org.example.mail", "Main", "Mail");
        TestHost.InstallApp("org.example.clock", "Main", "Clock");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        page = TestHost.WaitForPage(activity, null);
    }

    @Test
    public void listsAppsInOrderWithIconsAndRootButtons() throws Exception {
        assertTrue(page.contains("display: block"));
        // No order is stored here, so the apps are expected in title order, with Clock's link
        // before Mail's. Requiring clock > 0 also rules out a missing link, for which indexOf
        // gives -1.
        int clock = page.indexOf("start/org.example.clock"), mail = page.indexOf("start/org.example.mail");
        assertTrue(clock > 0 && mail > clock);
        assertTrue(page.contains("<div class=\"installed_app_title\">Mail</div>"));
        // Only the apps this test installed are checked. Each icon file named in the page must
        // exist and be non-empty.
        for (InstalledApp app : DataManager.installed_apps)
            if (app.package_name.startsWith("org.example")) assertTrue(page.contains(app.icon_file) && new File(app.icon_file).length() > 0);

        // The page above showed the root-only buttons. With has_root cleared, a freshly built home
        // page hides them.
        DataManager.has_root = false;
        assertTrue(TestHost.HomePage().contains("display: none"));
    }

    @Test
    public void startLinkLaunchesTheApp() {
        TestHost.Tap(activity, "http://home-panel.example/start/org.example.mail");
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("org.example.mail.Main", started.getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is the flag StartApplication adds before startActivity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void settingsAskTheStoredPasswordThenRebuildTheList() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        TestHost.Tap(activity, "http://home-panel.example/settings");
        // With no password stored, the settings screen opens at once without a dialog.
        assertEquals(SettingsActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

        DataManager.settings_pass = "1234";
        // A wrong password shows the wrong-password toast and starts nothing. The dialog is then
        // dismissed so the next tap opens a fresh one, and the right password starts
        // SettingsActivity.
        for (String pass : new String[] { "0000", "1234" }) {
            TestHost.Tap(activity, "http://home-panel.example/settings");
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.dialog_pass_pass)).setText(pass);
            dialog.findViewById(R.id.dialog_pass_submit).performClick();
            if (pass.equals("0000")) {
                assertEquals(activity.getString(R.string.dialog_pass_wrong), ShadowToast.getTextOfLatestToast());
                assertNull(app.getNextStartedActivity());
                dialog.dismiss();
            }
        }
        assertEquals(SettingsActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());

        TestHost.InstallApp("org.example.notes", "Main", "Notes");
        // Pausing and resuming must rebuild the list, so an app installed while the screen was
        // open shows up in the new page.
        controller.pause().resume();
        assertTrue(TestHost.WaitForPage(activity, page).contains("start/org.example.notes"));
    }

    @Test
    public void rebootAndShutdownAskThenRunSu() throws Exception {
        String[][] links = { { "reboot", "reboot" }, { "shutdown", "reboot -p" } };
        for (String[] link : links) {
            TestHost.Tap(activity, "http://home-panel.example/" + link[0]);
            // The count is taken after the dialog opens, so the tap alone must run no su command.
            // Cancelling adds none, and confirming adds exactly one: the command DataManager sends
            // for that link, "reboot" or "reboot -p".
            int count = TestHost.SuCommands().size();
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_negative).performClick();
            assertEquals(count, TestHost.SuCommands().size());

            TestHost.Tap(activity, "http://home-panel.example/" + link[0]);
            ShadowDialog.getLatestDialog().findViewById(R.id.dialog_positive).performClick();
            List<String> commands = TestHost.SuCommands();
            assertEquals(count + 1, commands.size());
            assertEquals(link[1], commands.get(count));
        }
    }

    @Test
    public void dimsWhenIdleAndUndimsOnInput() {
        // The dim index is 0 here, so GetDimDelay reads the first entry of screen_dim_delays. The
        // test waits 1500 ms past that delay before expecting the dim at 0.8 alpha.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DataManager.GetDimDelay() + 1500));
        assertEquals(0.8f, activity.findViewById(R.id.home_dim).getAlpha(), 0.01f);

        long now = SystemClock.uptimeMillis();
        // One touch-down event is enough input to clear the dim back to 0 within 1500 ms.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(0f, activity.findViewById(R.id.home_dim).getAlpha(), 0.01f);
    }
}
