/*
 * Each test launches the app with a new AppDriver and checks the class of the activity that follow
 * ends on. No backend is started here.
 */
package de.norlerex.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import androidx.collection.SimpleArrayMap;
import de.norlerex.dev.wfc.gui.activities.LoginActivity;
import de.norlerex.dev.wfc.gui.activities.PinActivity;
import de.norlerex.dev.wfc.managers.SharedPrefsManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The launcher start lands on the login screen on a fresh install and on the PIN screen with a saved login. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void freshInstallLandsOnLogin() {
        Activity screen = new AppDriver().launch();
        assertEquals(LoginActivity.class, screen.getClass());
        // A non-empty list shows that the login window holds readable content and was not left
        // blank.
        assertTrue(AppDriver.visibleTexts(screen).size() > 0);
    }

    @Test
    public void savedLoginLandsOnPin() {
        SimpleArrayMap<String, String> login = new SimpleArrayMap<>();
        login.put("username", "mmustermann");
        login.put("password", "Sommer2024!");
        login.put("logintype", "wfc");
        // Saving the credentials together with the PIN before launch imitates an earlier login, so
        // launch must route to the PIN screen without anything being typed.
        new SharedPrefsManager(RuntimeEnvironment.getApplication()).saveData(login, "1234");
        assertEquals(PinActivity.class, new AppDriver().launch().getClass());
    }
}
