package de.norlerex.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import backend.BackendServer;
import de.norlerex.R;
import de.norlerex.dev.wfc.gui.activities.OrdersActivity;
import de.norlerex.dev.wfc.services.CatalogService;
import de.norlerex.dev.wfc.services.ImageService;
import de.norlerex.dev.wfc.services.LoginService;
import de.norlerex.dev.wfc.services.OrderService;
import de.norlerex.start.AppDriver;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import sun.misc.Unsafe;

/** J6: search the orders by text and by a scanned device number; the query is kept as a suggestion. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    @Before public void startBackend() throws Exception { BackendServer.start(); }
    @After public void stopBackend() { BackendServer.stop(); }

    /** Logs in with the first PIN and waits until the stand-in's orders (3 own, 2 pool) are in the list. */
    static OrdersActivity openOrders(AppDriver app) {
        retrofitAnswersOnTheMainThread();
        Activity screen = app.loginAndUnlock("mmustermann", "Sommer2024!", "1234");
        for (int tries = 3; ; tries--) {   // catalogs, then orders: slow when the machine is busy
            try {
                AppDriver.waitFor("the orders", () -> OrderService.getInstance().getOrderAdapter() != null
                        && OrderService.getInstance().getOrderAdapter().getUnfilteredOrders().size() == 5);
                break;
            } catch (AssertionError e) {
                if (tries == 1) throw e;
            }
        }
        OrdersActivity orders = (OrdersActivity) screen;
        // the action bar builds its menu at its first frame, which Robolectric doesn't draw here
        if (orders.getMenu() == null) orders.onCreateOptionsMenu(new androidx.appcompat.view.menu.MenuBuilder(orders));
        return orders;
    }

    /**
     * As on a device, Retrofit hands its answers to the main thread. It decides that once, when the application builds
     * its clients (before any test code runs), from the VM's name; here the main-thread executor is put in and the
     * application's clients are built again with it.
     */
    static void retrofitAnswersOnTheMainThread() {
        try {
            Field executor = Class.forName("retrofit2.Platform").getDeclaredField("callbackExecutor");
            executor.setAccessible(true);
            if (executor.get(null) == null) {
                Constructor<?> main = Class.forName("retrofit2.AndroidMainExecutor").getDeclaredConstructor();
                main.setAccessible(true);
                Field f = Unsafe.class.getDeclaredField("theUnsafe");
                f.setAccessible(true);
                Unsafe unsafe = (Unsafe) f.get(null);
                unsafe.putObject(unsafe.staticFieldBase(executor), unsafe.staticFieldOffset(executor), main.newInstance());
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Application context = RuntimeEnvironment.getApplication();
        LoginService.getInstance().init(context);
        CatalogService.getInstance().init(context);
        OrderService.getInstance().init(context);
        ImageService.getInstance().init(context);
    }

    /** The order numbers the search dialog lists. */
    private static List<String> results(Dialog dialog) {
        RecyclerView list = dialog.findViewById(R.id.order_list_search);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> nos = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            nos.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_search_order_no)).getText().toString().split(" ")[0]);
        }
        return nos;
    }

    @Test
    public void streetNameFindsItsOrderAndIsSuggestedAfterwards() {
        OrdersActivity orders = openOrders(new AppDriver());
        shadowOf(orders).clickMenuItem(R.id.action_search);
        Dialog search = ShadowDialog.getLatestDialog();
        ((SearchView) search.findViewById(R.id.search_view)).setQuery("Lindenstraße", false);
        assertEquals(Arrays.asList("A-2026-0001"), results(search));

        // picking the order keeps the query for the suggestions of the next search
        RecyclerView list = search.findViewById(R.id.order_list_search);
        list.getChildAt(0).performClick();
        Uri suggest = Uri.parse("content://de.norlerex.SearchSuggestionProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        List<String> suggestions = new ArrayList<>();
        AppDriver.waitFor("the suggestion", () -> {
            suggestions.clear();
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(suggest, null, null, new String[]{"Linden"}, null)) {
                while (c.moveToNext()) suggestions.add(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            }
            return !suggestions.isEmpty();
        });
        assertEquals(Arrays.asList("Lindenstraße"), suggestions);
    }

    @Test
    public void deviceNumberScannedWithTheFabFindsItsOrder() {
        OrdersActivity orders = openOrders(new AppDriver());
        orders.findViewById(R.id.floatingActionButton_scan).performClick();
        Dialog scanner = ShadowDialog.getLatestDialog();
        ((EditText) scanner.findViewById(R.id.viewFinder)).setText("G4-0098765");
        scanner.findViewById(R.id.btn).performClick();
        AppDriver.idle();
        Dialog search = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("A-2026-0002"), results(search));
    }
}
