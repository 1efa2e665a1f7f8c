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

/** Steps the order tests share: reach the orders screen with the stand-in's orders. */
public class OrdersSteps {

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
}
