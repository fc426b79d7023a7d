/*
 * Holds a serializable copy of the per-app launcher settings read from an InstalledApp, so those
 * values can be stored apart from it; the constructor copies each of them once.
 */
package com.galneno.topboxlite;

import java.io.Serializable;

public class AppData implements Serializable {
    final private static long serialVersionUID = 7299411157759077064L;

    public String package_name;
    public int position;
    public boolean hidden;
    public boolean autostart;
    public int delay;

    public AppData(InstalledApp installed_app) {
        package_name = installed_app.package_name;
        position = installed_app.position;
        hidden = installed_app.hidden;
        autostart = installed_app.autostart;
        delay = installed_app.delay;
    }
}
