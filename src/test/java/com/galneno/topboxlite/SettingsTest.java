/*
 * Drives SettingsActivity through the links on its page and checks each change both in memory and
 * where it lands: the shared preferences, the rebuilt settings page and the home page. setUp
 * installs Alpha, Bravo and Charlie and stores empty settings with an empty app list, so each test
 * begins from that known state. Open then builds the activity and waits for its first page. The
 * helpers tap links under one base URL, find an app in DataManager.installed_apps by package, fill
 * the password dialog, and read the app order out of any text.
 */
package com.galneno.topboxlite;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** The settings page and its links. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private static final String LINK = "http://topboxlite.com/";
    private SettingsActivity activity;
    private String page;

    @Before
    public void setUp() throws Exception {
        TestHost.InstallApp("org.example.alpha", "Main", "Alpha");
        TestHost.InstallApp("org.example.bravo", "Main", "Bravo");
        TestHost.InstallApp("org.example.charlie", "Main", "Charlie");
        // SaveSettings also calls SaveAppSettings, so saving with installed_apps emptied stores an
        // empty app_data list as well. Each test therefore starts with no stored order or flags.
        DataManager.installed_apps = new ArrayList<>();
        DataManager.settings_pass = "";
        DataManager.background_image_path = "";
        DataManager.screen_dim_index = 0;
        DataManager.SaveSettings();
    }

    private void Open() throws Exception {
        activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        page = TestHost.WaitForPage(activity, null);
    }

    private String TapAndWait(String command) throws Exception {
        TestHost.Tap(activity, LINK + command);
        // Stores the new page in page, so the following TapAndWait hands this one to WaitForPage.
        return page = TestHost.WaitForPage(activity, page);
    }

    private static InstalledApp App(String package_name) {
        // Gives null when the package isn't in the list.
        for (InstalledApp app : DataManager.installed_apps) if (app.package_name.equals(package_name)) return app;
        return null;
    }

    @Test
    public void pageShowsStoredSettingsAndAppRows() throws Exception {
        // Loads the list first, so the flags set below go onto the entries that SaveSettings then
        // stores.
        TestHost.LoadApps();
        App("org.example.bravo").autostart = true;
        App("org.example.charlie").hidden = true;
        DataManager.settings_pass = "abc";
        DataManager.background_image_path = "/sdcard/bg.png";
        DataManager.screen_dim_index = 2;
        DataManager.SaveSettings();
        Open();
        // A set password is shown masked as ***. Dim index 2 is the 5 minutes option.
        assertTrue(page.contains("<b>***</b>"));
        assertTrue(page.contains("src=\"/sdcard/bg.png\""));
        assertTrue(page.contains("<option value=\"2\"  SELECTED >5 minutes</option>"));
        // A check mark shows bravo's autostart, and charlie's autostart cell is empty. Charlie's
        // visibility cell carries a check mark because charlie is hidden.
        assertTrue(page.contains("SetAutostart(this, 'org.example.bravo');\">&#10004;"));
        assertTrue(page.contains("SetAutostart(this, 'org.example.charlie');\"></a>"));
        assertTrue(page.contains("SetVisible(this, 'org.example.charlie');\">&#10004;"));
        assertTrue(page.indexOf("start/org.example.alpha") < page.indexOf("start/org.example.bravo"));
        DataManager.settings_pass = "";
        DataManager.SaveSettings();
        // refresh_list must reread the stored settings, so the cleared password shows as not set.
        assertTrue(TapAndWait("refresh_list").contains("<b>not set</b>"));
    }

    private Dialog PassDialogFor(String pass, String pass_new, String confirm) {
        TestHost.Tap(activity, LINK + "change_pass");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_pass_pass)).setText(pass);
        ((EditText) dialog.findViewById(R.id.dialog_pass_new)).setText(pass_new);
        ((EditText) dialog.findViewById(R.id.dialog_pass_confirm)).setText(confirm);
        dialog.findViewById(R.id.dialog_pass_submit).performClick();
        return dialog;
    }

    @Test
    public void setAndChangeThePassword() throws Exception {
        Open();
        // With no password stored, the dialog shows the set title. A confirm value that differs
        // from the new password shows the confirm error.
        Dialog dialog = PassDialogFor("", "new1", "new2");
        assertEquals(activity.getString(R.string.dialog_pass_title_set), ((TextView) dialog.findViewById(R.id.dialog_pass_title)).getText().toString());
        assertEquals(activity.getString(R.string.dialog_pass_confirm_error), ShadowToast.getTextOfLatestToast());
        dialog.dismiss();
        PassDialogFor("", "new1", "new1");
        // LoadSettings rereads the shared preferences, so this checks the stored value rather than
        // the one in memory.
        DataManager.LoadSettings();
        assertEquals("new1", DataManager.settings_pass);

        // Once a password exists, the title switches to the change title, and a wrong current
        // password is refused with the wrong-password toast.
        dialog = PassDialogFor("wrong", "new2", "new2");
        assertEquals(activity.getString(R.string.dialog_pass_title_change), ((TextView) dialog.findViewById(R.id.dialog_pass_title)).getText().toString());
        assertEquals(activity.getString(R.string.dialog_pass_wrong), ShadowToast.getTextOfLatestToast());
        dialog.dismiss();
        PassDialogFor("new1", "new2", "new2");
        DataManager.LoadSettings();
        assertEquals("new2", DataManager.settings_pass);
    }

    @Test
    public void pickAndClearTheBackground() throws Exception {
        Open();
        TestHost.Tap(activity, LINK + "set_background");
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The started intent is a chooser that wraps the actual pick request in EXTRA_INTENT.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/Pictures/sea.png")));
        assertTrue((page = TestHost.WaitForPage(activity, page)).contains("src=\"/sdcard/Pictures/sea.png\""));
        assertTrue(TestHost.HomePage().contains("url('/sdcard/Pictures/sea.png')"));

        // Clearing falls back to the bundled images/default_bg.png on both pages.
        assertTrue(TapAndWait("clear_background").contains("src=\"images/default_bg.png\""));
        assertTrue(TestHost.HomePage().contains("url('images/default_bg.png')"));

        // A gallery pick is a content URI. The screen keeps no closed cursor, which a restart would re-query.
        Robolectric.setupContentProvider(Gallery.class, "media");
        // The content URI resolves, through the Gallery provider registered for the media
        // authority, to the path in its _data column.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
        assertTrue(TestHost.WaitForPage(activity, page).contains("src=\"/sdcard/Pictures/lake.png\""));
        for (Cursor cursor : shadowOf(activity).getManagedCursors()) assertFalse(cursor.isClosed());
    }

    /** The gallery's side of a pick: one row whose _data column holds the picked file. */
    public static class Gallery extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Ignores the URI, selection and order. The single row holds one value, so the projection
         * must name exactly one column, or MatrixCursor.addRow throws.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] { "/sdcard/Pictures/lake.png" });
            return cursor;
        }
        /**
         * A pick uses none of the remaining operations, and each returns an empty result.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void dimDelayIsStoredAndUsed() throws Exception {
        Open();
        // set_dim/3 stores the index at once. The in-memory value is then reset, so LoadSettings
        // must read it back from storage.
        TestHost.Tap(activity, LINK + "set_dim/3");
        DataManager.screen_dim_index = 0;
        DataManager.LoadSettings();
        assertEquals(3, DataManager.screen_dim_index);
        // Index 3 of screen_dim_delays is 600000 ms, which is ten minutes.
        assertEquals(600000, DataManager.GetDimDelay());
    }

    @Test
    public void autostartAsksForTheDelay() throws Exception {
        Open();
        // Turning autostart on sets the flag at once and opens a dialog for the start delay.
        TestHost.Tap(activity, LINK + "set_autostart/org.example.bravo#!#1");
        assertTrue(App("org.example.bravo").autostart);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_delay_value)).setText("12 s");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The stored data is checked only after the dialog has closed.
        TestHost.WaitFor(() -> !dialog.isShowing());
        ArrayList<?> stored = (ArrayList<?>) DataManager.StringToObject(activity.getSharedPreferences("settings", 0).getString("app_data", null));
        for (Object data : stored)
            if (((AppData) data).package_name.equals("org.example.bravo")) assertEquals(12, ((AppData) data).delay);

        // Turning autostart off asks for no delay, so the latest dialog is still the earlier one.
        TestHost.Tap(activity, LINK + "set_autostart/org.example.bravo#!#0");
        assertFalse(App("org.example.bravo").autostart);
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }

    @Test
    public void hiddenAppsLeaveTheHomePage() throws Exception {
        Open();
        // A trailing 1 hides the app and a 0 shows it again. Each home page checked is built
        // fresh.
        TestHost.Tap(activity, LINK + "set_visible/org.example.bravo#!#1");
        assertFalse(TestHost.HomePage().contains("org.example.bravo"));
        TestHost.Tap(activity, LINK + "set_visible/org.example.bravo#!#0");
        assertTrue(TestHost.HomePage().contains("start/org.example.bravo"));
    }

    /** The first letters of alpha, bravo and charlie in the order the text names them. */
    private static String Order(String text) {
        String order = "";
        // "org.example." is 12 characters, so at + 12 is the first letter of the app name. Each
        // letter is kept once, at its first appearance. For example, "org.example.charlie
        // org.example.alpha org.example.bravo" gives "cab".
        for (int at = text.indexOf("org.example."); at >= 0; at = text.indexOf("org.example.", at + 1))
            if (order.indexOf(text.charAt(at + 12)) < 0) order += text.charAt(at + 12);
        return order;
    }

    @Test
    public void reorderApps() throws Exception {
        Open();
        // Each move gives a package, an offset and the expected order, starting from title order
        // abc. Charlie -10000 goes first (cab), bravo -1 moves up one (cba), charlie 1 moves down
        // one (bca), and bravo 10000 goes last (cab).
        String[][] moves = { { "charlie", "-10000", "cab" }, { "bravo", "-1", "cba" }, { "charlie", "1", "bca" }, { "bravo", "10000", "cab" } };
        for (String[] move : moves) {
            TestHost.Tap(activity, LINK + "set_position/org.example." + move[0] + "#!#" + move[1]);
            String names = "";
            for (InstalledApp app : DataManager.installed_apps) names += app.package_name + " ";
            assertEquals(move[2], Order(names));
        }
        String stored = "";
        // The final order must also be the one stored in app_data and the one the home page shows.
        for (Object data : (ArrayList<?>) DataManager.StringToObject(activity.getSharedPreferences("settings", 0).getString("app_data", null)))
            stored += ((AppData) data).package_name + " ";
        assertEquals("cab", Order(stored));
        assertEquals("cab", Order(TestHost.HomePage()));
    }

    @Test
    public void refreshAndLaunch() throws Exception {
        Open();
        // The dim index is changed in storage behind the page's back, so refresh_list must reread
        // it to mark option 4 as selected.
        DataManager.screen_dim_index = 4;
        DataManager.SaveSettings();
        assertTrue(TapAndWait("refresh_list").contains("<option value=\"4\"  SELECTED >"));
        // Start links on the settings page launch the app just as they do on the home page.
        TestHost.Tap(activity, LINK + "start/org.example.alpha");
        assertEquals("org.example.alpha.Main", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
