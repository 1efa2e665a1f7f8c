/*
 * Runs three end-to-end checks against a BackendServer that is started fresh for each test and
 * stopped after it. Each test opens the orders screen through OrdersSteps.openOrders, then builds
 * and binds a single order row by hand from the adapter that the OrderService singleton holds. One
 * test picks detail lines in DynamicViewSettingsDialog and reads the texts of the details dialog.
 * One moves a pool order into the user's own orders, first with the server refusing because
 * another user holds it, then with success. One sets an order colour, clears it, and reads it back
 * from the server's open orders.
 */
package de.norlerex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.FrameLayout;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import backend.BackendServer;
import com.daimajia.swipe.SwipeLayout;
import com.google.gson.JsonObject;
import de.norlerex.R;
import de.norlerex.dev.wfc.adapters.OrderAdapter;
import de.norlerex.dev.wfc.gui.activities.OrdersActivity;
import de.norlerex.dev.wfc.gui.dialogs.DynamicViewSettingsDialog;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.services.OrderDataService;
import de.norlerex.dev.wfc.services.OrderService;
import de.norlerex.start.AppDriver;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Order details, assuming a pool order, and the order colour. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailsTest {
    /**
     * A fresh backend for each test, stopped after it, keeps one test's server changes (added
     * orders, colours) from reaching the next test.
     */
    @Before public void startBackend() throws Exception { BackendServer.start(); }
    @After public void stopBackend() { BackendServer.stop(); }

    /**
     * The adapter is looked up on every call rather than cached, so each helper sees whichever
     * adapter OrderService holds at that moment.
     */
    private static OrderAdapter adapter() { return OrderService.getInstance().getOrderAdapter(); }

    /**
     * Gives the ids of the orders the current filter lets through, in list order. The pool and
     * assumed menu items change that filter, so tests compare this list with expected id lists.
     */
    private static List<Integer> listed() {
        return adapter().getFilteredOrders().stream().map(Order::getId).collect(Collectors.toList());
    }

    /** The order's row as the order list builds it. */
    private static SwipeLayout row(OrdersActivity orders, int id) {
        // indexOf gives -1 for an id the current filter hides, so the id must be listed before a
        // row is built for it.
        int position = listed().indexOf(id);
        // The row is created and bound outside any RecyclerView, with a throwaway FrameLayout as
        // its parent, so it works without the list being laid out. The cast below assumes the
        // adapter makes a NewOrderViewHolder for this view type.
        RecyclerView.ViewHolder holder = adapter().createViewHolder(new FrameLayout(orders), adapter().getItemViewType(position));
        adapter().bindViewHolder((de.norlerex.dev.wfc.gui.viewholders.NewOrderViewHolder) holder, position);
        // The row's root is a SwipeLayout: its surface view is the clickable front, and the star2
        // and magnifier2 buttons are found under it.
        return (SwipeLayout) holder.itemView;
    }

    /**
     * Depth-first walk that appends each TextView's text followed by a newline, so a label and its
     * value read as "label\nvalue\n". Hidden views are included, unlike OrdersTest.texts.
     */
    private static void texts(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * Gives null when the server lists no open order with this id for the user, so a caller's
     * get() on the result then fails with a NullPointerException.
     */
    private static JsonObject onStandIn(String user, int id) {
        return BackendServer.openOrders(user).stream().filter(o -> o.get("id").getAsInt() == id).findFirst().orElse(null);
    }

    @Test
    public void detailsOfAnOrderShowItsAddressAndDevices() {
        OrdersActivity orders = OrdersSteps.openOrders(new AppDriver());
        // the user picks the lines the details show (the consumer address and the devices)
        DynamicViewSettingsDialog choice = new DynamicViewSettingsDialog(orders);
        choice.show();
        ListView lines = choice.getListView();
        // Each settings row is built fresh with no convert view; ticking its footer checkbox
        // selects that line for the order details.
        for (int i = 0; i < lines.getAdapter().getCount(); i++) {
            View line = lines.getAdapter().getView(i, null, lines);
            String name = ((TextView) line.findViewById(R.id.tvName)).getText().toString();
            if (name.equals("Verbrauchsstelle:") || name.equals("Geräte:")) ((CompoundButton) line.findViewById(R.id.mcbFooter)).setChecked(true);
        }
        // Saving applies the ticked lines, which must happen before the details are opened so the
        // dialog contains them.
        choice.getRootView().findViewById(R.id.btnSave).performClick();

        // The latest dialog is remembered so the assertion can tell a newly opened details dialog
        // from one already there, such as the settings dialog.
        Dialog before = ShadowDialog.getLatestDialog();
        row(orders, 5001).getSurfaceView().performClick();
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue("the details open", details != before && details.isShowing());
        StringBuilder shown = new StringBuilder();
        // Collects every TextView in the dialog window in layout order, so the expected substrings
        // carry a newline between each label and its values.
        texts(details.getWindow().getDecorView(), shown);
        String text = shown.toString();
        assertTrue(text, text.contains("Verbrauchsstelle:\nHans Meier\n") && text.contains("Lindenstraße 12a") && text.contains("28195 Musterstadt"));
        // The second device line begins with " | ", which means its first field is empty.
        assertTrue(text, text.contains("Geräte:\n1ESY1160012345 | Drehstromzähler | eHZ\n | Drehstromzähler | eHZ"));
    }

    @Test
    public void poolOrderAssumedMovesIntoTheUsersOrdersUnlessTakenMeanwhile() {
        // Only this order's dates are changed before it goes into the pool, so the test doesn't
        // depend on the dates in the seed data.
        JsonObject ahead = onStandIn("mmustermann", 5005);   // its install date a week ahead, whatever day the test runs
        // Truncating to the hour removes every sub-hour part of the time. For example, a run at
        // 10:37:12 gives 10:00:00 seven days later, so the epoch-millisecond comparison at the end
        // is exact.
        Instant start = Instant.now().plus(7, ChronoUnit.DAYS).truncatedTo(ChronoUnit.HOURS);
        ahead.addProperty("startInstallDate", start.toString());
        ahead.addProperty("endInstallDate", start.plus(1, ChronoUnit.HOURS).toString());
        // The changed order goes into pool 1001 before the screen opens, so the first download
        // already shows it as a pool order.
        BackendServer.addPoolOrder(1001, ahead);
        OrdersActivity orders = OrdersSteps.openOrders(new AppDriver());
        try {
            // The pool filter leaves only the two pool orders in the list.
            orders.onOptionsItemSelected(orders.getMenu().findItem(R.id.menuPool));
            assertEquals(List.of(5004, 5005), listed());
            JsonObject pool = onStandIn("mmustermann", 5005);
            // The server's copy carries fromPool=true while the order sits in the pool.
            assertEquals(true, pool.get("fromPool").getAsBoolean());

            // a colleague took it meanwhile: the server's reason is shown and the order stays in the pool
            BackendServer.addOrder("ebeispiel", pool);
            // The magnifier button on the row asks the server to assign the order to this user;
            // the server answers asynchronously.
            row(orders, 5005).findViewById(R.id.magnifier2).performClick();
            // Polls until the newest dialog's visible texts, joined by newlines, contain both the
            // refusal heading and the server's reason.
            AppDriver.waitFor("the refusal", () -> String.join("\n", AppDriver.visibleTextsOf(ShadowDialog.getLatestDialog()))
                    .contains("Auftrag P-2026-0102 konnte nicht zugewiesen werden.\n\nAuftrag ist bereits einem anderen Benutzer zugewiesen."));
            // After the refusal the pool list is unchanged.
            assertEquals(List.of(5004, 5005), listed());

            // back in the pool: its date is ahead, so it is assumed at once, without asking for dates
            BackendServer.addPoolOrder(1001, pool);
            // The same request again, now that the order is back in the pool.
            row(orders, 5005).findViewById(R.id.magnifier2).performClick();
            // Succeeds once the order leaves the pool view and only 5004 remains.
            AppDriver.waitFor("the order to leave the pool", () -> listed().equals(List.of(5004)));
            // The server now has the order among the user's own open orders, with fromPool false.
            assertEquals(false, onStandIn("mmustermann", 5005).get("fromPool").getAsBoolean());
            // The assumed filter shows the user's taken-over orders, which should now include
            // 5005.
            orders.onOptionsItemSelected(orders.getMenu().findItem(R.id.menuAssumed));
            assertTrue(listed().toString(), listed().contains(5005));
            // its fixed dates were sent and kept as they are
            assertEquals(start.toEpochMilli(), OrderDataService.INSTANCE.getOrderByOrderId(5005).getStartInstallDate().getTimeInMillis());
        } finally {
            // Always switches back to the all-orders filter, even when an assertion above fails.
            orders.onOptionsItemSelected(orders.getMenu().findItem(R.id.menuAll));
        }
    }

    @Test
    public void colourPickedForAnOrderIsHeldByTheServer() {
        OrdersActivity orders = OrdersSteps.openOrders(new AppDriver());
        // The star button on the row opens the colour picker dialog.
        row(orders, 5001).findViewById(R.id.star2).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        CardView card = picker.findViewById(R.id.picker_2);
        // Masking with 0xFFFFFF drops the alpha byte, and %06X pads to six upper-case hex digits.
        // For example, 0xFF1E88E5 gives "#1E88E5", the form the server stores.
        String expected = String.format("#%06X", card.getCardBackgroundColor().getDefaultColor() & 0xFFFFFF);
        card.performClick();
        // The colour reaches the server asynchronously, so the test waits for the property to
        // appear before comparing it.
        AppDriver.waitFor("the colour on the server", () -> onStandIn("mmustermann", 5001).has("color"));
        assertEquals(expected, onStandIn("mmustermann", 5001).get("color").getAsString());

        // the primary-dark card means "no colour": the server drops it
        row(orders, 5001).findViewById(R.id.star2).performClick();
        // The ninth card is the "no colour" choice; the test waits until the server's order no
        // longer has the property at all.
        ShadowDialog.getLatestDialog().findViewById(R.id.picker_9).performClick();
        AppDriver.waitFor("the colour to be removed", () -> !onStandIn("mmustermann", 5001).has("color"));
    }
}
