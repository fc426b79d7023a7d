package com.galneno.topboxlite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.WebView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What the device gives the launcher here: installed apps, and a wait for the background work. */
public class TestHost {
    /** Installs a launchable activity of the package, labelled title, with a bitmap icon. */
    public static void InstallApp(String package_name, String activity, String title) {
        ShadowPackageManager manager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName component = new ComponentName(package_name, package_name + "." + activity);
        ActivityInfo info = manager.addActivityIfNotPresent(component);
        info.nonLocalizedLabel = title;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        manager.addIntentFilterForActivity(component, filter);
        info.icon = 1;
        manager.addDrawableResolution(package_name, 1, new BitmapDrawable(RuntimeEnvironment.getApplication().getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
    }

    /** Lists the installed apps as the activities do, and waits for the list. */
    public static ArrayList<InstalledApp> LoadApps() throws Exception {
        final boolean[] done = { false };
        DataManager.GetInstalledApps(() -> done[0] = true);
        WaitFor(() -> done[0]);
        return DataManager.installed_apps;
    }

    /** A tap on a link of the activity's page. */
    public static void Tap(Activity activity, String url) {
        WebView web = activity.findViewById(R.id.view_web);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The commands that stubs/su was given, one a line. */
    public static List<String> SuCommands() throws Exception {
        return Files.exists(Paths.get(System.getenv("SU_LOG"))) ? Files.readAllLines(Paths.get(System.getenv("SU_LOG"))) : new ArrayList<String>();
    }

    /** Runs the main looper until condition holds, while background tasks run on their threads. */
    public static <T> T WaitFor(Callable<T> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(5);
        }
        throw new AssertionError("timed out");
    }

    /** Starts the home screen, created and resumed, and returns its page once loaded. */
    public static String HomePage() throws Exception {
        return WaitForPage(Robolectric.buildActivity(MainActivity.class).setup().get(), null);
    }

    /** Waits for the activity's page to be loaded anew (other than previous) and returns it. */
    public static String WaitForPage(Activity activity, final String previous) throws Exception {
        final ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.view_web));
        return WaitFor(() -> {
            ShadowWebView.LoadDataWithBaseURL load = web.getLastLoadDataWithBaseURL();
            return load != null && !load.data.equals(previous) ? load.data : null;
        });
    }
}
