package de.norlerex.jobs;

import static de.norlerex.dev.wfc.gui.dialogs.ChooseDeviceNoDialogKtKt.CHOOSE_DEVICE_NO_DIALOG_TAG;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import androidx.fragment.app.DialogFragment;
import backend.BackendServer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.norlerex.R;
import de.norlerex.dev.wfc.interfaces.other.IIRAblesung;
import de.norlerex.dev.wfc.model.Code;
import de.norlerex.dev.wfc.model.Device;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.processconfig.manager.ActiveOrderManager;
import de.norlerex.dev.wfc.processconfig.manager.DBHelper;
import de.norlerex.dev.wfc.processconfig.manager.ProzKonManager;
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2;
import de.norlerex.dev.wfc.services.OrderDataService;
import de.norlerex.start.AppDriver;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The opto step reads a meter through the meter-reading plugin app. The backend stand-in's process
 * configurations get an opto step first in each device loop; its licences stay refused.
 */
@RunWith(RobolectricTestRunner.class)
public class OptoPluginTest {
    private static final String PLUGIN = "de.artisit.turasplugin";
    private final AppDriver app = new AppDriver();

    @Rule public TemporaryFolder data = new TemporaryFolder();

    @Before
    public void startBackend() throws Exception {
        BackendServer.start(OrdersSteps.seedData(data.getRoot().toPath(), pcs -> addOptoToDeviceLoops(pcs, "Zählerauslesung", false)));
    }

    @After public void stopBackend() {
        BackendServer.stop();
        ActiveOrderManager.INSTANCE.clearActiveOrder();   // as the process screen's end does, for the tests after
    }

    /** Puts an opto step with the label first into each form inside a loop (the device loops). */
    static void addOptoToDeviceLoops(JsonElement e, String label, boolean inLoop) {
        if (e.isJsonArray()) {
            for (JsonElement c : e.getAsJsonArray()) addOptoToDeviceLoops(c, label, inLoop);
        } else if (e.isJsonObject()) {
            JsonObject o = e.getAsJsonObject();
            String type = o.has("type") && o.get("type").isJsonPrimitive() ? o.get("type").getAsString() : "";
            if (inLoop && type.equals("Form")) {
                JsonObject opto = new JsonObject();
                opto.addProperty("type", "opto");
                opto.addProperty("label", label);
                opto.addProperty("reset_required", true);   // the step offers the meter reset
                JsonArray components = new JsonArray();
                components.add(opto);
                components.addAll(o.getAsJsonArray("components"));
                o.add("components", components);
                return;
            }
            if (o.has("customerVersion")) o.addProperty("customerVersion", o.get("customerVersion").getAsInt() + 100);   // a new version the app fetches
            boolean loop = inLoop || type.equals("Loop");
            for (String key : o.keySet()) addOptoToDeviceLoops(o.get(key), label, loop);
        }
    }

    /** From the start: orders, the positive process of order 5001, on to its first device's step. */
    private ProcessConfigurationActivityV2 openOptoStep() {
        Activity orders = DrawerTest.openOrders(app);
        long version = BackendServer.pc().customerVersion(1001);
        CalendarTest.downloadTimerUntil("orders and the process configurations with the opto step", () ->
                OrderDataService.INSTANCE.getOrderByOrderId(5001) != null && DBHelper.INSTANCE.getCustomerVersion(orders) == version);
        assertNull(ProzKonManager.INSTANCE.startProcessOrError(orders, OrderDataService.INSTANCE.getOrderByOrderId(5001), true));
        ProcessConfigurationActivityV2 pc = (ProcessConfigurationActivityV2) app.follow();
        for (int i = 0; i < 5 && pc.findViewById(R.id.tvLicence) == null; i++) {
            ProcessTest.next(pc);
        }
        return pc;
    }

    @Test
    public void optoStepShowsTheLicenceMessage() {
        ProcessConfigurationActivityV2 pc = openOptoStep();
        assertTrue(AppDriver.visibleTexts(pc).toString(),
                AppDriver.visibleTexts(pc).contains("Für die optische Auslesung fehlt die Lizenz."));
    }

    @Test
    public void behindTheCheckThePluginReadsTheMeterIntoTheDevice() {
        ProcessConfigurationActivityV2 pc = openOptoStep();
        // behind the licence check: the step's own tariff request (its button is hidden without licence)
        Dialog before = ShadowDialog.getLatestDialog();
        pc.findViewById(R.id.button_opto_tarif).performClick();
        AppDriver.waitFor("the app's message", () -> AppDriver.newDialog(before));
        assertTrue(AppDriver.visibleTextsOf(ShadowDialog.getLatestDialog()).contains("WFM-Plugin ist nicht installiert."));
        ShadowDialog.getLatestDialog().dismiss();

        installPlugin();
        pc.findViewById(R.id.button_opto_tarif).performClick();
        ShadowActivity.IntentForResult sent = shadowOf(pc).getNextStartedActivityForResult();
        assertEquals("de.artisit.turasplugin.METERREADING", sent.intent.getAction());
        assertEquals(0, sent.intent.getIntExtra("TYPE", -1));

        Order order = OrderDataService.INSTANCE.getOrderByOrderId(5001);
        String meterNo = order.getDevices().get(0).getNo();
        shadowOf(pc).receiveResult(sent.intent, Activity.RESULT_OK, tarifAnswer(meterNo, "012400.5"));
        AppDriver.idle();

        Device device = OrderDataService.INSTANCE.getOrderByOrderId(5001).getDevices().get(0);
        assertEquals(12400.5, value(device, "1.8.1"), 1e-6);
        assertEquals(6800.2, value(device, "1.8.2"), 1e-6);

        // the reset button asks the plugin for the meter reset (the meter has no password stored)
        pc.findViewById(R.id.button_opto_reset).performClick();
        assertEquals(IIRAblesung.PLUGIN_TYPE_RUECKSTELLUNG, shadowOf(pc).getNextStartedActivityForResult().intent.getIntExtra("TYPE", -1));
    }

    @Test
    public void aReadMeterIdOtherThanTheDeviceNoIsAskedForFirst() {
        ProcessConfigurationActivityV2 pc = openOptoStep();
        installPlugin();
        String meterNo = OrderDataService.INSTANCE.getOrderByOrderId(5001).getDevices().get(0).getNo();
        readTarif(pc, "X" + meterNo, "013500.0");
        // the user keeps the order's number: the reading goes into the stored order
        DialogFragment choose = (DialogFragment) pc.getSupportFragmentManager().findFragmentByTag(CHOOSE_DEVICE_NO_DIALOG_TAG);
        choose.getDialog().findViewById(R.id.btnOrderResult).performClick();
        AppDriver.idle();
        assertEquals(13500.0, value(OrderDataService.INSTANCE.getOrderByOrderId(5001).getDevices().get(0), "1.8.1"), 1e-6);

        // asked again, the device is turned: the question went with the old screen
        readTarif(pc, "X" + meterNo, "013500.0");
        assertNotNull(pc.getSupportFragmentManager().findFragmentByTag(CHOOSE_DEVICE_NO_DIALOG_TAG));
        ProcessConfigurationActivityV2 turned = (ProcessConfigurationActivityV2) app.recreate();
        assertNull(turned.getSupportFragmentManager().findFragmentByTag(CHOOSE_DEVICE_NO_DIALOG_TAG));
    }

    private static void installPlugin() {
        PackageInfo plugin = new PackageInfo();
        plugin.packageName = PLUGIN;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(plugin);
    }

    /** The plugin's answer to a tariff request: the readout of meter meterId, with the given 1.8.1 reading. */
    private static Intent tarifAnswer(String meterId, String reading181) {
        String readout = "/EMH5\\@01LZQJC0014E\r\n\u0002"
                + "0.0.0(" + meterId + ")\n"
                + "1.8.1(" + reading181 + "*kWh)\n"
                + "1.8.2(006800.2*kWh)\n"
                + "!\n\u0003\u0010";
        return new Intent().putExtra("RAW_DATA", readout).putExtra("METER_ID", meterId);
    }

    /** Taps the tariff button and answers as the plugin does. */
    private static void readTarif(ProcessConfigurationActivityV2 pc, String meterId, String reading181) {
        pc.findViewById(R.id.button_opto_tarif).performClick();
        shadowOf(pc).receiveResult(shadowOf(pc).getNextStartedActivityForResult().intent, Activity.RESULT_OK, tarifAnswer(meterId, reading181));
        AppDriver.idle();
    }

    private static double value(Device device, String obis) {
        for (Code code : device.getCodes()) if (code.getCode().endsWith(obis)) return code.getValue() == null ? Double.NaN : code.getValue();   // NaN: not read
        throw new AssertionError("no code " + obis + " at the device");
    }
}
