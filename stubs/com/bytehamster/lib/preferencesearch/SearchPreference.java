// SearchPreference (com.bytehamster): small working replacement; a preference row that opens a search over preference screens.
package com.bytehamster.lib.preferencesearch;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.Preference;

/**
 * A click opens the search screen set up through {@link #getSearchConfiguration()}.
 */
public class SearchPreference extends Preference {
    public final SearchConfiguration searchConfiguration = new SearchConfiguration();

    public SearchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (getTitle() == null)
            setTitle(android.R.string.search_go);
    }

    public SearchConfiguration getSearchConfiguration() {
        return searchConfiguration;
    }

    @Override
    protected void onClick() {
        searchConfiguration.showSearchFragment();
    }
}
