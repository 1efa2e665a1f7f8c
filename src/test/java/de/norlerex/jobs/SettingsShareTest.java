/*
 * Walks settings sharing from end to end against the local backend. One user changes settings and
 * uploads them, and the share dialog shows their uuid as text and as a QR bitmap. A second user
 * then logs in on the same device and takes the settings over by typing that uuid into the scanner
 * dialog. A deletion removes the settings from the server and from the app. The checks read both
 * the app's settings singleton and what the backend recorded through BackendServer.pc(), while
 * SettingsTest and MessagesTest helpers find controls and reach the orders screen.
 */
package de.norlerex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import backend.BackendServer;
import com.google.gson.JsonObject;
import de.norlerex.R;
import de.norlerex.dev.wfc.gui.activities.LeftDrawerActivity;
import de.norlerex.dev.wfc.gui.activities.LoginActivity;
import de.norlerex.dev.wfc.gui.activities.SettingsActivity;
import de.norlerex.dev.wfc.gui.other.Times;
import de.norlerex.dev.wfc.model.Settings;
import de.norlerex.dev.wfc.services.LoginService;
import de.norlerex.dev.wfc.services.SettingsService;
import de.norlerex.start.AppDriver;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Settings uploaded to the settings server, shared by QR code, taken over by a colleague, deleted. */
@RunWith(RobolectricTestRunner.class)
public class SettingsShareTest {
    private final AppDriver app = new AppDriver();

    @Before public void startBackend() throws Exception { BackendServer.start(); }

    @After public void stopBackend() {
        SettingsService.INSTANCE.clear();   // the settings object outlives the test in this JVM
        BackendServer.stop();
    }

    @Test
    public void uploadedSettingsAreSharedByQrCodeAndTakenOverByAColleague() {
        // Logs in and reaches the orders screen, whose drawer leads to the settings.
        Activity orders = MessagesTest.toOrders(app, "mmustermann", "Sommer2024!");
        SettingsActivity settings = openSettings(orders);
        // The interval and the summary switch are changed before the upload, so both values can be
        // checked later on the user who takes them over.
        SettingsTest.select(settings, settings.getString(R.string.sync_interval_header), Times.Fifth.getText());
        SettingsTest.switchOf(settings, "Auftragszusammenfassung").setChecked(true);
        // Uploading finishes the settings screen, which is why it is opened again before sharing.
        String uuid = upload(settings);
        // The server records the uploading user as owner of the single stored entry.
        assertEquals("mmustermann", BackendServer.pc().settings().get(0).get("owner").getAsString());

        settings = openSettings(orders);
        SettingsTest.button(settings, "Einstellungen teilen").performClick();
        // Lets the share dialog be built and shown before the latest dialog is read.
        AppDriver.idle();
        Dialog share = ShadowDialog.getLatestDialog();
        // The uuid also appears as plain text in the dialog.
        assertTrue(AppDriver.visibleTextsOf(share).contains(uuid));
        ImageView qr = share.findViewById(R.id.iv);
        // A width above zero shows that a bitmap was drawn into the QR view; the cast fails the
        // test if the view holds any other drawable.
        assertTrue(((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth() > 0);
        share.dismiss();

        // the colleague on this device: log out, log in, scan the code in the settings
        LoginService.getInstance().removeSavedLogin(settings);
        // Removing the saved login sends the app back to the login screen, and the settings then
        // carry no uuid, so the second user starts without the shared settings.
        assertEquals(LoginActivity.class, app.follow().getClass());
        assertNull(SettingsService.INSTANCE.getSettings().getSettingsUUID());
        // The second user logs in through the login screen that is already showing.
        settings = openSettings(MessagesTest.loginToOrders(app, "ebeispiel", "Winter2024!"));
        SettingsTest.button(settings, "Einstellungen scannen & herunterladen").performClick();
        AppDriver.idle();
        Dialog scanner = ShadowDialog.getLatestDialog();
        ((EditText) SettingsTest.find(scanner.getWindow().getDecorView(), v -> v instanceof EditText)).setText(uuid);
        // The scanner dialog is searched by type: the first EditText takes the uuid and the first
        // Button confirms it.
        SettingsTest.find(scanner.getWindow().getDecorView(), v -> v instanceof Button).performClick();
        SettingsActivity screen = settings;
        // The settings screen finishes once the downloaded settings are applied, and that is what
        // this waits for.
        AppDriver.waitFor("the settings to be applied", screen::isFinishing);

        Settings s = SettingsService.INSTANCE.getSettings();
        assertEquals(uuid, s.getSettingsUUID());
        // The second user now has the interval and the summary switch that the first user
        // uploaded.
        assertEquals(Times.Fifth.getId(), s.getDownloadInterval());
        assertTrue(s.isShowOrderSummary());
        // The server lists the second user among the related users of the same entry.
        assertTrue(BackendServer.pc().settings().get(0).get("relatedUsers").toString().contains("ebeispiel"));
    }

    @Test
    public void deletedSettingsAreGoneFromTheServer() {
        Activity orders = MessagesTest.toOrders(app, "mmustermann", "Sommer2024!");
        // Uploads first so that there is something to delete; the upload finishes that screen, so
        // settings is opened a second time.
        upload(openSettings(orders));
        SettingsActivity settings = openSettings(orders);
        SettingsTest.button(settings, "Einstellungen löschen").performClick();
        AppDriver.idle();
        // button1 is the dialog's positive button, which confirms the deletion.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Passes only once the server's store is empty and the app has dropped the uuid.
        AppDriver.waitFor("the deletion", () -> BackendServer.pc().settings().isEmpty() && SettingsService.INSTANCE.getSettings().getSettingsUUID() == null);
    }

    /**
     * Opens settings through the drawer item, as a user would; the cast fails the test if any
     * other screen opened.
     */
    private SettingsActivity openSettings(Activity orders) {
        ((LeftDrawerActivity) orders).onNavigationItemSelected(new RoboMenuItem(R.id.drawer_settings));
        return (SettingsActivity) app.follow();
    }

    /** Taps "upload" and waits until the settings server has them; returns their uuid as the app keeps it. */
    private static String upload(SettingsActivity settings) {
        SettingsTest.button(settings, "Einstellungen hochladen").performClick();
        // The settings screen finishing marks the upload as done.
        AppDriver.waitFor("the upload", settings::isFinishing);
        List<JsonObject> stored = BackendServer.pc().settings();
        // Expects exactly one stored entry, so the server must hold no settings before this is
        // called.
        assertEquals(1, stored.size());
        String uuid = SettingsService.INSTANCE.getSettings().getSettingsUUID();
        // The uuid the app keeps must equal the one on the server.
        assertEquals(stored.get(0).get("uuid").getAsString(), uuid);
        // The stored settings payload must not be empty.
        assertFalse(stored.get(0).get("settingsJson").getAsString().isEmpty());
        return uuid;
    }
}
