// NexusDialog (com.github.dkharrat.nexusdialog): small working replacement; a labelled drop-down of choices.
package com.github.dkharrat.nexusdialog.controllers;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import unnamed.LabeledFormField;

/**
 * Stores the chosen item's text. With a prompt, the first row is the prompt and stores nothing.
 */
public class SelectionController extends LabeledFormField {
    public final String prompt;
    public final List<String> items;
    public final String initialValue;

    /**
     * Unlike NexusDialog, whose SelectionController takes either a list of values or a flag for
     * storing the items themselves, this stub takes an initial value instead and always stores the
     * chosen item's text.
     */
    public SelectionController(Context context, String key, String label, boolean required, String prompt, List<String> items, String initialValue) {
        super(context, key, label, required);
        this.prompt = prompt;
        this.items = items;
        this.initialValue = initialValue;
    }

    @Override
    public View createField() {
        Spinner spinner = new Spinner(getContext());
        List<String> rows = new ArrayList<>();
        if (prompt != null)
            rows.add(prompt);
        rows.addAll(items);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, rows);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if (getStore().getValue(getKey()) == null && initialValue != null && items.contains(initialValue))
            getStore().setValue(getKey(), initialValue);
        if (getStore().getValue(getKey()) == null && prompt == null && !items.isEmpty())
            getStore().setValue(getKey(), items.get(0));
        select(spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                int index = prompt != null ? position - 1 : position;
                getStore().setValue(getKey(), index >= 0 ? items.get(index) : null);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        return spinner;
    }

    public void select(Spinner spinner) {
        int index = items.indexOf(getStore().getValue(getKey()));
        spinner.setSelection(index < 0 ? 0 : index + (prompt != null ? 1 : 0));
    }

    @Override
    public void refresh() {
        select((Spinner) getField());
    }
}
