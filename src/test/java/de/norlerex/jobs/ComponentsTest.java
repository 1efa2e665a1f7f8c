package de.norlerex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static de.norlerex.jobs.ProcessTest.headline;
import static de.norlerex.jobs.ProcessTest.next;
import static de.norlerex.jobs.ProcessTest.openOrders;
import static de.norlerex.jobs.ProcessTest.settle;
import static de.norlerex.jobs.ProcessTest.startProcess;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import backend.BackendServer;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.norlerex.R;
import de.norlerex.dev.wfc.adapters.OrderAdapter;
import de.norlerex.dev.wfc.enums.AddressType;
import de.norlerex.dev.wfc.enums.SyncState;
import de.norlerex.dev.wfc.gui.activities.OrdersActivity;
import de.norlerex.dev.wfc.gui.viewholders.NewOrderViewHolder;
import de.norlerex.dev.wfc.model.Coordinates;
import de.norlerex.dev.wfc.model.Device;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.processconfig.manager.ActiveOrderManager;
import de.norlerex.dev.wfc.processconfig.manager.DBHelper;
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2;
import de.norlerex.dev.wfc.services.OrderDataService;
import de.norlerex.dev.wfc.services.OrderService;
import de.norlerex.dev.wfc.services.SettingsService;
import de.norlerex.start.AppDriver;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;

/**
 * The components of a process step take the user's input, check it and write it into the order through their
 * databindings ("Komponenten Wärme" in pcs.json, for the heat order added here).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ComponentsTest.FusedLocation.class)
public class ComponentsTest {
    /** A heat meter change (Wärme / Zählerwechsel): one meter, a functional location, a meter place and a checklist. */
    static final int ORDER = 5021;

    private final AppDriver app = new AppDriver();

    @Before
    public void startBackend() throws Exception {
        BackendServer.start();
        BackendServer.addOrder("mmustermann", JsonParser.parseString("{\"id\":5021,\"no\":\"A-2026-0021\",\"type\":10,\"branch\":4,"
                + "\"startInstallDate\":\"2026-12-18T08:00:00Z\",\"endInstallDate\":\"2026-12-18T10:00:00Z\",\"fromPool\":false,"
                + "\"isFixedInstallDate\":false,\"extOrderNo\":\"WHC-4711\",\"addresses\":[{\"id\":1,\"type\":7,\"lastName\":\"Stadtwerke\","
                + "\"location\":{\"street\":{\"name\":\"Hafenweg\",\"no\":\"3\"},\"zipCode\":\"28195\",\"name\":\"Musterstadt\","
                + "\"coordinates\":{\"latitude\":53.0,\"longitude\":8.0}}}],"
                + "\"devices\":[{\"id\":61,\"no\":\"\",\"category\":\"Drehstromzähler\",\"catId\":1,\"option\":\"Keine Aktion\","
                + "\"allowedOptions\":[1,3],\"allowedChanges\":\"ALL\",\"requiresInput\":true,\"codes\":[{\"id\":61,\"name\":\"Energie\","
                + "\"code\":\"6.8.0\",\"minValue\":0,\"maxValue\":99999,\"meterFactor\":1,\"precision\":7,\"scale\":1}]}],"
                + "\"functionalLocation\":{\"id\":1,\"no\":\"TP-100\",\"description\":\"Heizzentrale\",\"objectClassNo\":\"OK-7\","
                + "\"objectParameters\":[{\"no\":\"1\",\"description\":\"Nennleistung\",\"type\":\"Zahl\",\"unit\":\"kW\",\"value\":\"40\"}],"
                + "\"measurePoint\":{\"no\":\"MP-1\",\"description\":\"Vorlauftemperatur\",\"unit\":\"°C\"}},"
                + "\"deviceLocations\":[{\"id\":1,\"no\":\"ZP-1\",\"name\":\"Zählerplatz 1\"}],"
                + "\"dynamicChecklists\":[{\"id\":1,\"elements\":[{\"position\":1000,\"description\":\"Sichtprüfung\",\"type\":\"Prüfung\","
                + "\"required\":true},{\"position\":2000,\"description\":\"Dichtheit\",\"type\":\"Befund\",\"required\":false}]}]}").getAsJsonObject());
    }

    @After public void stopBackend() {
        BackendServer.stop();
        ActiveOrderManager.INSTANCE.clearActiveOrder();   // as the process screen's end does, for the tests after
    }

    /**
     * From the start, the heat order's process is walked step by step; at each step "next" is first tapped with what
     * the rules refuse (empty required fields, no date, a device number the pattern refuses or that is not in the
     * stock list, no reading, then one above the code's maximum, the required checklist point open), which keeps the
     * user on the step with the component's message; then the values are entered (by hand, by voice, by scan, by the
     * device's GPS fix) and the finished order holds each at the place its databinding names.
     */
    @Test
    public void componentsCheckTheInputAndWriteItIntoTheOrder() {
        OrdersActivity orders = openOrders(app);
        SettingsService.INSTANCE.getSettings().setShowOrderSummary(false);
        Activity pc = startProcess(app, orders, ORDER);

        // "Auftrag": the display components show their data
        assertEquals("Auftrag", headline(pc));
        List<String> shown = AppDriver.visibleTexts(pc);
        for (String text : new String[] {"Komponenten", "A-2026-0021", "Lageplan", "Hinweis zur Messung", "Antenne außen anbringen",
                "Achtung: Anlage steht unter Druck", "2 Elemente vorhanden"}) {
            assertTrue(text + " in " + shown, shown.contains(text));
        }
        next(pc);                                                          // nothing entered
        assertEquals("Auftrag", headline(pc));
        validationMessage(pc);
        assertEquals("Fehler", String.valueOf(this.<EditText>input(pc, R.id.tv_label, "Bemerkung", R.id.et1).getError()));
        assertEquals("Eingabe erforderlich!", String.valueOf(label(pc, "Netzebene").getError()));
        assertEquals("Eingabe erforderlich!", String.valueOf(label(pc, "Montagegrund").getError()));
        assertNotNull("checkbox group marked", label(pc, "Objektklasse").getError());
        this.<EditText>input(pc, R.id.tv_label, "Bemerkung", R.id.et1).setText("Wärmezähler getauscht");
        speak(pc, "Anlagennummer", "ANL 4711");                           // the text box by voice
        withText(pc, "MS").performClick();                                 // radio button
        select(input(pc, R.id.tv_label, "Montagegrund", R.id.spinner), "Defekt");
        ((CheckBox) withText(pc, "Gewerbe")).setChecked(true);
        next(pc);

        // "Messung": no provider is set up for the signal strength, the app says so; a measurement is still recorded
        assertEquals("Messung", headline(pc));
        Dialog noProviders = ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing()
                && AppDriver.visibleTextsOf(d).contains("Es wurden noch keine relevanten Provider hinterlegt. Auswertung nicht möglich!"))
                .findFirst().orElse(null);
        assertNotNull(noProviders);
        noProviders.dismiss();
        this.<EditText>input(pc, R.id.tvKey, "Wert", R.id.tvData).setText("42");          // object parameter
        this.<EditText>input(pc, R.id.tvKey, "Messwert", R.id.tvData).setText("71.5");    // measure point
        pc.findViewById(R.id.btnNew).performClick();
        settle();
        Dialog measurement = ShadowDialog.getLatestDialog();
        ((EditText) measurement.findViewById(R.id.etDescription)).setText("Keller Nord");
        measurement.findViewById(R.id.btnSave).performClick();
        settle();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        withText(pc, "Position ermitteln").performClick();                // the device then gets a GPS fix
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(53.0841);
        fix.setLongitude(8.7925);
        fix.setAccuracy(7.6f);
        fix.setTime(System.currentTimeMillis());
        shadowOf(pc.getSystemService(LocationManager.class)).simulateLocation(fix);
        settle();
        assertEquals("Der Standort konnte auf rund 8 Meter genau bestimmt werden.\nBreitengrad: 53.0841°\nLängengrad: 8.7925°",
                String.valueOf(this.<TextView>input(pc, R.id.tvHeadline, "GPS-Position", R.id.tvLocationInfo).getText()));
        PackageInfo assets = new PackageInfo();
        assets.packageName = "de.idesia.assetsmobile";
        shadowOf(pc.getPackageManager()).installPackage(assets);
        withText(pc, "WHC öffnen").performClick();
        Intent whc = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("de.idesia.assetsmobile.WFC", whc.getAction());
        assertEquals("WHC-4711", whc.getStringExtra("extOrderNo"));
        select(pc.findViewById(R.id.spinner_option), "Einbau");           // the device list's option
        next(pc);                                                          // no date yet
        assertEquals("Messung", headline(pc));
        validationMessage(pc);
        assertEquals(pc.getString(R.string.date_input_error),
                String.valueOf(this.<TextView>input(pc, R.id.tv_label, "Ausführungsdatum", R.id.tv_date).getError()));
        input(pc, R.id.tv_label, "Ausführungsdatum", R.id.fab_date).performClick();
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(2026, Calendar.DECEMBER, 18);
        app.answer(DialogInterface.BUTTON_POSITIVE);
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).updateTime(9, 30);
        app.answer(DialogInterface.BUTTON_POSITIVE);
        next(pc);

        // "Gerät": a typed number the pattern refuses and no reading; with the user's check for devices used twice on,
        // a scanned number that is not in the stock list; then one that is, and a reading above the code's maximum
        assertEquals("Gerät", headline(pc));
        SettingsService.INSTANCE.getSettings().setCheckForDoubleUsedDevices(true);
        this.<EditText>input(pc, R.id.tv_label, "Gerätenummer", R.id.etInput).setText("12-ab");
        next(pc);
        assertEquals("Gerät", headline(pc));
        validationMessage(pc);
        assertEquals(pc.getString(R.string.edittext_component_default_error),
                this.<TextView>input(pc, R.id.tv_label, "Gerätenummer", R.id.tvError).getText().toString());
        EditText whole = pc.findViewById(R.id.et_counter0), decimals = pc.findViewById(R.id.et_counter1);
        assertEquals(pc.getString(R.string.counterreading_component_input_required), String.valueOf(whole.getError()));
        scan(pc, "]C1WMZ2026000123");
        whole.setText("4711");
        decimals.setText("5");
        next(pc);
        assertEquals("Gerät", headline(pc));
        validationMessage(pc);
        Dialog notInStock = ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && AppDriver.visibleTextsOf(d)
                .contains(pc.getString(R.string.hint_missing_server_device_usage))).findFirst().orElse(null);
        assertNotNull(notInStock);
        ((androidx.appcompat.app.AlertDialog) notInStock).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        scan(pc, "1ESY1160099001");                                        // in the stock list
        whole.setText("123456");
        decimals.setText("0");
        next(pc);
        assertEquals("Gerät", headline(pc));
        Dialog range = ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.visibleTextsOf(range).toString(), AppDriver.visibleTextsOf(range).toString().contains(
                pc.getString(R.string.min_max_code_value_error, "6.8.0", "123456.0")));
        app.answer(DialogInterface.BUTTON_NEGATIVE);                       // back to the reading
        whole.setText("4711");
        decimals.setText("5");
        next(pc);

        // "Zählerplatz"
        assertEquals("Zählerplatz", headline(pc));
        select(input(pc, R.id.tvTitle, "Gebäude", R.id.spinner), "Mehrfamilienhaus");
        this.<EditText>input(pc, R.id.tvTitle, "Standort", R.id.etInput).setText("Flur links");
        next(pc);

        // "Checkliste": the required point must be checked
        assertEquals("Checkliste", headline(pc));
        next(pc);
        assertEquals("Checkliste", headline(pc));
        validationMessage(pc);
        assertEquals("Bitte prüfen Sie die Checklisten.", ((TextView) pc.findViewById(R.id.tvError)).getText().toString());
        this.<CheckBox>input(pc, R.id.tvDescription, "Sichtprüfung", R.id.accbCheckedCheckBox).setChecked(true);
        next(pc);
        assertTrue("process finished", pc.isFinishing());

        Order done = OrderDataService.INSTANCE.getDoneOrders().stream().filter(o -> o.getId() == ORDER).findFirst().orElse(null);
        assertNotNull("the order is done", done);
        assertEquals("Wärmezähler getauscht", done.getRemarkFromTechnician());
        assertEquals("ANL 4711", done.getSystemNo());
        assertEquals("MS", done.getGridLevel());
        assertEquals("Defekt", done.getInstallReason().getValue());
        assertEquals("Gewerbe", done.getObjectClass());
        assertEquals("42", done.getFunctionalLocation().getObjectParameters().get(0).getValue());
        assertEquals("71.5", done.getFunctionalLocation().getMeasurePoint().getValue());
        assertEquals(1, done.getLevelMeasurements().size());
        assertEquals("Keller Nord", done.getLevelMeasurements().get(0).getName());
        Coordinates consumer = done.getAddressByType(AddressType.CONSUMER).getLocation().getCoordinates();
        assertEquals(53.0841, consumer.getLatitude(), 1e-9);
        assertEquals(8.7925, consumer.getLongitude(), 1e-9);
        Calendar date = done.getInstallDate();
        assertEquals("2026-12-18 09:30", String.format("%tF %<tR", date));
        Device meter = done.getDevices().get(0);
        assertEquals("Einbau", meter.getOption());
        assertEquals("1ESY1160099001", meter.getNo());
        assertEquals(4711.5, meter.getCodes().get(0).getValue(), 0.0001);
        assertEquals("the stock device's code is taken over", "1.8.0", meter.getCodes().get(1).getCode());
        assertEquals("Mehrfamilienhaus", done.getDeviceLocations().get(0).getBuilding());
        assertEquals("Flur links", done.getDeviceLocations().get(0).getPosition());
        assertEquals(Boolean.TRUE, done.getDynamicChecklists().get(0).getElements().get(0).getChecked());
        assertEquals(Boolean.FALSE, done.getDynamicChecklists().get(0).getElements().get(1).getChecked());
        // uploaded before the test ends: an upload still running would hold back the next case's downloads
        AppDriver.waitFor("the upload", () -> OrderDataService.INSTANCE.getDoneOrders().stream()
                .anyMatch(o -> o.getId() == ORDER && o.getSyncState() == SyncState.DISABLED));
    }

    /** The screen is recreated (turned) while the measurement dialog is open: the recreated screen comes up without it. */
    @Test
    public void theMeasurementDialogGoesWhenTheScreenIsRecreated() {
        JsonObject heat = BackendServer.openOrders("mmustermann").stream().filter(o -> o.get("id").getAsInt() == ORDER).findFirst().get();
        heat.addProperty("id", ORDER + 1);                                 // an order of its own: the other case finishes ORDER
        heat.addProperty("no", "A-2026-0022");
        BackendServer.addOrder("mmustermann", heat);
        OrdersActivity orders = (OrdersActivity) DrawerTest.openOrders(app);
        CalendarTest.downloadTimerUntil("the order and the process configurations", () -> OrderService.getInstance().getOrderAdapter() != null
                && OrderService.getInstance().getOrderAdapter().getUnfilteredOrders().stream().anyMatch(o -> o.getId() == ORDER + 1)
                && DBHelper.INSTANCE.localPcStoredCount() > 0);
        Activity pc = startProcess(app, orders, ORDER + 1);
        this.<EditText>input(pc, R.id.tv_label, "Bemerkung", R.id.et1).setText("Wärmezähler getauscht");
        withText(pc, "MS").performClick();
        select(input(pc, R.id.tv_label, "Montagegrund", R.id.spinner), "Defekt");
        ((CheckBox) withText(pc, "Gewerbe")).setChecked(true);
        next(pc);
        assertEquals("Messung", headline(pc));
        pc.findViewById(R.id.btnNew).performClick();
        settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.etTelekom) != null);

        Activity turned = app.recreate();
        settle();
        assertNull(((FragmentActivity) turned).getSupportFragmentManager().findFragmentByTag("ssd"));
        assertTrue(ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && d.findViewById(R.id.etTelekom) != null));
    }

    /**
     * Taps the microphone of the input with this label; the device's speech recognizer (Robolectric's, with a
     * recognition service registered and the microphone allowed) hears the words.
     */
    private void speak(Activity pc, String label, String words) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ComponentName recognizer = new ComponentName("com.google.android.tts", "com.google.android.tts.RecognitionService");
        shadowOf(pc.getPackageManager()).addServiceIfNotPresent(recognizer);
        shadowOf(pc.getPackageManager()).addIntentFilterForService(recognizer, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        input(pc, R.id.tv_label, label, R.id.img_voice).performClick();
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(words)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        settle();
    }

    /** Taps the scan button of the device number and scans the code (the scanner stand-in takes it typed). */
    private static void scan(Activity pc, String code) {
        pc.findViewById(R.id.button_barcode).performClick();
        Dialog scanner = ShadowDialog.getLatestDialog();
        ((EditText) scanner.findViewById(R.id.viewFinder)).setText(code);
        scanner.findViewById(R.id.btn).performClick();
    }

    /** The validation failure was told in its dialog, which the user closes. */
    private void validationMessage(Activity pc) {
        Dialog message = ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.visibleTextsOf(message).toString(), message.isShowing()
                && AppDriver.visibleTextsOf(message).contains(pc.getString(R.string.validation)));
        app.answer(DialogInterface.BUTTON_POSITIVE);
    }

    /** The view with id inputId of the smallest group on the step whose view labelId reads label. */
    @SuppressWarnings("unchecked")
    private <T extends View> T input(Activity pc, int labelId, String label, int inputId) {
        View found = input(pc.findViewById(R.id.llContainer), labelId, label, inputId);
        assertNotNull(label, found);
        return (T) found;
    }

    private static View input(View v, int labelId, String label, int inputId) {
        if (!(v instanceof ViewGroup)) return null;
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            View inChild = input(g.getChildAt(i), labelId, label, inputId);
            if (inChild != null) return inChild;
        }
        View tvLabel = g.findViewById(labelId);
        return tvLabel instanceof TextView && label.contentEquals(((TextView) tvLabel).getText()) ? g.findViewById(inputId) : null;
    }

    private TextView label(Activity pc, String text) {
        return (TextView) withText(pc, text);
    }

    /** The view on the step whose text is exactly this. */
    private static View withText(Activity pc, String text) {
        View found = withText(pc.findViewById(R.id.llContainer), text);
        assertNotNull(text, found);
        return found;
    }

    private static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (!(v instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View inChild = withText(((ViewGroup) v).getChildAt(i), text);
            if (inChild != null) return inChild;
        }
        return null;
    }

    /** Picks the entry as a user does in the spinner's list. */
    private static void select(Spinner spinner, String entry) {
        int position = -1;
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (entry.equals(String.valueOf(spinner.getAdapter().getItem(i)))) position = i;
        }
        assertTrue(entry, position >= 0);
        spinner.setSelection(position);
        AdapterView.OnItemSelectedListener listener = spinner.getOnItemSelectedListener();
        if (listener != null) listener.onItemSelected(spinner, spinner.getSelectedView(), position, position);
    }

    /**
     * Stands in for Google Play services' fused location provider, a host app the test device does not have (the
     * library's own client only passes the request to it): the client the app gets from LocationServices answers the
     * request for the current position, the only one the app makes, from the device's GPS (Robolectric's
     * LocationManager), as the fused provider does with a GPS fix.
     */
    @Implements(LocationServices.class)
    public static class FusedLocation {
        @Implementation
        protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
            LocationManager device = activity.getSystemService(LocationManager.class);
            return (FusedLocationProviderClient) Proxy.newProxyInstance(FusedLocationProviderClient.class.getClassLoader(),
                    new Class<?>[] {FusedLocationProviderClient.class}, (client, method, args) -> {
                        if (!method.getName().equals("getCurrentLocation")) throw new UnsupportedOperationException(method.getName());
                        TaskCompletionSource<Location> current = new TaskCompletionSource<>();
                        device.getCurrentLocation(LocationManager.GPS_PROVIDER, null, activity.getMainExecutor(), current::setResult);
                        return current.getTask();
                    });
        }
    }
}
