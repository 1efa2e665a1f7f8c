/*
 * Logs into the app against a BackendServer started for each test and checks the orders tab. The
 * first test turns on the order number in the row header, makes the window visible so the pager
 * builds the orders tab, and reads each row's visible texts by binding NewOrderViewHolder rows by
 * hand. It then adds an order on the server and simulates pulls, moving OrderService's lastSync
 * back by reflection to show a pull that is refused as too soon and one that downloads. A second
 * user with no orders must see the no-orders message, with no error and no download progress left
 * showing.
 */
package de.norlerex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import backend.BackendServer;
import com.google.gson.JsonObject;
import de.norlerex.R;
import de.norlerex.dev.wfc.adapters.OrderAdapter;
import de.norlerex.dev.wfc.gui.activities.OrdersActivity;
import de.norlerex.dev.wfc.gui.dialogs.DynamicViewSettingsDialog;
import de.norlerex.dev.wfc.gui.fragments.OrdersFragment;
import de.norlerex.dev.wfc.gui.listeners.other.OrderOnRefreshListener;
import de.norlerex.dev.wfc.gui.viewholders.NewOrderViewHolder;
import de.norlerex.dev.wfc.gui.viewholders.OrderViewHelper;
import de.norlerex.dev.wfc.services.OrderService;
import de.norlerex.start.AppDriver;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** After login and PIN the orders tab lists the user's orders; a pull on the list fetches again; no orders is no error. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {
    @Before public void startBackend() throws Exception { BackendServer.start(); }
    @After public void stopBackend() { BackendServer.stop(); }

    private static OrderAdapter adapter() { return OrderService.getInstance().getOrderAdapter(); }

    /** The orders tab's list: the pager adds its pages at its first layout, at a frame of the showing window. */
    private static RecyclerView ordersList(OrdersActivity orders) {
        View window = orders.getWindow().getDecorView();
        if (window.getWindowToken() == null) {   // not shown yet: shown as ActivityController.visible() does
            // Mirrors what ActivityController.visible() does: the private mDecor field is set and
            // makeVisible is called through reflection, which gives the window a token.
            ReflectionHelpers.setField(Activity.class, orders, "mDecor", window);
            ReflectionHelpers.callInstanceMethod(Activity.class, orders, "makeVisible");
        }
        // Runs the main looper's work due within one second, so the pager's first layout adds its
        // fragments.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (Fragment f : orders.getSupportFragmentManager().getFragments()) {
            // Returns the list of the first OrdersFragment that already has a view.
            if (f instanceof OrdersFragment && f.getView() != null) return f.getView().findViewById(R.id.rv_orders);
        }
        // The message lists the fragments and the window token to show why no tab was found.
        throw new AssertionError("no orders tab among " + orders.getSupportFragmentManager().getFragments() + ", window " + window.getWindowToken());
    }

    /** The texts of each row as the list's adapter makes its rows (NewOrderViewHolder). */
    private static List<List<String>> rows(RecyclerView list) {
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < adapter().getItemCount(); i++) {
            // Every row is created with view type 0 and parented to the real list, then bound to
            // position i.
            NewOrderViewHolder holder = adapter().createViewHolder(list, 0);
            adapter().bindViewHolder(holder, i);
            List<String> texts = new ArrayList<>();
            texts(holder.itemView, texts);
            rows.add(texts);
        }
        return rows;
    }

    private static void texts(View view, List<String> texts) {
        // Invisible and gone views are skipped together with their children, and empty texts are
        // left out, so a row lists only what the user would read.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), texts);
    }

    private static List<String> rowOf(List<List<String>> rows, String no) {
        // Matches a whole text exactly, while shows() below matches part of a text.
        for (List<String> row : rows) if (row.contains(no)) return row;
        throw new AssertionError("no row shows " + no + ": " + rows);
    }

    private static boolean shows(List<String> row, String text) {
        return row.stream().anyMatch(t -> t.contains(text));
    }

    @Test
    public void theUsersOrdersAreListedAndAPullFetchesANewOne() {
        OrdersActivity orders = (OrdersActivity) new AppDriver().loginAndUnlock("mmustermann", "Sommer2024!", "1234");
        // Three own orders plus two pool orders; the null check covers the time before the adapter
        // exists.
        AppDriver.waitFor("5 orders", () -> adapter() != null && adapter().getItemCount() == 5);   // 3 own + 2 of the pool

        // the row shows the order number once the view settings put it in the header (it is off by default)
        DynamicViewSettingsDialog settings = new DynamicViewSettingsDialog(orders);
        settings.show();
        ListView lines = settings.getListView();
        for (int i = 0; i < lines.getCount(); i++) {
            // The items of the settings list are OrderViewHelper.OrderLine; only the order-number
            // line gets its header box ticked.
            if ("Auftragsnummer:".equals(((OrderViewHelper.OrderLine) lines.getItemAtPosition(i)).getName())) {
                ((CompoundButton) lines.getAdapter().getView(i, null, lines).findViewById(R.id.mcbHeader)).setChecked(true);
            }
        }
        settings.getRootView().findViewById(R.id.btnSave).performClick();
        // Idling lets the saved settings reach the adapter before the rows are bound.
        AppDriver.idle();

        RecyclerView list = ordersList(orders);
        List<List<String>> rows = rows(list);
        List<String> first = rowOf(rows, "A-2026-0001");
        assertTrue(first.toString(), shows(first, "Lindenstraße 12") && first.contains("15.12.2026"));
        List<String> third = rowOf(rows, "A-2026-0003");
        assertTrue(third.toString(), shows(third, "Bahnhofstraße 44") && third.contains("17.12.2026"));
        // Only checks that a pool order row exists; it throws when none does.
        rowOf(rows, "P-2026-0101");

        // an order added on the server: a pull 10 s after the last download leaves the list as it is ...
        JsonObject added = BackendServer.openOrders("mmustermann").get(0).deepCopy();
        added.addProperty("id", 5009);
        added.addProperty("no", "A-2026-0009");
        added.addProperty("startInstallDate", "2026-12-22T08:00:00Z");
        added.addProperty("endInstallDate", "2026-12-22T10:00:00Z");
        BackendServer.addOrder("mmustermann", added);
        SwipeRefreshLayout pull = (SwipeRefreshLayout) list.getParent();
        // With lastSync 10 s back the pull is refused with the up-to-date toast, and with 31 s
        // back it downloads, so the app's minimum gap lies between those two values.
        ReflectionHelpers.setField(OrderService.getInstance(), "lastSync", System.currentTimeMillis() - 10_000);
        pull(pull);
        // A refused pull must still stop the spinner.
        assertFalse(pull.isRefreshing());
        assertEquals(orders.getString(R.string.data_already_up_to_date), ShadowToast.getTextOfLatestToast());
        assertEquals(5, adapter().getItemCount());

        // ... 31 s after it, the pull fetches the order
        ReflectionHelpers.setField(OrderService.getInstance(), "lastSync", System.currentTimeMillis() - 31_000);
        pull(pull);
        // The download is asynchronous, so the test waits until the sixth order is in and the
        // spinner has stopped.
        AppDriver.waitFor("the pulled order", () -> adapter().getItemCount() == 6 && !pull.isRefreshing());
        assertTrue(rowOf(rows(list), "A-2026-0009").contains("22.12.2026"));
    }

    /** What the list's layout does when the user lets go of a pull: it shows its spinner and calls the list's listener. */
    private static void pull(SwipeRefreshLayout layout) {
        // The spinner is started first, as the layout itself would do; the listener gets the
        // layout so it can stop the spinner when done.
        layout.setRefreshing(true);
        new OrderOnRefreshListener(layout).onRefresh();
        AppDriver.idle();
    }

    /** The texts of all dialogs showing. */
    private static List<String> shownTexts() {
        List<String> texts = new ArrayList<>();
        // Only dialogs still showing count, so closed progress and message dialogs are ignored.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) texts.addAll(AppDriver.visibleTextsOf(d));
        return texts;
    }

    @Test
    public void aUserWithoutOrdersSeesNoOrdersNotAnError() {
        // A second user whose server account has no open orders.
        Activity screen = new AppDriver().loginAndUnlock("nneu", "Fruehling2024!", "1234");
        assertEquals(OrdersActivity.class, screen.getClass());
        String noOrders = screen.getString(R.string.no_orders);
        // Waits for the no-orders text as the answer to the download, whichever dialog shows it.
        AppDriver.waitFor("the answer to the download", () -> shownTexts().contains(noOrders));
        assertFalse(shownTexts().contains(screen.getString(R.string.error)));
        // The download's progress text must be gone once the answer is shown.
        assertFalse(shownTexts().contains(screen.getString(R.string.downloading_orders2)));   // the download's progress is gone
        // An empty answer leaves the adapter with no rows rather than stale ones.
        assertEquals(0, adapter().getItemCount());
    }
}
