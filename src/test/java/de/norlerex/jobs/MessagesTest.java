package de.norlerex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import backend.BackendServer;
import de.norlerex.dev.wfc.gui.activities.LoginActivity;
import de.norlerex.dev.wfc.gui.activities.OrdersActivity;
import de.norlerex.dev.wfc.gui.activities.PinActivity;
import de.norlerex.dev.wfc.intents.NoBackStackIntent;
import de.norlerex.dev.wfc.services.LoginService;
import de.norlerex.start.AppDriver;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The vendor's messages on the orders screen, and the app version check at login. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {
    private static final String WELCOME = "Die neue Auftragsübersicht ist da.";        // DoNotShowAgain
    private static final String HELP = "Die Online-Hilfe wurde überarbeitet.";          // ShowAlways

    @Before public void startBackend() throws Exception { BackendServer.start(); }
    @After public void stopBackend() { BackendServer.stop(); }

    /** Login, first PIN and on to the orders, as PinActivity does after a first PIN. */
    static Activity toOrders(AppDriver app, String user, String password) {
        app.launch();
        return loginToOrders(app, user, password);
    }

    /** The same from the login screen. */
    static Activity loginToOrders(AppDriver app, String user, String password) {
        // The login must land on the PIN screen. Saving the login with PIN "1234" and starting the
        // orders screen from that activity lets app.follow() return the orders activity it opened.
        Activity pin = app.login(user, password);
        assertEquals(PinActivity.class, pin.getClass());
        LoginService.getInstance().saveLogin("1234", pin);
        Intent intent = new NoBackStackIntent(pin, OrdersActivity.class);
        intent.putExtra("caller", "pin");
        pin.startActivity(intent);
        return app.follow();
    }

    /**
     * Returns the first dialog at index from or later that is still showing and has the text among
     * its visible texts, or null if none does. For example, with 7 dialogs shown and from = 5,
     * only indexes 5 and 6 are checked. The isShowing test is needed because the list still holds
     * dismissed dialogs.
     */
    private static Dialog showing(String text, int from) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (Dialog d : shown.subList(from, shown.size())) {
            if (d.isShowing() && AppDriver.visibleTextsOf(d).contains(text)) return d;
        }
        return null;
    }

    @Test
    public void messageIsShownOnceAndNotAfterItWasDismissed() {
        AppDriver app = new AppDriver();
        Activity orders = toOrders(app, "mmustermann", "Sommer2024!");
        AppDriver.waitFor("the messages", () -> showing(WELCOME, 0) != null && showing(HELP, 0) != null);
        // Dialogs from index recreated onward belong to the recreated screen.
        int recreated = ShadowDialog.getShownDialogs().size();
        orders = app.recreate();                                            // rotated while they show
        // Waits for a dialog shown after the mark that holds "Lade Nachrichten" and is no longer
        // showing, that is, the recreated screen's loading dialog has come and gone.
        AppDriver.waitFor("the messages on the recreated screen", () -> ShadowDialog.getShownDialogs().subList(recreated,
                ShadowDialog.getShownDialogs().size()).stream().anyMatch(d -> !d.isShowing() && AppDriver.visibleTextsOf(d).contains("Lade Nachrichten")));
        // Counts across every dialog ever shown, so a second copy stacked by the recreated screen
        // would make the count 2.
        assertEquals("the welcome shows once", 1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && AppDriver.visibleTextsOf(d).contains(WELCOME)).count());
        // button1 is the dialog's positive button. idle() lets the work started by the click
        // finish before the remaining dialogs are dismissed.
        showing(WELCOME, 0).findViewById(android.R.id.button1).performClick();
        AppDriver.idle();
        // Clears the screen so that the dialogs found after the next mark come only from the fresh
        // orders screen.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) d.dismiss();

        int before = ShadowDialog.getShownDialogs().size();
        orders.startActivity(new Intent(orders, OrdersActivity.class));
        app.follow();
        AppDriver.waitFor("the messages again", () -> showing(HELP, before) != null);
        assertEquals(null, showing(WELCOME, before));
        // The dismissed message's id "1" is kept in the private shared preferences "messages"
        // under "ids", so a fresh orders screen leaves it out.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("messages", 0)
                .getStringSet("ids", null).contains("1"));
    }

    @Test
    public void loginBelowTheMinimumVersionIsBlockedAndSentToTheStore() {
        BackendServer.rest().setService("minAppVersion", "24.4.378.0");
        BackendServer.rest().setService("latestAppVersion", "24.4.378.0");
        AppDriver app = new AppDriver();
        app.launch();
        Activity login = app.login("mmustermann", "Sommer2024!");
        assertEquals(LoginActivity.class, login.getClass());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.visibleTextsOf(dialog).contains("Veraltete Version"));

        // The positive button starts the store link and finishes the login screen.
        dialog.findViewById(android.R.id.button1).performClick();
        AppDriver.idle();
        // Takes the next intent the application started, which is the store link.
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("market://details?id=de.idesia.wfm", store.getDataString());
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginWithExactlyTheDemandedVersionPasses() {
        BackendServer.rest().setService("minAppVersion", "24.4.377.1");
        BackendServer.rest().setService("latestAppVersion", "24.4.377.1");
        AppDriver app = new AppDriver();
        app.launch();
        assertEquals(PinActivity.class, app.login("mmustermann", "Sommer2024!").getClass());
        assertFalse(AppDriver.visibleTexts(app.current()).isEmpty());
    }
}
