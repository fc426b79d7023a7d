package com.galneno.topboxlite;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: Robolectric as the device. It installs a few apps, starts the launcher as
 * Android starts a home screen (the manifest's Application, then MainActivity created and resumed)
 * and prints the home page once it is loaded. Not one of the tests (its name matches no pattern).
 */
@RunWith(RobolectricTestRunner.class)
public class StartHome {
    @Test
    public void start() throws Exception {
        TestHost.InstallApp("org.example.mail", "Main", "Mail");
        TestHost.InstallApp("org.example.clock", "Main", "Clock");
        TestHost.InstallApp("org.example.camera", "Main", "Camera");
        System.out.println(TestHost.HomePage());
    }
}
