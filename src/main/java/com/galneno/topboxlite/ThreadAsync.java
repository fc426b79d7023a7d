/*
 * Runs one Runnable on the AsyncTask background thread and then another on the UI thread.
 * doInBackground returns null when the background work throws, and onPostExecute runs the UI work
 * only for a non-null result and an uncancelled task.
 */
package com.galneno.topboxlite;

import android.os.AsyncTask;
import android.util.Log;

public class ThreadAsync extends AsyncTask<String, Void, String> {
    //region Private variables
    private Runnable background_runnable = null;
    private Runnable ui_runnable = null;
    //endregion
    //region Constructors
    public ThreadAsync(Runnable background, Runnable ui_update) {
        this.background_runnable = background;
        this.ui_runnable = ui_update;
    }
    //endregion
    //region Protected methods
    @Override
    protected String doInBackground(String... params) {
        //Check background runnable
        if ( background_runnable != null && !isCancelled() )
            try {
                //Do the processing
                background_runnable.run();
            } catch ( Exception err ) {
                Log.e("ERROR", err.toString());
                err.printStackTrace();
                // A null result tells onPostExecute to skip the UI step.
                return null;
            }

        // Also returned when no background runnable was given, so the UI runnable still runs.
        return "No errors";
    }
    @Override
    protected void onPreExecute() {}
    @Override
    protected void onProgressUpdate(Void... values) {}
    @Override
    protected void onPostExecute(String result) {
        //Check ui runnable
        if ( ui_runnable != null && !isCancelled() && result != null )
            try {
                //Do the update
                ui_runnable.run();
            } catch (Exception err) {
                Log.e("ERROR", err.toString());
                err.printStackTrace();
            }
    }
    //endregion
}
