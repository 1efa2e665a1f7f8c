package de.norlerex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import backend.BackendServer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.norlerex.R;
import de.norlerex.dev.wfc.enums.AddressType;
import de.norlerex.dev.wfc.model.Code;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.processconfig.manager.ActiveOrderManager;
import de.norlerex.dev.wfc.processconfig.manager.DBHelper;
import de.norlerex.dev.wfc.processconfig.manager.ProzKonManager;
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2;
import de.norlerex.dev.wfc.services.OrderDataService;
import de.norlerex.dev.wfc.services.SettingsService;
import de.norlerex.dev.wfc.services.printer.DeviceListActivity;
import de.norlerex.start.AppDriver;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The printer step (put first into the order step of the backend stand-in's process configurations) asks for
 * a paired printer, lays the receipt of the order out and sends it over Bluetooth to a printer stand-in.
 * The stand-in order is order 5001 with a device address and the new meter's number.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintTest {
    private static final String ESC = "\u001b", GS = "\u001d";
    private final AppDriver app = new AppDriver();

    @Rule public TemporaryFolder data = new TemporaryFolder();

    @Before
    public void startBackend() throws Exception {
        Path dir = OrdersSteps.seedData(data.getRoot().toPath(), PrintTest::addPrinterStep);
        BackendServer.start(dir);

        JsonObject order = null;
        for (JsonElement e : OrdersSteps.readJson(dir.resolve("orders.json")).getAsJsonArray()) {
            JsonObject o = e.getAsJsonObject().getAsJsonObject("order");
            if (o.get("id").getAsInt() == 5001) order = o;
        }
        JsonObject address = order.getAsJsonArray("addresses").get(0).getAsJsonObject().deepCopy();
        address.addProperty("id", 3);
        address.addProperty("type", 12);                                  // the device's address
        address.getAsJsonObject("location").getAsJsonObject("street").addProperty("name", "Hafenweg");
        address.getAsJsonObject("location").getAsJsonObject("street").addProperty("no", "7");
        address.getAsJsonObject("location").getAsJsonObject("street").addProperty("option", "");
        order.getAsJsonArray("addresses").add(address);
        order.getAsJsonArray("devices").get(1).getAsJsonObject().addProperty("no", "1ESY9990000001");   // the new meter
        BackendServer.addOrder("mmustermann", order);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    @After public void stopBackend() {
        BackendServer.stop();
        ActiveOrderManager.INSTANCE.clearActiveOrder();
    }

    private static void addPrinterStep(JsonElement e) {
        if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) addPrinterStep(c);
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            if (o.has("customerVersion")) o.addProperty("customerVersion", o.get("customerVersion").getAsInt() + 100);   // a new version the app fetches
            if (o.has("positive")) {
                JsonObject form = o.getAsJsonArray("positive").get(0).getAsJsonObject();
                JsonObject printer = new JsonObject();
                printer.addProperty("type", "printer");
                printer.addProperty("label", "Beleg drucken");
                JsonArray components = new JsonArray();
                components.add(printer);
                components.addAll(form.getAsJsonArray("components"));
                form.add("components", components);
                return;
            }
            for (String key : o.keySet()) addPrinterStep(o.get(key));
        }
    }

    /** From the start: orders, the positive process of the stand-in order, its order step with the printer step. */
    private ProcessConfigurationActivityV2 openPrinterStep() {
        Activity orders = DrawerTest.openOrders(app);
        long version = BackendServer.pc().customerVersion(1001);
        CalendarTest.downloadTimerUntil("orders and the process configurations with the printer step", () ->
                OrderDataService.INSTANCE.getOrderByOrderId(5001) != null && DBHelper.INSTANCE.getCustomerVersion(orders) == version);
        SettingsService.INSTANCE.setAllowedPrinterLayoutIDs(Arrays.asList(3, 13, 14));   // as the server's configuration (PrintLayouts) allows them
        assertNull(ProzKonManager.INSTANCE.startProcessOrError(orders, OrderDataService.INSTANCE.getOrderByOrderId(5001), true));
        ProcessConfigurationActivityV2 pc = (ProcessConfigurationActivityV2) app.follow();
        settle();
        return pc;
    }

    @Test
    public void printsTheOrderAsCpclLabelAndAsEscPosReceipt() {
        PrinterStandIn printer = new PrinterStandIn("Zebra ZQ520", "00:11:22:33:44:55");
        printer.pair();
        ProcessConfigurationActivityV2 pc = openPrinterStep();

        print(pc, "KMITT Wechsel CPCL", "Zebra CPCL", printer);
        String label = printer.awaitPrint("PRINT");
        assertTrue(label, label.startsWith("! 0 200 200 300 1\n"));
        assertTrue(label, label.contains("\nT 7 0 4 117 1ESY1160012345\n"));                       // old meter
        assertTrue(label, label.contains("\nT 7 0 199 117 1ESY9990000001\n"));                     // new meter
        assertTrue(label, label.contains("\nB 128 0 1 30 38 226 DE0001234567800000000000000012345\n"));   // meter point barcode
        assertTrue(label, label.contains("\nB 128 1 0 30 10 27 1ESY9990000001\n"));                // new meter barcode
        assertTrue(label, label.contains("\nT 7 0 1 270 Hafenweg 7"));                              // device address

        List<Code> readings = ActiveOrderManager.INSTANCE.getActiveOrder().getDevices().get(0).getCodes();   // the removed meter, read
        readings.get(0).setValue(4711.3);
        readings.get(1).setValue(815.2);
        print(pc, "KMITT Ausbau CPCL", "Zebra CPCL", printer);
        String removal = printer.awaitPrint("PRINT");
        assertTrue(removal, removal.contains("\nT 0 3 4 154 4711.3 kWh\nT 0 3 4 190 815.2\nT 7 0 4 117 1ESY1160012345\n"));

        print(pc, "ENE", "Munbyn/Bixolon", printer);
        String receipt = printer.awaitPrint(ESC + "@");
        assertTrue(receipt, receipt.contains("Lindenstrasse 12 a\n"));
        assertTrue(receipt, receipt.contains("28195 Musterstadt\n"));
        assertTrue(receipt, receipt.contains("KdNr.: K-100234\n"));
        assertTrue(receipt, receipt.contains(ESC + "a\u0000" + GS + "!\u0011" + ESC + "E\u00011ESY1160012345\n"));   // meter number large and bold
        assertTrue(receipt, receipt.endsWith(ESC + "J2" + GS + "V\u0001" + ESC + "@"));             // feed, cut, reset

        Order order = ActiveOrderManager.INSTANCE.getActiveOrder();   // an order without a contract address prints too
        order.getAddresses().remove(order.getAddressByType(AddressType.CONTRACT));
        print(pc, "ENE", "Munbyn/Bixolon", printer);
        String withoutContract = printer.awaitPrint(ESC + "@");
        assertTrue(withoutContract, withoutContract.contains("Lindenstrasse 12 a\n") && !withoutContract.contains("KdNr.:"));
    }

    @Test
    public void withoutAPairedPrinterTheListShowsNoneAndNothingIsSent() {
        PrinterStandIn printer = new PrinterStandIn("Zebra ZQ520", "00:11:22:33:44:55");   // in range, not paired
        ProcessConfigurationActivityV2 pc = openPrinterStep();
        Dialog before = ShadowDialog.getLatestDialog();
        pc.findViewById(R.id.button_image_capture).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(pc).getNextStartedActivityForResult();
        ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class, asked.intent).setup();
        assertEquals(0, listOf(list.get()).getAdapter().getCount());
        assertTrue(AppDriver.visibleTexts(list.get()).stream().anyMatch(t -> t.startsWith("Keine gekoppelten Bluetooth-Geräte gefunden.")));
        list.get().onBackPressed();
        shadowOf(pc).receiveResult(asked.intent, shadowOf(list.get()).getResultCode(), shadowOf(list.get()).getResultIntent());
        AppDriver.waitFor("the app's message", () -> AppDriver.newDialog(before));
        assertTrue(AppDriver.visibleTextsOf(ShadowDialog.getLatestDialog()).contains("Es wurde kein Bluetooth-Drucker ausgewählt."));
        settle();
        assertEquals("", printer.received());
    }

    /** Chooses layout and printer type in the step, taps print and picks the printer from the device list. */
    private static void print(ProcessConfigurationActivityV2 pc, String layout, String type, PrinterStandIn printer) {
        select(pc.findViewById(R.id.spPrinterLayout), layout);
        select(pc.findViewById(R.id.spPrinterType), type);
        pc.findViewById(R.id.button_image_capture).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(pc).getNextStartedActivityForResult();
        assertEquals(DeviceListActivity.class.getName(), asked.intent.getComponent().getClassName());
        ActivityController<DeviceListActivity> list = Robolectric.buildActivity(DeviceListActivity.class, asked.intent).setup();
        ListView devices = listOf(list.get());
        assertEquals("Zebra ZQ520\n00:11:22:33:44:55", devices.getAdapter().getItem(0));
        devices.performItemClick(devices.getAdapter().getView(0, null, devices), 0, 0);
        Intent result = shadowOf(list.get()).getResultIntent();
        shadowOf(pc).receiveResult(asked.intent, shadowOf(list.get()).getResultCode(), result);
        AppDriver.idle();
    }

    private static void select(Spinner spinner, String item) {
        @SuppressWarnings("unchecked") int position = ((ArrayAdapter<String>) spinner.getAdapter()).getPosition(item);
        assertTrue(item + " offered", position >= 0);
        spinner.setSelection(position);
    }

    private static ListView listOf(Activity activity) {
        ViewGroup root = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) if (root.getChildAt(i) instanceof ListView) return (ListView) root.getChildAt(i);
        throw new AssertionError("no list");
    }

    private static void settle() {
        for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
