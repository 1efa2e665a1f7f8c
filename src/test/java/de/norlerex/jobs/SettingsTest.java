/*
 * Tests the settings screen. Values chosen through its spinners and switches are saved, shown
 * again when the screen reopens, and written both to the settings singleton and to the stored
 * database row. Settings that are marked as not editable come up disabled or refuse their dialog,
 * and a wrong password keeps the experimental-features dialog open. Each test logs in and reaches
 * the orders screen before it runs and opens settings through the drawer. The static helpers find
 * controls by their visible label by walking the view tree, and SettingsShareTest reuses them.
 */
package de.norlerex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import backend.BackendServer;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.gson.Gson;
import de.norlerex.R;
import de.norlerex.dev.wfc.gui.activities.LeftDrawerActivity;
import de.norlerex.dev.wfc.gui.activities.SettingsActivity;
import de.norlerex.dev.wfc.gui.other.Times;
import de.norlerex.dev.wfc.model.Settings;
import de.norlerex.dev.wfc.model.persistance.SettingsData;
import de.norlerex.dev.wfc.services.DatabaseService;
import de.norlerex.dev.wfc.services.SettingsService;
import de.norlerex.dev.wfc.services.printer.PrinterService;
import de.norlerex.dev.wfc.settings.model.CatSettingID;
import de.norlerex.start.AppDriver;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen, opened from the drawer of the orders screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Built anew for every test in toOrders, after the backend has started.
     */
    private AppDriver app;
    private Activity orders;

    @Before public void toOrders() throws Exception {
        BackendServer.start();
        app = new AppDriver();
        // Logging in needs the backend that was just started.
        orders = MessagesTest.toOrders(app, "mmustermann", "Sommer2024!");
    }

    @After public void stopBackend() {
        SettingsService.INSTANCE.clear();   // the settings object outlives the test in this JVM
        BackendServer.stop();
    }

    @Test
    public void changedSettingsAreSavedKeptAndReadByTheApp() {
        SettingsActivity settings = openSettings();
        // Entries are chosen by their displayed text, so select fails the test if a spinner lacks
        // that text.
        select(settings, settings.getString(R.string.sync_interval_header), Times.Third.getText());
        select(settings, settings.getString(R.string.printer), PrinterService.Types.WOOSIM.getName());
        select(settings, settings.getString(R.string.delete_backup_after), "7 Tagen");
        switchOf(settings, "Neue Kamera verwenden").setChecked(false);
        // The done button saves the settings and finishes the screen.
        settings.findViewById(R.id.button_setting_done).performClick();
        assertTrue(settings.isFinishing());

        SettingsActivity again = openSettings();
        // A newly opened screen must show the saved values, which proves they were stored and not
        // just held by the first screen's views.
        assertEquals(Times.Third.getText(), spinner(again, again.getString(R.string.sync_interval_header)).getSelectedItem());
        // The WOOSIM printer type is shown as "Woosim".
        assertEquals("Woosim", spinner(again, again.getString(R.string.printer)).getSelectedItem());
        assertEquals("7 Tagen", spinner(again, again.getString(R.string.delete_backup_after)).getSelectedItem());
        assertFalse(switchOf(again, "Neue Kamera verwenden").isChecked());

        // what DownloadTimer, the printing and the camera read, also after a restart (the stored row)
        Settings stored = new Gson().fromJson(DatabaseService.INSTANCE.getBoxStore().boxFor(SettingsData.class).getAll().get(0).getData(), Settings.class);
        // Both the live singleton and the first stored SettingsData row, parsed from its JSON with
        // Gson, must hold the chosen values.
        for (Settings s : new Settings[]{SettingsService.INSTANCE.getSettings(), stored}) {
            assertEquals(Times.Third.getId(), s.getDownloadInterval());
            assertEquals(PrinterService.Types.WOOSIM, s.getPrinterType());
            // The "7 Tagen" entry becomes a backup time of seven days.
            assertEquals(7, s.getBackupTimes().getDays());
            assertFalse(s.getUseNewCamera());
        }
    }

    @Test
    public void aSettingTheServerLocksCannotBeChanged() {
        // Marks two settings as not editable before the screen opens, so the screen builds those
        // controls already locked.
        SettingsService.INSTANCE.getSettings().addNewEditabelSettings(CatSettingID.SyncIntervall, false);
        SettingsService.INSTANCE.getSettings().addNewEditabelSettings(CatSettingID.ObisRecoding, false);
        SettingsActivity settings = openSettings();
        // The locked interval spinner is disabled while the unlocked printer spinner stays
        // enabled.
        assertFalse(spinner(settings, settings.getString(R.string.sync_interval_header)).isEnabled());
        assertTrue(spinner(settings, settings.getString(R.string.printer)).isEnabled());

        // Remembers the latest dialog so that a new one can be detected after the click.
        Dialog before = ShadowDialog.getLatestDialog();
        button(settings, "OBIS-Umschlüsselung").performClick();
        AppDriver.idle();
        // The locked button only shows a toast and opens no dialog.
        assertEquals("Diese Einstellung ist für Sie nicht freigegeben.", ShadowToast.getTextOfLatestToast());
        assertFalse(AppDriver.newDialog(before));
    }

    @Test
    public void aWrongExperimentalPasswordIsRefused() {
        SettingsActivity settings = openSettings();
        button(settings, "Experimentelle Features aktivieren").performClick();
        AppDriver.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The password field sits in the dialog's own layout and is found by its id.
        EditText password = dialog.findViewById(R.id.dialog_password);
        password.setText("geraten");
        dialog.findViewById(android.R.id.button1).performClick();
        AppDriver.idle();
        // A wrong password sets an error on the field and leaves the dialog open.
        assertTrue(dialog.isShowing());
        assertEquals("Falsches Passwort", String.valueOf(password.getError()));

        // button2 is the negative button, which cancels; after done, experimental features must
        // still be off.
        dialog.findViewById(android.R.id.button2).performClick();
        settings.findViewById(R.id.button_setting_done).performClick();
        assertFalse(SettingsService.INSTANCE.getSettings().getExperimentalFeatures());
    }

    // ---- steps on the screen -----------------------------------------------------------------------------------

    private SettingsActivity openSettings() {
        ((LeftDrawerActivity) orders).onNavigationItemSelected(new RoboMenuItem(R.id.drawer_settings));
        // follow() returns the activity the drawer item started.
        Activity settings = app.follow();
        // Checking the class first gives a clear failure instead of a ClassCastException when
        // another screen opens.
        assertEquals(SettingsActivity.class, settings.getClass());
        return (SettingsActivity) settings;
    }

    /** The row (label and its control) whose label reads so. */
    private static View row(Activity activity, String label) {
        // Finds the tvLabel TextView whose text matches exactly.
        View tv = find(activity.getWindow().getDecorView(), v -> v.getId() == R.id.tvLabel && ((TextView) v).getText().toString().equals(label));
        if (tv == null) throw new AssertionError("no setting " + label);
        View row = tv;
        while (row.findViewById(R.id.spinner) == null && row.findViewById(R.id.switchMaterial) == null) row = (View) row.getParent();
        // The row is the nearest ancestor of the label that holds a spinner or a switch; the loop
        // above climbs the parents until it finds one.
        return row;
    }

    static Spinner spinner(Activity activity, String label) {
        // Returns null when the row holds a switch instead of a spinner.
        return row(activity, label).findViewById(R.id.spinner);
    }

    static SwitchMaterial switchOf(Activity activity, String label) {
        // Returns null when the row holds a spinner instead of a switch.
        return row(activity, label).findViewById(R.id.switchMaterial);
    }

    @SuppressWarnings("unchecked")
    static void select(Activity activity, String label, String entry) {
        Spinner sp = spinner(activity, label);
        // getPosition returns -1 for an entry the adapter lacks, and the next assertion reports
        // that entry as its message.
        int position = ((ArrayAdapter<String>) sp.getAdapter()).getPosition(entry);
        assertTrue(entry, position >= 0);
        sp.setSelection(position);
    }

    static View button(Activity activity, String text) {
        // Buttons share the id R.id.button, so their text tells them apart, and the first match in
        // tree order wins.
        View b = find(activity.getWindow().getDecorView(), v -> v.getId() == R.id.button && ((TextView) v).getText().toString().equals(text));
        if (b == null) throw new AssertionError("no button " + text);
        return b;
    }

    static View find(View view, java.util.function.Predicate<View> condition) {
        // Only TextViews are tested, so the condition may cast to TextView and still reach
        // Buttons, switches and EditTexts, which extend it; ViewGroups are searched depth first,
        // and null means nothing matched.
        if (view instanceof TextView && condition.test(view)) return view;
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = find(g.getChildAt(i), condition);
                if (found != null) return found;
            }
        }
        return null;
    }
}
