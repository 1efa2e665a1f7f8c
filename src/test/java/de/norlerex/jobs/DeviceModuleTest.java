/*
 * Runs order 5001's process under Robolectric with meter-module components added to the backend's
 * process configurations. startBackend seeds data into a fresh temporary folder, rewrites the
 * configurations through addModuleSteps, adds the level bounds and starts the backend from that
 * folder. openOrderStep then waits until the app has downloaded the raised configuration version
 * and opens the order step. Each test taps a module button, answers through Q4ModulStandIn, and
 * checks the request the app sent, the texts shown and the values and documents stored on the
 * active order. stopBackend clears the active order so that later tests start without one.
 */
package de.norlerex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static de.norlerex.jobs.ProcessTest.next;
import static de.norlerex.jobs.ProcessTest.settle;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;
import backend.BackendServer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.norlerex.R;
import de.norlerex.dev.wfc.enums.DocumentType;
import de.norlerex.dev.wfc.model.Code;
import de.norlerex.dev.wfc.model.Device;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.model.Quality;
import de.norlerex.dev.wfc.model.enums.SignalStrengthProvider;
import de.norlerex.dev.wfc.model.persistance.ImageData;
import de.norlerex.dev.wfc.processconfig.manager.ActiveOrderManager;
import de.norlerex.dev.wfc.processconfig.manager.DBHelper;
import de.norlerex.dev.wfc.processconfig.manager.ProzKonManager;
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2;
import de.norlerex.dev.wfc.services.ImageDataService;
import de.norlerex.dev.wfc.services.OrderDataService;
import de.norlerex.start.AppDriver;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The meter module steps (devicesignalstrength and devicecryptoreset on the order step, devicemeterreading in
 * each device step, put into the backend stand-in's process configurations) run the meter module app, a host
 * stand-in (Q4ModulStandIn), and read its result and status files from Documents/Q4DataFiles.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceModuleTest {
    /**
     * Drives the app for both tests; openOrderStep and the tests use it to open screens and follow
     * started activities.
     */
    private final AppDriver app = new AppDriver();

    /**
     * A new folder for each test, so the rewritten configurations of one test never reach the
     * next.
     */
    @Rule public TemporaryFolder data = new TemporaryFolder();

    /** The server's bounds of the level measurement (LTE, dBm): green from -90, yellow from -100, red from -120. */
    private static final String LEVEL_BOUNDS = "{\"settings\":[{\"type\":1,\"catId\":24,\"name\":\"Pegelmessung\",\"dataType\":1,"
            + "\"displayType\":1,\"actions\":[{\"catId\":24,\"position\":1,\"name\":\"checkFieldStrength\",\"returnDataType\":2,\"conditions\":["
            + bound("green_min", -90, 5) + "," + bound("green_max", 0, 4) + "," + bound("yellow_min", -100, 5) + ","
            + bound("yellow_max", -90, 4) + "," + bound("red_min", -120, 5) + "]}]}]}";

    /**
     * Builds one condition of the checkFieldStrength action. The operator numbers are passed
     * through to the server's JSON exactly as given in LEVEL_BOUNDS.
     */
    private static String bound(String name, int value, int operator) {
        return "{\"catId\":24,\"name\":\"field_strength_" + name + "\",\"operator\":" + operator + ",\"dataType\":1,\"value\":[" + value + "]}";
    }

    @Before
    public void startBackend() throws Exception {
        // seedData writes the seed data under the temporary folder and is given addModuleSteps to
        // rewrite it; the folder it returns is used for the backend.
        Path dir = OrdersSteps.seedData(data.getRoot().toPath(), DeviceModuleTest::addModuleSteps);
        // Places the level bounds next to the seed data, so the quality of each provider's
        // measurement is rated against them.
        Files.write(dir.resolve("configuration.json"), LEVEL_BOUNDS.getBytes(StandardCharsets.UTF_8));
        // The backend must start after both writes; otherwise the app downloads configurations
        // without the module steps or without the bounds.
        BackendServer.start(dir);
        // the shared Documents folder exists on every device
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).mkdirs();
    }

    @After public void stopBackend() {
        BackendServer.stop();
        ActiveOrderManager.INSTANCE.clearActiveOrder();
    }

    /**
     * Walks the JSON tree recursively. Every object with customerVersion gets that version raised
     * by 100, and every object with a "positive" process gets its Form steps extended. Descent
     * stops at such an object, so nothing nested inside it is visited again.
     */
    private static void addModuleSteps(JsonElement e) {
        if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) addModuleSteps(c);
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("customerVersion")) o.addProperty("customerVersion", o.get("customerVersion").getAsInt() + 100);   // a new version the app fetches
            if (o.has("positive")) {
                // Only the first Form of the positive process counts as the order step; it gets
                // the signal and crypto components, and any later top-level Form does not.
                boolean orderStep = true;
                for (JsonElement step : o.getAsJsonArray("positive")) {
                    JsonObject s = step.getAsJsonObject();
                    if (s.get("type").getAsString().equals("Form") && orderStep) {
                        prepend(s, "devicesignalstrength", "devicecryptoreset");
                        orderStep = false;
                    }
                    // Each Form inside a Loop is a device step, so every device gets its own
                    // meter-reading component.
                    if (s.get("type").getAsString().equals("Loop")) {
                        for (JsonElement inner : s.getAsJsonArray("steps")) {
                            if (inner.getAsJsonObject().get("type").getAsString().equals("Form")) prepend(inner.getAsJsonObject(), "devicemeterreading");
                        }
                    }
                }
                return;
            }
            for (String key : o.keySet()) addModuleSteps(o.get(key));
        }
    }

    /**
     * Builds a new array with the given types first and the form's existing components after them,
     * so the module components appear at the top of the step.
     */
    private static void prepend(JsonObject form, String... types) {
        JsonArray components = new JsonArray();
        for (String type : types) {
            JsonObject c = new JsonObject();
            c.addProperty("type", type);
            components.add(c);
        }
        components.addAll(form.getAsJsonArray("components"));
        form.add("components", components);
    }

    /** From the start: orders, the positive process of order 5001, its order step with the two module steps. */
    private ProcessConfigurationActivityV2 openOrderStep() {
        Activity orders = DrawerTest.openOrders(app);
        // The version the backend now serves, already raised by addModuleSteps. Waiting for the
        // local database to hold exactly this value proves that the rewritten configuration has
        // arrived, not an older copy.
        long version = BackendServer.pc().customerVersion(1001);
        CalendarTest.downloadTimerUntil("orders and the process configurations with the module steps", () ->
                OrderDataService.INSTANCE.getOrderByOrderId(5001) != null && DBHelper.INSTANCE.getCustomerVersion(orders) == version);
        // A null result means the process started without error; follow then picks up the activity
        // that was started.
        assertNull(ProzKonManager.INSTANCE.startProcessOrError(orders, OrderDataService.INSTANCE.getOrderByOrderId(5001), true));
        ProcessConfigurationActivityV2 pc = (ProcessConfigurationActivityV2) app.follow();
        settle();
        return pc;
    }

    @Test
    public void moduleMeasuresSignalResetsCryptoAndReadsTheMeter() throws Exception {
        Q4ModulStandIn.install();
        ProcessConfigurationActivityV2 pc = openOrderStep();
        Order order = ActiveOrderManager.INSTANCE.getActiveOrder();

        // fabTelekom identifies the signal-strength component, so btnNew is the button of that
        // component.
        view(pc, R.id.btnNew, R.id.fabTelekom).performClick();
        // Each NETSCAN value is one provider's scan line. The asserts below take the field before
        // the last as the provider's average: -80 for 262,01 (Telekom) and -99 for 262,02
        // (Vodafone).
        String request = new Q4ModulStandIn()
                .value("NETSCAN1", "\"262,01,LTE,4,-97,-71,-80,25\"")
                .value("NETSCAN2", "\"262,02,LTE,2,-105,-90,-99,11\"")
                .answer(pc);
        AppDriver.idle();
        assertTrue(request, request.contains("MeterType=A,D,,GSM-Scan") && request.contains("Func1=A,U,,402,"));
        assertEquals("", ((TextView) view(pc, R.id.tvError, R.id.fabTelekom)).getText().toString());
        List<ImageData> gsm = ImageDataService.getInstance().getByUnique(order, DocumentType.DEVICE_GSM, order.getNo());
        assertEquals(1, gsm.size());
        assertTrue(read(gsm.get(0)).contains("NETSCAN2=R,D,,\"262,02,LTE,2,-105,-90,-99,11\""));
        List<String> shown = AppDriver.visibleTexts(pc);                  // the table row per provider with its average
        assertTrue(shown.toString(), shown.containsAll(List.of("-80", "-99")));
        assertEquals(1, order.getLevelMeasurements().size());
        assertEquals(-80, order.getLevelMeasurements().get(0).getProviderValue(SignalStrengthProvider.Telekom).getValue());
        assertEquals(-99, order.getLevelMeasurements().get(0).getProviderValue(SignalStrengthProvider.Vodafone).getValue());
        // Traced against LEVEL_BOUNDS, -80 is at least -90, so Telekom is rated green. -99 is
        // below -90 but at least -100, so Vodafone is rated yellow.
        assertEquals(Quality.GreenOrGood.getId(), order.getLevelMeasurements().get(0).getProviderValue(SignalStrengthProvider.Telekom).getQuality());
        assertEquals(Quality.YellowOrMiddle.getId(), order.getLevelMeasurements().get(0).getProviderValue(SignalStrengthProvider.Vodafone).getQuality());

        // tvInformation identifies the crypto-reset component; the device step also has a
        // btnStart, next to llFunctionCheckboxes.
        view(pc, R.id.btnStart, R.id.tvInformation).performClick();
        request = new Q4ModulStandIn().answer(pc);
        AppDriver.idle();
        assertTrue(request, request.contains("Func1=F,U,\"202[XSETPARAM_SET_BZ.CFG:01005E310007:true]\",1001"));
        assertTrue(AppDriver.visibleTexts(pc).contains("Krypto-Reset erfolgreich"));
        assertEquals(1, ImageDataService.getInstance().getByType(order, DocumentType.DEVICE_CRYPTO).size());
        // The asserted clean-up: after the reset run the module's folder must no longer exist.
        assertFalse("the module's files are cleared after each run", Q4ModulStandIn.folder().exists());

        next(pc);                                                         // loop: device 1
        Device device = order.getDevices().get(0);
        check(pc, "Auslesung Verrechnungsdaten");
        view(pc, R.id.btnStart, R.id.llFunctionCheckboxes).performClick();
        request = new Q4ModulStandIn()
                .value("0.0.0", device.getNo())
                .value("1.8.1", "012400.5")
                .value("1.8.2", "006800.2")
                .answer(pc);
        AppDriver.idle();
        assertTrue(request, request.contains("1.8.1=RE,U,,,") && request.contains("Func1=A,U,,1,"));
        assertEquals(12400.5, value(device, "1.8.1"), 1e-6);
        assertEquals(6800.2, value(device, "1.8.2"), 1e-6);
        assertEquals(1, ImageDataService.getInstance().getByUniqueDevice(order, device).size());
    }

    @Test
    public void withoutTheModuleOrWithItsErrorTheStepShowsTheError() {
        ProcessConfigurationActivityV2 pc = openOrderStep();
        // With activity checking on, starting an intent that no installed activity handles fails,
        // which is how the missing-module message is produced.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);   // as on a device: an absent app can't be started
        View reset = view(pc, R.id.btnStart, R.id.tvInformation);
        TextView result = (TextView) view(pc, R.id.tvResult, R.id.tvInformation);

        reset.performClick();
        AppDriver.idle();
        // Before install() there is no module app, so the reset's result text must begin with the
        // not-found message.
        assertTrue(result.getText().toString(), result.getText().toString().startsWith("Q4Modul nicht gefunden!"));

        Q4ModulStandIn.install();
        reset.performClick();
        // A status file holding this abort code must be shown to the user as no answer from the
        // meter.
        new Q4ModulStandIn().status("ABORTED: [ERRORCODE_1217]").answer(pc);
        AppDriver.idle();
        assertEquals("Keine Antwort vom Zähler.", result.getText().toString());

        view(pc, R.id.btnNew, R.id.fabTelekom).performClick();
        // 262,07 has no SignalStrengthProvider, so the measurement fails and the component shows
        // ParseError.
        new Q4ModulStandIn().value("NETSCAN1", "\"262,07,LTE,4,-97,-71,-80,25\"").answer(pc);   // a provider the app doesn't know
        AppDriver.idle();
        assertEquals("ParseError", ((TextView) view(pc, R.id.tvError, R.id.fabTelekom)).getText().toString());
    }

    /** The view with the given id in the step component that holds the marker view. */
    private static View view(Activity pc, int id, int marker) {
        // The marker is looked up only inside the step container. Climbing its parents until a
        // subtree holds id finds the closest enclosing component, which tells apart ids such as
        // btnStart that several components share.
        View v = pc.findViewById(R.id.llContainer).findViewById(marker);
        while (v.findViewById(id) == null) v = (View) v.getParent();
        return v.findViewById(id);
    }

    /**
     * Every child of the box container is cast to CheckBox, and every box whose text equals the
     * label exactly is checked.
     */
    private static void check(Activity pc, String label) {
        View boxes = pc.findViewById(R.id.llFunctionCheckboxes);
        for (int i = 0; i < ((ViewGroup) boxes).getChildCount(); i++) {
            CheckBox box = (CheckBox) ((ViewGroup) boxes).getChildAt(i);
            if (box.getText().toString().equals(label)) box.setChecked(true);
        }
    }

    private static String read(ImageData doc) throws Exception {
        // Reads the stored document file whole as UTF-8, so its lines can be searched as text.
        return new String(Files.readAllBytes(new File(doc.getFile()).toPath()), StandardCharsets.UTF_8);
    }

    private static double value(Device device, String obis) {
        // Matching is by suffix and the first matching code is used. If no code matches, the error
        // names the missing code.
        for (Code code : device.getCodes()) if (code.getCode().endsWith(obis)) return code.getValue();
        throw new AssertionError("no code " + obis + " at the device");
    }
}
