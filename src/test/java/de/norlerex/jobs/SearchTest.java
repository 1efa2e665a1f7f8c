/*
 * Drives the orders screen under Robolectric against a local backend that is started before each
 * test and stopped after it. The search dialog is opened from the menu, from the scan button or by
 * a search intent, and the order numbers it lists are read back from the dialog's RecyclerView.
 * Suggestions are read straight from the suggestion content provider, so each test can check what
 * a query leaves behind. The expected order and device numbers are those the backend serves.
 */
package de.norlerex.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import backend.BackendServer;
import de.norlerex.R;
import de.norlerex.dev.wfc.gui.activities.OrdersActivity;
import de.norlerex.dev.wfc.gui.activities.SettingsActivity;
import de.norlerex.dev.wfc.services.SettingsService;
import de.norlerex.start.AppDriver;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** Search the orders by text, by a scanned device number and by voice; the query is kept as a suggestion. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * JUnit builds a new instance of the class for every test method, so each test gets its own
     * driver.
     */
    private final AppDriver app = new AppDriver();

    /**
     * The backend must be running before any test opens the orders screen, which loads its orders
     * from it.
     */
    @Before public void startBackend() throws Exception { BackendServer.start(); }
    @After public void stopBackend() {
        SettingsService.INSTANCE.clear();   // the search flags are kept in the settings, which outlive the test in this JVM
        BackendServer.stop();
    }

    /** The order numbers the search dialog lists. */
    private static List<String> results(Dialog dialog) {
        // A RecyclerView creates item views only during layout, and nothing lays out the dialog
        // here, so the list is measured and laid out at a fixed 1080 x 1920 before its children
        // are counted; rows that would fall below that height are not created and so are not
        // returned.
        RecyclerView list = dialog.findViewById(R.id.order_list_search);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> nos = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Keeps the text before the first space of each row, so a row reading "X Y" yields
            // "X"; a row without a space yields its whole text.
            nos.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_search_order_no)).getText().toString().split(" ")[0]);
        }
        return nos;
    }

    /** What the suggestion provider offers for the start of a query (as the search view asks it). */
    private static List<String> suggestionsFor(String start) {
        // Builds the suggestion URI from the provider authority and the SearchManager suggest
        // path; the typed start goes in as the only selection argument.
        Uri suggest = Uri.parse("content://de.norlerex.SearchSuggestionProvider/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        List<String> suggestions = new ArrayList<>();
        // try-with-resources closes the cursor even if reading fails; getColumnIndexOrThrow fails
        // the test if the provider has no text column.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(suggest, null, null, new String[]{start}, null)) {
            while (c.moveToNext()) suggestions.add(c.getString(c.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
        }
        return suggestions;
    }

    private static SearchView searchView(Dialog search) {
        return search.findViewById(R.id.search_view);
    }

    @Test
    public void streetNameFindsItsOrderAndIsSuggestedAfterwards() {
        OrdersActivity orders = OrdersSteps.openOrders(app);
        shadowOf(orders).clickMenuItem(R.id.action_search);
        Dialog search = ShadowDialog.getLatestDialog();
        // Passing false filters the list as typing does, without submitting the query.
        searchView(search).setQuery("Lindenstraße", false);
        // Only the first order lies on that street, so the list holds exactly its number.
        assertEquals(Arrays.asList("A-2026-0001"), results(search));
        assertEquals(Collections.emptyList(), suggestionsFor("Linden"));   // typing alone keeps nothing

        // picking the order keeps the query for the suggestions of the next search
        ((RecyclerView) search.findViewById(R.id.order_list_search)).getChildAt(0).performClick();
        // Keeping the suggestion is not immediate, so the test polls the provider instead of
        // asserting at once.
        AppDriver.waitFor("the suggestion", () -> !suggestionsFor("Linden").isEmpty());
        // The whole query is stored as the suggestion, not just the prefix that was asked for, and
        // it is stored only once.
        assertEquals(Arrays.asList("Lindenstraße"), suggestionsFor("Linden"));

        // the settings clear the suggestions
        orders.onNavigationItemSelected(new RoboMenuItem(R.id.drawer_settings));
        // follow() returns the activity that the drawer item started, and the next line checks
        // that it is the settings screen.
        Activity settings = app.follow();
        assertEquals(SettingsActivity.class, settings.getClass());
        // The clear button is found by its label, which is read from the same string resource the
        // screen uses.
        button(settings.getWindow().getDecorView(), settings.getString(R.string.clear_search_history)).performClick();
        // Clearing is also awaited rather than checked right away.
        AppDriver.waitFor("the suggestions to go", () -> suggestionsFor("Linden").isEmpty());
    }

    /**
     * Searches the view tree depth first for the first Button whose text equals the label exactly;
     * it returns null when nothing matches, and the caller's performClick then throws.
     */
    private static View button(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void deviceNumberScannedWithTheFabFindsItsOrder() {
        OrdersActivity orders = OrdersSteps.openOrders(app);
        // The scan button opens the scanner dialog; its view finder is an EditText here, so a scan
        // is simulated by typing the number and pressing the dialog's button.
        orders.findViewById(R.id.floatingActionButton_scan).performClick();
        Dialog scanner = ShadowDialog.getLatestDialog();
        ((EditText) scanner.findViewById(R.id.viewFinder)).setText("G4-0098765");
        scanner.findViewById(R.id.btn).performClick();
        // Runs pending main-looper work so the scanned number can open the search dialog before
        // the latest dialog is read.
        AppDriver.idle();
        Dialog search = ShadowDialog.getLatestDialog();
        // The scanned device number belongs only to the second order.
        assertEquals(Arrays.asList("A-2026-0002"), results(search));

        // the result's info tells where the number was found
        ((RecyclerView) search.findViewById(R.id.order_list_search)).getChildAt(0).findViewById(R.id.img_search_info).performClick();
        // The info icon opens another dialog, and its texts must name the quoted query and the
        // field where it matched.
        List<String> info = AppDriver.visibleTextsOf(ShadowDialog.getLatestDialog());
        // The whole list is the failure message, so a failing run shows every visible text.
        assertTrue(info.toString(), info.containsAll(Arrays.asList("\"G4-0098765\" gefunden in:", "Gerätenummer")));
    }

    /** The search flags choose the fields: without the street a street name finds nothing, a device number still does. */
    @Test
    public void searchFlagsWithoutTheStreetFindNoOrderByItsStreet() {
        OrdersActivity orders = OrdersSteps.openOrders(app);
        shadowOf(orders).clickMenuItem(R.id.action_search);
        Dialog search = ShadowDialog.getLatestDialog();
        searchView(search).setQuery("Lindenstraße", false);
        assertEquals(Arrays.asList("A-2026-0001"), results(search));

        // The flags button opens a dialog of check boxes, one per searchable field; unchecking the
        // street and confirming reruns the current query over the remaining fields.
        search.findViewById(R.id.button_search_flags).performClick();
        Dialog flags = ShadowDialog.getLatestDialog();
        ((CheckBox) flags.findViewById(R.id.cb_search_flag_street)).setChecked(false);
        ((androidx.appcompat.app.AlertDialog) flags).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idle();   // the dialog hands the click on through its handler
        // The same street query now finds no order.
        assertEquals(Collections.emptyList(), results(search));
        assertEquals(View.VISIBLE, search.findViewById(R.id.tv_search_results).getVisibility());   // "no results"

        // A new query runs with the flags still in effect, and the device number field is still
        // searched.
        searchView(search).setQuery("G4-0098765", false);
        assertEquals(Arrays.asList("A-2026-0002"), results(search));
        // The no-results text hides again as soon as there is a result.
        assertEquals(View.GONE, search.findViewById(R.id.tv_search_results).getVisibility());
    }

    /**
     * The recogniser (voice button, launchRecognizer) answers with the system search intent to the orders screen
     * (singleTop): the spoken text is kept as a suggestion and fills the open search, but never overwrites typed text.
     */
    @Test
    public void spokenQueryFillsTheEmptySearchOnlyAndIsSuggested() {
        OrdersActivity orders = OrdersSteps.openOrders(app);
        shadowOf(orders).clickMenuItem(R.id.action_search);
        Dialog search = ShadowDialog.getLatestDialog();

        // Calls onNewIntent directly, as the system does for a singleTop activity, with an
        // ACTION_SEARCH intent that carries the spoken text in SearchManager.QUERY.
        orders.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "g4-0098765"));
        // The field was empty, so the spoken text fills it, and the lower-case number still finds
        // the order stored as "G4-0098765", so matching ignores case.
        assertEquals("g4-0098765", searchView(search).getQuery().toString());
        assertEquals(Arrays.asList("A-2026-0002"), results(search));
        AppDriver.waitFor("the suggestion", () -> !suggestionsFor("g4").isEmpty());
        // The suggestion keeps the text as it was spoken, in lower case.
        assertEquals(Arrays.asList("g4-0098765"), suggestionsFor("g4"));

        // A second spoken query arrives while the field already holds text.
        orders.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Lindenstraße"));
        // The field and the results stay unchanged, although this query alone lists the first
        // order.
        assertEquals("g4-0098765", searchView(search).getQuery().toString());
        assertEquals(Arrays.asList("A-2026-0002"), results(search));
    }
}
