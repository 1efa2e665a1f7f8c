package de.norlerex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import com.google.gson.Gson;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import backend.BackendServer;
import de.norlerex.R;
import de.norlerex.dev.wfc.gui.activities.OrdersActivity;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.processconfig.manager.DBHelper;
import de.norlerex.dev.wfc.processconfig.manager.ProzKonManager;
import de.norlerex.dev.wfc.processconfig.ui.ProcessConfigurationActivityV2;
import de.norlerex.dev.wfc.services.OrderDataService;
import de.norlerex.start.AppDriver;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J9: an order is worked through the steps of its process configuration, finished or cancelled. */
@RunWith(RobolectricTestRunner.class)
public class ProcessTest {
    private final AppDriver app = new AppDriver();

    @Before public void startBackend() throws Exception { BackendServer.start(); }
    @After public void stopBackend() { BackendServer.stop(); }

    /** From the start: a second order's process is cancelled and comes back unchanged; an order is worked through and finished. */
    @Test
    public void orderIsWorkedThroughItsStepsCancelledOrFinished() {
        Activity orders = openOrders(app);

        String unchanged = new Gson().toJson(OrderDataService.INSTANCE.getOrderByOrderId(5003));
        Activity cancelled = startProcess(orders, 5003);
        next(cancelled);
        editTexts(cancelled).get(2).setText("wird verworfen");
        next(cancelled);
        ((ProcessConfigurationActivityV2) cancelled).cancel(true);        // the cancel dialog's "reset data"
        settle();
        assertTrue(cancelled.isFinishing());
        assertEquals(unchanged, new Gson().toJson(OrderDataService.INSTANCE.getOrderByOrderId(5003)));

        Activity pc = startProcess(orders, 5001);
        next(pc);                                                         // order step
        editTexts(pc).get(2).setText("Altzähler ausgebaut");              // loop: device 1 (Ausbau), remark
        next(pc);
        editTexts(pc).get(0).setText("1ESY9990000001");                  // loop: device 2 (Einbau), device number
        next(pc);
        clickText(pc, "Zähler gewechselt");                               // selection step
        settle();
        editTexts(pc).get(0).setText("Zähler gewechselt, alles in Ordnung");
        next(pc);
        assertTrue("process finished", pc.isFinishing());

        Order done = OrderDataService.INSTANCE.getDoneOrders().stream().filter(o -> o.getId() == 5001).findFirst().orElse(null);
        assertNotNull("order 5001 is done", done);
        assertEquals("Altzähler ausgebaut", done.getDevices().get(0).getRemark());
        assertEquals("1ESY9990000001", done.getDevices().get(1).getNo());
        assertEquals("Zähler gewechselt, alles in Ordnung", done.getRemarkFromTechnician());
        assertTrue(OrderDataService.INSTANCE.getDoneOrders().stream().noneMatch(o -> o.getId() == 5003));
    }

    /** Starts the order's positive case as the order row's check button does. */
    private Activity startProcess(Activity orders, int orderId) {
        Order order = OrderDataService.INSTANCE.getOrderByOrderId(orderId);
        assertNull(ProzKonManager.INSTANCE.startProcessOrError(orders, order, true));
        Activity pc = app.follow();
        assertEquals(ProcessConfigurationActivityV2.class, pc.getClass());
        return pc;
    }

    static void clickText(Activity pc, String text) {
        List<View> found = new ArrayList<>();
        pc.findViewById(R.id.llContainer).findViewsWithText((ArrayList<View>) found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** Logs in and opens the orders as the PIN screen does after the first PIN; waits for orders and process configurations. */
    static Activity openOrders(AppDriver app) {
        Activity orders = app.loginAndUnlock("mmustermann", "Sommer2024!", "1234");
        assertEquals(OrdersActivity.class, orders.getClass());
        de.norlerex.dev.wfc.services.OrderService.getInstance().requestOrders(orders, new android.app.ProgressDialog(orders));
        AppDriver.waitFor("orders and process configurations", () ->
                OrderDataService.INSTANCE.getOrderByOrderId(5001) != null && OrderDataService.INSTANCE.getOrderByOrderId(5003) != null && DBHelper.INSTANCE.localPcStoredCount() > 0);
        return orders;
    }

    /** Taps "next" as a user does (after the button's click guard) and lets the step change animate. */
    static void next(Activity pc) {
        sleep(300);
        pc.findViewById(R.id.next_button).performClick();
        settle();
    }

    static void settle() {
        for (int i = 0; i < 3; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static void sleep(long ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { throw new AssertionError(e); }
    }

    static List<EditText> editTexts(Activity pc) {
        List<EditText> out = new ArrayList<>();
        collect(pc.findViewById(R.id.llContainer), out);
        return out;
    }

    private static void collect(View v, List<EditText> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
