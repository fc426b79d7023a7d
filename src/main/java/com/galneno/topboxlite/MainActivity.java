/*
 * Runs the launcher's home screen: a WebView shows a page built from an asset template and the
 * installed-app list, and taps on its links are handled as commands instead of navigation.
 * onCreate loads settings and the app list; RefreshList fills the template off the main thread,
 * then loads the page and starts StartingService on the main thread. A dim overlay fades in after
 * an idle delay taken from DataManager and fades out on any interaction or resume. Opening
 * settings sets should_refresh, so the next onResume rebuilds the page.
 */
package com.galneno.topboxlite;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLEncoder;

public class MainActivity extends Activity {
    /**
     * Set when the settings screen is opened and cleared once RefreshList has loaded a new page;
     * onResume reads it.
     */
    private boolean should_refresh;
    /**
     * Static, so every instance of the activity shares one pending dim timer.
     */
    private static final Handler handler_dim = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try { setContentView(R.layout.activity_main); } catch (Exception ignored) { }
        // The wait overlay consumes every touch, so the page beneath cannot be tapped while the
        // list loads.
        try { findViewById(R.id.view_wait).setOnTouchListener(new View.OnTouchListener() { @Override public boolean onTouch(View v, MotionEvent event) { return true; } }); } catch (Exception ignored) { }

        DataManager.LoadSettings();
        DataManager.GetInstalledApps(new Runnable() {
            @Override
            public void run() {
                RefreshList();
            }
        });

        try {
            WebView webView = findViewById(R.id.view_web);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // The settings link opens SettingsActivity directly when no password is
                    // stored, and otherwise only after PassDialog accepts the entry; either way
                    // the page is rebuilt on return.
                    if (url.equalsIgnoreCase("http://home-panel.example/settings")) {
                        if (DataManager.settings_pass == null || DataManager.settings_pass.equals("")) {
                            try { startActivity(new Intent(MainActivity.this, SettingsActivity.class)); } catch (Exception ignored) { }
                            should_refresh = true;
                        }
                        else
                            new PassDialog(MainActivity.this, PassDialog.MODE.REQUEST, new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                                    }
                                    catch (Exception ignored) { }
                                    should_refresh = true;
                                }
                            });
                    }
                    else
                    if (url.equalsIgnoreCase("http://home-panel.example/reboot"))
                        new ConfirmDialog(MainActivity.this, R.string.dialog_reboot_title, R.string.dialog_reboot_message, new Runnable() { @Override public void run() { DataManager.Reboot(); } });
                    else
                    if (url.equalsIgnoreCase("http://home-panel.example/shutdown"))
                        new ConfirmDialog(MainActivity.this, R.string.dialog_shutdown_title, R.string.dialog_shutdown_message, new Runnable() { @Override public void run() { DataManager.Shutdown(); } });
                    else
                    if (url.toLowerCase().startsWith("http://home-panel.example/start/"))
                        try {
                            // Whatever follows the start prefix is passed on as the package name,
                            // so a link ending in start/com.app opens com.app.
                            DataManager.StartApplication(MainActivity.this, url.substring("http://home-panel.example/start/".length()), 0);
                        }
                        catch (Exception exc) {
                            exc.printStackTrace();
                        }

                    // Returning true for every URL keeps the WebView on the current page; links
                    // act only through the branches above, and unmatched ones do nothing.
                    return true;
                }
            });

            webView.getSettings().setSupportZoom(false);
            webView.getSettings().setBuiltInZoomControls(false);
            // The cache is not used, so resources referenced by the page are read again on each
            // load.
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.requestFocus();
        }
        catch (Exception exc) {
            Log.e("onCreate", exc.toString());
            exc.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Make fullscreen
        try { findViewById(R.id.home_base).postDelayed(run_make_fullscreen, 100); } catch (Exception ignored) { }

        // Display is not idle
        handler_dim.removeCallbacksAndMessages(null);
        handler_dim.postDelayed(run_dim, DataManager.GetDimDelay());

        // Undim view
        try { findViewById(R.id.home_dim).animate().alpha(0).setDuration(1000).start(); } catch (Exception ignored) { }

        // The wait overlay is shown and the app list reloaded only after the settings screen was
        // opened; RefreshList clears the flag.
        if (should_refresh) {
            try { findViewById(R.id.view_wait).setVisibility(View.VISIBLE); } catch (Exception ignored) { }

            DataManager.GetInstalledApps(new Runnable() {
                @Override
                public void run() {
                    RefreshList();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Drops the pending dim so it does not fire while the activity is in the background.
        handler_dim.removeCallbacksAndMessages(null);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();

        // Display is not idle
        handler_dim.removeCallbacksAndMessages(null);
        // Each touch or key restarts the idle timer; with a delay of 60000 ms the screen dims one
        // minute after the last interaction.
        handler_dim.postDelayed(run_dim, DataManager.GetDimDelay());

        // Undim view
        try { findViewById(R.id.home_dim).animate().alpha(0).setDuration(1000).start(); } catch (Exception ignored) { }
    }

    /**
     * Hides the action bar and sets immersive sticky flags, so the status and navigation bars stay
     * hidden and come back only briefly after a swipe from the screen edge.
     */
    private final Runnable run_make_fullscreen = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            try {
                ActionBar actionbar = getActionBar();
                if (actionbar != null) actionbar.hide();
                findViewById(R.id.home_base).setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                  | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_LOW_PROFILE
                  | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_FULLSCREEN
                  | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
            catch (Exception exc) { }
        }
    };

    /**
     * Fades the overlay to 0.8 alpha over one second; clearing the handler first drops any other
     * pending callback.
     */
    private final Runnable run_dim = new Runnable() {
        @Override
        public void run() {
            handler_dim.removeCallbacksAndMessages(null);

            try { findViewById(R.id.home_dim).animate().alpha(0.8f).setDuration(1000).start(); } catch (Exception ignored) { }
        }
    };

    /**
     * Shows the wait overlay, then on a background thread reloads settings, fills main.html's
     * placeholders and saves settings, and finally on the main thread hides the overlay, loads the
     * page and starts StartingService. An error in the background step is logged and leaves the
     * overlay showing.
     */
    private void RefreshList() {
        try {
            final View view_wait = findViewById(R.id.view_wait);

            Application.RunOnUIThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                view_wait.setVisibility(View.VISIBLE);
                            } catch (Exception exc_int) {
                            }
                        }
                    }
            );

            Application.RunOnBackgroundThread(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                DataManager.LoadSettings();

                                String html_content = DataManager.ReplaceMetrics(DataManager.ReadAssetFile("main.html"));

                                // Root-only controls get display block when root is available and
                                // none otherwise.
                                html_content = html_content.replace("#ROOT_DISPLAY#", DataManager.has_root ? "block" : "none");
                                // A null or empty background path falls back to
                                // images/default_bg.png, resolved against the asset base URL used
                                // below.
                                html_content = html_content.replace("#BG_IMAGE#", DataManager.background_image_path == null || DataManager.background_image_path.equals("") ? "images/default_bg.png" : DataManager.background_image_path);

                                StringBuilder builder = new StringBuilder();
                                // Hidden apps are left out; package names are URL-encoded for the
                                // start link, and titles are turned from HTML into plain text and
                                // then escaped, so a title a &amp; b shows as a & b.
                                for (InstalledApp app : DataManager.installed_apps) if (!app.hidden) {
                                    builder.append("<a class=\"installed_app\" href=\"http://home-panel.example/start/" + URLEncoder.encode(app.package_name) + "\">");
                                    builder.append("<img class=\"installed_app_icon\" src=\"file:///" + app.icon_file + "\" />");
                                    builder.append("<div class=\"installed_app_title\">" + TextUtils.htmlEncode(Html.fromHtml(app.title).toString()) + "</div>");
                                    builder.append("</a>");
                                }

                                html_content = html_content.replace("#FOOTER_CONTENT#", builder.toString());

                                final String final_html = html_content;
                                DataManager.SaveSettings();

                                Application.RunOnUIThread(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                should_refresh = false;

                                                try {
                                                    view_wait.setVisibility(View.GONE);
                                                } catch (Exception exc) {
                                                }

                                                try {
                                                    WebView webView = findViewById(R.id.view_web);
                                                    // The asset base URL lets relative paths in the
                                                    // template, such as the default background, load
                                                    // from the app's assets.
                                                    webView.loadDataWithBaseURL("file:///android_asset/", final_html, "text/html", "utf-8", null);
                                                } catch (Exception exc) {
                                                }

                                                startService(new Intent(getApplicationContext(), StartingService.class));
                                            }
                                        }
                                );
                            } catch (Exception exc) {
                                Log.e("RefreshList", exc.toString());
                                exc.printStackTrace();
                            }
                        }
                    }
            );
        }
        catch (Exception exc) { }
    }

}
