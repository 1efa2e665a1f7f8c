/*
 * One Robolectric test for logging out. It logs in and unlocks through AppDriver against the
 * BackendServer, then waits until the orders download has put at least one OrderData into the
 * ObjectBox store. It then presses the logout button in the drawer header and confirms. It checks
 * that the login screen follows, that the OrderData box is empty, and that the saved username,
 * password and login type are gone.
 */
package de.norlerex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.DialogInterface;
import backend.BackendServer;
import com.google.android.material.navigation.NavigationView;
import de.norlerex.R;
import de.norlerex.dev.wfc.gui.activities.LoginActivity;
import de.norlerex.dev.wfc.managers.SharedPrefsManager;
import de.norlerex.dev.wfc.model.persistance.OrderData;
import de.norlerex.dev.wfc.services.DatabaseService;
import de.norlerex.start.AppDriver;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Logging out from the drawer empties the store, forgets the credentials and shows the login. */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    @Before public void startBackend() throws Exception { BackendServer.start(); }
    @After public void stopBackend() { BackendServer.stop(); }

    @Test
    public void logoutFromTheDrawerRemovesOrdersAndLogin() {
        // The orders download runs in Retrofit callbacks, which show dialogs: as on a device they must come on the main
        // thread, which Retrofit does only when java.vm.name is "Dalvik" (surefire systemPropertyVariables, set before
        // the first sandbox); on the plain JVM they come on OkHttp's threads and the download dies there.
        AppDriver app = new AppDriver();
        Activity orders = app.loginAndUnlock("mmustermann", "Sommer2024!", "1234");
        // Waiting for a non-zero count makes the later zero meaningful: the store did hold orders,
        // and the logout removed them.
        AppDriver.waitFor("the orders to be downloaded", () -> DatabaseService.INSTANCE.getBoxStore().boxFor(OrderData.class).count() > 0);

        ((NavigationView) orders.findViewById(R.id.navigation)).getHeaderView(0).findViewById(R.id.btn_drawer_logout).performClick();
        // answer presses the confirmation dialog's positive button and returns the activity then
        // in front.
        assertEquals(LoginActivity.class, app.answer(DialogInterface.BUTTON_POSITIVE).getClass());

        assertEquals(0, DatabaseService.INSTANCE.getBoxStore().boxFor(OrderData.class).count());
        SharedPrefsManager prefs = new SharedPrefsManager(orders);
        // All three keys must be gone; any one left over fails the test.
        assertFalse(prefs.hasKey("username") || prefs.hasKey("password") || prefs.hasKey("logintype"));
    }
}
