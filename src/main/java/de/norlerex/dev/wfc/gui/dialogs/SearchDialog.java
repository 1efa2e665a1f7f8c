/*
 * Full-screen search over the shared order list. Typed text, a scanned barcode, a voice result or
 * a picked suggestion all end in the SearchView query listener, which normalises the text, splits
 * it into terms on spaces and hands them to a SimpleOrderAdapter, with optional SearchFlags
 * limiting the fields searched. Construction registers this object as the activity's voice search
 * callback and as an order data set listener, and dismissal removes both. Picking an order stores
 * the query as a recent suggestion and closes the dialog. Flags are read from the settings at
 * start and saved back when SearchFlagsDialog changes them.
 */
package de.norlerex.dev.wfc.gui.dialogs;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.provider.SearchRecentSuggestions;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import bayern.kickner.barcode_scanner_library.BarcodeScannerDialogV2;
import bayern.kickner.barcode_scanner_library.TitleLayout;
import bayern.kickner.barcode_scanner_library.Torch;
import bayern.kickner.kotlin_extensions_android.ContextFunctionsKt;

import com.bugfender.sdk.Bugfender;

import de.norlerex.R;
import de.norlerex.dev.wfc.adapters.SimpleOrderAdapter;
import de.norlerex.dev.wfc.gui.activities.OrdersActivity;
import de.norlerex.dev.wfc.gui.components.BarcodeScanComponent;
import de.norlerex.dev.wfc.gui.listeners.onclick.DialogCloseOnClickListener;
import de.norlerex.dev.wfc.interfaces.callbacks.OrderDataSetChangedCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.OrderSelectionCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.SearchDataChangedCallback;
import de.norlerex.dev.wfc.interfaces.callbacks.VoiceSearchCallback;
import de.norlerex.dev.wfc.model.Order;
import de.norlerex.dev.wfc.model.SearchFlags;
import de.norlerex.dev.wfc.other.Utils;
import de.norlerex.dev.wfc.other.WfcApplicationKt;
import de.norlerex.dev.wfc.services.OrderService;
import de.norlerex.dev.wfc.services.SettingsService;

import java.util.ArrayList;
import java.util.List;

public class SearchDialog implements OrderSelectionCallback, SearchDataChangedCallback,
        SearchView.OnSuggestionListener, SearchView.OnQueryTextListener, DialogInterface.OnDismissListener, OrderDataSetChangedCallback, VoiceSearchCallback {

    private static final String DIVIDER_SPACE = " ";
    /**
     * Characters treated as term separators; prepareQuery turns each into DIVIDER_SPACE before the
     * query is split.
     */
    static final List<String> dividers = new ArrayList<String>() {{
        add(DIVIDER_SPACE);
        add(",");
        add(";");
    }};
    private final Dialog dialog;
    private final SimpleOrderAdapter simpleOrderAdapter;
    private final SearchView searchView;
    private final TextView tvNoResults;
    private final OrdersActivity ordersActivity;
    /**
     * Null means no field restriction, and search then uses the adapter's overloads without flags.
     * SearchFlagsDialog sets null when every box is checked.
     */
    private SearchFlags searchFlags;

    public SearchDialog(final OrdersActivity ordersActivity) {
        this.ordersActivity = ordersActivity;
        // Cleared again in onDismiss, so voice results reach onVoiceSearch only while the dialog
        // is open.
        ordersActivity.setVoiceSearchCallback(this);
        dialog = new Dialog(ordersActivity);
        final View view = LayoutInflater.from(ordersActivity).inflate(R.layout.dialog_search, null);
        tvNoResults = view.findViewById(R.id.tv_search_results);
        tvNoResults.setVisibility(View.GONE);
        view.findViewById(R.id.button_search_close).setOnClickListener(new DialogCloseOnClickListener(dialog));
        // The scanned code is normalised by BarcodeScanComponent and submitted as the query,
        // followed by a 200 ms vibration; scanner errors are only logged.
        view.findViewById(R.id.button_search_scan).setOnClickListener(v -> new BarcodeScannerDialogV2(ordersActivity, new ArrayList<Integer>() {{
            add(0);
        }}, new TitleLayout(), true, Torch.Manual, null, (s, throwable) -> {
            Log.d("BarcodeScanner", s, throwable);
            return null;
        }, barcode -> {
            setSearch(BarcodeScanComponent.Companion.prepaireBarcodeResult(barcode));
            ContextFunctionsKt.vibrate(ordersActivity, 200L);
            return null;
        }));
        view.findViewById(R.id.button_search_flags).setOnClickListener(v -> new SearchFlagsDialog(this).show());
        searchFlags = SettingsService.INSTANCE.getSettings().getSearchFlags();
        // Starts from the unfiltered orders of the shared order adapter and uses this dialog as
        // the selection callback, so a tap on a result lands in onOrderSelectionChanged.
        simpleOrderAdapter = new SimpleOrderAdapter(OrderService.getInstance().getOrderAdapter().getUnfilteredOrders(), this);
        simpleOrderAdapter.setSearchDataChangedCallback(this);
        final RecyclerView recyclerView = view.findViewById(R.id.order_list_search);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(ordersActivity));
        recyclerView.setAdapter(simpleOrderAdapter);
        final DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(ordersActivity, LinearLayoutManager.VERTICAL);
        dividerItemDecoration.setDrawable(ordersActivity.getResources().getDrawable(R.drawable.divider));
        recyclerView.addItemDecoration(dividerItemDecoration);
        searchView = view.findViewById(R.id.search_view);
        // The SearchView's inner text, close and voice views are looked up by id to recolour them:
        // white text and white close and voice icons.
        final SearchView.SearchAutoComplete autoComplete = searchView.findViewById(R.id.search_src_text);
        autoComplete.setTextColor(Color.WHITE);
        autoComplete.setHintTextColor(ordersActivity.getResources().getColor(R.color.colorPrimaryDark));
        final ImageView closeImageView = searchView.findViewById(R.id.search_close_btn);
        closeImageView.setImageResource(R.drawable.ic_close_white_24dp);
        final ImageView voiceImageView = searchView.findViewById(R.id.search_voice_btn);
        voiceImageView.setImageResource(R.drawable.ic_keyboard_voice_white_24dp);
        // Without a SearchManager the view gets no searchable info, which is only logged; the
        // query listeners set below still drive the search.
        final SearchManager searchManager = (SearchManager) ordersActivity.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(ordersActivity.getComponentName()));
        } else {
            Bugfender.i(WfcApplicationKt.getTAG(this), "SearchDialog#Konstruktor - searchManager is null");
        }
        // Keeps the query field expanded instead of collapsed to an icon.
        searchView.setIconifiedByDefault(false);
        searchView.setOnSuggestionListener(this);
        searchView.setOnQueryTextListener(this);
        dialog.setOnDismissListener(this);
        // Keeps the result list in step with later order data changes until onDismiss unregisters
        // it.
        OrderService.getInstance().getOrderAdapter().registerOrderDataSetChangedCallback(this);
        dialog.setContentView(view);
        // Focus is requested once the dialog is on screen, so the search field is active right
        // away.
        dialog.setOnShowListener((dialogInterface) -> searchView.requestFocus());
    }

    /**
     * The window is stretched to fill its parent in both directions after show(); with no window
     * there is only a warning and the size is not changed.
     */
    public void show() {
        dialog.show();
        final Window window = Utils.checkForNullAndWarn(dialog.getWindow(), "SearchDialog#show", "Fehler beim laden aller ben\u00f6tigten Dialog-Daten.");
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        }
    }

    /**
     * Saves the trimmed current query as a recent suggestion, then dismisses, which triggers
     * onDismiss and its unregistering.
     */
    @Override
    public void onOrderSelectionChanged(final Order order) {
        final SearchRecentSuggestions suggestions = new SearchRecentSuggestions(ordersActivity,
                "de.norlerex.SearchSuggestionProvider", 1);
        suggestions.saveRecentQuery(searchView.getQuery().toString().trim(), null);
        dialog.dismiss();
    }

    /**
     * Setting the query with submit on fires both onQueryTextChange and onQueryTextSubmit, so the
     * text is searched.
     */
    public void setSearch(final String search) {
        searchView.setQuery(search, true);
    }

    /**
     * The no-results label shows only when the query is not blank and the adapter reports the
     * search as unknown; a blank query always hides it.
     */
    @Override
    public void onSearchDataChanged(final boolean isUnknown) {
        if (searchView.getQuery().toString().trim().length() > 0 && isUnknown) {
            tvNoResults.setVisibility(View.VISIBLE);
        } else {
            tvNoResults.setVisibility(View.GONE);
        }
    }

    /**
     * Returning true marks the event as handled, so the SearchView skips its own suggestion
     * handling. Selecting and clicking both submit the suggestion.
     */
    @Override
    public boolean onSuggestionSelect(final int i) {
        setQueryBySuggestionPosition(i);
        return true;
    }

    @Override
    public boolean onSuggestionClick(final int i) {
        setQueryBySuggestionPosition(i);
        return true;
    }

    /**
     * Setzt die Suche anhand des Suggestions Cursor
     *
     * @param position Position in der Suggestions Liste
     */
    private void setQueryBySuggestionPosition(final int position) {
        // Moves to the given row and submits the string at column index 2 of that row as the
        // query.
        final Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
        cursor.moveToPosition(position);
        final String suggestion = cursor.getString(2);
        searchView.setQuery(suggestion, true);
    }

    /**
     * Returning false leaves the SearchView's default submit handling in place after the search
     * has run.
     */
    @Override
    public boolean onQueryTextSubmit(String s) {
        search(s);
        return false;
    }

    /**
     * Runs on every change of text, so results follow typing live.
     */
    @Override
    public boolean onQueryTextChange(final String s) {
        search(s);
        return false;
    }

    /**
     * Example: "Smith,Berlin" becomes "smith berlin" and is searched as ["smith", "berlin"], while
     * "Smith" alone stays a single term. The overloads without flags are used while searchFlags is
     * null.
     */
    private void search(final String s) {
        final String query = prepareQuery(s);
        if (query.contains(DIVIDER_SPACE)) {
            final List<String> queries = getQueries(query);
            if (searchFlags == null) {
                simpleOrderAdapter.search(queries);
            } else {
                simpleOrderAdapter.search(queries, searchFlags);
            }
        } else {
            if (searchFlags == null) {
                simpleOrderAdapter.search(query);
            } else {
                simpleOrderAdapter.search(query, searchFlags);
            }
        }
    }

    /**
     * Cuts at each space and trims the rest, so runs of spaces give no empty terms. Trace for "a
     * b a": "a" is added, the rest "b a" gives "b", and the final "a" is appended after the loop
     * without the duplicate check, giving ["a", "b", "a"].
     */
    private List<String> getQueries(final String query) {
        final List<String> queries = new ArrayList<>();
        String currentQuery = query;
        while (currentQuery.contains(DIVIDER_SPACE)) {
            final String stringToAdd = currentQuery.substring(0, currentQuery.indexOf(DIVIDER_SPACE)).trim();
            if (!queries.contains(stringToAdd)) queries.add(stringToAdd);
            currentQuery = currentQuery.substring(currentQuery.indexOf(DIVIDER_SPACE)).trim();
        }
        queries.add(currentQuery);
        return queries;
    }

    /**
     * Stores and saves the flags in the settings, then repeats the current query through
     * onQueryTextChange so the results reflect the new flags at once.
     */
    public void setSearchFlags(final SearchFlags searchFlags) {
        this.searchFlags = searchFlags;
        SettingsService.INSTANCE.getSettings().setSearchFlags(this.searchFlags);
        SettingsService.INSTANCE.save();
        onQueryTextChange(searchView.getQuery().toString());
    }

    public SearchFlags getSearchFlags() {
        return searchFlags;
    }

    /**
     * Replaces every divider with a space, then lowercases and trims. For example, " Main;Street 5
     * " becomes "main street 5".
     */
    private String prepareQuery(final String query) {
        String queryToReturn = query;
        for (final String divider : dividers) {
            queryToReturn = queryToReturn.replace(divider, DIVIDER_SPACE);
        }
        return queryToReturn.toLowerCase().trim();
    }

    /**
     * Undoes both registrations from the constructor, so the order adapter and the activity stop
     * calling into a closed dialog.
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        OrderService.getInstance().getOrderAdapter().removeOrderDataSetChangedCallback(this);
        ordersActivity.setVoiceSearchCallback(null);
    }

    @Override
    public void onOrderDataSetChanged(final List<Order> orders) {
        simpleOrderAdapter.updateDataSet(orders);
    }

    /**
     * A voice result is submitted only into an empty query field; existing text is left as it is.
     */
    @Override
    public void onVoiceSearch(String imputedString) {
        if (searchView.getQuery().length() <= 0) {
            searchView.setQuery(imputedString, true);
        }
    }

}
