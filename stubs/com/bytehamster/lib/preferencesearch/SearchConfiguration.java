// SearchPreference (com.bytehamster): small working replacement; which preference files are searched and where results show.
package com.bytehamster.lib.preferencesearch;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Set up by the activity: the files to search, each with its breadcrumb, the container the search
 * screen replaces, and the options.
 */
public class SearchConfiguration {
    public AppCompatActivity activity;
    public int containerResId = android.R.id.content;
    public boolean breadcrumbsEnabled;
    public boolean fuzzySearchEnabled;
    public boolean historyEnabled;
    public boolean searchBarEnabled;
    public final List<SearchIndexItem> files = new ArrayList<>();

    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    /** The view the search screen is put in. */
    public void p(int containerResId) {
        this.containerResId = containerResId;
    }

    /** Shows each result's breadcrumb. */
    public void o(boolean enabled) {
        breadcrumbsEnabled = enabled;
    }

    /** Lets a word match with one letter wrong. */
    public void q(boolean enabled) {
        fuzzySearchEnabled = enabled;
    }

    /** Offers the earlier searches while the field is empty. */
    public void r(boolean enabled) {
        historyEnabled = enabled;
    }

    /** Puts the search field at the top of the search screen. */
    public void s(boolean enabled) {
        searchBarEnabled = enabled;
    }

    /** Adds a preference file to search. */
    public SearchIndexItem i(int xmlResId) {
        SearchIndexItem item = new SearchIndexItem(xmlResId);
        files.add(item);
        return item;
    }

    public void showSearchFragment() {
        if (activity == null)
            return;
        SearchPreferenceFragment fragment = new SearchPreferenceFragment();
        fragment.config = this;
        activity.getSupportFragmentManager().beginTransaction()
                .replace(containerResId, fragment, SearchPreferenceFragment.TAG)
                .addToBackStack(SearchPreferenceFragment.TAG)
                .commit();
    }

    /**
     * One searched file and the breadcrumb shown before its results.
     */
    public static class SearchIndexItem {
        public final int resId;
        public final List<Integer> breadcrumbs = new ArrayList<>();

        public SearchIndexItem(int resId) {
            this.resId = resId;
        }

        /** Adds a breadcrumb (a string resource). */
        public SearchIndexItem a(int breadcrumbRes) {
            breadcrumbs.add(breadcrumbRes);
            return this;
        }
    }
}
