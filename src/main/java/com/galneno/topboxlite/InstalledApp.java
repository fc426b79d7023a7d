/*
 * Describes one launchable app for the home page. Its label and icon come from the package
 * manager, and the icon is written as a PNG into the cache directory so the generated HTML can
 * load it by file path. Its position, hidden, autostart and delay values are restored from the
 * saved AppData list when a matching entry exists.
 */
package com.galneno.topboxlite;

import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class InstalledApp implements Serializable {
    final private static long serialVersionUID = 7299493157759077064L;

    public String package_name;
    public String title;
    public Drawable icon;
    public String icon_file;
    public boolean found;
    public boolean hidden;
    public int position;
    public boolean autostart;
    public int delay;

    public InstalledApp(ResolveInfo info, ArrayList<AppData> app_data) {
        package_name = info.activityInfo.packageName;
        title = info.loadLabel(Application.context.getPackageManager()).toString();
        icon = info.loadIcon(Application.context.getPackageManager());
        // The file is named after the package, e.g. "com.example.mail.icon", so each app has its own.
        icon_file = DataManager.CacheDirectory + package_name + ".icon";

        CacheImage();

        // The first AppData with the same package name wins, and the constructor returns there. An
        // app with no saved entry is placed after the saved ones, with position equal to the list
        // size, e.g. 5 for five entries. A null list gives position 2000.
        if (app_data != null) {
            for (AppData data : app_data)
                if (data.package_name.equals(package_name)) {
                    hidden = data.hidden;
                    position = data.position;
                    autostart = data.autostart;
                    delay = data.delay;
                    return;
                }

            position = app_data.size();
        }
        else
            position = 2000;
    }

    /**
     * Writes the icon as a full-quality PNG to icon_file, replacing any earlier file. Failures are
     * only logged, and an opened stream is closed in the finally block.
     */
    private void CacheImage() {
        FileOutputStream stream = null;

        try
        {
            stream = new FileOutputStream(icon_file);
            ((BitmapDrawable) icon).getBitmap().compress(Bitmap.CompressFormat.PNG, 100, stream);
            stream.flush();
        }
        catch (Exception exc) {
            Log.e("CacheImage", exc.toString());
            exc.printStackTrace();
        }
        finally {
            if (stream != null)
                try { stream.close(); } catch (Exception ignored) { }
        }
    }

}
