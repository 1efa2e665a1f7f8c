/*
 * Content provider that stores recent search queries for suggestions under a fixed authority.
 */
package de.norlerex.dev.wfc.provider;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider {
    /**
     * Must match the authority declared for this provider and the one given to
     * SearchRecentSuggestions when queries are saved.
     */
    public final static String AUTHORITY = "de.norlerex.SearchSuggestionProvider";
    public final static int MODE = DATABASE_MODE_QUERIES;

    public SearchSuggestionProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
