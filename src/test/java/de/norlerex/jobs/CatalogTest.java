/*
 * Checks the app's catalog handling against the backend server. The first start stores every
 * catalog as one row per type. A second fetch updates those same rows. A process step's dropdown
 * offers only the reasons that fit the order. openOrders drives the app from launch through login
 * and first PIN to a loaded orders screen, and other tests reuse it; offered opens an order's
 * negative process case and reads its spinner.
 */
package de.norlerex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;
import backend.BackendServer;
import de.norlerex.dev.wfc.enums.CatalogType;
import de.norlerex.dev.wfc.gui.activities.OrdersActivity;
import de.norlerex.dev.wfc.intents.NoBackStackIntent;
import de.norlerex.dev.wfc.interfaces.callbacks.RequestCallback;
import de.norlerex.dev.wfc.model.Catalog;
import de.norlerex.dev.wfc.model.persistance.CatalogData;
import de.norlerex.dev.wfc.processconfig.manager.DBHelper;
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2;
import de.norlerex.dev.wfc.services.CatalogDataService;
import de.norlerex.dev.wfc.services.CatalogService;
import de.norlerex.dev.wfc.services.DatabaseService;
import de.norlerex.dev.wfc.services.LoginService;
import de.norlerex.dev.wfc.services.OrderDataService;
import de.norlerex.start.AppDriver;
import io.objectbox.Box;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The catalogs of the backend, stored per type and offered by a dropdown step. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    private final AppDriver app = new AppDriver();

    @Before public void startBackend() throws Exception { BackendServer.start(); }
    @After public void stopBackend() { BackendServer.stop(); }

    /**
     * From the start: login, first PIN (as PinActivity does after a first PIN: saveLogin, then the orders screen with
     * caller=pin) and the orders loaded from the backend.
     */
    static OrdersActivity openOrders(AppDriver app) {
        app.launch();
        Activity pin = app.login("mmustermann", "Sommer2024!");
        LoginService.getInstance().saveLogin("1234", pin);
        Intent intent = new NoBackStackIntent(pin, OrdersActivity.class);
        intent.putExtra("caller", "pin");
        pin.startActivity(intent);
        // follow() is polled until the foreground activity is the orders screen, so the cast at
        // the end of this method holds.
        AppDriver.waitFor("the orders screen", () -> app.follow() instanceof OrdersActivity);
        // Order 5001 appearing in the local data is taken as the sign that the download has
        // arrived.
        AppDriver.waitFor("the orders to load", () -> OrderDataService.INSTANCE.getOrderByOrderId(5001) != null);
        return (OrdersActivity) app.current();
    }

    @Test
    public void catalogsAreStoredPerTypeUpdatedOnAgainAndOfferedByADropdownStep() {
        OrdersActivity orders = openOrders(app);   // the first start fetches the catalogs before the orders
        Box<CatalogData> box = DatabaseService.INSTANCE.getBoxStore().boxFor(CatalogData.class);
        List<CatalogData> first = box.getAll();
        assertEquals(9, first.size());   // the stand-in's nine catalogs, one row each
        Catalog reasons = find(CatalogDataService.getInstance().getCatalogs(), CatalogType.INSTALL_REASON);
        assertEquals("Montagegrund", reasons.getName());
        assertEquals(3, reasons.getElements().size());
        assertEquals("Montagegrund", CatalogService.getInstance().getCatalogByType(CatalogType.INSTALL_REASON).getName());

        // Holds null until a callback runs, then true or false, so the wait can tell "not answered
        // yet" apart from a failed fetch.
        AtomicReference<Boolean> fetched = new AtomicReference<>();
        CatalogService.getInstance().requestCatalogs(new RequestCallback() {   // as the settings' "request catalogs"
            @Override public void onRequestSuccesful() { fetched.set(true); }
            @Override public void onRequestFailed() { fetched.set(false); }
        });
        AppDriver.waitFor("the second fetch", () -> fetched.get() != null);
        assertTrue(fetched.get());
        List<CatalogData> second = box.getAll();
        // Equal id lists, in the same order, show that the fetch rewrote the existing nine rows
        // instead of adding new ones.
        assertEquals(ids(first), ids(second));   // the same rows, updated
        // Only the first row's created value is compared; >= lets both fetches fall on the same
        // clock tick.
        assertTrue(second.get(0).getCreated() >= first.get(0).getCreated());

        // the order's "not done" case starts with a dropdown of install reasons (Catalog.3); order 5001 (electricity,
        // meter change) is offered every reason, "Kundenwunsch" only being for that branch and order type
        assertEquals(List.of("Bitte Auswählen", "Turnuswechsel", "Defekt", "Kundenwunsch"), offered(orders, 5001));
        // order 5003 (water) is not offered "Kundenwunsch"
        assertEquals(List.of("Bitte Auswählen", "Turnuswechsel", "Defekt"), offered(orders, 5003));
    }

    /** Opens the order's negative case and returns what its dropdown step offers. */
    private List<String> offered(Activity orders, int orderId) {
        // The process screen is started only once DBHelper returns a process configuration for the
        // order.
        AppDriver.waitFor("the PC of order " + orderId, () -> DBHelper.INSTANCE.getPcForOrder(OrderDataService.INSTANCE.getOrderByOrderId(orderId)) != null);
        Intent intent = new Intent(orders, ProcessConfigurationActivityV2.class);
        intent.putExtra("orderId", orderId);
        // positive=false selects the order's "not done" case, whose first step holds the reason
        // dropdown.
        intent.putExtra("positive", false);
        orders.startActivity(intent);
        Activity process = app.follow();
        assertEquals(ProcessConfigurationActivityV2.class, process.getClass());
        Spinner spinner = process.findViewById(de.norlerex.R.id.spinner);
        List<String> entries = new ArrayList<>();
        // Every adapter item, including the leading placeholder, is turned into its toString text,
        // so the list compared is what the spinner shows.
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) entries.add(spinner.getAdapter().getItem(i).toString());
        return entries;
    }

    private static Catalog find(List<Catalog> catalogs, CatalogType type) {
        for (Catalog catalog : catalogs) if (catalog.getType() == type) return catalog;
        // A missing type fails the test with the whole catalog list in the message instead of
        // returning null.
        throw new AssertionError("no catalog of type " + type + " in " + catalogs);
    }

    private static List<Long> ids(List<CatalogData> rows) {
        List<Long> ids = new ArrayList<>();
        for (CatalogData row : rows) ids.add(row.getId());
        return ids;
    }
}
