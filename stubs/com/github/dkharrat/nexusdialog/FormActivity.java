// NexusDialog (com.github.dkharrat.nexusdialog): small working replacement; a screen that shows a scrolling form.
package com.github.dkharrat.nexusdialog;

import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.AppCompatActivity;

import unnamed.FormDocument;

/**
 * Subclasses add their sections in {@link #h0()}, which runs during onCreate; the sections and
 * fields are then shown one below the other.
 */
public abstract class FormActivity extends AppCompatActivity {
    public FormDocument formDocument;
    public LinearLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ScrollView scroll = new ScrollView(this);
        container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(container);
        setContentView(scroll);
        formDocument = new FormDocument(this);
        h0();
        formDocument.addViewsTo(container);
    }

    /** Builds the form: adds the sections to {@link #g0()}. */
    public abstract void h0();

    /** The form shown. */
    public FormDocument g0() {
        return formDocument;
    }
}
