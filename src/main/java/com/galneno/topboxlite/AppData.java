/*
 * Holds one app's saved launcher settings (position, hidden flag, autostart and its delay), copied
 * from an InstalledApp into a Serializable form without the title or icon.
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

    public AppData(InstalledApp istapp) {
        package_name = istapp.package_name;
        position = istapp.position;
        hidden = istapp.hidden;
        autostart = istapp.autostart;
        delay = istapp.delay;
    }
}
