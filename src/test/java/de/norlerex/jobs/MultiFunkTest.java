package de.norlerex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import androidx.lifecycle.ViewModelProvider;
import backend.BackendServer;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.norlerex.R;
import de.norlerex.dev.wfc.enums.DocumentType;
import de.norlerex.dev.wfc.gui.activities.OrdersActivity;
import de.norlerex.dev.wfc.model.Code;
import de.norlerex.dev.wfc.model.Device;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.plugin.funk.multifunk.FunkMeterStatus;
import de.norlerex.dev.wfc.plugin.funk.multifunk.MultiFunkActivity;
import de.norlerex.dev.wfc.plugin.funk.multifunk.MultiFunkViewModel;
import de.norlerex.dev.wfc.plugin.funk.multifunk.Status;
import de.norlerex.dev.wfc.processconfig.manager.ActiveOrderManager;
import de.norlerex.dev.wfc.processconfig.manager.DBHelper;
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2;
import de.norlerex.dev.wfc.services.ImageDataService;
import de.norlerex.dev.wfc.services.SettingsService;
import de.norlerex.start.AppDriver;
import device.RadioReceiver;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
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
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * With the multi-radio setting and experimental features on, the orders screen's radio button starts
 * MultiFunkActivity, which reads the telegrams of all meters a paired radio receiver (device.RadioReceiver) hears
 * and matches them to the orders. The stand-in's order A-2026-0003 (5003) gets, for its water meter, the radio
 * identification number as meter number, the meter's AES key and the volume register in the form the decoder
 * names it ("8-0:1.0.0").
 */
@RunWith(RobolectricTestRunner.class)
public class MultiFunkTest {
    private static final String METER_NO = "61044551";
    private static final String KEY_HEX = "0F1E2D3C4B5A69788796A5B4C3D2E1F0";
    private static final String UNKNOWN_NO = "99887766";
    private final AppDriver app = new AppDriver();
    private OrdersActivity orders;

    @Rule public TemporaryFolder data = new TemporaryFolder();

    @Before
    public void startBackend() throws Exception {
        Path dir = data.getRoot().toPath();
        for (File f : new File(BackendServer.DEFAULT_DATA_DIR).listFiles()) Files.copy(f.toPath(), dir.resolve(f.getName()));
        Path file = dir.resolve("orders.json");
        JsonElement orders = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        for (JsonElement e : orders.getAsJsonArray()) {
            JsonObject order = e.getAsJsonObject().getAsJsonObject("order");
            if (order.get("id").getAsInt() != 5003) continue;
            JsonObject meter = order.getAsJsonArray("devices").get(0).getAsJsonObject();
            meter.addProperty("no", METER_NO);
            meter.addProperty("password", KEY_HEX);
            meter.getAsJsonArray("codes").get(0).getAsJsonObject().addProperty("code", "8-0:1.0.0");
        }
        Files.write(file, new Gson().toJson(orders).getBytes(StandardCharsets.UTF_8));
        BackendServer.start(dir);
    }

    @After public void stopBackend() {
        BackendServer.stop();
        ActiveOrderManager.INSTANCE.clearActiveOrder();
    }

    @Test
    public void radioReadingFindsTheOrdersMeterAndOpensItsProcess() throws Exception {
        MultiFunkActivity multi = startReading(RadioReceiver.waterMeter("DME", METER_NO, 923456, hex(KEY_HEX)));
        MultiFunkViewModel model = new ViewModelProvider(multi).get(MultiFunkViewModel.class);
        FunkMeterStatus found = entry(model, Integer.parseInt(METER_NO));
        assertEquals(Status.CLEARLY_FOUND, found.getStatus());
        assertEquals("A-2026-0003", found.getExistingOrder().getOrderNo());
        assertEquals(0xB4, found.getRssi());
        assertTrue(found.getMeter().getIsEncrypted());
        FunkMeterStatus unknown = entry(model, Integer.parseInt(UNKNOWN_NO));
        assertEquals(Status.NOT_FOUND, unknown.getStatus());
        assertNull(unknown.getExistingOrder());

        Order order = takeIntoOrder(multi, found);
        Device meter = order.getDevices().get(0);
        assertEquals(923.4, value(meter, "8-0:1.0.0"), 1e-9);   // 923.456 m³ decrypted from the telegram, to the code's 1 decimal
        assertNotNull(ImageDataService.getInstance().getUnique(order, DocumentType.OPTO_FUNK, METER_NO));
    }

    /** The order's meter encrypts in the extended link layer (AES-128 CTR) instead of the transport layer. */
    @Test
    public void radioReadingDecryptsATelegramEncryptedInTheExtendedLinkLayer() throws Exception {
        MultiFunkActivity multi = startReading(RadioReceiver.linkLayerEncryptedWaterMeter("DME", METER_NO, 923456, hex(KEY_HEX)));
        FunkMeterStatus found = entry(new ViewModelProvider(multi).get(MultiFunkViewModel.class), Integer.parseInt(METER_NO));
        assertTrue(found.getMeter().getIsEncrypted());
        assertEquals(923.4, value(takeIntoOrder(multi, found).getDevices().get(0), "8-0:1.0.0"), 1e-9);
    }

    /**
     * The user takes the meter's entry into its order ("In Auftrag übernehmen"); the orders screen gets the result and
     * the user opens the order, whose process starts. Returns the active order.
     */
    private Order takeIntoOrder(MultiFunkActivity multi, FunkMeterStatus found) {
        MultiFunkViewModel model = new ViewModelProvider(multi).get(MultiFunkViewModel.class);
        model.setMultiFunkSelectionDialog(found);                          // the user taps the meter's entry
        model.handleSelectedTelegram(multi, found.getExistingOrder());      // and "In Auftrag übernehmen"
        assertNull("no error dialog (decryption)", model.getInfoDialogOption());
        assertTrue(multi.isFinishing());
        close(multi);

        shadowOf(orders).receiveResult(multi.getIntent(), shadowOf(multi).getResultCode(), shadowOf(multi).getResultIntent());
        waitFor("the offer to open the order", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && AppDriver.visibleTextsOf(d).contains("Auftrag öffnen");
        });
        Activity pc = app.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(ProcessConfigurationActivityV2.class, pc.getClass());
        Order order = ActiveOrderManager.INSTANCE.getActiveOrder();
        assertEquals(5003, order.getId());
        return order;
    }

    /**
     * From the start to the radio reading: the paired receiver hears the order's meter (orderMeter, encrypted with
     * the key the order carries) and an unknown meter (encrypted with a key the app doesn't know); the orders screen's
     * radio button opens MultiFunkActivity, whose "Start" runs the reading until both meters are listed. The
     * activity's actions are those of its view model, called as its Compose UI calls them: while the reading runs,
     * its progress indicators (infinite animations) keep the main looper busy, and AppDriver.idle() or drawing frames
     * didn't return.
     */
    private MultiFunkActivity startReading(RadioReceiver.Meter orderMeter) throws IOException {
        orders = openOrdersWithMultiFunk();
        RadioReceiver receiver = new RadioReceiver(0xB4,
                orderMeter,
                RadioReceiver.waterMeter("DME", UNKNOWN_NO, 5000, hex("00112233445566778899AABBCCDDEEFF")));
        BluetoothSocket socket = OrdersSteps.pairedDevice("00:1A:7D:DA:86:80", "IZAR BlueRec 868");
        receiver.bluetoothConnected(shadowOf(socket).getInputStreamFeeder(), socket.getInputStream());

        orders.findViewById(R.id.fabMultiFunk).performClick();
        MultiFunkActivity multi = (MultiFunkActivity) app.follow();
        MultiFunkViewModel model = new ViewModelProvider(multi).get(MultiFunkViewModel.class);
        model.runMultiFunkSearch(multi);                                    // "Start"
        waitFor("both meters in the list", () -> model.getDeviceList().size() == 2);
        return multi;
    }

    /** Logs in, waits for orders and process configurations, turns the settings on and opens the orders screen anew. */
    private OrdersActivity openOrdersWithMultiFunk() {
        OrdersActivity first = OrdersSteps.openOrders(app);
        AppDriver.waitFor("the process configurations", () -> DBHelper.INSTANCE.localPcStoredCount() > 0);
        SettingsService.INSTANCE.getSettings().setCbUseMultiFunk(true);
        SettingsService.INSTANCE.getSettings().setExperimentalFeatures(true);
        first.startActivity(new Intent(first, OrdersActivity.class));
        OrdersActivity orders = (OrdersActivity) app.follow();
        assertEquals(View.VISIBLE, orders.findViewById(R.id.fabMultiFunk).getVisibility());
        return orders;
    }

    private static byte[] hex(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    private static FunkMeterStatus entry(MultiFunkViewModel model, int meterNumber) {
        for (FunkMeterStatus s : new ArrayList<>(model.getDeviceList())) if (s.getMeter().getMeterNumber() == meterNumber) return s;
        throw new AssertionError("meter " + meterNumber + " not in the list");
    }

    private static double value(Device device, String code) {
        for (Code c : device.getCodes()) if (c.getCode().equals(code)) return c.getValue() == null ? Double.NaN : c.getValue();
        throw new AssertionError("no code " + code + " at the device");
    }

    /**
     * Runs up to that many tasks of the main looper that are due (the app's hand-overs to the main thread), without
     * waiting for the looper to be idle (AppDriver.idle()), which it isn't while the reading's indicators run.
     */
    private static void run(int tasks) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < tasks && !looper.getNextScheduledTaskTime().isZero(); i++) looper.runOneTask();
    }

    private static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            run(100);
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** As when the activity goes on a device: its view models are cleared (the reading stops) and its window goes. */
    private static void close(MultiFunkActivity activity) {
        activity.getViewModelStore().clear();
        activity.getWindowManager().removeViewImmediate(activity.getWindow().getDecorView());
    }
}
