/*
 * Logs in to the orders screen and works through the extra items of its navigation drawer.
 * openOrders, which other test classes reuse, logs in and saves a first PIN when the login does
 * not land on the orders. It then waits for the orders' messages. tap fires a menu item and
 * returns the next activity the application started, and showing picks a matching dialog from
 * those Robolectric recorded. The torch test registers a camera before the orders open.
 */
package de.norlerex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.view.Menu;
import backend.BackendServer;
import com.bugfender.sdk.ui.FeedbackActivity;
import com.google.android.material.navigation.NavigationView;
import de.norlerex.R;
import de.norlerex.dev.wfc.gui.activities.OrdersActivity;
import de.norlerex.dev.wfc.intents.NoBackStackIntent;
import de.norlerex.dev.wfc.intents.PrivacyIntent;
import de.norlerex.dev.wfc.services.LoginService;
import de.norlerex.start.AppDriver;
import java.io.InputStream;
import java.net.URL;
import java.util.function.Predicate;
import javax.net.ssl.HttpsURLConnection;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowDialog;

/** The drawer's extras of the orders screen — torch, changelog, imprint, privacy, feedback. */
@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private final AppDriver app = new AppDriver();

    /**
     * Each test method gets its own backend, started before it and stopped after it.
     */
    @Before public void startBackend() throws Exception { BackendServer.start(); }
    @After public void stopBackend() { BackendServer.stop(); }

    /** Login, first PIN and on to the orders, as PinActivity does after a first PIN. */
    static Activity openOrders(AppDriver app) {
        app.launch();
        Activity pin = app.login("mmustermann", "Sommer2024!");
        // A login that already lands on the orders skips the PIN. Otherwise the PIN is saved and
        // the orders screen is started with the caller extra that PinActivity sets.
        if (!(pin instanceof OrdersActivity)) {
            LoginService.getInstance().saveLogin("1234", pin);
            Intent intent = new NoBackStackIntent(pin, OrdersActivity.class);
            intent.putExtra("caller", "pin");
            pin.startActivity(intent);
        }
        // follow() returns the activity started last, which must be the orders screen on both
        // paths.
        Activity orders = app.follow();
        assertEquals(OrdersActivity.class, orders.getClass());
        // Waits for the messages the orders screen loads, so the tests start from a settled
        // screen.
        OrdersSteps.waitForMessages();
        return orders;
    }

    private static Intent tap(Activity orders, int itemId) {
        // performIdentifierAction returns true only when the id matches an item it could perform,
        // which the assertion demands. Idling lets the handler run before the started intent is
        // read. Items that show a dialog start nothing, so null is returned.
        Menu menu = ((NavigationView) orders.findViewById(R.id.navigation)).getMenu();
        assertTrue(menu.performIdentifierAction(itemId, 0));
        AppDriver.idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The showing dialog that matches (others, such as the vendor's messages, may show meanwhile). */
    private static Dialog showing(Predicate<Dialog> what) {
        // Dismissed dialogs stay in the shown list, so isShowing is checked as well; the first
        // match is returned, and null if none matches.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && what.test(d)) return d;
        return null;
    }

    @Test
    public void torchButtonSwitchesTheTorchOnThenOff() {
        Context context = RuntimeEnvironment.getApplication();
        CameraManager cameras = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        // A camera with id "0" and default characteristics, plus the CAMERA permission, gives the
        // torch button a camera to switch.
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(cameras).addCamera("0", back);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity orders = openOrders(app);
        NavigationView navigation = orders.findViewById(R.id.navigation);
        // The first click sets the torch mode on, the second sets it off again.
        navigation.getHeaderView(0).findViewById(R.id.btn_drawer_flash_light).performClick();
        assertTrue(shadowOf(cameras).getTorchMode("0"));
        navigation.getHeaderView(0).findViewById(R.id.btn_drawer_flash_light).performClick();
        assertFalse(shadowOf(cameras).getTorchMode("0"));
    }

    @Test
    public void changelogImprintPrivacyAndFeedback() throws Exception {
        Activity orders = openOrders(app);
        // Earlier started intents are cleared so that each tap returns only what its own drawer
        // item started.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        tap(orders, R.id.drawer_changelog);
        // The changelog opens as a dialog, so tap's returned intent goes unused; some showing
        // dialog must contain the version text.
        assertTrue(showing(d -> AppDriver.visibleTextsOf(d).stream().anyMatch(t -> t.contains("24.4.377.1"))) != null);

        tap(orders, R.id.drawer_impressum);
        Dialog imprint = showing(d -> d.findViewById(R.id.btnLicence) != null);
        imprint.findViewById(R.id.btnLicence).performClick();
        Intent pdf = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        String server = orders.getSharedPreferences("settings", Context.MODE_PRIVATE).getString("url", null);
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("https://" + server + "/docs/wfc_appv2_libraries.pdf", pdf.getDataString());
        // Fetches the link over HTTPS and expects status 200; the stream is opened and closed only
        // to complete the request.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(pdf.getDataString()).openConnection();
        try (InputStream in = connection.getInputStream()) {   // the chosen server serves it
            assertEquals(200, connection.getResponseCode());
        }
        imprint.dismiss();

        Intent privacy = tap(orders, R.id.drawer_datenschutz);
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(PrivacyIntent.PRIVACY_URL, privacy.getDataString());

        Intent feedback = tap(orders, R.id.drawer_feedback);
        assertEquals(FeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        // The feedback intent is started by hand, because tap only records it; follow() then
        // returns its screen.
        orders.startActivity(feedback);
        Activity screen = app.follow();
        assertTrue(screen instanceof FeedbackActivity);
        assertTrue(AppDriver.visibleTexts(screen).contains("WFM 2.0 Feedback"));
    }
}
