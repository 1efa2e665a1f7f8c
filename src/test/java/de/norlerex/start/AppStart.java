/*
 * Makes no assertions, so any failure shows only as an exception from launch, login or screenshot;
 * stopBackend still stops the server afterwards.
 */
package de.norlerex.start;

import android.app.Activity;
import backend.BackendServer;
import de.norlerex.dev.wfc.gui.activities.LoginActivity;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (README): runs the backend stand-in, launches the app as the launcher does, follows it to the
 * screen it lands on, prints that activity's name and visible texts and writes target/start/NAME.png.
 * With -Dstart.user=NAME -Dstart.password=PW it types that login on the login screen and follows on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @After
    public void stopBackend() {
        BackendServer.stop();
    }

    @Test
    public void start() throws Exception {
        // Started inside the test rather than in a @Before method, but the @After still stops the
        // server after a failure.
        BackendServer.start();
        AppDriver app = new AppDriver();
        Activity screen = app.launch();
        String user = System.getProperty("start.user");
        // A login is tried only when the app stopped on LoginActivity, so with a saved login the
        // PIN screen is shown and both properties are ignored. A missing password property is
        // typed as an empty string.
        if (user != null && screen instanceof LoginActivity) screen = app.login(user, System.getProperty("start.password", ""));
        System.out.println("Landed on: " + screen.getClass().getName());
        for (String text : AppDriver.visibleTexts(screen)) System.out.println("  " + text);
        System.out.println("Screenshot: " + AppDriver.screenshot(screen, screen.getClass().getSimpleName()));
    }
}
