/*
 * Serves recently saved search queries as suggestions to the Android search UI.
 */
package com.evnora.swirl.lib;

import android.content.SearchRecentSuggestionsProvider;

public class SearchSuggestionProvider extends SearchRecentSuggestionsProvider
{
	public SearchSuggestionProvider()
	{
		// The authority must match the manifest's provider entry; this mode stores queries without
		// second lines.
		setupSuggestions("com.evnora.swirl.lib.SearchSuggestionProvider", DATABASE_MODE_QUERIES);
	}
}
