/*
 * Static helpers shared by the order tests. openOrders logs in, waits for the five orders and the
 * message dialogs, and makes sure the options menu exists so tests can pick menu items. seedData,
 * readJson and writeJson copy the backend's data files into a directory and rewrite pcs.json
 * through a caller's edit. pairedDevice sets up Robolectric's Bluetooth shadows with a single
 * bonded device and returns its socket.
 */
package de.norlerex.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.SearchManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import backend.BackendServer;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import de.norlerex.R;
import de.norlerex.dev.wfc.gui.activities.OrdersActivity;
import de.norlerex.dev.wfc.services.OrderService;
import de.norlerex.start.AppDriver;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

/** Steps the order tests share: reach the orders screen with the stand-in's orders. */
public class OrdersSteps {

    /** Logs in with the first PIN and waits until the stand-in's orders (3 own, 2 pool) are in the list. */
    static OrdersActivity openOrders(AppDriver app) {
        // Logs in with the fixed test user and the first PIN.
        Activity screen = app.loginAndUnlock("mmustermann", "Sommer2024!", "1234");
        // Up to three timed waits: tries counts 3, 2, 1, a timeout is swallowed while tries is
        // above 1, and the third timeout is rethrown.
        for (int tries = 3; ; tries--) {   // catalogs, then orders: slow when the machine is busy
            try {
                // Counts the unfiltered orders, so a filter left active does not change the
                // expected five.
                AppDriver.waitFor("the orders", () -> OrderService.getInstance().getOrderAdapter() != null
                        && OrderService.getInstance().getOrderAdapter().getUnfilteredOrders().size() == 5);
                break;
            } catch (AssertionError e) {
                if (tries == 1) throw e;
            }
        }
        // Waiting for the messages here means every caller starts with them already handled.
        waitForMessages();
        OrdersActivity orders = (OrdersActivity) screen;
        // the action bar builds its menu at its first frame, which Robolectric doesn't draw here
        if (orders.getMenu() == null) orders.onCreateOptionsMenu(new androidx.appcompat.view.menu.MenuBuilder(orders));
        return orders;
    }

    /**
     * The vendor's messages come after the orders, each in a dialog of its own: waiting for them keeps them from
     * coming after a dialog that the test opens and then takes for it.
     */
    static void waitForMessages() {
        // Waits until a dialog containing "Lade Nachrichten" has been shown and closed again; the
        // idle call then runs whatever the app posted after it.
        AppDriver.waitFor("the messages", () -> ShadowDialog.getShownDialogs().stream()
                .anyMatch(d -> !d.isShowing() && AppDriver.visibleTextsOf(d).contains("Lade Nachrichten")));
        AppDriver.idle();
    }


    /** Copies the backend stand-in's seed data (stubs/backend/data) into dir, its process configurations changed. */
    static Path seedData(Path dir, Consumer<JsonElement> changePcs) throws IOException {
        // listFiles gives null for a missing directory, which fails here. Files.copy without
        // options refuses an existing target, so dir must not already hold these files.
        for (File f : new File(BackendServer.DEFAULT_DATA_DIR).listFiles()) Files.copy(f.toPath(), dir.resolve(f.getName()));
        // changePcs edits the parsed tree in place, and that same tree is written back over the
        // copy.
        JsonElement pcs = readJson(dir.resolve("pcs.json"));
        changePcs.accept(pcs);
        writeJson(dir.resolve("pcs.json"), pcs);
        return dir;
    }

    static JsonElement readJson(Path file) throws IOException {
        return JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    static void writeJson(Path file, JsonElement json) throws IOException {
        // Gson without pretty printing writes compact JSON; the UTF-8 encoding matches the one
        // readJson uses.
        Files.write(file, new Gson().toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    /** A paired Bluetooth device; returns the RFCOMM socket the app will get for it (Robolectric has one for all). */
    static BluetoothSocket pairedDevice(String address, String name) throws IOException {
        // Grants the connect and scan permissions so the app's permission checks pass before it
        // touches the adapter.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        // The new device becomes the only bonded device the adapter reports.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }
}
