/*
 * Launches the apps marked for autostart, each after its own delay, the first time the service is
 * started in its process. It builds its own app list: stored per-app data is read from the
 * "settings" preferences under "app_data", deserialized, and matched to each launcher activity
 * through InstalledApp. Each autostart app then gets one delayed launch posted on a static
 * handler. A static flag stops later start commands in the same process from scheduling again, and
 * START_STICKY asks the system to recreate the service if it is killed.
 */
package com.galneno.topboxlite;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class StartingService extends Service {
    //region Private variables
    private static final Handler handler = new Handler();
    /**
     * Lives only as long as the process, so a restarted process schedules the launches again.
     */
    private static boolean started = false;
    //endregion

    //region Protected methods
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("StartingService", "OnStartCommand called");

        if ( !started ) {
            //region Query installed apps and start them
            Log.e("StartingService", "Querying installed apps");

            //region Get installed apps
            //Get preferences
            final SharedPreferences prefs = getSharedPreferences("settings", MODE_PRIVATE);

            //Scan for applications
            final ArrayList<InstalledApp> installed_apps = new ArrayList<>();

            //Read stored app settings
            ArrayList<AppData> app_data = (ArrayList)DataManager.StringToObject(prefs.getString("app_data", null));
            // If nothing is stored, or the data deserializes to null, the list is empty and
            // InstalledApp has nothing to match.
            if ( app_data == null )
                app_data = new ArrayList<>();

            //Get packages
            PackageManager manager = getPackageManager();
            Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Lists only activities shown in the launcher; a package with several such activities
            // appears several times.
            List<ResolveInfo> pkgAppsList = manager.queryIntentActivities(mainIntent, 0);
            if (pkgAppsList != null && pkgAppsList.size() > 0) {
                //Create app entries
                for ( ResolveInfo ri : pkgAppsList )
                    installed_apps.add(new InstalledApp(ri, app_data));
            }

            //Log
            Log.e("StartingService", "Found " + installed_apps.size() + " installed apps");
            //endregion

            //region Start found apps
            Log.e("StartingService", "Starting apps sequence started");

            try {
                //Go over installed application
                final ArrayList<String> scheduled_packages = new ArrayList<String>();
                // Duplicates are skipped by package name, so a package listed more than once is
                // still launched only once.
                for ( final InstalledApp app : installed_apps )
                    if ( app.autostart ) {
                        //Already scheduled ?
                        if ( scheduled_packages.contains(app.package_name)) {
                            Log.e("StartingService", "App " + app.package_name + " start request skipped");
                            continue;
                        }

                        //Add to scheduled apps => prevent double request for start
                        scheduled_packages.add(app.package_name);

                        //Log
                        Log.e("StartingService", "Scheduling app " + app.package_name + " to start in " + app.delay + " seconds");

                        //Start application
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // The delay is in seconds and is cast to long before multiplying;
                                // a delay of 5 posts the launch 5000 ms later.
                                try {
                                    //Log
                                    Log.e("StartingService", "Starting app " + app.package_name);

                                    //get app start intent
                                    Intent launchIntent = getPackageManager().getLaunchIntentForPackage(app.package_name);
                                    // If the package has no launch intent, this call fails and the
                                    // exception is caught and logged without affecting other apps.
                                    // NEW_TASK is needed to start an activity from a service
                                    // context.
                                    launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                    //Start application
                                    getApplicationContext().startActivity(launchIntent);
                                } catch (Exception err) {
                                    Log.e("StartingService", "Failed to start: " + app.package_name + "\n" + err.toString());
                                    err.printStackTrace();
                                }
                            }
                        }, ((long) app.delay) * 1000);
                    }

                //Log
                Log.e("StartingService", "Starting apps sequence ended");
            } catch (Exception err){
                Log.e("StartingService", "Error: " + err.toString());
                err.printStackTrace();
            }
            //endregion
            //endregion
        } else
            Log.e("StartingService", "Service is already started");

        //Mark service as started
        started = true;

        //Keep service sticky
        return START_STICKY;
    }

	@Override
	public IBinder onBind(Intent intent) {return null;}
	//endregion
}
