/*
 * Shows the category tree of a chosen POI file as a checkable list and returns the chosen
 * categories and a search text to the caller. onCreate takes the file path, text and bounding box
 * from saved state or the launching intent, and initViews builds the views and calls loadFile.
 * loadFile parses the file off the main thread into a TreeNode root, and onTreeLoaded feeds the
 * sorted top level to TreeAdapter. Checkbox changes in the adapter edit the shared selected list,
 * which submitSearch and onSaveInstanceState turn into getDepth values. After a restore, those
 * values come back through categories and are matched again once the tree reloads.
 */
package com.obdera.oruxmaps.actividades;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.bumptech.glide.Glide;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.LevelBeamView;
import com.obdera.oruxmapsIGN.R;

import group.pals.android.lib.ui.filechooser.FileChooserActivity;
import group.pals.android.lib.ui.filechooser.io.LocalFile;

import it.sephiroth.android.library.checkbox3state.CheckBox3;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pl.openrnd.multilevellistview.MultiLevelListView;

import unnamed.CoordinateFormatter;
import unnamed.Disposable;
import unnamed.DialogWrapper;
import unnamed.DisposableContainer;
import unnamed.DeferredTask;
import unnamed.IconUtil;
import unnamed.ItemClickHandler;
import unnamed.MessageDialogFragment;
import unnamed.ParserCache;
import unnamed.ParserCache.TreeNode;
import unnamed.Providers;
import unnamed.ResultEmitter;
import unnamed.AndroidSchedulers;
import unnamed.Toggle;
import unnamed.TreeBaseAdapter;
import unnamed.ItemInfo;

public class ActivityMapsforgeTree extends MiSherlockFragmentActivity {
    public MultiLevelListView listView;
    public EditText maxText;
    public TreeAdapter adapter;
    public EditText searchText;
    public SwitchCompat alwaysExpandedSwitch;
    public CheckBox ignoreCheckBox;
    public CheckBox orCheckBox;
    /**
     * Mirrors the always-expanded switch; getView reads it to hide the expand arrows while the
     * list is forced open.
     */
    public boolean expanded;
    public String filePath;
    /**
     * getDepth values restored from saved state, used by onTreeLoaded to rebuild the selection;
     * set to null when a different file is picked.
     */
    public int[] categories;
    public String text;
    /**
     * Holds the load subscriptions; it is disposed in onDestroy.
     */
    public final DisposableContainer disposables = new DisposableContainer();
    /**
     * Read at indices 0 to 3 by initViews, so the caller must supply at least four values under
     * "bb".
     */
    public double[] boundingBox;
    /**
     * Checked nodes shared by the adapter, save and submit paths. The add paths check contains
     * first, so a node is added at most once.
     */
    public final ArrayList<ParserCache.TreeNode> selected  = new ArrayList<>();


    /**
     * Shows a help dialog whose text embeds the bounding-box label string.
     */
    private void showHelp(){
        MessageDialogFragment.newInstance(getString(R.string.qa_orux_help), getString(R.string.maps_search_info2, getString(R.string.ign_bounding)), false)
                .showDialog(getSupportFragmentManager(), "info",true);
    }

    public final CompoundButton.OnCheckedChangeListener expandedListener = (buttonView, isChecked) -> onAlwaysExpandedChanged(buttonView, isChecked);

    public final ItemClickHandler itemClickListener = new ItemClickHandler() {
        @Override
        public void onItemClick(final MultiLevelListView listView, final View view, final Object item, final ItemInfo info) {
            handleClick(item, info);
        }

        @Override
        public void onGroupClick(final MultiLevelListView listView, final View view, final Object item, final ItemInfo info) {
            handleClick(item, info);
        }

        public final void handleClick(final Object item, final ItemInfo info) {

        }
    };

    /**
     * Runs when the progress dialog is dismissed, disposing the load so onTreeLoaded or
     * onLoadError no longer fire for it.
     */
    public static void cancelOnDismiss(final Disposable disposable, final DialogInterface dialog) {
        disposable.dispose();
    }

    /**
     * Parsing runs on the Providers.getView() scheduler and the result is delivered on the main
     * thread. Both callbacks dismiss the progress dialog shown here, and the subscription is also
     * handed to the container through canSplit.
     */
    public final void loadFile(final String filePath) {
        final var disposable = createTreeSingle(filePath)
                .subscribeOn(Providers.getView())
                .observeOn(AndroidSchedulers.getMainScheduler())
                .subscribe(treeNode -> onTreeLoaded((TreeNode) treeNode), throwable -> onLoadError((Throwable) throwable));
        displayProgressDialog(getString(R.string.proceso_largo), dialog -> cancelOnDismiss(disposable, dialog), false);
        disposables.canSplit(disposable);
    }

    /**
     * Opens a parser handle for the file and takes the root from a new cursor. The handle is
     * closed in finally on every path, so the returned tree is used after its handle is closed.
     * Any exception, or a null root, is reported as a RuntimeException with the fixed message
     * "error!", which onLoadError then shows as a toast.
     */
    public static void loadFileTree(final String filePath, final ResultEmitter rx) {
        ParserCache.ParserHandle handle = null;
        TreeNode rootNode = null;
        try {
            handle = ParserCache.ParserSelector.get2(filePath, true);
            final var cursor = handle.newCursor();
            rootNode = cursor.getRoot();
        } catch (Throwable e) {
            // any failure is reported below as an error
        } finally {
            if (handle != null)
                handle.close();
        }

        if (rootNode != null)
            rx.onSuccess(rootNode);
        else
            rx.onError(new RuntimeException("error!"));
    }


    /**
     * Wrapped as a deferred task, so parsing starts only when loadFile subscribes, and on the
     * scheduler chosen there.
     */
    public final DeferredTask createTreeSingle(final String filePath) {
        return DeferredTask.create( rx -> loadFileTree(filePath, rx));
    }

    public final void onFileDialogYes(DialogInterface dialog, int which) {
        openFileChooser();
    }

    /**
     * The root itself is never a row; only its children are shown, sorted by title.
     * collectSelected walks the whole tree, root included, so restored selections are matched at
     * any depth.
     */
    public final void onTreeLoaded(final TreeNode treeNode) {
        dismissProgressDialog();
        final ArrayList<TreeNode> children = new ArrayList<>(treeNode.getChildren());
        Collections.sort(children, Comparator.comparing(TreeNode::getTitle));
        if(categories != null) collectSelected(selected, treeNode);
        adapter.setItems(children);
        adapter.notifyDataChanged();
    }


    /**
     * A toast appears only when the error has a message; the progress dialog is dismissed either
     * way.
     */
    public final void onLoadError(final Throwable throwable) {
        if (throwable != null && throwable.getMessage() != null)
            safeToast(throwable.getMessage(), 3);
        dismissProgressDialog();
    }


    /**
     * Reacts only to the always-expanded switch, even though this listener could be attached to
     * other buttons.
     */
    public final void onAlwaysExpandedChanged(final CompoundButton buttonView, final boolean isChecked) {
        if (buttonView.getId() == R.id.alwaysExpanded)
            setAlwaysExpanded(isChecked);
    }

    /**
     * Offers files only. The pattern (?si).*\.(poi)$ accepts names ending in .poi in any letter
     * case. If building the start folder from the settings root path throws, the app storage
     * directory is used instead. Request code 666 is matched in onActivityResult.
     */
    public final void openFileChooser() {
        final var intent = new Intent(this, MiFileChooserActivity.class);
        intent.putExtra(FileChooserActivity._FilterMode, group.pals.android.lib.ui.filechooser.services.IFileProvider.FilterMode.FilesOnly);
        intent.putExtra("regex_filename_filter", "(?si).*\\.(poi)$");
        try {
            intent.putExtra("rootpath", (Parcelable) new LocalFile(Aplicacion.instance.settings.rootPath));
        } catch (Exception e) {
            intent.putExtra("rootpath", (Parcelable) new LocalFile(Aplicacion.instance.getStorageDir()));
        }
        startActivityForResult(intent, 666);
    }

    public final void setAlwaysExpanded(final boolean alwaysExpanded) {
        expanded = alwaysExpanded;
        listView.setAlwaysExpanded(alwaysExpanded);
    }

    /**
     * Only the first returned file is used. Picking the file already shown does nothing, so the
     * current selection survives. A new file clears categories and selected before loading, so
     * nodes from the old tree are not carried over.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(RESULT_OK != resultCode) return;
        if (requestCode == 666) {
            String newFile = null;
            final var results = (List<File>) data.getSerializableExtra("results");
            if (results != null) {
                for (final File file : results) {
                    newFile = file.getAbsolutePath();
                    break;
                }
            }
            if (newFile != null && !newFile.equals(filePath)) {
                filePath = newFile;
                categories = null;
                selected.clear();
                loadFile(filePath);
            }
        }
    }

    /**
     * A saved "poifile" wins over the intent's "mapsforge_file", so a file picked in the chooser
     * survives recreation. If the app is not started, the activity finishes and no views are
     * built.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(Aplicacion.instance.settings.theme);
        super.onCreate(savedInstanceState);
        if (finishIfAppNotStarted()) return;
        final Intent intent = getIntent();
        if (savedInstanceState != null) filePath = savedInstanceState.getString("poifile");

        if(filePath == null) filePath = intent.getStringExtra("mapsforge_file");
        // May be replaced in initViews by the text saved in the instance state.
        text = intent.getStringExtra("texto");
        boundingBox = intent.getDoubleArrayExtra("bb");
        initViews(savedInstanceState);

        setActionBarNoBack(getString(R.string.poi_search));
    }

    /**
     * Item ids map to onOptionsItemSelected: 0 submits, 1 cancels, 2 shows help, 3 changes the
     * file. Show-as-action 2 keeps the first three as icons in the bar, and 0 puts the file item
     * in the overflow menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 2, 0, "").setIcon(IconUtil.tintDrawable(R.drawable.botones_ayuda, aplicacion.settings.iconColor)).setShowAsAction(2);
        menu.add(0, 1, 0, "").setIcon(IconUtil.tintDrawable(R.drawable.botones_ko, aplicacion.settings.iconColor)).setShowAsAction(2);
        menu.add(0, 0, 0, "").setIcon(IconUtil.tintDrawable(R.drawable.botones_ok, aplicacion.settings.iconColor)).setShowAsAction(2);
        menu.add(0, 3, 0, getString(R.string.sel_poi_file)).setShowAsAction(0);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disposables.dispose();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 0:
                submitSearch();
                break;
            case 1:
                cancel();
                break;
            case 2:
                showHelp();
                break;
            case 3:
                askChangeFile();
                break;
            default:
                break;
        }
        // Also reached after finish() in cases 0 and 1; the base class still sees every item.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Nodes cannot go into a Bundle, so the selection is stored as getDepth values. When nothing
     * is selected, "cats" is not written, and categories comes back null, so nothing is
     * reselected.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("poifile", filePath);
        outState.putString("text", searchText.getText().toString());
        outState.putBoolean("expanded", alwaysExpandedSwitch.isChecked());
        outState.putBoolean("ignore", ignoreCheckBox.isChecked());
        outState.putString("max", maxText.getText().toString());
        if(!selected.isEmpty()){
            outState.putIntArray("cats", selected.stream().mapToInt(TreeNode::getDepth).toArray());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Recursive preorder walk that adds a node when its getDepth equals any restored value; the
     * break stops a node from being added twice in one visit. For example, with categories {3, 7},
     * every node whose getDepth is 3 or 7 is added.
     */
    public final void collectSelected(ArrayList<ParserCache.TreeNode> found, ParserCache.TreeNode root){
        for (int category : categories) {
            if(category == root.getDepth()) {
                found.add(root);
                break;
            }
        }
        if(root.getChildren() != null) for(ParserCache.TreeNode child : (Collection<ParserCache.TreeNode>) root.getChildren()) collectSelected(found, child);
    }

    /**
     * Saved values override the intent text and the default form fields. categories is restored
     * here so that onTreeLoaded can use it after the asynchronous load.
     */
    public final void initViews(Bundle savedInstanceState) {
        setContentView(R.layout.data_activity);
        String string = "";
        boolean ignoreVisibility= false;
        if(savedInstanceState != null){
            text = savedInstanceState.getString("text", null);
            expanded = savedInstanceState.getBoolean("expanded", false);
            ignoreVisibility = savedInstanceState.getBoolean("ignore", false);
            string = savedInstanceState.getString("max", "");
            categories= savedInstanceState.getIntArray("cats");
        }
        orCheckBox = findViewById(R.id.cb_or);
        ignoreCheckBox = findViewById(R.id.switch1);
        ignoreCheckBox.setChecked(ignoreVisibility);
        listView = findViewById(R.id.listView);
        maxText = findViewById(R.id.et_max);
        maxText.setText(string);
        alwaysExpandedSwitch = findViewById(R.id.alwaysExpanded);
        // Set before the listener is attached, so no change event fires; the explicit
        // setAlwaysExpanded below applies the state to the list instead.
        alwaysExpandedSwitch.setChecked(expanded);
        alwaysExpandedSwitch.setOnCheckedChangeListener( expandedListener);
        setAlwaysExpanded(alwaysExpandedSwitch.isChecked());
        adapter = new TreeAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        searchText = findViewById(R.id.et_text);
        if (text != null)  searchText.setText(text);
        final TextView tv = findViewById(R.id.tv_bb);
        // Four lines are shown in the order index 1 and index 2, then index 0 and index 3. Indices
        // 0 and 1 are formatted as latitudes and 2 and 3 as longitudes, using the user's
        // coordinate format.
        tv.setText(String.format(Aplicacion.fallbackLocale, "%s\n%s\n%s\n%s",
                CoordinateFormatter.formatLatitude(boundingBox[1], Aplicacion.instance.settings.coordFormat, true),
                CoordinateFormatter.formatLongitude(boundingBox[2], Aplicacion.instance.settings.coordFormat, true),
                CoordinateFormatter.formatLatitude(boundingBox[0], Aplicacion.instance.settings.coordFormat, true),
                CoordinateFormatter.formatLongitude(boundingBox[3], Aplicacion.instance.settings.coordFormat, true)));
        // An optional encoded image from the caller, loaded into the map preview by Glide.
        byte[] encodedImage = getIntent().getByteArrayExtra("bitmap");
        if(encodedImage !=null) {
            ImageView iv = findViewById(R.id.im_map);
            Glide.with(this)
                    .load(encodedImage)
                    .into(iv);
        }
        // Called last, so that adapter and listView exist before onTreeLoaded fills them.
        loadFile(filePath);
    }

    /**
     * The question shows the current file's name; "yes" opens the chooser and "no" only closes the
     * dialog.
     */
    public final void askChangeFile(){
        new DialogWrapper.DialogBuilder(this)
                .setMessage(getString(R.string.ask_file, new File(filePath).getName()))
                .setPositiveButton(R.string.yes, this::onFileDialogYes)
                .setNegativeButton(R.string.no, null).create().show();
    }


    public final void cancel(){
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Needs either a selection or non-blank trimmed text, otherwise a toast is shown and the
     * activity stays open. "cats" is always sent, possibly empty, while "cadena" is sent only for
     * non-empty text. max falls back to 9999 when the field does not parse, and a negative entry
     * such as "-50" becomes 50.
     */
    public final void submitSearch(){
        final String text = searchText.getText().toString().trim();
        if(selected.isEmpty() && text.isEmpty()) safeToast(R.string.empty_search);
        else{
            final Intent intent = new Intent();
            final int []cat = new int[selected.size()];
            for( int i = 0; i< cat.length; i++) cat[i] = selected.get(i).getDepth();
            intent.putExtra("cats",cat);
            if(!text.isEmpty()) intent.putExtra("cadena", text);
            int max = 9999;
            try{max = Math.abs(Integer.parseInt(maxText.getText().toString()));}catch (Exception ignore){}
            intent.putExtra("max", max);
            intent.putExtra("ignore", ignoreCheckBox.isChecked());
            intent.putExtra("or", orCheckBox.isChecked());
            intent.putExtra("mapsforge_file", filePath);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    /**
     * Supplies rows for TreeNode items and keeps the checkbox states in step with the activity's
     * selected list.
     */
    public class TreeAdapter extends TreeBaseAdapter {
        /**
         * Flipping the state fires the listener set in getView, so the selection is updated
         * through onCheckChanged.
         */
        public static void toggleCheckBox(final ItemHolder itemHolder) {
            itemHolder.checkBox.setChecked(!itemHolder.checkBox.isChecked());
        }

        /**
         * Forwards to the list's proxy item click with the row's stored position, which expands or
         * collapses the group.
         */
        public final void onArrowClick(final View v) {
            final ItemHolder itemHolder = (ItemHolder) v.getTag();
            ActivityMapsforgeTree.this.listView.getOnProxyItemClickListener().onItemClick(null, itemHolder.view, itemHolder.level, 0L);
        }

        /**
         * Sorts a copy, so the node's own child collection keeps its order; the order matches the
         * top level set in onTreeLoaded.
         */
        @Override
        public List getChildren(final Object item) {
            TreeNode treeNode = (TreeNode) item;
            final ArrayList<TreeNode> children = new ArrayList<>(treeNode.getChildren());
            Collections.sort(children, Comparator.comparing(TreeNode::getTitle));
            return children;
        }

        @Override
        public boolean hasChildren(final Object item) {
            TreeNode treeNode = (TreeNode) item;
            final Collection<TreeNode> children = treeNode.getChildren();
            return children != null && !children.isEmpty();
        }

        public final void refresh() {
            notifyDataChanged();
        }

        /**
         * The cycle is reset to checked and unchecked only, so a tap never lands on the mixed
         * state. Unchecking removes the node, every ancestor and every descendant. Checking adds
         * the node and its missing descendants, but never its ancestors. For example, if parent P
         * and its children A and B are selected, unchecking A removes A and P; B stays, so P is
         * then drawn as mixed. The refresh is posted so that rows redraw after this listener
         * returns.
         */
        public final void onCheckChanged(final ItemHolder itemHolder, final CompoundButton buttonView, final boolean isChecked) {
            final ItemHolder holder = (ItemHolder) buttonView.getTag();
            itemHolder.checkBox.setCycle(R.array.sephiroth_checkbox3_cycleCheckedUncheckedOnly);
            if (!isChecked) {
                ActivityMapsforgeTree.this.selected.remove(holder.node);
                // unchecking a node also unchecks all of its ancestors
                for (TreeNode parent = holder.node.getParent(); parent != null; parent = parent.getParent()) {
                    ActivityMapsforgeTree.this.selected.remove(parent);
                }
                deselectChildren(holder.node);
            } else {
                if (!ActivityMapsforgeTree.this.selected.contains(holder.node)) {
                    ActivityMapsforgeTree.this.selected.add(holder.node);
                    selectChildren(holder.node);
                }
            }

            aplicacion.postToMainThread(this::refresh);
        }


        /**
         * Depth-first removal of the whole subtree below the group.
         */
        public final void deselectChildren(TreeNode group) {
            for (final TreeNode subGroup : (Collection<TreeNode>) group.getChildren()) {
                ActivityMapsforgeTree.this.selected.remove(subGroup);
                deselectChildren(subGroup);
            }
        }


        /**
         * Skips the subtree of a child that is already selected, relying on onCheckChanged keeping
         * every selected node's descendants selected.
         */
        public final void selectChildren(TreeNode group) {
            for (final TreeNode subGroup : (Collection<TreeNode>) group.getChildren()) {
                if (!ActivityMapsforgeTree.this.selected.contains(subGroup)) {
                    ActivityMapsforgeTree.this.selected.add(subGroup);
                    selectChildren(subGroup);
                }
            }
        }

        /**
         * Sets hasChecked or hasUnchecked for the descendants it visits, and stops scanning a
         * level once both are set. The check comes before the recursion, so a deeper subtree is
         * not visited after both flags are found.
         */
        public final void checkChildrenState(TreeNode group, Toggle hasChecked, Toggle hasUnchecked) {
            for (final TreeNode subGroup : (Collection<TreeNode>) group.getChildren()) {
                if (ActivityMapsforgeTree.this.selected.contains(subGroup))
                    hasChecked.enabled = true;
                else
                    hasUnchecked.enabled = true;
                if (hasChecked.enabled && hasUnchecked.enabled)
                    break;
                checkChildrenState(subGroup, hasChecked, hasUnchecked);
            }
        }

        /**
         * A leaf name toggles its checkbox, posted to the main thread; a group name behaves like
         * the arrow and expands or collapses it.
         */
        public final void onNameClick(final View v) {
            final ItemHolder itemHolder = (ItemHolder) v.getTag();
            if (itemHolder.node.getChildren().isEmpty()) {
                aplicacion.postToMainThread(() -> toggleCheckBox(itemHolder));
            } else {
                ActivityMapsforgeTree.this.listView.getOnProxyItemClickListener().onItemClick(null, itemHolder.view, itemHolder.level, 0L);
            }
        }

        /**
         * Row views are reused through the ItemHolder tag. The check listener is cleared before
         * the state is set, so setting the state in code does not change selected.
         */
        @Override
        public View getView(final int position, final Object item, View view, final ItemInfo treeNode) {

            final ItemHolder itemHolder;
            if (view == null) {
                itemHolder = new ItemHolder();
                final LayoutInflater inflater = LayoutInflater.from(ActivityMapsforgeTree.this);
                view = inflater.inflate(R.layout.data_item, null);
                itemHolder.nameView = view.findViewById(R.id.dataItemName);
                itemHolder.arrowView = view.findViewById(R.id.dataItemArrow);
                itemHolder.levelBeam = view.findViewById(R.id.dataItemLevelBeam);
                itemHolder.checkBox = view.findViewById(R.id.checkBox);
                view.setTag(itemHolder);
            } else {
                itemHolder = (ItemHolder) view.getTag();
            }

            itemHolder.level = position;
            itemHolder.view = view;
            itemHolder.node = (TreeNode)item;

            itemHolder.nameView.setText(itemHolder.node.getTitle());

            itemHolder.nameView.setTag(itemHolder);
            itemHolder.nameView.setOnClickListener(TreeAdapter.this::onNameClick);

            itemHolder.arrowView.setTag(itemHolder);
            itemHolder.arrowView.setOnClickListener(TreeAdapter.this::onArrowClick);

            itemHolder.checkBox.setOnCheckedChangeListener(null);

            // A row counts as selected when it or its direct parent is in the list.
            boolean parentChecked = ActivityMapsforgeTree.this.selected.contains(itemHolder.node.getParent());
            boolean selected = parentChecked || ActivityMapsforgeTree.this.selected.contains(item);

            final Toggle hasChecked = new Toggle();
            final Toggle hasUnchecked = new Toggle();

            itemHolder.checkBox.setCycle(R.array.sephiroth_checkbox3_cycleCheckedUncheckedOnly);

            // For a row that is not selected, its descendants decide the state. Some checked and
            // none unchecked shows it as checked. Both checked and unchecked shows the mixed state
            // and allows the full cycle. No checked descendants falls back to plain unchecked.
            if (!selected) {
                checkChildrenState(itemHolder.node, hasChecked, hasUnchecked);
            }
            if (hasChecked.enabled) {
                if (hasUnchecked.enabled) itemHolder.checkBox.setCycle(R.array.sephiroth_checkbox3_cycleAll);
                itemHolder.checkBox.setChecked(!hasUnchecked.enabled, hasUnchecked.enabled);
            } else {
                itemHolder.checkBox.setChecked(selected, false);
            }

            itemHolder.checkBox.setTag(itemHolder);
            itemHolder.checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onCheckChanged(itemHolder, buttonView, isChecked));

            // An arrow is shown only when ItemInfo.isChecked() is true and the list is not forced
            // open; its icon follows isExpanded().
            if (treeNode.isChecked() && !ActivityMapsforgeTree.this.expanded) {
                itemHolder.arrowView.setVisibility(View.VISIBLE);
                itemHolder.arrowView.setImageResource(treeNode.isExpanded() ? R.drawable.botones_open : R.drawable.botones_closed);
            } else {
                itemHolder.arrowView.setVisibility(View.GONE);
            }

            itemHolder.levelBeam.setLevel(treeNode.getLevel());

            return view;
        }

        /**
         * level holds the adapter position passed to getView, which the arrow and name clicks pass
         * on as the clicked position.
         */
        public class ItemHolder {
            public int level;
            public View view;
            public TextView nameView;
            public ImageView arrowView;
            public LevelBeamView levelBeam;
            public CheckBox3 checkBox;
            public TreeNode node;
        }
    }

}
