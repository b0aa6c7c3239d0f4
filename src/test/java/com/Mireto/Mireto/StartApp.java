package com.Mireto.Mireto;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command of the README, which `mvn test` skips: `mvn -q test -Dtest=StartApp`. It
 * starts the API stand-in, points App.HOST at it, launches the manifest's launcher activity and
 * prints the screen that it reaches.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.startServer();
        Activity screen = AppHost.startApp();

        System.out.println("Screen: " + screen.getClass().getSimpleName());
        System.out.print(AppHost.screen(screen));
        System.out.println("Push registration id: " + ((App) screen.getApplication()).getGcm_manager().getRegid());
    }
}
