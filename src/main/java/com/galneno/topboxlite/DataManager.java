package com.galneno.topboxlite;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Process-wide settings and helpers shared by the activities: stored preferences, the installed
 * app list, page metrics, app start and the root-only power commands.
 */
public class DataManager {
    public static final String TAG = "DataManager";

    public static String CacheDirectory;
    /**
     * Size of a tap target in the pages, in CSS pixels.
     */
    public static int CLICK_SIZE;
    public static boolean has_root;
    public static String settings_pass;
    public static String background_image_path;
    public static int screen_dim_index;
    public static ArrayList<InstalledApp> installed_apps = new ArrayList<>();

    /**
     * A tenth of the display's shorter side, in dp (a page's CSS pixel).
     */
    public static void DefineMetrics() {
        DisplayMetrics metrics = Application.context.getResources().getDisplayMetrics();
        CLICK_SIZE = (int) (Math.min(metrics.widthPixels, metrics.heightPixels) / metrics.density / 10);
    }

    public static String ReplaceMetrics(String html) {
        return html.replace("#CLICK_SIZE#", "" + CLICK_SIZE);
    }

    public static String ReadAssetFile(String name) throws Exception {
        InputStream stream = Application.context.getAssets().open(name);
        try {
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = stream.read(buffer)) > 0; ) content.write(buffer, 0, count);
            return content.toString("UTF-8");
        }
        finally {
            stream.close();
        }
    }

    private static SharedPreferences Preferences() {
        return Application.context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static void LoadSettings() {
        SharedPreferences prefs = Preferences();
        settings_pass = prefs.getString("settings_pass", "");
        background_image_path = prefs.getString("background_image_path", "");
        screen_dim_index = prefs.getInt("screen_dim_index", 0);
    }

    public static void SaveSettings() {
        Preferences().edit()
                .putString("settings_pass", settings_pass)
                .putString("background_image_path", background_image_path)
                .putInt("screen_dim_index", screen_dim_index)
                .commit();
        SaveAppSettings();
    }

    /**
     * Stores installed_apps as an ArrayList of AppData under "app_data", as StartingService reads it.
     */
    public static void SaveAppSettings() {
        ArrayList<AppData> app_data = new ArrayList<>();
        for (InstalledApp app : installed_apps) app_data.add(new AppData(app));
        Preferences().edit().putString("app_data", ObjectToString(app_data)).commit();
    }

    private static String ObjectToString(Object object) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream stream = new ObjectOutputStream(bytes);
            stream.writeObject(object);
            stream.close();
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        }
        catch (Exception exc) {
            Log.e(TAG, exc.toString());
            return null;
        }
    }

    /**
     * The object that ObjectToString wrote, or null for null or unreadable input.
     */
    public static Object StringToObject(String value) {
        if (value == null) return null;
        try {
            return new ObjectInputStream(new ByteArrayInputStream(Base64.decode(value, Base64.NO_WRAP))).readObject();
        }
        catch (Exception exc) {
            Log.e(TAG, exc.toString());
            return null;
        }
    }

    /**
     * Lists the launchable apps off the UI thread, ordered by stored position (ties by title) and
     * renumbered to their index, then sets installed_apps and runs done on the UI thread.
     */
    @SuppressWarnings("unchecked")
    public static void GetInstalledApps(final Runnable done) {
        final ArrayList<InstalledApp> apps = new ArrayList<>();

        Application.RunOnBackgroundThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<AppData> app_data = (ArrayList<AppData>) StringToObject(Preferences().getString("app_data", null));

                Intent main_intent = new Intent(Intent.ACTION_MAIN, null);
                main_intent.addCategory(Intent.CATEGORY_LAUNCHER);
                for (ResolveInfo info : Application.context.getPackageManager().queryIntentActivities(main_intent, 0))
                    apps.add(new InstalledApp(info, app_data));

                Collections.sort(apps, new Comparator<InstalledApp>() {
                    @Override
                    public int compare(InstalledApp first, InstalledApp second) {
                        return first.position != second.position ? Integer.compare(first.position, second.position) : first.title.compareToIgnoreCase(second.title);
                    }
                });
                for (int iter = 0; iter < apps.size(); iter++) apps.get(iter).position = iter;
            }
        }, new Runnable() {
            @Override
            public void run() {
                installed_apps = apps;
                if (done != null) done.run();
            }
        });
    }

    public static long GetDimDelay() {
        return Application.context.getResources().getIntArray(R.array.screen_dim_delays)[screen_dim_index];
    }

    /**
     * Starts the package's launch intent as a new task after delay ms. A package without one is
     * logged.
     */
    public static void StartApplication(final Context context, final String package_name, long delay) {
        Application.RunOnUIThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(package_name);
                if (intent == null) {
                    Log.e(TAG, "No launch intent for " + package_name);
                    return;
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        }, delay);
    }

    public static void TestRoot() { has_root = RunAsRoot("id"); }
    public static void Reboot() { RunAsRoot("reboot"); }
    public static void Shutdown() { RunAsRoot("reboot -p"); }

    /**
     * Runs command through su, found on PATH as on a rooted device. True when su exits 0.
     */
    private static boolean RunAsRoot(String command) {
        try {
            return Runtime.getRuntime().exec(new String[] { "su", "-c", command }).waitFor() == 0;
        }
        catch (Exception exc) {
            Log.e(TAG, "su " + command + ": " + exc);
            return false;
        }
    }
}
