package de.norlerex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.view.ViewGroup;
import androidx.compose.ui.node.RootForTest;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;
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
import de.norlerex.dev.wfc.model.persistance.ImageData;
import de.norlerex.dev.wfc.processconfig.manager.ActiveOrderManager;
import de.norlerex.dev.wfc.processconfig.manager.DBHelper;
import de.norlerex.dev.wfc.processconfig.manager.ProzKonManager;
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2;
import de.norlerex.dev.wfc.services.ImageDataService;
import de.norlerex.dev.wfc.services.Licencer;
import de.norlerex.dev.wfc.services.Licences;
import de.norlerex.dev.wfc.services.OrderDataService;
import de.norlerex.dev.wfc.services.SettingsService;
import de.norlerex.start.AppDriver;
import device.OpticalHead;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * With experimental features on, the opto step (NewOptoComponent) reads the meter itself through an optical
 * head (device.OpticalHead) over Bluetooth or USB. The OPTO licence stays refused: the step shows the licence
 * message and hides its buttons; the tests press them from behind that check. The backend stand-in's process
 * configurations get an opto step first in each device loop (as in OptoPluginTest); the first device of order 5001
 * carries its codes in full OBIS form ("1-0:1.8.1"), which both the tariff and the SML path match, and no password.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = OptoHeadTest.UsbHeadConnection.class)
public class OptoHeadTest {
    private static final String METER_NO = "1ESY1160012345";
    /**
     * The field is static because Robolectric creates the shadow itself, so the test can hand it
     * the head only through a shared field. It is volatile so a head the test sets is seen by the
     * shadow on whichever thread calls it. Null means no head is on the USB side.
     */
    private static volatile OpticalHead usbHead;
    private final AppDriver app = new AppDriver();

    @Rule public TemporaryFolder data = new TemporaryFolder();

    @Before
    public void startBackend() throws Exception {
        // NewOptoComponent binds its label (here: the meter number)
        Path dir = OrdersSteps.seedData(data.getRoot().toPath(), pcs -> OptoPluginTest.addOptoToDeviceLoops(pcs, "Device.no", false));
        // Only order 5001 is changed, and only its first device. Each code gains the prefix
        // "1-0:", so "1.8.1" becomes "1-0:1.8.1".
        JsonElement orders = OrdersSteps.readJson(dir.resolve("orders.json"));
        for (JsonElement e : orders.getAsJsonArray()) {
            JsonObject order = e.getAsJsonObject().getAsJsonObject("order");
            if (order.get("id").getAsInt() != 5001) continue;
            JsonObject meter = order.getAsJsonArray("devices").get(0).getAsJsonObject();
            for (JsonElement c : meter.getAsJsonArray("codes")) {
                c.getAsJsonObject().addProperty("code", "1-0:" + c.getAsJsonObject().get("code").getAsString());
            }
        }
        OrdersSteps.writeJson(dir.resolve("orders.json"), orders);
        BackendServer.start(dir);
    }

    /**
     * The active order singleton and the static usbHead both outlive a test, so they are reset
     * here for the next one.
     */
    @After public void stopBackend() {
        BackendServer.stop();
        ActiveOrderManager.INSTANCE.clearActiveOrder();
        usbHead = null;
    }

    /** From the start: orders, experimental features on (the setting behind its password), order 5001's opto step. */
    private ProcessConfigurationActivityV2 openOptoStep() {
        android.app.Activity orders = DrawerTest.openOrders(app);
        long version = BackendServer.pc().customerVersion(1001);
        CalendarTest.downloadTimerUntil("orders and the process configurations with the opto step", () ->
                OrderDataService.INSTANCE.getOrderByOrderId(5001) != null && DBHelper.INSTANCE.getCustomerVersion(orders) == version
                        && !Licencer.INSTANCE.hasLicence(orders, Licences.OPTO));   // the server's licences stored
        SettingsService.INSTANCE.getSettings().setExperimentalFeatures(true);
        // startProcessOrError returns null when the process started and an error otherwise.
        // app.follow() then returns the activity it started.
        assertNull(ProzKonManager.INSTANCE.startProcessOrError(orders, OrderDataService.INSTANCE.getOrderByOrderId(5001), true));
        ProcessConfigurationActivityV2 pc = (ProcessConfigurationActivityV2) app.follow();
        // Steps forward at most five times until the licence view appears. The bound keeps the
        // loop from running on if the view never shows.
        for (int i = 0; i < 5 && pc.findViewById(R.id.tvLicence) == null; i++) {
            ProcessTest.next(pc);                                         // past the button's click guard
        }
        waitFor("the licence message", () -> AppDriver.visibleTexts(pc).contains("Für die optische Auslesung fehlt die Lizenz."));
        return pc;
    }

    @Test
    public void tariffReadoutOverBluetoothPutsTheMeterValuesIntoTheOrder() throws Exception {
        ProcessConfigurationActivityV2 pc = openOptoStep();
        // A LinkedHashMap keeps the registers in the order given.
        Map<String, String> registers = new LinkedHashMap<>();
        registers.put("0.0.0", METER_NO);
        registers.put("1.8.1", "012400.5*kWh");
        registers.put("1.8.2", "006800.2*kWh");
        // The head answers as an IEC tariff meter with this identification and these registers. A
        // value such as "012400.5*kWh" is the number and its unit joined by "*", and it is read
        // into the order as 12400.5.
        OpticalHead head = OpticalHead.atIecMeter("EMH5\\@01LZQJC0014E", registers);
        BluetoothSocket socket = OrdersSteps.pairedDevice("00:1A:7D:DA:71:13", "IR-Lesekopf");
        // The head reads what the app writes from the socket's output sink and feeds its answers
        // into the socket's input.
        head.bluetoothConnected(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());

        click(pc, "Tarifdaten");
        click(pc, "Starten über Bluetooth");
        // Compares exactly, because the parsed value is expected unchanged. Until the reading sets
        // it, value() returns NaN, which equals nothing, so waiting goes on.
        waitFor("the tariff values at the device", () -> value(device(), "1.8.1") == 12400.5);
        assertEquals(6800.2, value(device(), "1.8.2"), 1e-6);
        // The readout is also stored as an OPTO_TARIF document of the active order, keyed by the
        // meter number.
        assertNotNull(ImageDataService.getInstance().getUnique(ActiveOrderManager.INSTANCE.getActiveOrder(), DocumentType.OPTO_TARIF, METER_NO));
    }

    @Test
    public void smlReadoutOverUsbPutsTheMeterValuesIntoTheOrder() throws Exception {
        ProcessConfigurationActivityV2 pc = openOptoStep();
        Map<String, Double> registers = new LinkedHashMap<>();
        registers.put("1-0:1.8.1*255", 12400.5);
        registers.put("1-0:1.8.2*255", 6800.2);
        registers.put("1-0:16.7.0*255", 532.0);                          // the current power, signed as meters send it
        usbHead = OpticalHead.atSmlMeter(METER_NO, registers);
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // The true argument grants the app permission for the device, so it can open it without a
        // prompt.
        shadowOf(usb).addOrUpdateUsbDevice(usbHead.usbDevice(), true);

        click(pc, "SML-Daten");
        click(pc, "Starten über USB");
        // the app takes each register's count as the meter sends it (0.1 Wh, scaler -1 and unit not applied)
        waitFor("the SML values at the device", () -> value(device(), "1.8.1") == 124005000.0);
        // 6800.2 kWh is 6,800,200 Wh, which is 68,002,000 counts of 0.1 Wh.
        assertEquals(68002000.0, value(device(), "1.8.2"), 1e-6);
        // The stored SML document is a JSON file. Its "codes" array is searched for the power
        // register by its full code.
        ImageData stored = ImageDataService.getInstance().getUnique(ActiveOrderManager.INSTANCE.getActiveOrder(), DocumentType.OPTO_SML, METER_NO);
        assertNotNull(stored);
        String file = new String(Files.readAllBytes(new File(stored.getFile()).toPath()), StandardCharsets.UTF_8);
        JsonObject power = null;
        for (JsonElement code : JsonParser.parseString(file).getAsJsonObject().getAsJsonArray("codes")) {
            if (code.getAsJsonObject().get("code").getAsString().equals("1-0:16.7.0*255")) power = code.getAsJsonObject();
        }
        // Passes the file's content as the message, so a failure shows what was stored.
        assertNotNull(file, power);
        assertEquals("the stored current power", "532", power.get("value").getAsString());
    }

    @Test
    public void aHeadThatDoesNotAnswerEndsInTheErrorState() throws Exception {
        ProcessConfigurationActivityV2 pc = openOptoStep();
        OrdersSteps.pairedDevice("00:1A:7D:DA:71:13", "IR-Lesekopf");   // its link comes up, but nothing answers at its other end

        click(pc, "Tarifdaten");
        // Marks the latest dialog before starting, so newDialog can tell when a later one appears.
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        click(pc, "Starten über Bluetooth");
        waitFor("the error message", () -> AppDriver.newDialog(before));
        List<String> texts = AppDriver.visibleTextsOf(ShadowDialog.getLatestDialog());
        assertTrue(texts.toString(), texts.contains("Fehler Tarifdaten") && texts.contains("Keine Identifikation empfangen."));

        // the meter reset fails the same way, and says so
        ShadowDialog.getLatestDialog().dismiss();
        click(pc, "Rückstellen");
        android.app.Dialog tariffError = ShadowDialog.getLatestDialog();
        click(pc, "Starten über Bluetooth");
        waitFor("the reset's message", () -> AppDriver.newDialog(tariffError));
        texts = AppDriver.visibleTextsOf(ShadowDialog.getLatestDialog());
        assertTrue(texts.toString(), texts.contains("Das Rückstellen des Zählers war nicht erfolgreich."));
    }

    private static Device device() {
        return ActiveOrderManager.INSTANCE.getActiveOrder().getDevices().get(0);
    }

    /**
     * Returns the value of the first code whose code ends with obis, so "1.8.1" matches
     * "1-0:1.8.1". A null value gives NaN. A device without a matching code fails the test.
     */
    private static double value(Device device, String obis) {
        for (Code code : device.getCodes()) if (code.getCode().endsWith(obis)) return code.getValue() == null ? Double.NaN : code.getValue();
        throw new AssertionError("no code " + obis + " at the device");
    }

    /** Lets the main looper run, with its clock, so Compose draws its frames. */
    private static void frames(Duration time) {
        // idleFor moves the paused main looper's clock forward and runs the tasks due in that
        // time, among them Compose's frame callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    private static void waitFor(String what, BooleanSupplier condition) {
        // Before each check, moves the looper 50 ms forward. AppDriver.waitFor repeats the check
        // until it holds or its own time limit ends.
        AppDriver.waitFor(what, () -> {
            frames(Duration.ofMillis(50));
            return condition.getAsBoolean();
        });
    }

    /** Presses the step's Compose button with that text, once it is shown (hidden or not: behind the licence check). */
    private static void click(ProcessConfigurationActivityV2 pc, String text) {
        // The first child of composeView is the Compose root view, and it is cast to RootForTest
        // for its semantics owner.
        RootForTest root = (RootForTest) ((ViewGroup) pc.findViewById(R.id.composeView)).getChildAt(0);
        // A one-element array lets the lambda hand out the node it found, because a local that a
        // lambda captures must be effectively final.
        SemanticsNode[] button = new SemanticsNode[1];
        waitFor("the button " + text, () -> (button[0] = find(root.getSemanticsOwner().getRootSemanticsNode(), text)) != null);
        // Calls the node's click action directly rather than sending a touch, so it reaches
        // buttons that are not shown. Then 100 ms of frames let the UI react.
        AccessibilityAction<kotlin.jvm.functions.Function0<Boolean>> onClick = button[0].getConfig().get(SemanticsActions.INSTANCE.getOnClick());
        onClick.getAction().invoke();
        frames(Duration.ofMillis(100));
    }

    /**
     * Searches depth-first, the node before its children, and returns the first node that has both
     * a click action and a text exactly equal to text. Returns null if no node in the tree
     * matches.
     */
    private static SemanticsNode find(SemanticsNode node, String text) {
        if (node.getConfig().contains(SemanticsActions.INSTANCE.getOnClick()) && node.getConfig().contains(SemanticsProperties.INSTANCE.getText())) {
            for (AnnotatedString s : node.getConfig().get(SemanticsProperties.INSTANCE.getText())) if (s.getText().equals(text)) return node;
        }
        for (SemanticsNode child : node.getChildren()) {
            SemanticsNode found = find(child, text);
            if (found != null) return found;
        }
        return null;
    }

    /** Robolectric's USB connection with the USB head at its other end: data interface and CDC class requests. */
    @Implements(UsbDeviceConnection.class)
    public static class UsbHeadConnection extends ShadowUsbDeviceConnection {
        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface intf, boolean force) {
            // The claim goes through Robolectric first. The head is connected only when that claim
            // succeeds, a head is set and the interface is the CDC data interface. It gets the
            // stream the app writes to, and writeIncomingData to feed the app's reads.
            boolean claimed = super.claimInterface(intf, force);
            OpticalHead head = usbHead;
            if (claimed && head != null && intf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) {
                head.usbOpened(getOutgoingDataStream(), this::writeIncomingData);
            }
            return claimed;
        }

        @Implementation
        @Override
        protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
            OpticalHead head = usbHead;
            // Passes each control request and its buffer to the head, if one is set, before
            // Robolectric's own handling gives the result.
            if (head != null) head.usbControl(request, buffer);
            return super.controlTransfer(requestType, request, value, index, buffer, length, timeout);
        }
    }
}
