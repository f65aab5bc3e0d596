/*
 * Loads the track on the worker pool behind a progress dialog, then lists its own copy of the
 * segments. A click hands the chosen segment to the creation screen through the application extra
 * "segment_to_edit" and remembers it in editing. An OK result then writes that same object to the
 * database on the worker pool. Back reports whether any edit was accepted.
 */
package com.obdera.oruxmaps.actividades;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.List;

import unnamed.FormatUtils;
import unnamed.Track;
import unnamed.TrackDbOps;
import unnamed.TrackPath;

/**
 * The segments of the stored track "id", one row each (name, length, points). A row opens
 * ActivityTrackSegmentCreation on that segment; an accepted edit is stored at once. The screen
 * answers RESULT_OK when any segment was changed.
 */
public class ActivityTrackSegList extends MiSherlockFragmentActivity {
    public Track track;
    public List<TrackPath> segments = new ArrayList<>();
    public TrackPath editing;
    public boolean changed;
    public ListView list;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (finishIfAppNotStarted()) return;
        list = new ListView(this);
        list.setId(android.R.id.list);
        setContentView(list);
        setTitle(R.string.segments);
        // -1 when the extra is missing; the worker then skips the load and passes null, which
        // shows an error.
        long id = getIntent().getLongExtra("id", -1);
        displayProgressDialog(getString(R.string.proceso_largo), null, false);
        aplicacion.getWorkerPool().execute(() -> {
            Track t = id > -1 ? TrackDbOps.loadTrack(id, true, false, false) : null;
            // The result is handed back to the UI thread before any view is touched.
            runOnUiThread(() -> onTrackLoaded(t));
        });
        list.setOnItemClickListener((parent, view, position, rowId) -> editSegment(position));
    }

    public void onTrackLoaded(Track t) {
        dismissProgressDialog();
        // The screen may have closed while the track was loading.
        if (isFinishing()) return;
        if (t == null) {
            safeToast(R.string.error, 3);
            finish();
            return;
        }
        track = t;
        // Row positions in the list match indexes in this copy, which editSegment relies on.
        segments = new ArrayList<>(t.getSegments());
        showRows();
    }

    public void showRows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < segments.size(); i++) {
            TrackPath p = segments.get(i);
            // An unnamed segment is labelled by its position counted from 1, so the first row is
            // segment 1.
            String name = p.getName() != null && !p.getName().isEmpty() ? p.getName() : getString(R.string.segment, i + 1);
            rows.add(name + "\n" + FormatUtils.formatDistance(p.length) + " · " + p.size());
        }
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    public void editSegment(int position) {
        // Also covers a click before the load finishes, while segments is still empty.
        if (position < 0 || position >= segments.size()) return;
        editing = segments.get(position);
        aplicacion.putExtra("segment_to_edit", editing);
        startActivityForResult(new Intent(this, ActivityTrackSegmentCreation.class), 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The object stored is the one handed to the editor; a cancelled or unrelated result
        // stores nothing.
        if (requestCode == 1 && resultCode == RESULT_OK && editing != null) {
            TrackPath saved = editing;
            aplicacion.getWorkerPool().execute(() -> TrackDbOps.updateRecord(saved));
            changed = true;
            showRows();
        }
        // Cleared after every result, so a later result cannot store a stale segment.
        editing = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // RESULT_OK only when at least one edit was accepted since the screen opened.
            setResult(changed ? RESULT_OK : RESULT_CANCELED);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
