package de.norlerex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;
import backend.BackendServer;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import de.norlerex.R;
import de.norlerex.dev.wfc.adapters.OrderAdapter;
import de.norlerex.dev.wfc.gui.activities.OrdersActivity;
import de.norlerex.dev.wfc.gui.viewholders.NewOrderViewHolder;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.processconfig.manager.DBHelper;
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2;
import de.norlerex.dev.wfc.services.OrderDataService;
import de.norlerex.dev.wfc.services.OrderService;
import de.norlerex.dev.wfc.services.SettingsService;
import de.norlerex.start.AppDriver;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** An order is worked through the steps of its process configuration and finished; another is cancelled. */
@RunWith(RobolectricTestRunner.class)
public class ProcessTest {
    /** A gas unblocking order (Gas / Entsperrung in pcs.json): its device number is required, and the meter's is empty. */
    static final int UNBLOCKING = 5011;

    private final AppDriver app = new AppDriver();

    @Before
    public void startBackend() throws Exception {
        BackendServer.start();
        BackendServer.addOrder("mmustermann", JsonParser.parseString("{\"id\":5011,\"no\":\"A-2026-0011\",\"type\":13,\"branch\":2,"
                + "\"startInstallDate\":\"2026-12-17T09:00:00Z\",\"endInstallDate\":\"2026-12-17T10:00:00Z\",\"fromPool\":false,"
                + "\"isFixedInstallDate\":false,\"addresses\":[],\"devices\":[{\"id\":51,\"no\":\"\",\"category\":\"Gaszähler G4\","
                + "\"catId\":3,\"option\":\"Einbau\",\"location\":\"\",\"codes\":[]}]}").getAsJsonObject());
    }

    @After public void stopBackend() { BackendServer.stop(); }

    /**
     * From the start: a second order's process is cancelled with "reset data" and comes back unchanged; the unblocking
     * order is worked through (its empty required device number keeps the user on the step with its message, back goes
     * back); the device is turned while the summary shows: the recreated screen drops it and sends the user to the
     * orders, the order is started again with its values kept and the summary confirmed, and the order is done
     * locally with the values entered and uploaded.
     */
    @Test
    public void orderIsWorkedThroughItsStepsAndFinishedWhileACancelledOneComesBackUnchanged() {
        OrdersActivity orders = openOrders(app);
        SettingsService.INSTANCE.getSettings().setShowOrderSummary(true);   // the user's setting "order summary"

        String unchanged = new Gson().toJson(OrderDataService.INSTANCE.getOrderByOrderId(5003));
        Activity cancelled = startProcess(app, orders, 5003);
        next(cancelled);                                                  // order step -> first device
        field(cancelled, "Bemerkung").setText("wird verworfen");
        next(cancelled);                                                  // written into the order
        MenuBuilder menu = new MenuBuilder(cancelled);
        cancelled.onCreateOptionsMenu(menu);
        cancelled.onOptionsItemSelected(menu.findItem(R.id.cancel));
        AppDriver.idle();
        app.answer(DialogInterface.BUTTON_POSITIVE);                      // cancel the process?
        app.answer(DialogInterface.BUTTON_POSITIVE);                      // "Daten zurücksetzen"
        assertTrue(cancelled.isFinishing());
        assertEquals(unchanged, new Gson().toJson(OrderDataService.INSTANCE.getOrderByOrderId(5003)));

        Activity pc = startProcess(app, orders, UNBLOCKING);
        assertEquals("Auftrag", headline(pc));
        field(pc, "Bemerkung").setText("Gas wieder freigegeben");
        next(pc);
        assertEquals("Gerät", headline(pc));
        next(pc);                                                         // device number left empty
        assertEquals("the required field keeps the user on the step", "Gerät", headline(pc));
        assertEquals("Bitte die Gerätenummer eintragen", String.valueOf(field(pc, "Gerätenummer").getError()));
        Dialog message = ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.visibleTextsOf(message).toString(), AppDriver.visibleTextsOf(message).contains(pc.getString(R.string.validation)));
        app.answer(DialogInterface.BUTTON_POSITIVE);

        back(pc);
        assertEquals("Auftrag", headline(pc));
        assertEquals("Gas wieder freigegeben", field(pc, "Bemerkung").getText().toString());
        next(pc);
        field(pc, "Gerätenummer").setText("G4-0077001");
        field(pc, "Einbauort").setText("Keller");
        next(pc);
        assertEquals("Abschluss", headline(pc));
        sleep(300);                                                       // past the buttons' click guard
        clickText(pc, "Gas freigegeben");                                 // a choice without further steps finishes
        settle();
        Dialog summary = ShadowDialog.getLatestDialog();
        assertTrue(AppDriver.visibleTextsOf(summary).toString(), AppDriver.visibleTextsOf(summary).contains("für A-2026-0011\n"));

        app.recreate();                                                   // the device is turned
        settle();
        assertTrue("no summary on the recreated screen", ShadowDialog.getShownDialogs().stream()
                .noneMatch(d -> d.isShowing() && AppDriver.visibleTextsOf(d).contains("für A-2026-0011\n")));
        Dialog note = ShadowDialog.getLatestDialog();                     // "the app was ended": its button leads to the orders
        AppDriver.waitFor("the note's button", () -> AppDriver.visibleTextsOf(note).contains("OK"));
        ArrayList<View> ok = new ArrayList<>();
        note.getWindow().getDecorView().findViewsWithText(ok, "OK", View.FIND_VIEWS_WITH_TEXT);
        ok.get(0).performClick();
        Activity again = startProcess(app, (OrdersActivity) app.follow(), UNBLOCKING);
        next(again);
        next(again);                                                      // the values entered were kept
        assertEquals("Abschluss", headline(again));
        sleep(300);
        clickText(again, "Gas freigegeben");
        settle();
        app.answer(DialogInterface.BUTTON_POSITIVE);                      // "Abschließen"
        assertTrue("process finished", again.isFinishing());
        assertEquals("the validation message came once", 1, ShadowDialog.getShownDialogs().stream()
                .filter(d -> AppDriver.visibleTextsOf(d).contains(pc.getString(R.string.validation))).count());

        Order done = OrderDataService.INSTANCE.getDoneOrders().stream().filter(o -> o.getId() == UNBLOCKING).findFirst().orElse(null);
        assertNotNull("the order is done", done);
        assertEquals("Gas wieder freigegeben", done.getRemarkFromTechnician());
        assertEquals("G4-0077001", done.getDevices().get(0).getNo());
        assertEquals("Keller", done.getDevices().get(0).getLocation());
        assertFalse(OrderDataService.INSTANCE.getDoneOrders().stream().anyMatch(o -> o.getId() == 5003));
        AppDriver.waitFor("the upload", () -> BackendServer.uploadedOrder(UNBLOCKING) != null);
        JsonObject uploaded = BackendServer.uploadedOrder(UNBLOCKING);
        assertEquals("Gas wieder freigegeben", uploaded.get("remarkFromTechnician").getAsString());
        JsonArray devices = uploaded.getAsJsonArray("devices");
        assertEquals("G4-0077001", devices.get(0).getAsJsonObject().get("no").getAsString());
    }

    /** Logs in, waits for the orders (with the unblocking order) and the process configurations. */
    static OrdersActivity openOrders(AppDriver app) {
        Activity orders = app.loginAndUnlock("mmustermann", "Sommer2024!", "1234");
        assertEquals(OrdersActivity.class, orders.getClass());
        for (int tries = 3; ; tries--) {   // catalogs, orders and configurations: slow when the machine is busy
            try {
                AppDriver.waitFor("orders and process configurations", () -> OrderService.getInstance().getOrderAdapter() != null
                        && OrderService.getInstance().getOrderAdapter().getUnfilteredOrders().size() == 6
                        && DBHelper.INSTANCE.localPcStoredCount() > 0);
                break;
            } catch (AssertionError e) {
                if (tries == 1) throw e;
            }
        }
        return (OrdersActivity) orders;
    }

    /** Taps the check button of the order's row in the list (the positive case), as a user starts an order. */
    static Activity startProcess(AppDriver app, OrdersActivity orders, int orderId) {
        OrderAdapter adapter = OrderService.getInstance().getOrderAdapter();
        int position = -1;
        for (int i = 0; i < adapter.getFilteredOrders().size(); i++) {
            if (adapter.getFilteredOrders().get(i).getId() == orderId) position = i;
        }
        RecyclerView.ViewHolder row = adapter.createViewHolder(new FrameLayout(orders), adapter.getItemViewType(position));
        adapter.bindViewHolder((NewOrderViewHolder) row, position);
        row.itemView.findViewById(R.id.magnifier2).performClick();
        Activity pc = app.follow();
        assertEquals(ProcessConfigurationActivityV2.class, pc.getClass());
        settle();
        return pc;
    }

    static String headline(Activity pc) {
        return ((TextView) pc.findViewById(R.id.tv_description)).getText().toString();
    }

    /** The input of the step's edit-text component with this label. */
    static EditText field(Activity pc, String label) {
        EditText found = field(pc.findViewById(R.id.llContainer), label);
        assertNotNull("field " + label, found);
        return found;
    }

    private static EditText field(View v, String label) {
        if (!(v instanceof ViewGroup)) return null;
        ViewGroup g = (ViewGroup) v;
        for (int i = 0; i < g.getChildCount(); i++) {
            EditText inChild = field(g.getChildAt(i), label);
            if (inChild != null) return inChild;
        }
        TextView tvLabel = g.findViewById(R.id.tv_label);
        View input = g.findViewById(R.id.et1);
        return tvLabel != null && label.contentEquals(tvLabel.getText()) && input instanceof EditText ? (EditText) input : null;
    }

    static void clickText(Activity pc, String text) {
        ArrayList<View> found = new ArrayList<>();
        pc.findViewById(R.id.llContainer).findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Taps "next" as a user does (after the buttons' click guard) and lets the step change animate. */
    static void next(Activity pc) {
        sleep(300);
        pc.findViewById(R.id.next_button).performClick();
        settle();
    }

    static void back(Activity pc) {
        sleep(300);
        pc.findViewById(R.id.previous_button).performClick();
        settle();
    }

    static void settle() {
        for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
}
