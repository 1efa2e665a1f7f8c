/*
 * Robolectric tests that log in against the backend server, wait until the order adapter holds the
 * five orders, then drive the orders screen's menu dialogs for filter, sort and grouping. Each
 * check reads back through the OrderService singleton's adapters, not through the views: the
 * filtered order numbers, the grouping adapter's rows, or the choice stored in
 * SharedPrefsSettings. Every test starts its own backend and stops it afterwards, and open must
 * run first because it sets the orders field that menu and the settings reads use.
 */
package de.norlerex.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import backend.BackendServer;
import de.norlerex.R;
import de.norlerex.dev.wfc.adapters.GroupingAdapter;
import de.norlerex.dev.wfc.adapters.OrderAdapter;
import de.norlerex.dev.wfc.enums.ComparatorType;
import de.norlerex.dev.wfc.gui.activities.OrdersActivity;
import de.norlerex.dev.wfc.gui.other.grouping.GroupingViewHolder;
import de.norlerex.dev.wfc.managers.SharedPrefsSettings;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.model.OrderType;
import de.norlerex.dev.wfc.model.grouping.GroupingMethod;
import de.norlerex.dev.wfc.services.OrderService;
import de.norlerex.start.AppDriver;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Filter, sort and group the stand-in's orders (A-…-0001..0003 own, P-…-0101/0102 pool) through the menu's dialogs. */
@RunWith(RobolectricTestRunner.class)
public class OrderViewsTest {
    /**
     * A fresh driver for each test holds the activities it started and the current one.
     */
    private final AppDriver app = new AppDriver();
    private OrdersActivity orders;

    @Before public void open() throws Exception {
        BackendServer.start();
        Activity screen = app.loginAndUnlock("mmustermann", "Sommer2024!", "1234");
        assertEquals(OrdersActivity.class, screen.getClass());
        // adapter() can be null until the service builds it, so the null check must come before
        // getItemCount.
        AppDriver.waitFor("the orders", () -> adapter() != null && adapter().getItemCount() == 5);
        OrdersSteps.waitForMessages();
        // Assigned only after the waits, so every test starts on a fully loaded list.
        orders = (OrdersActivity) screen;
    }
    @After public void stopBackend() { BackendServer.stop(); }

    /**
     * Read anew on each call rather than cached, since the service's adapter is null until the
     * orders arrive.
     */
    private static OrderAdapter adapter() { return OrderService.getInstance().getOrderAdapter(); }

    /** The order numbers of the list, in its order. */
    private static List<String> numbers() {
        // Reads getFilteredOrders, so the result reflects the active filter and sort in display
        // order.
        List<String> nos = new ArrayList<>();
        for (Order o : adapter().getFilteredOrders()) nos.add(o.getNo());
        return nos;
    }

    /**
     * Only valid for items that open a dialog; otherwise the latest dialog is an older one.
     */
    private Dialog menu(int item) {
        shadowOf(orders).clickMenuItem(item);
        AppDriver.idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Casts to the androidx AlertDialog, so any other dialog type throws ClassCastException;
     * idling lets the list update before it is read.
     */
    private void apply(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();
    }

    @Test
    public void filtersByZipCodeAndByOrderTypeLeaveJustTheMatchingOrders() {
        Dialog filter = menu(R.id.action_filter);
        ((EditText) filter.findViewById(R.id.editText_filter_zip_code_0)).setText("28195");
        ((EditText) filter.findViewById(R.id.editText_filter_zip_code_1)).setText("28195");
        // The filter dialog uses its own apply button instead of the dialog's positive button.
        filter.findViewById(R.id.button_apply_filter).performClick();
        AppDriver.idle();
        assertEquals(Arrays.asList("A-2026-0001", "A-2026-0002"), numbers());

        // the dialog opens with the zip codes of the active filter; emptied, the order type narrows instead
        filter = menu(R.id.action_filter);
        EditText zip0 = filter.findViewById(R.id.editText_filter_zip_code_0);
        assertEquals("28195", zip0.getText().toString());
        zip0.setText("");
        ((EditText) filter.findViewById(R.id.editText_filter_zip_code_1)).setText("");
        Spinner types = filter.findViewById(R.id.spinner_type);
        // Picks the entry whose OrderType id is 10; if several match, the last wins; if none does,
        // the old selection stays and the assertion below fails.
        for (int i = 0; i < types.getCount(); i++) if (((OrderType) types.getItemAtPosition(i)).getId() == 10) types.setSelection(i);
        // A filter already exists, so the reopened dialog applies through its update button.
        filter.findViewById(R.id.button_update_filters).performClick();
        AppDriver.idle();
        assertEquals(Arrays.asList("A-2026-0001", "A-2026-0003"), numbers());
    }

    @Test
    public void sortByStreetAndByDateReorderTheList() {
        // Before any sort the list runs by order number, own orders before pool ones.
        assertEquals(Arrays.asList("A-2026-0001", "A-2026-0002", "A-2026-0003", "P-2026-0101", "P-2026-0102"), numbers());

        Dialog sort = menu(R.id.action_sort);
        ((RadioGroup) sort.findViewById(R.id.radioGroup_sort)).check(R.id.radioButton_sort_street_asc);
        apply(sort);
        // Am Markt, Bahnhofstraße, Feldweg, Kirchplatz, Lindenstraße
        assertEquals(Arrays.asList("A-2026-0002", "A-2026-0003", "P-2026-0101", "P-2026-0102", "A-2026-0001"), numbers());

        sort = menu(R.id.action_sort);
        ((RadioGroup) sort.findViewById(R.id.radioGroup_sort)).check(R.id.radioButton_sort_date_desc);
        apply(sort);
        // Descending date puts the pool orders first and 0001 last.
        assertEquals(Arrays.asList("P-2026-0102", "P-2026-0101", "A-2026-0003", "A-2026-0002", "A-2026-0001"), numbers());
        // the choice is kept for the next start
        assertEquals(ComparatorType.DATE_DESC, SharedPrefsSettings.INSTANCE.getSelectedSortOrDefault(orders, ComparatorType.DATE_ASC));
    }

    @Test
    public void groupingByDistrictShowsTheDistrictsWithTheirCounts() {
        Dialog grouping = menu(R.id.action_grouping);
        ((RadioGroup) grouping.findViewById(R.id.radioGroup_grouping_selection)).check(R.id.radioButton_grouping_region);
        apply(grouping);

        // the grouping tab's rows (GroupingViewHolder): reading district and count; 0001 → 12, 0002 → 07, the others none
        GroupingAdapter groups = OrderService.getInstance().getGroupingAdapter();
        // A detached RecyclerView with a layout manager serves only as the inflation parent; rows
        // are created and bound directly, so no visible tab or layout pass is needed.
        RecyclerView parent = new RecyclerView(orders);
        parent.setLayoutManager(new LinearLayoutManager(orders));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < groups.getItemCount(); i++) {
            RecyclerView.ViewHolder row = groups.createViewHolder(parent, 0);
            groups.bindViewHolder((GroupingViewHolder) row, i);
            rows.add(((TextView) row.itemView.findViewById(R.id.grouping_element_title)).getText()
                    + "=" + ((TextView) row.itemView.findViewById(R.id.grouping_element_count)).getText());
        }
        // The three orders without a district form one group with an empty title and count 3,
        // listed before 07 and 12.
        assertEquals(Arrays.asList("=3", "07=1", "12=1"), rows);
        // The default passed differs from REGION, so equality proves the choice was stored.
        assertEquals(GroupingMethod.REGION, SharedPrefsSettings.INSTANCE.getSelectedGroupOrDefault(orders, GroupingMethod.CITY_STREET_NR));
    }

    @Test
    public void rotatingTheOrdersScreenLeavesNoCallbacksOfItsOldPages() {
        // Taking the baseline after one recreate compares like with like: a full set of pages
        // before and after.
        app.recreate();   // from here on all four pages are up (at the first start some come up later)
        // Reflection reads private lists, so these field names must match the adapters' own; the
        // sizes stay equal only if the destroyed pages unregistered their callbacks.
        int selection = ReflectionHelpers.<List<?>>getField(adapter(), "orderSelectionCallbacks").size();
        int done = ReflectionHelpers.<List<?>>getField(OrderService.getInstance().getDoneOrderAdapter(), "orderDataSetChangedCallbacks").size();
        app.recreate();
        assertEquals(selection, ReflectionHelpers.<List<?>>getField(adapter(), "orderSelectionCallbacks").size());
        assertEquals(done, ReflectionHelpers.<List<?>>getField(OrderService.getInstance().getDoneOrderAdapter(), "orderDataSetChangedCallbacks").size());
    }
}
