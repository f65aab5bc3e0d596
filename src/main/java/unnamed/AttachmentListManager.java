/*
 * Keeps an editable list of attachments (audio, image, video, text, key-value and form entries)
 * shown in a RecyclerView, and turns activity results into new entries. The manager and its
 * adapter share one list object, so each mutation here is paired with an adapter notify call.
 * Pickers, the recorder, the camera and the form screen are started with request codes that
 * onActivityResult routes back: 99 audio, 999 image, 9999 video, 22 camera, 909 form. Picked files
 * are resolved on a worker thread and posted back to the UI thread. Two pending fields carry state
 * from starting an activity to receiving its result.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityForm;
import com.obdera.oruxmaps.actividades.MiSherlockFragmentActivity;
import com.obdera.oruxmaps.actividades.VoiceRecorderActivity;
import com.obdera.oruxmaps.modelo.form.FormManager;
import com.obdera.oruxmaps.modelo.form.FormPrinter;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AttachmentListManager {
    /**
     * Host activity used for views, strings, dialogs, toasts and for starting the activities whose
     * results come back through onActivityResult.
     */
    public final MiSherlockFragmentActivity activity;
    public final AttachmentAdapter adapter;
    /**
     * The single list backing the adapter; the adapter keeps this same reference, so it must be
     * mutated in place and never reassigned.
     */
    public final List<MediaOpener> items = new ArrayList<>();

    /**
     * Set by startPhotoCapture and consumed, then cleared, when request code 22 returns.
     */
    public MediaCaptureUtils.CaptureRequest pendingPhotoRequest;
    /**
     * Entry being edited in the form screen; set by openForm and consumed by request code 909,
     * where it is replaced with the returned data.
     */
    public MediaOpener pendingItem;
    /**
     * When false, adding or saving a key-value or form entry first drops existing entries with the
     * same key or the same form.
     */
    public boolean allowDuplicateKeys;

    public AttachmentListManager(MiSherlockFragmentActivity activity) {
        this.activity = activity;
        // Read once here from the current profile's preferences, so later changes to "all_dup_kv"
        // take effect only for a new manager.
        this.allowDuplicateKeys = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getBoolean("all_dup_kv", false);
        RecyclerView rv = activity.findViewById(R.id.rv);
        // The adapter reports clicks back through onItemClick, which picks the viewer or editor by
        // media type.
        this.adapter = new AttachmentAdapter(activity, items, item -> onItemClick(item));
        rv.setAdapter(adapter);
        rv.setLayoutManager(new LinearLayoutManager(activity));
        ImageButton camButton = activity.findViewById(R.id.Bt_cam);
        camButton.setOnClickListener(view -> startPhotoCapture(activity, view));
        // Swiping an entry left or right asks for confirmation before deleting it
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(0, 12) {
            // The swiped row has already been animated off screen; notifying a change at its
            // position redraws it back in place when the delete is cancelled.
            private void restoreItem(RecyclerView.ViewHolder viewHolder, AlertBuilder dialog) {
                dialog.dismissWithAnimation();
                adapter.notifyItemChanged(viewHolder.getBindingAdapterPosition());
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                new AlertBuilder(viewHolder.itemView.getContext(), 3)
                        .setTitleText(activity.getString(R.string.delete))
                        .setContentText(activity.getString(R.string.confirma_borrado))
                        .showCancelButton(true)
                        .setCancelButton(activity.getString(R.string.no), dialog -> this.restoreItem(viewHolder, dialog))
                        .setConfirmButton(activity.getString(R.string.yes), dialog -> this.deleteItem(viewHolder, dialog))
                        .show();
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            public final void deleteItem(RecyclerView.ViewHolder viewHolder, AlertBuilder dialog) {
                dialog.dismissWithAnimation();
                // Position is read from the holder at confirm time rather than captured at swipe
                // time, so it reflects any list changes made while the dialog was open.
                int pos = viewHolder.getBindingAdapterPosition();
                removeItemAt(pos);
            }
        };

        new ItemTouchHelper(callback).attachToRecyclerView(rv);
    }

    public void onActivityResult(int requestCode, Intent result, Waypoint waypoint) {
        // Codes 99, 999 and 9999 all come from pickers or the recorder and carry a content Uri;
        // the media type is decided later in resolveMediaFile from the same code.
        if (requestCode == 99 || requestCode == 999 || requestCode == 9999) {
            if (result != null && result.getData() != null) {
                handlePickedUri(result.getData(), requestCode, waypoint);
            }
        } else if (requestCode == 22) {
            // The path is resolved from the request saved when the camera was started, then the
            // request is cleared so each capture request is consumed once.
            String path = MediaCaptureUtils.resolvePhotoPath(pendingPhotoRequest, result);
            pendingPhotoRequest = null;
            if (path != null) {
                // Geotagging needs both the setting on and a waypoint, since latitude, longitude
                // and time are read from it.
                if (Aplicacion.instance.settings.geotagPhotos && waypoint != null) {
                    GeoTagHelper.writeExifAsync(path, waypoint.latitude, waypoint.longitude, waypoint.date.getTime(), Aplicacion.instance.settings.geotagMode);
                }
                try {
                    // Camera photos are added directly without the duplicate removal that addItem
                    // applies.
                    MediaOpener ext = new MediaOpener(MediaOpener.MediaType.IMAGEN, path, 0);
                    items.add(ext);
                    adapter.notifyItemInserted(items.size() - 1);
                    FileUtils.scanMedia(new File(path), Aplicacion.instance);
                } catch (Exception e) {
                }
            }
        } else if (requestCode == 909) {
            // Form activity result
            if (result != null && pendingItem != null) {
                // The form screen returns the filled-in form as text under "data"; a missing extra
                // leaves the list and pendingItem unchanged.
                String formData = result.getStringExtra("data");
                if (formData != null) {
                    MediaOpener item = pendingItem;
                    // The edited entry is removed and appended again, so an edited form moves to
                    // the end of the list.
                    removeItem(item);
                    pendingItem = null;
                    item.setPath(formData);
                    items.add(item);
                    adapter.notifyItemInserted(items.size() - 1);
                    explodeFormIntoKeyValues(item);
                }
            }
        }
    }

    public final void startPhotoCapture(MiSherlockFragmentActivity activity, View v) {
        // Starts the camera with request code 22; the zero arguments are passed as they stand and
        // the returned request is kept to locate the photo later.
        pendingPhotoRequest = MediaCaptureUtils.startCamera(activity, 22, 0.0, 0.0, 0.0F);
    }

    /**
     * Audio, image and video open in a viewer, forms open the form screen, text and key-value open
     * the text dialog; any other type does nothing.
     */
    public final void onItemClick(final MediaOpener item) {
        final MediaOpener.MediaType type = item.mediaType;
        if (type == MediaOpener.MediaType.AUDIO || type == MediaOpener.MediaType.IMAGEN || type == MediaOpener.MediaType.VIDEO) {
            item.openAsync(null, activity);
        } else if (type == MediaOpener.MediaType.FORM) {
            openForm(item);
        } else if (type == MediaOpener.MediaType.KEY_VALUE || type == MediaOpener.MediaType.TEXTO) {
            showTextDialog(item);
        }
    }

    public void showTextDialog(final MediaOpener item) {
        // Reopening this dialog after a validation error rebuilds it from the entry's stored
        // content, not from what the user typed.
        View view = View.inflate(activity, R.layout.dialog_text_ext, null);
        final EditText etKey = view.findViewById(R.id.et_key);
        final EditText etVal = view.findViewById(R.id.et_val);
        final View nameWrapper = view.findViewById(R.id.et_key_w);
        RadioButton kvSelector = view.findViewById(R.id.rb_kv);

        kvSelector.setOnCheckedChangeListener((compoundButton, b) -> toggleVisibility(nameWrapper, compoundButton, b));

        String content = item.getPath();
        if (content.length() > 0) {
            if (item.mediaType == MediaOpener.MediaType.KEY_VALUE) {
                // Key-value entries are stored as one string joined by " ↣ ". For example "speed ↣
                // 12" gives key "speed" and value "12"; content without the separator puts
                // everything in the key and leaves the value blank.
                String[] kvSplit = content.split(" ↣ ");
                etKey.setText(kvSplit[0]);
                if (kvSplit.length > 1) {
                    etVal.setText(kvSplit[1]);
                }
            } else {
                etVal.setText(content);
            }
        }
        // The radio button mirrors the entry type, and its listener keeps the key field visible
        // only while key-value mode is selected.
        kvSelector.setChecked(item.mediaType == MediaOpener.MediaType.KEY_VALUE);
        nameWrapper.setVisibility(item.mediaType == MediaOpener.MediaType.KEY_VALUE ? View.VISIBLE : View.INVISIBLE);

        new DialogFactory.Builder(activity).setCustomView(view).setTitleRes(R.string.text)
                .setConfirmButton(activity.getString(R.string.ok), (dialogInterface, i) -> saveTextEntry(kvSelector, etKey, etVal, item, dialogInterface, i))
                .setCancelButton(activity.getString(R.string.cancel), null)
                .create().show();
    }

    public static void toggleVisibility(View v, CompoundButton compoundButton, boolean b) {
        // INVISIBLE rather than GONE keeps the dialog layout size stable when the key field is
        // hidden.
        v.setVisibility(b ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Adapter over the manager's shared list; it never changes the list itself, so the counts it
     * reports stay right only while the owner notifies it after each change.
     */
    public static class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder> {
        public final Activity activity;
        public final List<MediaOpener> items;
        public final OnAttachmentSelectedListener listener;

        public AttachmentAdapter(Activity activity, List<MediaOpener> items, OnAttachmentSelectedListener listener) {
            this.activity = activity;
            this.items = items;
            this.listener = listener;
        }

        @NonNull
        @Override
        public AttachmentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = activity.getLayoutInflater().inflate(R.layout.generic_tv_list4, parent, false);
            return new AttachmentViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull AttachmentViewHolder holder, int position) {
            bindItemView(position, holder.itemView);
        }

        public void bindItemView(int position, View itemView) {
            TextView typeView = itemView.findViewById(R.id.Tv_tipo);
            MediaOpener item = items.get(position);
            // The label shows the file name from the entry, with an icon chosen by media type;
            // unknown types keep whatever icon the recycled view had.
            typeView.setText(item.getFileName());

            switch (item.mediaType) {
                case AUDIO:
                    typeView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.audio_file, 0, 0, 0);
                    break;
                case VIDEO:
                    typeView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.video_file, 0, 0, 0);
                    break;
                case IMAGEN:
                    typeView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.photo_file, 0, 0, 0);
                    break;
                case TEXTO:
                    typeView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.text_file, 0, 0, 0);
                    break;
                case FORM:
                    typeView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.text_form, 0, 0, 0);
                    break;
                case KEY_VALUE:
                    typeView.setCompoundDrawablesRelativeWithIntrinsicBounds(R.drawable.botones_key_val, 0, 0, 0);
                    break;
                default:
                    break;
            }

            // The entry is stored as the view's tag so the click handler gets the item bound to
            // that view rather than looking it up by position.
            typeView.setTag(item);
            typeView.setOnClickListener(v -> onTagClick(v));
        }

        public final void onTagClick(View v) {
            MediaOpener item = (MediaOpener) v.getTag();
            if (item != null) {
                listener.onAttachmentSelected(item);
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public static class AttachmentViewHolder extends RecyclerView.ViewHolder {
            public AttachmentViewHolder(@NonNull View itemView) {
                super(itemView);
            }
        }

        public interface OnAttachmentSelectedListener {
            void onAttachmentSelected(MediaOpener item);
        }
    }

    /**
     * Runs only when the profile preference "add_as_kv" is on. Each field of the form becomes a
     * key-value entry "key ↣ value", and existing key-value entries with the same key are
     * collected for deletion. Additions go through addItem, which already drops same-key entries
     * unless duplicates are allowed; removeItem ignores entries that are no longer in the list, so
     * removing the collected ones afterwards is harmless.
     */
    public final void explodeFormIntoKeyValues(final MediaOpener item) {
        boolean fKvForm = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getBoolean("add_as_kv", false);
        if (fKvForm) {
            List<MediaOpener> listKvToAdd = new ArrayList<>();
            List<MediaOpener> listKvToDelete = new ArrayList<>();
            for (Map.Entry kv : FormPrinter.getPairList(item.getPath())) {
                // Matching is done inside the loop over form fields, so an entry whose key appears
                // in the form is collected once per matching field.
                for (MediaOpener set : items) {
                    if (set.mediaType.equals(MediaOpener.MediaType.KEY_VALUE)) {
                        String[] data = MediaUtils.splitKeyValue(set);
                        if (((String) kv.getKey()).equals(data[0])) {
                            listKvToDelete.add(set);
                        }
                    }
                }
                listKvToAdd.add(new MediaOpener(MediaOpener.MediaType.KEY_VALUE, (String) kv.getKey() + " ↣ " + (String) kv.getValue(), 0));
            }
            for (MediaOpener kv : listKvToAdd) {
                addItem(kv, null, false);
            }
            for (MediaOpener kv : listKvToDelete) {
                removeItem(kv);
            }
        }
    }

    /**
     * The item at the position is looked up first and then removed by equality, and the adapter is
     * told about the original position.
     */
    public final void removeItemAt(int position) {
        MediaOpener entry = items.get(position);
        if (entry != null) {
            items.remove(entry);
            adapter.notifyItemRemoved(position);
        }
    }

    public final void removeItem(final MediaOpener item) {
        // The index is taken before removal because the adapter must be notified with the position
        // the row had; an item not in the list gives -1 and nothing happens.
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(item);
            adapter.notifyItemRemoved(position);
        }
    }

    /**
     * Duplicates are collected first and removed afterwards, because removing from the list while
     * iterating it would throw a ConcurrentModificationException.
     */
    public final void removeDuplicates(MediaOpener item) {
        ArrayList<MediaOpener> toRemove = new ArrayList<>();
        if (item.mediaType == MediaOpener.MediaType.KEY_VALUE) {
            String[] kv = MediaUtils.splitKeyValue(item);
            for (MediaOpener kvitem : items) {
                if (kvitem.mediaType == MediaOpener.MediaType.KEY_VALUE) {
                    String[] data = MediaUtils.splitKeyValue(kvitem);
                    // Only keys are compared, so "a ↣ 1" and "a ↣ 2" count as duplicates and the
                    // older one is dropped.
                    if (data[0].equals(kv[0])) {
                        toRemove.add(kvitem);
                    }
                }
            }
        } else if (item.mediaType == MediaOpener.MediaType.FORM) {
            for (MediaOpener listItem : items) {
                // Forms are matched by FormManager.isSameForm; entries of other types never remove
                // anything.
                if (listItem.mediaType == MediaOpener.MediaType.FORM) {
                    if (FormManager.isSameForm(item, listItem)) {
                        toRemove.add(listItem);
                    }
                }
            }
        }
        for (MediaOpener toRemoveItem : toRemove) {
            removeItem(toRemoveItem);
        }
    }

    public void setItems(List<MediaOpener> items) {
        // Cleared and refilled in place instead of replaced, so the adapter's reference to the
        // same list stays valid.
        this.items.clear();
        this.items.addAll(items);
        adapter.notifyDataSetChanged();
    }

    public void addItem(MediaOpener item, Bundle args, boolean addExtras) {
        // Older duplicates are removed before the new item is appended, so the newest entry always
        // survives.
        if (!allowDuplicateKeys) {
            removeDuplicates(item);
        }
        items.add(item);
        adapter.notifyItemInserted(items.size() - 1);
        if (args != null && addExtras) {
            // With addExtras set, every Bundle key also becomes a key-value entry.
            args.keySet().forEach(key -> addBundleEntry(args, key));
        }
    }

    public final void addBundleEntry(Bundle args, String key) {
        // The value is joined with the key as text through string concatenation, so a null value
        // becomes "null". The nested addItem passes null args, so the nesting stops after one
        // level.
        MediaOpener item = new MediaOpener(MediaOpener.MediaType.KEY_VALUE, key + " ↣ " + args.get(key), 0);
        addItem(item, null, false);
    }

    public final void addProcessedItem(MediaOpener ext) {
        if (ext != null) {
            this.items.add(ext);
            adapter.notifyItemInserted(this.items.size() - 1);
        }
        // Dismisses the progress dialog shown by handlePickedUri even when no entry could be made,
        // so a failed pick still ends the wait.
        activity.dismissProgressDialog();
    }

    public final void startVoiceRecorder(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent(activity, VoiceRecorderActivity.class);
        intent.putExtra("path", Aplicacion.instance.settings.mediaDir);
        try {
            // The recorder shares request code 99 with the audio file picker, so its result is
            // also handled as audio; if no activity can be started a toast is shown instead.
            activity.startActivityForResult(intent, 99);
        } catch (Exception e) {
            Aplicacion.instance.showShortToastResource(R.string.no_activity, 1);
        }
    }

    public void onClickAddAudio(View v) {
        // Lets the user choose between recording a new sound and browsing for an existing audio
        // file.
        new DialogWrapper.DialogBuilder(activity)
                .setTitle(R.string.options)
                .setMessage(R.string.sound_source)
                .setPositiveButton(activity.getString(R.string.recorder), (i1, i2) -> startVoiceRecorder(i1, i2))
                .setNegativeButton(activity.getString(R.string.browser), (i1, i2) -> pickAudioFile(i1, i2))
                .create().show();
    }

    public void onClickAddPhoto(View v) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        try {
            activity.startActivityForResult(intent, 999);
        } catch (Exception e) {
            Aplicacion.instance.showShortToastResource(R.string.no_activity, 1);
        }
    }

    public void onClickAddVideo(View v) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        try {
            activity.startActivityForResult(intent, 9999);
        } catch (Exception e) {
            Aplicacion.instance.showShortToastResource(R.string.no_activity, 1);
        }
    }

    public final void pickAudioFile(DialogInterface dialogInterface, int i) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        try {
            activity.startActivityForResult(intent, 99);
        } catch (Exception e) {
            Aplicacion.instance.showShortToastResource(R.string.no_activity, 1);
        }
    }

    /**
     * Empty text, or an empty key in key-value mode, shows an error and reopens the dialog with
     * the original entry. Otherwise a new entry replaces the old one and is appended at the end,
     * so edited entries move to the bottom of the list.
     */
    public final void saveTextEntry(RadioButton kvSelector, EditText etKey, EditText etVal, MediaOpener item, DialogInterface dialogInterface, int i) {
        boolean fKv = kvSelector.isChecked();
        String key = etKey.getText().toString().trim();
        String val = etVal.getText().toString().trim();
        if (val.isEmpty()) {
            activity.safeToast(R.string.err_text_not_empty, 3);
            showTextDialog(item);
        } else if (fKv && key.isEmpty()) {
            activity.safeToast(R.string.err_key_not_empty, 3);
            showTextDialog(item);
        } else {
            // Saving can change the type: switching the radio button turns a text entry into a
            // key-value entry or the reverse.
            MediaOpener.MediaType mediatype = fKv ? MediaOpener.MediaType.KEY_VALUE : MediaOpener.MediaType.TEXTO;
            String content = fKv ? key + " ↣ " + val : val;
            MediaOpener newItem = new MediaOpener(mediatype, content, 0);
            int oldPos = items.indexOf(item);
            if (oldPos >= 0) {
                items.remove(oldPos);
                adapter.notifyItemRemoved(oldPos);
            }
            if (!allowDuplicateKeys) {
                removeDuplicates(newItem);
            }
            items.add(newItem);
            adapter.notifyItemInserted(items.size() - 1);
        }
    }

    public final void openForm(MediaOpener item) {
        List<WaypointIcon> forms = FormManager.getFormsAsWptType();
        String name = null;
        try {
            // The form name is the first line of the stored text, for example "Survey\nname=..."
            // gives "Survey". If this fails the name stays null, and no form will match.
            name = item.getPath().split("\n")[0].trim();
        } catch (Exception ignored) {
        }
        WaypointIcon foundForm = null;
        for (WaypointIcon form : forms) {
            if (form.name.equals(name)) {
                foundForm = form;
                break;
            }
        }
        // pendingItem is only set once a matching form is found, so a failed lookup leaves any
        // earlier pending state untouched.
        if (foundForm == null) {
            Aplicacion.instance.showShortToastResource(R.string.form_not_found, 3);
            return;
        }
        pendingItem = item;
        Intent intform = new Intent(activity, ActivityForm.class);
        intform.putExtra("form", foundForm.getRemoteUrl());
        intform.putExtra("test", false);
        // The current stored text is sent so the form screen can show the existing answers.
        intform.putExtra("data", pendingItem.getPath());
        intform.putExtra("title", foundForm.name);
        activity.startActivityForResult(intform, 909);
    }

    public List<MediaOpener> getItems() {
        // Returns the live list backing the adapter; changes made through it are not announced to
        // the adapter.
        return items;
    }

    public final void handlePickedUri(final Uri uri, final int rq, final Waypoint wpt) {
        // The start time is passed on so the worker can keep the progress dialog visible for a
        // minimum time.
        final long star = System.currentTimeMillis();
        activity.displayProgressDialog(activity.getString(R.string.proceso_largo), null, false);
        // Resolving and copying files runs on the worker pool; every UI update from there is
        // posted back with runOnUiThread.
        Aplicacion.instance.getWorkerPool().execute(() -> resolveMediaFile(uri, rq, wpt, star));
    }

    public final void resolveMediaFile(Uri uri, int rq, Waypoint wpt, long star) {
        String result = MediaPathResolver.getPathFromUri(activity, uri);
        // Files outside the media directory, or Uris with no file path, are copied into it so the
        // entry points at a file this app keeps.
        if (result == null || !result.startsWith(Aplicacion.instance.settings.mediaDir)) {
            activity.safeToast(activity.getString(R.string.trans_file), 4);
            String[] names = TrackImport.getDisplayNameParts(uri);
            // Falls back to a timestamped name; a display name is used only if it is non-empty and
            // not "." or "..", and getName strips any directory parts from it.
            String fileName = "OM_IMG_" + System.currentTimeMillis();
            if (names != null) {
                String displayName = new File(names[0] + names[1]).getName();
                if (!displayName.isEmpty() && !displayName.equals(".") && !displayName.equals("..")) {
                    fileName = displayName;
                }
            }
            File osmFile = new File(Aplicacion.instance.settings.mediaDir, fileName);
            if (SafFileHelper.copyUriToFile(activity, uri, osmFile)) {
                result = osmFile.getAbsolutePath();
            }
        }
        // A failed copy leaves the result null; posting null still dismisses the progress dialog
        // without adding an entry.
        if (result == null) {
            activity.runOnUiThread(() -> addProcessedItem(null));
            return;
        }

        MediaOpener ext = null;
        // A path that no longer exists, or an unknown request code, leaves ext null, which is
        // handled the same way as a failed copy.
        if (new File(result).exists()) {
            if (rq == 99) {
                ext = new MediaOpener(MediaOpener.MediaType.AUDIO, result, 0);
            } else if (rq == 999) {
                if (Aplicacion.instance.settings.geotagPhotos && wpt != null) {
                    GeoTagHelper.writeExifAsync(result, wpt.latitude, wpt.longitude, wpt.date.getTime(), Aplicacion.instance.settings.geotagMode);
                }
                ext = new MediaOpener(MediaOpener.MediaType.IMAGEN, result, 0);
            } else if (rq == 9999) {
                ext = new MediaOpener(MediaOpener.MediaType.VIDEO, result, 0);
            }
        }
        try {
            final int time = 1000;
            final long delta = System.currentTimeMillis() - star;
            // Keeps the progress dialog up for at least 1000 ms: if resolving took 300 ms, the
            // thread sleeps 700 ms; if it took 1500 ms, it does not sleep.
            if (delta < time) {
                Thread.sleep(time - delta);
            }
        } catch (InterruptedException e1) {
        }
        // Copied into a final local so the lambda posted to the UI thread can capture it.
        final MediaOpener item = ext;
        activity.runOnUiThread(() -> addProcessedItem(item));

    }
}
