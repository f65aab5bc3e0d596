/*
 * A preference row standing for a collapsed set of preferences, showing the expand arrow and title
 * and a summary built from the hidden items' titles. The constructor applies the fixed look,
 * builds the summary from the given list, then derives the id.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceViewHolder;
import androidx.preference.R;

import java.util.ArrayList;
import java.util.List;

public final class ExpandButtonPreference extends Preference {

    public long id;

    public ExpandButtonPreference(Context context, List<Preference> paths, long idUniqueness) {
        super(context);

        configure();
        updateSummary(paths);
        // Offsets the given id by 1000000, e.g. 5 gives 1000005, and getId returns that value.
        id = idUniqueness + 1000000L;
    }

    public long getId() {
        return id;
    }

    public final void configure() {
        setLayoutResource(R.layout.expand_button);
        setIcon(R.drawable.ic_arrow_down_24dp);
        setTitle(R.string.expand_button_title);
        // Order 999 sorts this row after siblings with lower order values.
        setOrder(999);
    }

    @SuppressWarnings("ConstantConditions")
    public final void updateSummary(List<Preference> preferences) {
        // Titled groups go into prefixes, and any preference whose parent is already there is
        // skipped; groups nested under one are added too, so their children are skipped as well.
        // This relies on parents coming before children in the list. Remaining titles are joined
        // pairwise with the collapsed-list format string, and with no titles the summary is null.
        List<PreferenceGroup> prefixes = new ArrayList<>();
        CharSequence summary = null;
        for (Preference preference : preferences) {
            final CharSequence title = preference.getTitle();

            final boolean isCategory = (preference instanceof PreferenceGroup);
            if (isCategory && !TextUtils.isEmpty(title)) {
                prefixes.add((PreferenceGroup) preference);
            }

            if (prefixes.contains(preference.getParent())) {
                if (isCategory) {
                    prefixes.add((PreferenceGroup) preference);
                }
                continue;
            }

            if (!TextUtils.isEmpty(title)) {
                if (summary == null) {
                    summary = title;
                } else {
                    summary = getContext().getString(R.string.summary_collapsed_preference_list, summary, title);
                }
            }
        }
        setSummary(summary);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // Suppresses the divider above this row.
        holder.setDividerAllowedAbove(false);
    }
}
