/*
 * Lets the user keep two multitrack friend lists, people they share with (COMPARTIDOS) and people
 * they want to see (DESEADOS), and send both to the server. onCreate loads the lists from
 * MultitrackPrefs and binds them to two FriendListAdapter instances that hold the same ArrayList
 * objects, so the lists must not be reassigned after the adapters are built. Add dialogs, delete
 * confirmation and row checkboxes edit the lists and set the dirty flag. Leaving with edits opens
 * a dialog whose accept calls shareTracks. manageHandlerMessage handles the reply and uses
 * syncState to choose between saving the lists and marking the session active.
 */
package com.obdera.oruxmaps.actividades;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import unnamed.ActivityNav;
import unnamed.ApiResponseParser;
import unnamed.AlertBuilder;
import unnamed.BitmapUtils;
import androidx.core.content.ContextCompat;
import unnamed.ContactPhotoLoader;
import unnamed.CredentialsStore;
import unnamed.DialogFactory;
import unnamed.MessageDialogFragment;
import unnamed.MultitrackPrefs;
import unnamed.MultitrackTracker;
import unnamed.OruxMapsApi;
import unnamed.PermissionHelper;
import unnamed.RideSummary;
import unnamed.ShareableItem;
import unnamed.Waypoint;

public class ActivityMultitrack extends MiSherlockFragmentActivity {

	/**
	 * Filled from the session by loadAccount; userName and password are sent with every
	 * shareTracks request.
	 */
	public String userName;
	public String password;
	public String title;
	/**
	 * Root view of the open add dialog; onActivityResult fills its fields from the picked contact
	 * and then clears it.
	 */
	public View pendingPickerView;

	/**
	 * True when the lists came from the fallback store read with flag true; a successful update
	 * then overwrites that store with empty lists.
	 */
	public boolean pendingUpload;
	/**
	 * Tells manageHandlerMessage which request the reply belongs to; only NONE, ACTUALIZANDO and
	 * SICAMI are assigned in this class.
	 */
	public SyncState syncState;
	public OruxMapsApi syncClient;
	public ApiResponseParser responseParser;

	/**
	 * Handed to OruxMapsApi in onCreate; server replies are read from its messages in
	 * manageHandlerMessage.
	 */
	public final Handler handler;
	/**
	 * Computed once at construction and sent with shareTracks.
	 */
	public final String localeTag;
	/**
	 * Set by every edit and cleared only after a successful update; back and home check it to
	 * offer a sync before leaving.
	 */
	public boolean dirty;

	public ArrayList sharedList;
	public ArrayList wishList;
	public FriendListAdapter wishAdapter;
	public FriendListAdapter sharedAdapter;
	/**
	 * Item whose delete icon was tapped last; removeSelectedFriend removes it from the list named
	 * by its state.
	 */
	public ShareableItem selectedFriend;

	public ActivityMultitrack() {
		super();
		handler = new MiSherlockFragmentActivity.ActivityHandler(this);
		localeTag = Aplicacion.locale.toString();
	}

	/**
	 * Reads the item from the checkbox tag set in getView and writes the new state to it, marking
	 * the screen dirty.
	 */
	public final CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			ActivityMultitrack.setDirty(ActivityMultitrack.this, true);
			((ShareableItem) buttonView.getTag()).selected = isChecked;
		}
	};

	public static ArrayList getSharedList(ActivityMultitrack a) {
		return a.sharedList;
	}

	public static ArrayList getWishList(ActivityMultitrack a) {
		return a.wishList;
	}

	public static android.widget.CompoundButton.OnCheckedChangeListener getCheckListener(ActivityMultitrack a) {
		return a.checkListener;
	}

	public static android.view.View.OnClickListener getClickListener(ActivityMultitrack a) {
		return a.clickListener;
	}

	public final View.OnClickListener clickListener = v -> ActivityMultitrack.this.onDeleteClicked(v);

	public static void setDirty(ActivityMultitrack multitrackRl, boolean b) {
		multitrackRl.dirty = b;
	}

	/**
	 * Stores the tapped row's item first so the confirm dialog's positive button knows what to
	 * remove; only the Im_delete view opens dialog 99.
	 */
	private void onDeleteClicked(View v) {
		selectedFriend = (ShareableItem) v.getTag();
		switch (v.getId()) {
		case R.id.Im_delete:
			openDialog(99);
			break;
		}
	}

	private void onAddSharedClicked(View v) {
		openDialog(202);
	}

	private void onAddWishClicked(View v) {
		openDialog(203);
	}

	private static void showServiceUnavailable() {
		Aplicacion.instance.showToastResourceOnMain(R.string.om_serv_not_aval, Toast.LENGTH_SHORT, 3);
	}

	public static void showServiceUnavailableMessage() {
		Aplicacion.instance.showToastResourceOnMain(R.string.om_serv_not_aval, Toast.LENGTH_SHORT, 3);
	}

	/**
	 * The add methods put separate objects in each list, so removing an item from one list leaves
	 * its counterpart in the other list.
	 */
	private void removeSelectedFriend(AlertBuilder deleteAlert) {
		deleteAlert.dismiss();
		if (selectedFriend != null) {
			dirty = true;
			switch (selectedFriend.state) {
			case DESEADOS:
				wishList.remove(selectedFriend);
				wishAdapter.notifyDataSetChanged();
				break;
			case COMPARTIDOS:
				sharedList.remove(selectedFriend);
				sharedAdapter.notifyDataSetChanged();
				break;
			default:
				// do nothing
				break;
			}
		}
	}

	private void onHelpConfirmed() {

		openDialog(1101);
	}

	/**
	 * syncState is set before the request so the reply is treated as a list update.
	 */
	private void startFullSync() {
		showSyncProgress();
		syncState = SyncState.ACTUALIZANDO;
		syncClient.shareTracks(userName, password, sharedList, wishList, localeTag);
	}

	private void showSyncProgress() {
		// Cancelling the progress dialog goes to onSyncCancelled, which cancels the request and
		// closes the screen.
		displayProgressDialog(getString(R.string.conectando_), di -> ActivityMultitrack.this.onSyncCancelled(di), false);

	}

	/**
	 * Sends the session's title and notes, the same values loadAccount reads as user name and
	 * password; a SICAMI reply marks the session active.
	 */
	private void startLoginSync() {
		showSyncProgress();

		final RideSummary session = Aplicacion.instance.getSession();

		syncState = SyncState.SICAMI;
		syncClient.acceptMigration(session.title, session.notes, Aplicacion.locale.getLanguage());
	}

	/**
	 * Ids: 0 connection error, 99 delete confirmation, 101 help, 1019 unsaved changes, 202 and 203
	 * add dialogs for the shared and wish lists; any other id returns without a dialog.
	 */
	private void openDialog(int id) {
		if (id == 0) {
			final MessageDialogFragment creator = MessageDialogFragment.newInstanceWithType(null,
					getString(R.string.error_conecting), false, 1);
			creator.showDialog(getSupportFragmentManager(), "creator", true);
			return;
		}
		if (id == 99) {
			new AlertBuilder(this, 3).setTitle(getString(R.string.delete))
					.setMessage(getString(R.string.confirma_borrado)).setCancelableOption(true)
					.setNegativeButton(getString(R.string.no), AlertBuilder::dismiss)
					.setPositiveButton(getString(R.string.yes), this::removeSelectedFriend).show();
			return;
		}
		if (id == 101) {
			final MessageDialogFragment creator = MessageDialogFragment.newInstanceFromResources(R.string.qa_orux_help,
					R.string.multi_cond, true);
			creator.setAcceptListener(this::onHelpConfirmed);
			creator.showDialog(getSupportFragmentManager(), "creator", true);
			return;
		}
		if (id == 1019) {
			final MessageDialogFragment creator = MessageDialogFragment.newInstanceFromResources(R.string.options,
					R.string.no_sync2, true);
			creator.setAcceptListener(this::startFullSync);
			// Declining the sync finishes the screen without saving, dropping the edits.
			creator.setCancelListener(this::finish);
			creator.showDialog(getSupportFragmentManager(), "creator", true);
			return;
		}
		if (id != 202 && id != 203) return;
		// Records which list the dialog adds to, so the picker button and the accept button route
		// to the matching method.
		final int idAdd = id == 202 ? 2 : 3;
		final View view = View.inflate(this, R.layout.dialog_multitrack_add2, null);
		final Button buttonCon = (Button) view.findViewById(R.id.button1);
		// The picker result is read through the ContentResolver, so the contact button is hidden
		// unless READ_CONTACTS is granted.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			buttonCon.setVisibility(View.GONE);
		}
		buttonCon.setOnClickListener(v -> {
			if (idAdd == 2)
				ActivityMultitrack.this.launchContactPickerForShared(view, v);
			else
				ActivityMultitrack.this.launchContactPickerForWish(view, v);

		});
		final DialogFactory.Builder dialog = new DialogFactory.Builder(this).setCustomView(view).setConfirmButtonRes(R.string.aceptar, (i, w) -> {
			if (idAdd == 2)
				ActivityMultitrack.this.addSharedFriend(view, i, w);
			else
				ActivityMultitrack.this.addWishFriend(view, i, w);

		}).setCancelButtonRes(R.string.cancel, null);
		dialog.create().show();

	}

	private void loadAccount() {
		final RideSummary session = Aplicacion.instance.getSession();
		userName = session.title;
		password = session.notes;
		title = session.category;
	}

	/**
	 * Linear scan comparing keys only; keys are lowercased emails, so titles and states do not
	 * affect the match.
	 */
	public final boolean containsFriend(ShareableItem friend, ArrayList list) {
		final Iterator i1 = list.iterator();
		while (i1.hasNext()) {
			if (((ShareableItem) i1.next()).key.equals(friend.key))
				return true;
		}
		return false;
	}

	/**
	 * Cancels the pending request and leaves, so unsynced edits are discarded.
	 */
	public final void onSyncCancelled(DialogInterface dialog) {
		aplicacion.showShortToastResource(R.string.noconectando_, Toast.LENGTH_LONG);
		syncClient.cancelRequests();
		finish();
	}

	/**
	 * Both pickers use request code 999; pendingPickerView tells onActivityResult which dialog to
	 * fill. If no app handles ACTION_PICK, only a toast is shown.
	 */
	public final void launchContactPickerForShared(View promptsView, View view) {
		pendingPickerView = promptsView;
		final Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		try {
			startActivityForResult(intent, 999);
		} catch (final Exception e) {
			Aplicacion.instance.showToastResourceOnMain(R.string.no_activity, Toast.LENGTH_LONG, 3);

		}
	}

	public final void addSharedFriend(View promptsView, DialogInterface dialog, int which) {

		final TextView etNick = (EditText) promptsView.findViewById(R.id.Et_nick);
		final TextView etEmail = (EditText) promptsView.findViewById(R.id.Et_email);
		final TextView etContact = (EditText) promptsView.findViewById(R.id.Et_contactId);
		final ImageView etPhoto = (ImageView) promptsView.findViewById(R.id.Et_foto);
		final String nickname = etNick.getText().toString();
		final String email = etEmail.getText().toString().toLowerCase(Locale.US);
		if (!nickname.isEmpty() && !email.isEmpty()) {
			if (nickname.contains("|") || email.contains("|")) {
				Aplicacion.instance.showToastResourceOnMain(R.string.error_invalid_char, Toast.LENGTH_LONG, 3);

			} else {
				dirty = true;
				final ShareableItem newItem = new ShareableItem();
				newItem.key = email;
				newItem.title = nickname;
				// Starts as a wish-list item, because it is added to wishList when that list lacks
				// the key.
				newItem.state = ShareableItem.ShareState.DESEADOS;

				// Duplicates are checked against sharedList only; the wish list only skips the add
				// when it already holds the key.
				if (containsFriend(newItem, sharedList)) {
					Aplicacion.instance.showToastResourceOnMain(R.string.error_usuario_existe, Toast.LENGTH_LONG, 3);
				} else {
					if (etPhoto.getDrawable() != null) {
						// The cast relies on the photo having been set as a BitmapDrawable, as
						// onActivityResult does.
						newItem.thumbnail = BitmapUtils.circleCrop(((BitmapDrawable) etPhoto.getDrawable()).getBitmap());
					}

					if (!containsFriend(newItem, wishList)) {
						wishList.add(newItem);
						newItem.selected = true;
						wishAdapter.notifyDataSetChanged();
					}

					// The shared copy is a separate object with the same Bitmap, selected and
					// marked COMPARTIDOS, so the two lists can be edited independently.
					final Bitmap photo = newItem.thumbnail;
					final ShareableItem cloned = new ShareableItem();
					cloned.key = email;
					cloned.title = nickname;
					cloned.selected = true;
					cloned.state = ShareableItem.ShareState.COMPARTIDOS;
					cloned.thumbnail = photo;
					sharedList.add(cloned);
					sharedAdapter.notifyDataSetChanged();

					etNick.setText("");
					etContact.setText("");
					etEmail.setText("");
				}
			}

		} else {
			Aplicacion.instance.showToastResourceOnMain(R.string.error_noempty, Toast.LENGTH_LONG, 3);
		}

	}

	public final void launchContactPickerForWish(View v, View src) {
		pendingPickerView = v;
		final Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType(ContactsContract.Contacts.CONTENT_TYPE);
		try {
			startActivityForResult(intent, 999);
		} catch (final Exception e) {
			Aplicacion.instance.showToastResourceOnMain(R.string.no_activity, Toast.LENGTH_LONG, 3);
		}
	}

	/**
	 * Mirrors addSharedFriend with the lists swapped: duplicates are checked against wishList, and
	 * the shared copy is added only when sharedList lacks the key, without being marked selected
	 * here.
	 */
	public final void addWishFriend(View v, DialogInterface dialog, int which) {

		final TextView etNick = (EditText) v.findViewById(R.id.Et_nick);
		final TextView etEmail = (EditText) v.findViewById(R.id.Et_email);
		final TextView etContact = (EditText) v.findViewById(R.id.Et_contactId);
		final ImageView etPhoto = (ImageView) v.findViewById(R.id.Et_foto);
		final String nickname = etNick.getText().toString();
		final String email = etEmail.getText().toString().toLowerCase(Locale.US);
		if (!nickname.isEmpty() && !email.isEmpty()) {
			if (nickname.contains("|") || email.contains("|")) {

				Aplicacion.instance.showToastResourceOnMain(R.string.error_invalid_char, Toast.LENGTH_LONG, 3);

			} else {

				dirty = true;
				final ShareableItem newItem = new ShareableItem();
				newItem.key = email;
				newItem.title = nickname;
				newItem.state = ShareableItem.ShareState.DESEADOS;
				newItem.selected = true;

				if (containsFriend(newItem, wishList)) {
					Aplicacion.instance.showToastResourceOnMain(R.string.error_usuario_existe, Toast.LENGTH_LONG, 3);

				} else {
					if (etPhoto.getDrawable() != null) {
						newItem.thumbnail = BitmapUtils.circleCrop(((BitmapDrawable) etPhoto.getDrawable()).getBitmap());
					}

					wishList.add(newItem);
					wishAdapter.notifyDataSetChanged();

					if (!containsFriend(newItem, sharedList)) {
						final Bitmap photo = newItem.thumbnail;
						final ShareableItem cloned = new ShareableItem();
						cloned.key = email;
						cloned.title = nickname;
						cloned.state = ShareableItem.ShareState.COMPARTIDOS;
						cloned.thumbnail = photo;
						sharedList.add(cloned);
						sharedAdapter.notifyDataSetChanged();
					}

					etContact.setText("");
					etNick.setText("");
					etEmail.setText("");
				}
			}

		} else {
			Aplicacion.instance.showToastResourceOnMain(R.string.error_noempty, Toast.LENGTH_LONG, 3);
		}

	}

	/**
	 * Every reply closes the progress dialog. A parse failure or null response cancels requests
	 * and shows the connection error dialog.
	 */
	@Override
	public void manageHandlerMessage(Message msgHandler) {
		ApiResponseParser.ApiResponse response = null;
		String content = msgHandler.getData().getString("RESPONSE");
		boolean receiveFail = false;
		try {
			response = responseParser.parseResponse(content);
		} catch (Exception e) {
			receiveFail = true;
		}
		dismissProgressDialog();
		if (receiveFail || response == null) {
			syncClient.cancelRequests();
			openDialog(0);
			return;
		}
		// Codes above zero other than 31 to 33 are errors. For example, code 5 shows mt_errors[5]
		// when the array has more than five entries. Codes 31, 32 and 33 and values of zero or
		// below fall through to the state handling.
		if (response.error > 0 && (response.error < 31 || response.error > 33)) {
			syncState = SyncState.NONE;
			String[] allErrors = getResources().getStringArray(R.array.mt_errors);
			if (response.error < allErrors.length)
				Aplicacion.instance.postErrorMessage(allErrors[response.error], Toast.LENGTH_LONG, 3);
			return;

		}
		// On a list update both lists are saved with flag false and dirty is cleared. If the lists
		// came from the fallback store, that store is emptied so the next onCreate does not load
		// them again.
		if (syncState == SyncState.ACTUALIZANDO) {
			MultitrackPrefs.saveShared(sharedList, false, null);
			MultitrackPrefs.saveDesired(wishList, false, null);
			dirty = false;
			Aplicacion.instance.showToastResourceOnMain(R.string.updated_friends, Toast.LENGTH_LONG, 1);
			syncState = SyncState.NONE;
			if (pendingUpload) {
				pendingUpload = false;
				MultitrackPrefs.saveShared(new ArrayList<>(), true, null);
				MultitrackPrefs.saveDesired(new ArrayList<>(), true, null);
			}
			// Reloads the running tracker's settings so an active multitrack session picks up the
			// saved lists.
			if (aplicacion.settings.multitrackActive) {
				MultitrackTracker.getInstance().loadSettings();
			}
		} else if (syncState == SyncState.SICAMI) {
			final RideSummary session = Aplicacion.instance.getSession();
			session.setActive(true);
			CredentialsStore.save(session);
		}

	}

	/**
	 * Only non-null contact fields overwrite the dialog, and the photo view becomes visible only
	 * when a photo exists. pendingPickerView is cleared for every 999 result, including cancel.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 999: // Friend selected
			if (resultCode == Activity.RESULT_OK) {
				final Uri contactUri = data.getData();
				final ContentResolver cr = getContentResolver();
				final ContactPhotoLoader.ContactInfo info = ContactPhotoLoader.loadContactInfo(contactUri, cr);
				if (info != null && pendingPickerView != null) {
					final TextView etNick = (EditText) pendingPickerView.findViewById(R.id.Et_nick);
					final TextView etEmail = (EditText) pendingPickerView.findViewById(R.id.Et_email);
					final ImageView etPhoto = (ImageView) pendingPickerView.findViewById(R.id.Et_foto);
					if (info.name != null) {
						etNick.setText(info.name);
					}
					if (info.email != null) {
						etEmail.setText(info.email);
					}
					if (info.photo != null) {
						etPhoto.setVisibility(View.VISIBLE);
						etPhoto.setImageDrawable(new BitmapDrawable(getResources(), info.photo));
					}
				}
			}
			pendingPickerView = null;

			break;
		default:
			break;
		}
	}

	/**
	 * Stops early if the app is not started. The lists must be loaded before the adapters are
	 * built, because each adapter keeps the list reference it gets in its constructor.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (finishIfAppNotStarted()) return;
		setContentView(R.layout.main_multitrack);
		setActionBar(getString(R.string.mutitracking_us));

		loadAccount();

		wishList = MultitrackPrefs.loadDesired(false, null);
		sharedList = MultitrackPrefs.loadShared(false, null);
		// Both lists empty: take the ones stored with the other flag; they are cleared after the next successful sync.
		if (wishList.isEmpty() && sharedList.isEmpty()) {
			wishList = MultitrackPrefs.loadDesired(true, null);
			sharedList = MultitrackPrefs.loadShared(true, null);
			if (!wishList.isEmpty() || !sharedList.isEmpty()) {
				// Marking dirty makes leaving offer a sync; pendingUpload lets a successful sync
				// empty the fallback store.
				pendingUpload = true;
				dirty = true;
			}
		}
		wishAdapter = new FriendListAdapter(ShareableItem.ShareState.DESEADOS);
		sharedAdapter = new FriendListAdapter(ShareableItem.ShareState.COMPARTIDOS);
		((ListView) findViewById(R.id.Lv_compartidos)).setAdapter(sharedAdapter);

		((ListView) findViewById(R.id.Lv_deseados)).setAdapter(wishAdapter);

		final TextView title = (TextView) findViewById(R.id.Tv_title);
		// The title is set only when a user name was loaded from the session.
		if (userName != null) {
			title.setText(this.title);
		}

		((ImageView) findViewById(R.id.Iv_add_compartido)).setOnClickListener(v -> onAddSharedClicked(v));

		((ImageView) findViewById(R.id.Iv_add_deseado)).setOnClickListener(v -> onAddWishClicked(v));

		syncClient = new OruxMapsApi(handler);
		responseParser = new ApiResponseParser();
		syncState = SyncState.NONE;
		// The login request starts here only when this call returns true, a user name is set and
		// the session is not yet active; otherwise onRequestPermissionsResult can start it.
		boolean hasActivity = ActivityNav.requestPermissionIfNeeded(this, true,
				Manifest.permission.READ_CONTACTS,
				R.string.perm_accounts,
				17);
		Aplicacion a = aplicacion;
		final RideSummary session = a.getSession();
		String u = session.title;
		if (hasActivity && u != null && !u.isEmpty() && !session.isActive()) {
			PermissionHelper.runIfServiceAvailable(this, this::startLoginSync, ActivityMultitrack::showServiceUnavailable);
		}
	}

	/**
	 * With unsaved edits, back opens the sync dialog and is consumed; otherwise normal handling
	 * applies.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK && dirty) {
			openDialog(1019);
			return true;
		}

		return super.onKeyDown(keyCode, event);

	}

	/**
	 * The home button follows the same rule as back: prompt when dirty, finish otherwise.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (item.getItemId() == android.R.id.home) {
			if (dirty) {
				openDialog(1019);
			} else {
				finish();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * The login check below runs after any permission result, whatever the request code or grant
	 * outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 17 && grantResults.length != 0) {
			int result = grantResults[0];

		}
		Aplicacion a = aplicacion;
		final RideSummary session = a.getSession();
		String u = session.title;
		if (u != null && !u.isEmpty() && !session.isActive()) {
			PermissionHelper.runIfServiceAvailable(this, ActivityMultitrack.this::startLoginSync, () -> ActivityMultitrack.showServiceUnavailableMessage());
		}
	}

	public enum SyncState {
		NONE, REGISTRANDO, BORRANDO, ACTUALIZANDO, REMEMBERPASS, CHANGEPASS, RESENDCONFIRM, LOGIN, SICAMI
	}

	/**
	 * Row adapter for one list, chosen by state in the constructor. It reads the list it captured,
	 * so later changes to that list show after notifyDataSetChanged.
	 */
	public class FriendListAdapter extends BaseAdapter {

		public final ShareableItem.ShareState listType;
		public ArrayList items;

		public FriendListAdapter(ShareableItem.ShareState listType) {
			switch (listType) {
			case DESEADOS:
				items = ActivityMultitrack.getWishList(ActivityMultitrack.this);
				break;
			case COMPARTIDOS:
				items = ActivityMultitrack.getSharedList(ActivityMultitrack.this);
				break;
			default:
				break;
			}
			this.listType = listType;
		}

		@Override
		public int getCount() {

			return items.size();
		}

		/**
		 * Returns the position, not the item; getView reads the item from the list directly.
		 */
		@Override
		public Object getItem(int position) {

			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		/**
		 * Reuses convertView when given. The listener is removed before setChecked, so a recycled
		 * row does not fire checkListener for its new item and mark the screen dirty.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = ActivityMultitrack.this.getLayoutInflater().inflate(R.layout.item_multitrack, null);
			}

			final ShareableItem item = (ShareableItem) items.get(position);
			final TextView name = (TextView) convertView.findViewById(R.id.Tv_name);
			final CheckBox enabled = (CheckBox) convertView.findViewById(R.id.Cb_enabled);
			final ImageView delete = (ImageView) convertView.findViewById(R.id.Im_delete);
			delete.setTag(item);
			delete.setOnClickListener(ActivityMultitrack.getClickListener(ActivityMultitrack.this));
			final ImageView icon = (ImageView) convertView.findViewById(R.id.Im_icono);

			// Missing thumbnails are looked up once by email in the contacts and cached on the
			// item; lookup failures leave the default icon.
			if (item.thumbnail == null) {
				try {

					final ContactPhotoLoader.ContactInfo info = ContactPhotoLoader.findContactByEmail(item.key, Aplicacion.instance.getContentResolver());
					if (info != null) {
						item.thumbnail = BitmapUtils.circleCrop(info.photo);
					}
				} catch (Exception e) {
					// no contact photo, the default icon is used
				}
			}
			Bitmap bitmap = item.thumbnail;
			if (bitmap == null)
				bitmap = Waypoint.getTypeRegistry().getTypeById(item.icon).getBitmap();
			icon.setImageBitmap(bitmap);
			name.setText(String.format("%s\n\t<%s>", item.title, item.key));

			enabled.setOnCheckedChangeListener(null);
			enabled.setChecked(item.selected);
			enabled.setTag(item);
			enabled.setOnCheckedChangeListener(ActivityMultitrack.getCheckListener(ActivityMultitrack.this));
			return convertView;
		}

	}
}
