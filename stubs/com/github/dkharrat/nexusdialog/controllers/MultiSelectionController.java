// NexusDialog (com.github.dkharrat.nexusdialog): small working replacement; a labelled list of choices that can be ticked together.
package com.github.dkharrat.nexusdialog.controllers;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import unnamed.LabeledFormField;

/**
 * One tick box per item. The store holds the ticked items' texts joined by ", " (empty when none).
 */
public class MultiSelectionController extends LabeledFormField {
    public final String prompt;
    public final List<String> items;
    public final List<Boolean> selected;
    public final List<CheckBox> boxes = new ArrayList<>();

    public MultiSelectionController(Context context, String key, String label, boolean required, String prompt, List<String> items, List<Boolean> selected) {
        super(context, key, label, required);
        this.prompt = prompt;
        this.items = items;
        this.selected = new ArrayList<>(selected);
    }

    @Override
    public View createField() {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        if (prompt != null) {
            TextView hint = new TextView(getContext());
            hint.setText(prompt);
            layout.addView(hint);
        }
        boxes.clear();
        for (int i = 0; i < items.size(); i++) {
            final int index = i;
            CheckBox box = new CheckBox(getContext());
            box.setText(items.get(i));
            box.setChecked(i < selected.size() && Boolean.TRUE.equals(selected.get(i)));
            box.setOnCheckedChangeListener((buttonView, isChecked) -> {
                while (selected.size() <= index)
                    selected.add(false);
                selected.set(index, isChecked);
                store();
            });
            boxes.add(box);
            layout.addView(box);
        }
        store();
        return layout;
    }

    public void store() {
        List<String> ticked = new ArrayList<>();
        for (int i = 0; i < items.size() && i < selected.size(); i++)
            if (Boolean.TRUE.equals(selected.get(i)))
                ticked.add(items.get(i));
        getStore().setValue(getKey(), TextUtils.join(", ", ticked));
    }

    @Override
    public void refresh() {
        for (int i = 0; i < boxes.size(); i++)
            boxes.get(i).setChecked(i < selected.size() && Boolean.TRUE.equals(selected.get(i)));
    }
}
