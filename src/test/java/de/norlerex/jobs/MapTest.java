/*
 * Robolectric test of the map tab's own code, run without Play services. Dynamic proxies built on
 * MAP_HOST act as every Play services delegate. mapHost installs them into the static descriptor
 * and camera factories and wraps one in a GoogleMap. The test hands that map to
 * MapFragment.onMapReady after putting a watermark view into the MapView. The static zoom field
 * sets the camera position the proxies report, so changing it and calling onCameraIdle makes the
 * ClusterManager re-cluster. markerTexts collects every string the app passes to any delegate,
 * which is how marker titles and snippets are read back. The test then taps markers through the
 * ClusterManager and checks the selection, the directions intent and the stored map settings.
 */
package de.norlerex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import backend.BackendServer;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.maps.android.clustering.ClusterManager;
import de.norlerex.R;
import de.norlerex.dev.wfc.gui.activities.OrdersActivity;
import de.norlerex.dev.wfc.gui.fragments.MapFragment;
import de.norlerex.dev.wfc.gui.other.OrderClusterRenderer;
import de.norlerex.dev.wfc.model.MapSettings;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.services.OrderService;
import de.norlerex.dev.wfc.services.SettingsService;
import de.norlerex.start.AppDriver;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The map tab. The map is drawn by Google Play services, which no machine here has: the MapView stays empty and
 * never calls onMapReady. For the app's own map code (cluster manager, renderer, listeners, settings, directions) the
 * test hands the fragment a GoogleMap whose remote side (the Play services delegate) answers every call with a
 * neutral value and draws nothing, plus the watermark view the real map puts into the MapView, and it taps markers
 * by handing them to the listener the fragment registered with the map (the ClusterManager).
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * The backend supplies the five orders that the map clusters.
     */
    @Before public void startBackend() throws Exception { BackendServer.start(); }
    @After public void stopBackend() { BackendServer.stop(); }

    /** The camera's zoom: at 10 the orders lie in one cluster, at 16 each has its own marker. */
    private static volatile float zoom = 10;

    /** Texts the app wrote on markers (titles, snippets). */
    private static final List<String> markerTexts = Collections.synchronizedList(new ArrayList<>());

    /** Answers any call of a Play services delegate interface by its return type; markers compare by identity. */
    private static final InvocationHandler MAP_HOST = (proxy, m, args) -> {
        // Object's own methods: equals and hashCode go by identity, so the clustering library's
        // sets and maps keep the marker proxies apart. toString returns a fixed label.
        if (m.getDeclaringClass() == Object.class) {
            switch (m.getName()) {
                case "equals": return proxy == args[0];
                case "hashCode": return System.identityHashCode(proxy);
                default: return "map host stand-in";
            }
        }
        // self is the one delegate interface this proxy implements, read back from the proxy
        // class.
        Class<?> r = m.getReturnType();
        Class<?> self = proxy.getClass().getInterfaces()[0];
        // Every string argument is recorded, whatever the method, so titles and snippets set on
        // markers end up in markerTexts.
        if (args != null) for (Object a : args) if (a instanceof String) markerTexts.add((String) a);
        // A boolean method that takes one argument of the proxy's own interface is a remote
        // equality check between delegates, and it is answered by identity.
        if (r == boolean.class && args != null && args.length == 1 && m.getParameterTypes()[0] == self) return proxy == args[0];
        // A no-argument int method on the marker delegate acts as its hash code. It returns the
        // identity hash, so it agrees with the identity equality above.
        if (r == int.class && args == null && self == markerDelegate()) return System.identityHashCode(proxy);
        // The camera centre is fixed and only the zoom varies, so 10 versus 16 alone decides
        // between one cluster and five markers.
        if (r == CameraPosition.class) return new CameraPosition(new LatLng(53.07, 8.8), zoom, 0, 0);
        // A region from latitude 47 to 55 and longitude 5 to 15, which holds the orders near
        // 53.07, 8.8. Its corners are passed as near-left, near-right, far-left and far-right.
        if (r == VisibleRegion.class) {
            LatLngBounds b = new LatLngBounds(new LatLng(47, 5), new LatLng(55, 15));
            return new VisibleRegion(b.southwest, new LatLng(47, 15), new LatLng(55, 5), b.northeast, b);
        }
        // Methods that answer with a wrapped object get a wrapped Point at the origin, which is
        // what screen-position conversions unwrap.
        if (r == IObjectWrapper.class) return ObjectWrapper.wrap(new Point());
        // Any coordinate asked back from a delegate is the camera centre.
        if (r == LatLng.class) return new LatLng(53.07, 8.8);
        if (r == boolean.class) return false;
        if (r == int.class) return 0;
        if (r == float.class) return 0f;
        if (r == double.class) return 0d;
        if (r == long.class) return 0L;
        if (r == String.class) return "";
        // A method returning another delegate interface (for example, after adding a marker) gets
        // a fresh proxy of that type, so chained calls never meet null.
        if (r.isInterface()) return proxy(r);
        // Any other return type, including void and other classes, gets null.
        return null;
    };

    /**
     * The marker delegate type is found as the parameter type of Marker's first public
     * constructor.
     */
    private static Class<?> markerDelegate() { return Marker.class.getConstructors()[0].getParameterTypes()[0]; }

    private static Object proxy(Class<?> type) {
        // Each proxy implements exactly one interface, which is what MAP_HOST reads back as self.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, MAP_HOST);
    }

    /** What MapsInitializer and the MapView do on a device with Play services: the factories and the map. */
    private static GoogleMap mapHost() throws Exception {
        // Every public static void method of these factories that takes one interface argument is
        // called with a proxy of that interface, so their static delegates are set before markers
        // or camera updates are built.
        for (Class<?> factory : new Class<?>[]{BitmapDescriptorFactory.class, CameraUpdateFactory.class}) {
            for (Method m : factory.getMethods()) {
                if (m.getParameterCount() == 1 && m.getParameterTypes()[0].isInterface() && m.getReturnType() == void.class
                        && Modifier.isStatic(m.getModifiers())) {
                    m.invoke(null, proxy(m.getParameterTypes()[0]));
                }
            }
        }
        // GoogleMap's first constructor takes the map delegate, so the map is built around a proxy
        // of that type.
        Class<?> delegate = GoogleMap.class.getConstructors()[0].getParameterTypes()[0];
        return (GoogleMap) GoogleMap.class.getConstructors()[0].newInstance(proxy(delegate));
    }

    private static Order order(int id) {
        // Looks the order up among the adapter's filtered orders. get() throws if no order has the
        // id.
        return OrderService.getInstance().getOrderAdapter().getFilteredOrders().stream().filter(o -> o.getId() == id).findFirst().get();
    }

    @Test
    public void mapTabClustersTheOrdersSavesItsSettingsAndStartsDirections() throws Exception {
        OrdersActivity orders = OrdersSteps.openOrders(new AppDriver());
        // the pager adds its pages once its window is drawn, which Robolectric doesn't do for this screen here:
        // the pager's own adapter puts the map page in, as the pager does when the Karte tab is selected
        ViewPager pager = orders.findViewById(R.id.pager);
        PagerAdapter pages = pager.getAdapter();
        pages.startUpdate(pager);
        // Index 1 is the map page. instantiateItem returns the fragment itself, hence the cast
        // below.
        Object page = pages.instantiateItem(pager, 1);
        pages.setPrimaryItem(pager, 1, page);
        pages.finishUpdate(pager);
        AppDriver.idle();
        MapFragment map = (MapFragment) page;
        // The page must be resumed and have its view before the map can be handed to it.
        assertTrue(map.isResumed());
        View view = map.getView();
        assertNotNull(view);
        assertNull("no Play services here: the map never gets ready by itself", (Object) ReflectionHelpers.getField(map, "googleMap"));

        // the map host draws the map with its watermark into the MapView, then hands the map over
        RelativeLayout host = new RelativeLayout(orders);
        View watermark = new View(orders);
        watermark.setTag("GoogleWatermark");
        host.addView(watermark, new RelativeLayout.LayoutParams(10, 10));
        ((ViewGroup) view.findViewById(R.id.mapView)).addView(host);
        // The watermark host must already sit in the MapView when onMapReady sets up the cluster
        // manager and renderer on the proxied map.
        map.onMapReady(mapHost());
        map.setUserVisibleHint(false);   // to another tab and back, as the pager's adapter tells its pages
        map.setUserVisibleHint(true);
        AppDriver.idle();

        // one cluster item per order, at its coordinates; the renderer draws them (near each other: one cluster)
        @SuppressWarnings("unchecked")
        ClusterManager<Order> clusters = ReflectionHelpers.getField(map, "clusterManager");
        // The algorithm's items are the Order objects themselves, compared here by id.
        Set<Integer> clustered = clusters.getAlgorithm().getItems().stream().map(Order::getId).collect(Collectors.toSet());
        assertEquals(Set.of(5001, 5002, 5003, 5004, 5005), clustered);
        // Positions come from each order's coordinates. Order 5002's are also the ones the
        // directions intent must carry further down.
        assertEquals(new LatLng(53.076, 8.8075), order(5002).getPosition());
        // Rendering is asynchronous, so this polls until the single cluster marker exists. At zoom
        // 10 all five orders fall into it.
        AppDriver.waitFor("the cluster marker", () -> clusters.getClusterMarkerCollection().getMarkers().size() == 1);

        // tapping the cluster names its orders and radius; its info window lists them; picking one selects it
        Marker bubble = clusters.getClusterMarkerCollection().getMarkers().iterator().next();
        // The click makes the app set a title and snippet on the cluster marker, which MAP_HOST
        // records in markerTexts.
        clusters.onMarkerClick(bubble);
        assertTrue(markerTexts.toString(), markerTexts.contains("5 Aufträge"));
        // The radius may be any whole number of metres; only the format is checked.
        assertTrue(markerTexts.toString(), markerTexts.stream().anyMatch(t -> t.matches("Umkreis: \\d+m")));
        // Opening the info window shows a dialog with one row per order in the cluster.
        clusters.onInfoWindowClick(bubble);
        Dialog list = ShadowDialog.getLatestDialog();
        LinearLayout rows = list.findViewById(R.id.order_list);
        assertEquals(5, rows.getChildCount());
        View row2 = null;
        for (int i = 0; i < rows.getChildCount(); i++) {
            // The row for order 5002 is found by its label text rather than by its position in the
            // list.
            if ("A-2026-0002".equals(((TextView) rows.getChildAt(i).findViewById(R.id.order_label)).getText().toString())) row2 = rows.getChildAt(i);
        }
        // If no label matched, row2 is still null and the click throws a NullPointerException.
        row2.performClick();
        AppDriver.idle();
        assertEquals(5002, OrderService.getInstance().getOrderAdapter().getSelectedOrder().getId());
        // With an order selected, the directions button is shown.
        assertEquals(View.VISIBLE, view.findViewById(R.id.img_directions).getVisibility());

        // zoomed in, each order has its own marker: a tap selects its order, a second tap clears the selection
        zoom = 16;
        clusters.onCameraIdle();   // as the map reports the camera at rest
        // Loops until five single markers exist, failing after 20 seconds of real time. The short
        // sleep leaves time for rendering work that runs off the main thread.
        for (long end = System.currentTimeMillis() + 20_000; clusters.getMarkerCollection().getMarkers().size() < 5; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));   // the renderer's animation runs by the clock
            assertTrue("a marker per order", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // At zoom 16 the renderer maps each order to its own marker.
        Marker pin = ((OrderClusterRenderer) ReflectionHelpers.getField(map, "orderClusterRenderer")).getMarker(order(5003));
        assertEquals(false, clusters.onMarkerClick(pin));   // false: the map centres it and opens its info window
        assertEquals(5003, OrderService.getInstance().getOrderAdapter().getSelectedOrder().getId());
        // A second tap on the already selected marker returns true and clears the selection.
        assertEquals(true, clusters.onMarkerClick(pin));
        assertNull(OrderService.getInstance().getOrderAdapter().getSelectedOrder());
        AppDriver.idle();
        assertEquals(View.GONE, view.findViewById(R.id.img_directions).getVisibility());
        // Selecting 5002 again makes the directions button reappear and makes 5002 the target of
        // the intent below.
        clusters.onMarkerClick(((OrderClusterRenderer) ReflectionHelpers.getField(map, "orderClusterRenderer")).getMarker(order(5002)));
        AppDriver.idle();
        assertEquals(View.VISIBLE, view.findViewById(R.id.img_directions).getVisibility());

        // directions to the selected order
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) { }
        view.findViewById(R.id.img_directions).performClick();
        Intent navigation = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, navigation.getAction());
        // The selected order's coordinates, 53.076 and 8.8075, go into a navigation URI addressed
        // to the maps app's package.
        assertEquals("google.navigation:q=53.076,8.8075", navigation.getDataString());
        assertEquals("com.google.android.apps.maps", navigation.getPackage());

        // map settings: traffic on, satellite; they come back from the store
        view.findViewById(R.id.img_settings).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        ((Switch) settings.findViewById(R.id.switch_traffic)).setChecked(true);
        ((RadioGroup) settings.findViewById(R.id.rg_map_type)).check(R.id.radioButton_satelite);
        // Done saves the chosen settings and closes the dialog.
        settings.findViewById(R.id.button_setting_done).performClick();
        assertTrue(!settings.isShowing());
        ReflectionHelpers.setStaticField(SettingsService.class, "currentMapSettings", null);   // as after a restart
        // With the cached field cleared, this read must load from the store, so the values prove
        // they were saved.
        MapSettings stored = SettingsService.INSTANCE.getMapSettings();
        assertEquals(true, stored.isTrafficEnabled());
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, stored.getMapType());
    }
}
