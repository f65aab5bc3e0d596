// android-filechooser (group.pals): small working replacement; a screen that lists a folder and returns the chosen files or folders.
package group.pals.android.lib.ui.filechooser;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import group.pals.android.lib.ui.filechooser.io.LocalFile;
import group.pals.android.lib.ui.filechooser.services.IFileProvider;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Lists one folder at a time. Extras: "rootpath" (a LocalFile to start in), {@link #_FilterMode}
 * (an IFileProvider.FilterMode, files only by default), "multi_selection", "regex_filename_filter"
 * (matched against file names; folders are always listed so they can be opened), "allow_root"
 * (false keeps browsing inside the start folder) and "nostatus" (hides the status bar). The result
 * carries the chosen entries as an ArrayList of LocalFile under "results".
 */
public class FileChooserActivity extends AppCompatActivity {

    public static final String _Rootpath = "rootpath";
    public static final String _FilterMode = IFileProvider.FilterMode.class.getName();
    public static final String _MultiSelection = "multi_selection";
    public static final String _RegexFilenameFilter = "regex_filename_filter";
    public static final String _AllowRoot = "allow_root";
    public static final String _NoStatus = "nostatus";
    public static final String _Results = "results";

    public File root;
    public File current;
    public IFileProvider.FilterMode filterMode = IFileProvider.FilterMode.FilesOnly;
    public boolean multiSelection;
    public boolean allowRoot = true;
    public Pattern nameFilter;
    public final List<File> entries = new ArrayList<>();
    public final Set<File> checked = new LinkedHashSet<>();
    public TextView pathView;
    public Button okButton;
    public EntryAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent.getBooleanExtra(_NoStatus, false))
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        Serializable mode = intent.getSerializableExtra(_FilterMode);
        if (mode instanceof IFileProvider.FilterMode)
            filterMode = (IFileProvider.FilterMode) mode;
        multiSelection = intent.getBooleanExtra(_MultiSelection, false);
        allowRoot = intent.getBooleanExtra(_AllowRoot, true);
        String regex = intent.getStringExtra(_RegexFilenameFilter);
        nameFilter = regex == null ? null : Pattern.compile(regex);
        Parcelable start = intent.getParcelableExtra(_Rootpath);
        root = start instanceof File ? (File) start : Environment.getExternalStorageDirectory();
        // A start that is a file, or does not exist, opens the nearest existing folder above it.
        while (root != null && !root.isDirectory())
            root = root.getParentFile();
        if (root == null)
            root = Environment.getExternalStorageDirectory();

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        pathView = new TextView(this);
        int pad = (int) (8 * getResources().getDisplayMetrics().density);
        pathView.setPadding(pad, pad, pad, pad);
        layout.addView(pathView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ListView list = new ListView(this);
        adapter = new EntryAdapter();
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> onEntryClick(position));
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        LinearLayout buttons = new LinearLayout(this);
        Button cancel = new Button(this);
        cancel.setText(android.R.string.cancel);
        cancel.setOnClickListener(v -> finishCancelled());
        okButton = new Button(this);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(v -> onOk());
        // Single file choice returns on the tap itself, so it needs no OK.
        okButton.setVisibility(multiSelection || filterMode != IFileProvider.FilterMode.FilesOnly ? View.VISIBLE : View.GONE);
        buttons.addView(cancel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(okButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        layout.addView(buttons);
        setContentView(layout);
        open(root);
    }

    public boolean canGoUp() {
        return current.getParentFile() != null && (allowRoot || !current.equals(root));
    }

    public boolean isChoosable(File f) {
        switch (filterMode) {
            case DirectoriesOnly:
                return f.isDirectory();
            case FilesOnly:
                return f.isFile();
            default:
                return true;
        }
    }

    /**
     * Lists the folder: sub-folders first, then the files the mode and filter let through, each
     * part by name; hidden entries are left out.
     */
    public void open(File dir) {
        current = dir;
        checked.clear();
        entries.clear();
        File[] files = dir.listFiles();
        if (files != null) {
            Arrays.sort(files, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
                    : a.getName().compareToIgnoreCase(b.getName()));
            for (File f : files) {
                if (f.isHidden() || f.getName().startsWith("."))
                    continue;
                if (f.isFile() && (filterMode == IFileProvider.FilterMode.DirectoriesOnly
                        || (nameFilter != null && !nameFilter.matcher(f.getName()).matches())))
                    continue;
                entries.add(f);
            }
        }
        pathView.setText(dir.getAbsolutePath());
        adapter.notifyDataSetChanged();
    }

    public void onEntryClick(int position) {
        if (canGoUp() && position == 0) {
            open(current.getParentFile());
            return;
        }
        File f = entries.get(position - (canGoUp() ? 1 : 0));
        if (multiSelection && f.isFile()) {
            toggle(f);
        } else if (f.isDirectory()) {
            open(f);
        } else {
            ArrayList<LocalFile> results = new ArrayList<>();
            results.add(new LocalFile(f));
            finishWith(results);
        }
    }

    public void toggle(File f) {
        if (!checked.remove(f))
            checked.add(f);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the ticked entries; with nothing ticked, a folder choice returns the open folder.
     */
    public void onOk() {
        ArrayList<LocalFile> results = new ArrayList<>();
        for (File f : checked)
            results.add(new LocalFile(f));
        if (results.isEmpty() && filterMode != IFileProvider.FilterMode.FilesOnly)
            results.add(new LocalFile(current));
        if (results.isEmpty())
            return;
        finishWith(results);
    }

    public void finishWith(ArrayList<LocalFile> results) {
        Intent data = new Intent();
        data.putExtra(_Results, results);
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    public void finishCancelled() {
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * One row per entry, with ".." first when the folder above can be opened. A tick box shows on
     * choosable entries in multiple selection.
     */
    public class EntryAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return current == null ? 0 : entries.size() + (canGoUp() ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            return canGoUp() ? (position == 0 ? current.getParentFile() : entries.get(position - 1)) : entries.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LinearLayout row = new LinearLayout(FileChooserActivity.this);
            int pad = (int) (12 * getResources().getDisplayMetrics().density);
            row.setPadding(pad, pad, pad, pad);
            TextView name = new TextView(FileChooserActivity.this);
            if (canGoUp() && position == 0) {
                name.setText("..");
            } else {
                final File f = (File) getItem(position);
                if (multiSelection && isChoosable(f)) {
                    CheckBox box = new CheckBox(FileChooserActivity.this);
                    box.setChecked(checked.contains(f));
                    box.setOnClickListener(v -> toggle(f));
                    row.addView(box);
                }
                name.setText(f.isDirectory() ? f.getName() + "/" : f.getName());
            }
            row.addView(name);
            return row;
        }
    }
}
