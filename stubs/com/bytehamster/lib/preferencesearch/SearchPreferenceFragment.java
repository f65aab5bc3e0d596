// SearchPreference (com.bytehamster): small working replacement; the search screen that lists matching preferences.
package com.bytehamster.lib.preferencesearch;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import unnamed.SearchResult;
import unnamed.SearchResultListener;

/**
 * Reads the configured preference files once, then lists the preferences whose title, summary or
 * breadcrumb hold every typed word. A click hands the result to the activity, which must be a
 * SearchResultListener, after closing this screen.
 */
public class SearchPreferenceFragment extends Fragment {
    public static final String TAG = "SearchPreferenceFragment";
    public static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";
    public static final String HISTORY_PREFS = "preference_search_history";

    /**
     * Set directly by showSearchFragment rather than read from fragment arguments as in the
     * library, so the configuration is lost when the system recreates this fragment.
     */
    public SearchConfiguration config;
    public final List<Entry> index = new ArrayList<>();
    public final List<Object> shown = new ArrayList<>();
    public ArrayAdapter<Object> adapter;
    public EditText searchField;

    /**
     * One indexed preference.
     */
    public static class Entry {
        public String key, title, summary, breadcrumb, rootKey;
        public int resId;

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(title == null ? key : title);
            if (!TextUtils.isEmpty(summary))
                sb.append('\n').append(summary);
            if (!TextUtils.isEmpty(breadcrumb))
                sb.append('\n').append(breadcrumb);
            return sb.toString();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        if (config == null) {
            // Recreated by the system without its configuration: nothing to search.
            config = new SearchConfiguration();
        }
        buildIndex(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        TypedBackground.apply(layout);
        searchField = new EditText(context);
        searchField.setSingleLine(true);
        searchField.setHint(android.R.string.search_go);
        if (!config.searchBarEnabled)
            searchField.setVisibility(View.GONE);
        layout.addView(searchField);
        ListView list = new ListView(context);
        adapter = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, shown);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onItemClick(position));
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString());
            }
        });
        search("");
        return layout;
    }

    public void buildIndex(Context context) {
        index.clear();
        Resources res = context.getResources();
        for (SearchConfiguration.SearchIndexItem file : config.files) {
            StringBuilder crumb = new StringBuilder();
            for (int r : file.breadcrumbs) {
                if (crumb.length() > 0)
                    crumb.append(" > ");
                crumb.append(res.getString(r));
            }
            try (XmlResourceParser parser = res.getXml(file.resId)) {
                LinkedList<String> screens = new LinkedList<>();
                int event;
                while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.END_TAG && parser.getName().endsWith("PreferenceScreen") && !screens.isEmpty()) {
                        screens.removeLast();
                        continue;
                    }
                    if (event != XmlPullParser.START_TAG)
                        continue;
                    String key = parser.getAttributeValue(ANDROID_NS, "key");
                    String title = readText(res, parser, "title");
                    if (parser.getName().endsWith("PreferenceScreen") && parser.getDepth() > 1) {
                        screens.add(key);
                    }
                    if (key == null || title == null)
                        continue;
                    Entry e = new Entry();
                    e.key = key;
                    e.title = title;
                    e.summary = readText(res, parser, "summary");
                    e.breadcrumb = crumb.toString();
                    e.resId = file.resId;
                    e.rootKey = screens.isEmpty() ? null : screens.getLast();
                    index.add(e);
                }
            } catch (Exception ignored) {
                // A file that cannot be read adds nothing.
            }
        }
    }

    public static String readText(Resources res, XmlResourceParser parser, String attr) {
        int id = parser.getAttributeResourceValue(ANDROID_NS, attr, 0);
        if (id != 0) {
            try {
                return res.getString(id);
            } catch (Resources.NotFoundException e) {
                return null;
            }
        }
        return parser.getAttributeValue(ANDROID_NS, attr);
    }

    public void search(String query) {
        shown.clear();
        String q = query.trim().toLowerCase(Locale.ROOT);
        if (q.isEmpty()) {
            if (config.historyEnabled)
                shown.addAll(loadHistory());
        } else {
            String[] words = q.split("\\s+");
            for (Entry e : index) {
                String text = (e.title + " " + (e.summary == null ? "" : e.summary) + " "
                        + (config.breadcrumbsEnabled ? e.breadcrumb : "")).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String w : words) {
                    if (!matches(text, w)) {
                        all = false;
                        break;
                    }
                }
                if (all)
                    shown.add(e);
            }
        }
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    /**
     * A word matches when the text holds it; with fuzzy search on, a text word of the same length
     * with one letter different also matches.
     */
    public boolean matches(String text, String word) {
        if (text.contains(word))
            return true;
        if (!config.fuzzySearchEnabled || word.length() < 4)
            return false;
        for (String t : text.split("\\W+")) {
            if (t.length() != word.length())
                continue;
            int diff = 0;
            for (int i = 0; i < t.length() && diff < 2; i++)
                if (t.charAt(i) != word.charAt(i))
                    diff++;
            if (diff < 2)
                return true;
        }
        return false;
    }

    public void onItemClick(int position) {
        Object item = shown.get(position);
        if (item instanceof String) {
            // An earlier search: run it again.
            searchField.setText((String) item);
            return;
        }
        Entry e = (Entry) item;
        if (config.historyEnabled)
            saveHistory(searchField.getText().toString().trim());
        SearchResultListener listener = getActivity() instanceof SearchResultListener ? (SearchResultListener) getActivity() : null;
        getParentFragmentManager().popBackStack();
        if (listener != null)
            listener.onSearchResultClicked(new SearchResult(e.key, e.resId, e.rootKey, e.title, e.breadcrumb));
    }

    public List<String> loadHistory() {
        SharedPreferences prefs = requireContext().getSharedPreferences(HISTORY_PREFS, Context.MODE_PRIVATE);
        String saved = prefs.getString("history", "");
        List<String> list = new ArrayList<>();
        if (!saved.isEmpty())
            list.addAll(Arrays.asList(saved.split("\n")));
        return list;
    }

    /**
     * Keeps the ten latest distinct searches, newest first.
     */
    public void saveHistory(String query) {
        if (query.isEmpty())
            return;
        List<String> list = loadHistory();
        list.remove(query);
        list.add(0, query);
        while (list.size() > 10)
            list.remove(list.size() - 1);
        requireContext().getSharedPreferences(HISTORY_PREFS, Context.MODE_PRIVATE).edit()
                .putString("history", TextUtils.join("\n", list)).apply();
    }

    /**
     * Gives the screen the theme's window background so the screen below does not show through.
     */
    static class TypedBackground {
        static void apply(View v) {
            android.util.TypedValue tv = new android.util.TypedValue();
            if (v.getContext().getTheme().resolveAttribute(android.R.attr.windowBackground, tv, true)) {
                if (tv.type >= android.util.TypedValue.TYPE_FIRST_COLOR_INT && tv.type <= android.util.TypedValue.TYPE_LAST_COLOR_INT)
                    v.setBackgroundColor(tv.data);
                else if (tv.resourceId != 0)
                    v.setBackgroundResource(tv.resourceId);
            }
        }
    }
}
