/*
 * Robolectric tests of login and PIN unlock against the local BackendServer, driven through
 * AppDriver. Each new AppDriver acts as a fresh app start, while the saved login and PIN stay in
 * shared preferences across the drivers of one test. Tests either log in through the form or write
 * a saved login directly with SharedPrefsManager. They then enter PINs and check which activity
 * ends up in front and which dialog texts show.
 */
package de.norlerex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import androidx.collection.SimpleArrayMap;
import backend.BackendServer;
import de.norlerex.R;
import de.norlerex.dev.wfc.gui.activities.LoginActivity;
import de.norlerex.dev.wfc.gui.activities.OrdersActivity;
import de.norlerex.dev.wfc.gui.activities.PinActivity;
import de.norlerex.dev.wfc.managers.SharedPrefsManager;
import de.norlerex.start.AppDriver;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Log in against the backend stand-in, set the PIN, unlock the next start with it, lock out after wrong PINs. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Before public void startBackend() throws Exception { BackendServer.start(); }
    @After public void stopBackend() { BackendServer.stop(); }

    @Test
    public void loginAndFirstPinOpenTheOrders() {
        // loginAndUnlock returns the activity reached after the login and the first PIN entry.
        assertEquals(OrdersActivity.class, new AppDriver().loginAndUnlock("mmustermann", "Sommer2024!", "1234").getClass());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStaysOnLogin() {
        AppDriver app = new AppDriver();
        app.launch();
        // login returns the activity in front after the answer. A refused password leaves
        // LoginActivity in front and shows the server's text in a dialog.
        assertEquals(LoginActivity.class, app.login("mmustermann", "Winter2024!").getClass());
        assertTrue(AppDriver.visibleTextsOf(ShadowDialog.getLatestDialog()).contains("Benutzername oder Passwort ist falsch."));
    }

    @Test
    public void emptyUserOrPasswordIsMarkedOnTheForm() {
        Activity login = new AppDriver().launch();
        EditText user = login.findViewById(R.id.et_username), password = login.findViewById(R.id.et_password);
        // Only the password is filled, so the username alone must be flagged.
        password.setText("Sommer2024!");
        // The dialog showing before the submit; the final comparison with it proves that no new
        // dialog appeared.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        login.findViewById(R.id.button_login).performClick();
        AppDriver.idle();
        assertEquals(login.getString(R.string.missing_username), String.valueOf(user.getError()));
        assertNull(password.getError());

        user.setText("mmustermann");
        // The second round is the reverse: the username is set and the password is empty.
        password.setText("");
        login.findViewById(R.id.button_login).performClick();
        AppDriver.idle();
        assertEquals(login.getString(R.string.missing_password), String.valueOf(password.getError()));
        assertEquals(before, ShadowDialog.getLatestDialog());   // nothing was sent: no answer, no error dialog
    }

    @Test
    public void nextStartIsUnlockedByTheSavedPin() {
        new AppDriver().loginAndUnlock("mmustermann", "Sommer2024!", "1234");
        AppDriver next = new AppDriver();
        assertEquals(PinActivity.class, next.launch().getClass());
        assertEquals(OrdersActivity.class, next.enterPin("1234").getClass());
    }

    @Test
    public void threeWrongPinsRemoveTheSavedLogin() {
        // The saved login is written straight into preferences with PIN 1234, as a previous login
        // would leave it, so this test needs no login round trip.
        SharedPrefsManager prefs = new SharedPrefsManager(RuntimeEnvironment.getApplication());
        SimpleArrayMap<String, String> login = new SimpleArrayMap<>();
        login.put("username", "mmustermann");
        login.put("password", "Sommer2024!");
        login.put("logintype", "wfc");
        prefs.saveData(login, "1234");
        AppDriver app = new AppDriver();
        app.launch();
        app.enterPin("0000");
        // The fingerprint offer is declined between the first and second wrong PIN, so the next
        // entries reach the PIN input.
        app.declineFingerprint();
        app.enterPin("0000");
        // The third wrong PIN reaches the limit and brings up the limit dialog.
        Activity screen = app.enterPin("0000");
        assertTrue(AppDriver.visibleTextsOf(ShadowDialog.getLatestDialog()).contains(screen.getString(R.string.pin_limit_message)));
        // Confirming the limit dialog leads back to the login screen.
        assertEquals(LoginActivity.class, app.answer(DialogInterface.BUTTON_POSITIVE).getClass());
        assertFalse(prefs.hasKey("username") || prefs.hasKey("password"));
    }

    @Test
    public void wrongPinsFollowedByTheRightOneDontAddUp() {
        new AppDriver().loginAndUnlock("mmustermann", "Sommer2024!", "1234");
        for (int start = 0; start < 3; start++) {   // one wrong PIN at each start, then the right one
            AppDriver app = new AppDriver();
            Activity pin = app.launch();
            app.enterPin("0000");
            // One wrong PIN per start must never bring the limit message. Across three starts the
            // count would otherwise reach three, so this shows that the right PIN resets it.
            assertFalse(AppDriver.visibleTextsOf(ShadowDialog.getLatestDialog()).contains(pin.getString(R.string.pin_limit_message)));
            app.declineFingerprint();
            assertEquals(OrdersActivity.class, app.enterPin("1234").getClass());
        }
    }
}
