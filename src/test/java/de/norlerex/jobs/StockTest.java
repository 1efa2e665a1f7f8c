/*
 * Tests the drawer's device list dialog and the drawer's stock screen, which is built with Jetpack
 * Compose and so has no Android views to search. The helpers collect every ViewRootForTest in the
 * activity window and in the showing dialogs. They flatten the unmerged semantics trees into texts
 * and content descriptions, and they click by invoking a node's OnClick semantics action. Every
 * read and every click first advances the main looper so that recomposition has run. Scans go
 * through the scanner dialog's EditText and button.
 */
package de.norlerex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import androidx.compose.ui.platform.ViewRootForTest;
import androidx.compose.ui.semantics.AccessibilityAction;
import androidx.compose.ui.semantics.SemanticsActions;
import androidx.compose.ui.semantics.SemanticsConfiguration;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;
import backend.BackendServer;
import com.google.android.material.navigation.NavigationView;
import de.norlerex.R;
import de.norlerex.dev.wfc.gui.activities.OrdersActivity;
import de.norlerex.dev.wfc.gui.activities.StockLocationActivity;
import de.norlerex.start.AppDriver;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kotlin.jvm.functions.Function0;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The drawer's stock entry (StockLocationActivity, Compose: the stand-in's stock locations, a scan filter, a
 * details dialog per device) and the drawer's device list (DeviceListDialog: the packing list of the orders).
 * Compose is read through its semantics tree, as androidx.compose.ui.test does (that library isn't in the build).
 */
@RunWith(RobolectricTestRunner.class)
public class StockTest {
    private final AppDriver app = new AppDriver();

    @Before public void startBackend() throws Exception { BackendServer.start(); }
    @After public void stopBackend() { BackendServer.stop(); }

    /** Lets Compose run its frames (recomposition, layout) on the main looper. */
    private static void frames() {
        // Five steps of 20 ms move the main looper on by 100 ms in all, running whatever falls due
        // at each step; a change that needs longer than that would not yet be visible.
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** The Compose roots of the activity's window and of the showing dialogs. */
    private static List<ViewRootForTest> roots(Activity activity) {
        List<ViewRootForTest> roots = new ArrayList<>();
        collectRoots(activity.getWindow().getDecorView(), roots);
        // The isShowing check skips dialogs already dismissed, such as a closed details dialog, so
        // their texts are not read.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) collectRoots(d.getWindow().getDecorView(), roots);
        return roots;
    }

    private static void collectRoots(View view, List<ViewRootForTest> roots) {
        // The walk also continues below a root, so nested Compose hosts are collected too.
        if (view instanceof ViewRootForTest) roots.add((ViewRootForTest) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectRoots(((ViewGroup) view).getChildAt(i), roots);
        }
    }

    private static List<String> texts(SemanticsNode node) {
        List<String> texts = new ArrayList<>();
        SemanticsConfiguration config = node.getConfig();
        // The text property holds a list of AnnotatedStrings, and each adds its plain text.
        if (config.contains(SemanticsProperties.INSTANCE.getText())) {
            for (AnnotatedString s : config.get(SemanticsProperties.INSTANCE.getText())) texts.add(s.getText());
        }
        if (config.contains(SemanticsProperties.INSTANCE.getContentDescription())) {
            // Content descriptions come after the node's own texts and before its children's, so a
            // node's texts always come before those of the nodes it contains.
            texts.addAll(config.get(SemanticsProperties.INSTANCE.getContentDescription()));
        }
        for (SemanticsNode child : node.getChildren()) texts.addAll(texts(child));
        return texts;
    }

    /** The texts a user sees on the Compose screen and its dialogs, in layout order. */
    private static List<String> screenTexts(Activity activity) {
        frames();
        List<String> texts = new ArrayList<>();
        // The unmerged tree keeps each text on the node that declares it rather than merging it
        // into a clickable ancestor.
        for (ViewRootForTest root : roots(activity)) texts.addAll(texts(root.getSemanticsOwner().getUnmergedRootSemanticsNode()));
        return texts;
    }

    /** Clicks the innermost clickable element that shows the text. */
    private static void click(Activity activity, String text) {
        frames();
        for (ViewRootForTest root : roots(activity)) {
            SemanticsNode node = clickable(root.getSemanticsOwner().getUnmergedRootSemanticsNode(), text);
            if (node != null) {
                // The OnClick action wraps a Kotlin Function0 returning Boolean; invoking it runs
                // the click handler as a tap would, without any touch events.
                AccessibilityAction<Function0<Boolean>> onClick = node.getConfig().get(SemanticsActions.INSTANCE.getOnClick());
                onClick.getAction().invoke();
                // Frames after the click let the screen recompose before the caller reads it.
                frames();
                return;
            }
        }
        // The message lists every visible text, to show what was there instead.
        throw new AssertionError("nothing clickable shows " + text + " in " + screenTexts(activity));
    }

    /**
     * Children are searched before the node itself, so the deepest clickable node wins; a node
     * qualifies when it has an OnClick action and its own texts or any descendant's include the
     * exact text.
     */
    private static SemanticsNode clickable(SemanticsNode node, String text) {
        for (SemanticsNode child : node.getChildren()) {
            SemanticsNode found = clickable(child, text);
            if (found != null) return found;
        }
        boolean canClick = node.getConfig().contains(SemanticsActions.INSTANCE.getOnClick());
        return canClick && texts(node).contains(text) ? node : null;
    }

    /** Types the value into the scanner stand-in's field and confirms it, as a scan delivers it. */
    private static void scan(Activity activity, String value) {
        // The scan control on the Compose screen is clicked by its label, and it opens the scanner
        // dialog.
        click(activity, "Scan bad0ge");
        Dialog scanner = ShadowDialog.getLatestDialog();
        ((EditText) scanner.findViewById(R.id.viewFinder)).setText(value);
        scanner.findViewById(R.id.btn).performClick();
    }

    private static void tapDrawer(Activity orders, int itemId) {
        Menu menu = ((NavigationView) orders.findViewById(R.id.navigation)).getMenu();
        // performIdentifierAction runs the drawer item without opening the drawer; it returns
        // false when nothing handles the id, which fails the assertion.
        assertTrue(menu.performIdentifierAction(itemId, 0));
        AppDriver.idle();
    }

    /**
     * One login for both entries: the app's singletons outlive a test method, and a second login in the same JVM
     * finds its last sync recent and downloads nothing (so no stock locations either).
     */
    @Test
    public void deviceListAndStockLocationsFromTheDrawer() {
        OrdersActivity orders = OrdersSteps.openOrders(app);

        // the device list: the packing list of the orders, by day
        tapDrawer(orders, R.id.drawer_device_list);
        Dialog list = ShadowDialog.getLatestDialog();
        assertTrue(list.isShowing());
        List<String> listed = AppDriver.visibleTextsOf(list);
        // The dialog also shows texts before the first day, so the comparison starts at the first
        // date.
        int first = listed.indexOf("15.12.2026");
        assertTrue(listed.toString(), first >= 0);
        // only the devices to install (option "Einbau"), counted per day; days without any are left out
        assertEquals(Arrays.asList("15.12.2026", "Drehstromzähler", "1 x eHZ", "17.12.2026", "Wasserzähler Q3=4", "1 x Q3=4", "Schließen"),
                listed.subList(first, listed.size()));
        // Closing the list keeps its button from being found by id in later dialogs and leaves
        // only the stock screen's texts to read.
        list.findViewById(R.id.button_close).performClick();

        // the stock locations: the orders download loads them (GET stocklocations/fullData) first
        AppDriver.waitFor("the stock locations", () -> orders.getSharedPreferences("devices", Context.MODE_PRIVATE).getString("server", null) != null);
        tapDrawer(orders, R.id.drawer_stock);
        Activity stock = app.follow();
        assertEquals(StockLocationActivity.class, stock.getClass());

        // the locations, their devices folded away until a location is opened
        List<String> texts = screenTexts(stock);
        // Locations appear with their number in parentheses, and their device numbers stay hidden
        // while they are folded.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Hauptlager Musterstadt (100)", "Fahrzeug MS-WF 12 (112)")));
        assertFalse(texts.contains("1ESY1160099001"));
        // Clicking a location unfolds it to show its devices; a device of the other location stays
        // hidden.
        click(stock, "Hauptlager Musterstadt (100)");
        texts = screenTexts(stock);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("1ESY1160099001", "W-2024-00017")));
        assertFalse(texts.contains("1ESY1160099002"));

        // part of a number, scanned: just the matching device, in its location, shown unfolded
        scan(stock, "99002");
        texts = screenTexts(stock);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Fahrzeug MS-WF 12 (112)", "1ESY1160099002")));
        // Locations without a matching device are hidden.
        assertFalse(texts.toString(), texts.contains("Hauptlager Musterstadt (100)"));
        assertFalse(texts.contains("1ESY1160099001"));

        // its details
        click(stock, "1ESY1160099002");
        texts = screenTexts(stock);
        // The dialog's texts follow the screen's in the list, so reading starts at its title.
        int details = texts.indexOf("Details");
        assertTrue(texts.toString(), details >= 0);
        List<String> shown = texts.subList(details, texts.size());
        // Each value is the text right after its label; a missing label gives -1, which reads
        // index 0 ("Details") and fails the check.
        assertEquals("2", shown.get(shown.indexOf("Lagerort ID") + 1));
        assertEquals("4321", shown.get(shown.indexOf("Zugriffs-Pin") + 1));
        assertEquals("-", shown.get(shown.indexOf("Passwort") + 1));
        assertEquals("1.8.0", shown.get(shown.indexOf("OBIS Code") + 1));
        click(stock, "Schließen");
        // Closing drops the details texts, since only showing dialogs are read.
        assertFalse(screenTexts(stock).contains("Details"));

        // a number no location holds
        scan(stock, "G4-0098765");
        // No location holds this number, so the screen shows its empty text.
        assertTrue(screenTexts(stock).contains("Keine Lagerorte vorhanden"));
    }
}
