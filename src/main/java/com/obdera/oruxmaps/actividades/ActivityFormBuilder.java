/*
 * Lets the user build a waypoint form as an ordered list of typed fields and returns it as JSON.
 * onCreate reads the waypoint type and an optional existing form from the intent extras "tipoWpt"
 * and "form", wires up the editor widgets, and shows the shared items list through
 * FormItemAdapter. The adapter supports drag reordering, and a swipe deletes a row after
 * confirmation. The field-type dropdown index (0 text, 1 long text, 2 date, 3 time, 4 checkbox, 5
 * list, 6 multi-list) decides both which editor panel onFieldTypeChanged shows and which Item
 * addItem builds. Accepting serializes items with Gson into the activity result, and the test
 * button sends the same JSON to ActivityForm in test mode.
 */
package com.obdera.oruxmaps.actividades;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.obdera.oruxmaps.modelo.form.FormManager;
import com.obdera.oruxmaps.modelo.form.FormPrinter;
import com.obdera.oruxmaps.modelo.form.Item;
import com.obdera.oruxmapsIGN.R;
import com.nortanex.amazingspinner.AmazingSpinner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.DialogWrapper;
import unnamed.DropdownController;
import unnamed.IconUtil;
import unnamed.MessageDialogFragment;
import unnamed.TextArrayAdapter;
import unnamed.WaypointIcon;

public class ActivityFormBuilder extends MiSherlockFragmentActivity {
	/**
	 * Fields of the form in display order. The adapter, addItem and saveAndReturn all read or
	 * change this one list, so every change to it must be followed by the matching adapter notify
	 * call.
	 */
	public final List<Item> items = new ArrayList<>();
	public RadioButton rbText, rbDecimal;
	public EditText etName, etListEntries, etDefaultValue, etType;
	public ViewGroup llText, llDate, llTime, llList, llCheck;
	public CheckBox cbDefaultDate, cbDefaultCheck, cbDefaultTime;

	public View defaultValueBox;

	public RecyclerView recyclerView;
	/**
	 * fieldTypeSpinner holds the dropdown index that addItem and onFieldTypeChanged switch on.
	 * defaultValueSpinner offers the default entry for a single-choice list.
	 */
	public DropdownController defaultValueSpinner, fieldTypeSpinner;
	/**
	 * Waypoint type from the "tipoWpt" extra. An empty string means a new form, and then etType is
	 * shown so the user can name it.
	 */
	public String waypointType;
	/**
	 * True when an existing form was passed in. saveAndReturn then skips the duplicate-name check
	 * against stored forms.
	 */
	public boolean editing;

	private void onTestClick(View view) {
		openTestForm();
	}

	private void onAddClick(View view) {
		addItem();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Returns before any view lookup when finishIfAppNotStarted reports true, so none of the
		// wiring below runs.
		if (finishIfAppNotStarted())
			return;

		this.setContentView(R.layout.form_builder);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setActionBarNoBack(getString(R.string.form_builder));

		this.waypointType = this.getIntent().getStringExtra("tipoWpt");
		String formToDup = this.getIntent().getStringExtra("form");

		// Editing mode: FormPrinter parses the passed form string, and its fields become the
		// starting items.
		if (formToDup != null) {
			List<Item<?>> toCopy = FormPrinter.fromString(formToDup);

			items.addAll(toCopy);
			this.editing = true;
		}
		this.setTitle(this.waypointType);

		this.etType = (EditText) findViewById(R.id.et_tipo);
		this.etType.setText(this.waypointType);
		// The type name can only be typed for a new form. For an existing form the name field is
		// hidden.
		this.etType.setVisibility((this.waypointType.isEmpty()) ? View.VISIBLE : View.GONE);

		// The order of these labels defines the indices 0 to 6 that addItem and onFieldTypeChanged
		// test, so reordering them means changing both methods.
		String[] arrayTipos = new String[]{
				getString(R.string.text),
				getString(R.string.large_text),
				getString(R.string.date),
				getString(R.string.dc_time),
				getString(R.string.checkbox),
				getString(R.string.list),
				getString(R.string.multilist)
		};

		this.fieldTypeSpinner = new DropdownController((AmazingSpinner) this.findViewById(R.id.field_type), arrayTipos, 0);
		fieldTypeSpinner.setListener(fieldType -> ActivityFormBuilder.this.onFieldTypeChanged(fieldType));

		this.rbText = (RadioButton) this.findViewById(R.id.rb_tx_text);
		RadioButton rbNumber = (RadioButton) this.findViewById(R.id.rb_tx_number);
		this.rbDecimal = (RadioButton) this.findViewById(R.id.rb_tx_decimal);
		this.defaultValueBox = this.findViewById(R.id.sp_def_val_box);
		// All three number-format radio buttons share one listener, which passes the checked
		// button's view id on to onFieldTypeChanged.
		CompoundButton.OnCheckedChangeListener radioListener = (buttonView, isChecked) -> ActivityFormBuilder.this.onRadioChecked(buttonView, isChecked);
		this.rbText.setOnCheckedChangeListener(radioListener);
		rbNumber.setOnCheckedChangeListener(radioListener);
		this.rbDecimal.setOnCheckedChangeListener(radioListener);
		this.llText = (ViewGroup) this.findViewById(R.id.ll_text);
		this.llDate = (ViewGroup) this.findViewById(R.id.ll_date);
		this.llTime = (ViewGroup) this.findViewById(R.id.ll_time);
		this.llList = (ViewGroup) this.findViewById(R.id.ll_list);
		this.llCheck = (ViewGroup) this.findViewById(R.id.ll_check);
		this.etName = (EditText) this.findViewById(R.id.et_nombre);
		this.etListEntries = (EditText) this.findViewById(R.id.et_list_entr);
		this.etDefaultValue = (EditText) this.findViewById(R.id.et_def_val);
		Button testButton = (Button) this.findViewById(R.id.bt_test);
		Button addButton = (Button) this.findViewById(R.id.bt_add);
		testButton.setOnClickListener(view -> ActivityFormBuilder.this.onTestClick(view));
		addButton.setOnClickListener(view -> ActivityFormBuilder.this.onAddClick(view));
		this.cbDefaultDate = (CheckBox) this.findViewById(R.id.cb_def_date);
		this.cbDefaultTime = (CheckBox) this.findViewById(R.id.cb_def_time);
		this.cbDefaultCheck = (CheckBox) this.findViewById(R.id.cb_def_check);
		AmazingSpinner defaultValSpinner = (AmazingSpinner) this.findViewById(R.id.sp_def_val);
		this.defaultValueSpinner = new DropdownController(defaultValSpinner, new String[]{""}, 0);
		// Each touch rebuilds the spinner's entries from the current list text before it opens.
		// Returning false lets the spinner still handle the touch itself.
		defaultValSpinner.setOnTouchListener((v, event) -> ActivityFormBuilder.this.onDefaultSpinnerTouch(v, event));
		this.recyclerView = (RecyclerView) this.findViewById(R.id.listView);
		final FormItemAdapter ilad = new FormItemAdapter(this.getLayoutInflater());

		this.recyclerView.setAdapter(ilad);
		this.recyclerView.setLayoutManager(new LinearLayoutManager(this));

		// Drag flags 3 are ItemTouchHelper.UP | DOWN, so rows reorder vertically. A horizontal
		// swipe in either direction asks to delete the row.
		ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(3, ItemTouchHelper.LEFT
				| ItemTouchHelper.RIGHT) {
			@Override
			public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
				// Positions are read at move time, and returning true tells the helper the adapter
				// applied the move.
				final int fromPos = viewHolder.getBindingAdapterPosition();
				final int toPos = target.getBindingAdapterPosition();
				// move item in `fromPos` to `toPos` in adapter.
				ilad.moveItem(fromPos, toPos);

				return true;// true if moved, false otherwise
			}

			@Override
			public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
				ilad.confirmDelete(viewHolder, direction);
			}
		};
		new ItemTouchHelper(callback).attachToRecyclerView(this.recyclerView);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Item ids 1 (cancel) and 2 (accept) are matched in onOptionsItemSelected.
		// setShowAsAction(2) is MenuItem.SHOW_AS_ACTION_ALWAYS.
		menu.add(0, 1, 0, R.string.cancel).setIcon(IconUtil.getIcon(R.drawable.botones_ko, aplicacion.settings.iconColor)).setShowAsAction(2);
		menu.add(0, 2, 0, R.string.aceptar).setIcon(IconUtil.getIcon(R.drawable.botones_ok, aplicacion.settings.iconColor)).setShowAsAction(2);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle clicks here.
		int id = item.getItemId();
		// Accept goes through saveAndReturn, which may refuse and keep the screen open. Cancel and
		// the home button both finish with RESULT_CANCELED.
		if (id == 2) {
			this.saveAndReturn();
		} else if (id == 1) {
			this.setResult(Activity.RESULT_CANCELED);
			this.finish();
		} else if (id == android.R.id.home) {
			this.setResult(Activity.RESULT_CANCELED);
			this.finish();
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Splits etListEntries on runs of line breaks, trims each entry and drops empty ones, then
	 * installs what remains in defaultValueSpinner. With no non-empty entry, the spinner keeps its
	 * previous adapter. Example: "a\n\n  b \n" trims to "a\n\n  b", splits into "a" and "  b", and
	 * yields ["a", "b"].
	 */
	public final boolean updateDefaultValues() {
		String[] entries = this.etListEntries.getText().toString().trim().split("[\\r\\n]+");
		int count = 0;

		int pos;
		// Quitar blancos
		for (pos = 0; pos < entries.length; ++pos) {
			entries[pos] = entries[pos].trim();
			if (!entries[pos].isEmpty()) {
				++count;
			}
		}

		if (count < 1) {
			return false;
		} else {
			// The second pass copies only non-empty entries, so values has exactly count slots and
			// no gaps.
			String[] values = new String[count];
			pos = 0;

			for (int src = 0; src < entries.length; ++src) {
				if (!entries[src].isEmpty()) {
					values[pos] = entries[src];
					++pos;
				}
			}
			TextArrayAdapter adapter = new TextArrayAdapter(this, values);
			this.defaultValueSpinner.setAdapter(adapter);
			return false;
		}
	}

	/**
	 * Appends a field built from the editor widgets. Names must be non-empty and unique by exact,
	 * case-sensitive match. A failure shows the matching showError code and adds nothing; a default
	 * value that doesn't parse as the chosen number type adds nothing either.
	 */
	public final void addItem() {
		String fieldName = this.etName.getText().toString().trim();
		// Codes map to dialogs in showError: 3 is an empty name, 1 a duplicate name and 2 a list
		// without entries.
		if (fieldName.isEmpty()) {
			this.showError(3);
		} else {
			for (Item existing : this.items) {
				if (fieldName.equals(existing.name)) {
					this.showError(1);
					return;
				}
			}

			int fieldType = this.fieldTypeSpinner.getSelectedIndex();
			if (fieldType == 0) {
				// An empty default is stored as null for all three formats. A number that fails to
				// parse returns before anything is added, and the editor fields are left as typed.
				String defVal = this.etDefaultValue.getText().toString().trim();
				try {
				// When neither text nor decimal is checked, the field falls to the integer case.
				if (this.rbText.isChecked()) {
					Item<String> item = new Item<>(Item.TIPO.TEXT, fieldName, (!defVal.isEmpty()) ? defVal : null);
					this.items.add(item);
				} else if (this.rbDecimal.isChecked()) {
					Item<Double> item = new Item<>(Item.TIPO.DOUBLE, fieldName, (!defVal.isEmpty()) ? Double.parseDouble(defVal) : null);
					this.items.add(item);
				} else {
					Item<Integer> item = new Item<>(Item.TIPO.INTEGER, fieldName, (!defVal.isEmpty()) ? Integer.parseInt(defVal) : null);
					this.items.add(item);
				}
				} catch (NumberFormatException e) {
					return;
				}
			} else if (fieldType == 1) {
				// Long text always gets an empty-string default, unlike the null that plain text
				// uses when empty.
				Item<String> item = new Item<>(Item.TIPO.LONGTEXT, fieldName, "");
				this.items.add(item);
			} else if (fieldType == 4) {
				// Checkbox, date and time fields store their checkbox state as a Boolean default.
				Item<Boolean> item = new Item<>(Item.TIPO.CHECKBOX, fieldName, this.cbDefaultCheck.isChecked());
				this.items.add(item);
			} else if (fieldType == 2) {
				Item<Boolean> item = new Item<>(Item.TIPO.DATE, fieldName, this.cbDefaultDate.isChecked());
				this.items.add(item);
			} else if (fieldType == 3) {
				Item<Boolean> item = new Item<>(Item.TIPO.TIME, fieldName, this.cbDefaultTime.isChecked());
				this.items.add(item);
			} else if (fieldType == 5 || fieldType == 6) {
				// Uses the same trimming and filtering as updateDefaultValues. For example, "x\n
				// \ny" gives the options ["x", "y"] because the blank middle line trims to empty
				// and is dropped.
				String[] entries = this.etListEntries.getText().toString().trim().split("[\\r\\n]+");
				int count = 0;

				for (int pos = 0; pos < entries.length; ++pos) {
					entries[pos] = entries[pos].trim();
					if (!entries[pos].isEmpty()) {
						++count;
					}
				}

				if (count < 1) {
					this.showError(2);
					return;
				}

				String[] arrayList = new String[count];
				int filled = 0;

				for (int src = 0; src < entries.length; ++src) {
					if (!entries[src].isEmpty()) {
						arrayList[filled] = entries[src];
						++filled;
					}
				}

				// The selected spinner entry becomes the default value. A negative selected index
				// leaves it null.
				Object selected = null;
				if (this.defaultValueSpinner.getSelectedIndex() >= 0) {
					selected = this.defaultValueSpinner.getSelectedItem();
				}
				if (fieldType == 5) {
					Item.ListItem item = new Item.ListItem(fieldName, (String) selected, arrayList);
					this.items.add(item);
				} else {
					Item.MultiListItem item = new Item.MultiListItem(fieldName, (String) selected, arrayList);
					this.items.add(item);
				}
			}


			// Fields are cleared only after a successful add. The adapter is told about the new
			// last row alone rather than redrawing the whole list.
			this.etDefaultValue.setText("");
			this.etListEntries.setText("");
			this.etName.setText("");
			if (this.recyclerView.getAdapter() != null) {
				this.recyclerView.getAdapter().notifyItemInserted(this.items.size() - 1);
			}
		}
	}

	/**
	 * Requires a non-empty type name. For a new form, the name must also differ, ignoring case,
	 * from every form FormManager lists; for example, "Tree" is refused if "tree" exists. On
	 * success, the Gson JSON of items and the trimmed type are returned as "form" and "tipoWpt"
	 * with RESULT_OK.
	 */
	public final void saveAndReturn() {
		String tipo = this.etType.getText().toString().trim();
		if (tipo.isEmpty()) {
			this.safeToast(R.string.name_not_found, 3);
			return;
		}
		if (!this.editing) {
			List<WaypointIcon> lf = FormManager.getFormsAsWptType();
			String loco = tipo.toLowerCase();
			for (WaypointIcon f : lf) {
				String f1 = f.name.toLowerCase();
				if (loco.equals(f1)) {
					this.safeToast(this.getString(R.string.msg_down_exist, tipo), 3);
					return;
				}
			}
		}

		String json = (new Gson()).toJson(this.items);
		Intent intent = new Intent();
		intent.putExtra("form", json);
		intent.putExtra("tipoWpt", this.etType.getText().toString().trim());
		this.setResult(Activity.RESULT_OK, intent);
		this.finish();
	}

	/**
	 * Sends the current, unsaved items to ActivityForm with "test" set. The title is the type from
	 * the intent, not the text currently in etType.
	 */
	public final void openTestForm() {
		String json = (new Gson()).toJson(this.items);
		Intent intent = new Intent(this, ActivityForm.class);
		intent.putExtra("form", json);
		intent.putExtra("test", true);
		intent.putExtra("title", waypointType);
		this.startActivity(intent);
	}

	/**
	 * Each code opens the same kind of message dialog under the "creator" tag, with a different
	 * text. Any other code shows nothing.
	 */
	public final void showError(int whichError) {
		switch (whichError) {
			case 3:
				MessageDialogFragment dialog = MessageDialogFragment.newInstanceWithType(null, this.getString(R.string.name_not_found), false, 1);
				dialog.showDialog(this.getSupportFragmentManager(), "creator", true);
				break;
			case 2:
				dialog = MessageDialogFragment.newInstanceWithType(null, this.getString(R.string.no_entries), false, 1);
				dialog.showDialog(this.getSupportFragmentManager(), "creator", true);
				break;
			case 1:
				dialog = MessageDialogFragment.newInstanceWithType(null, this.getString(R.string.name_rep), false, 1);
				dialog.showDialog(this.getSupportFragmentManager(), "creator", true);
		}
	}

	/**
	 * Receives either a dropdown index (0 to 6) or, through onRadioChecked, a radio button id. An
	 * index sets which option panel is visible: exactly one panel, or none for long text. A radio
	 * id clears the default value and sets its keyboard input type.
	 */
	public final void onFieldTypeChanged(int fieldType) {
		if (fieldType == 3) {
			this.llTime.setVisibility(View.VISIBLE);
			this.llText.setVisibility(View.GONE);
			this.llDate.setVisibility(View.GONE);
			this.llList.setVisibility(View.GONE);
			this.llCheck.setVisibility(View.GONE);
		} else if (fieldType == 0) {
			this.llText.setVisibility(View.VISIBLE);
			this.llTime.setVisibility(View.GONE);
			this.llDate.setVisibility(View.GONE);
			this.llList.setVisibility(View.GONE);
			this.llCheck.setVisibility(View.GONE);
		} else if (fieldType == 1) {
			this.llTime.setVisibility(View.GONE);
			this.llText.setVisibility(View.GONE);
			this.llDate.setVisibility(View.GONE);
			this.llList.setVisibility(View.GONE);
			this.llCheck.setVisibility(View.GONE);
		} else if (fieldType == 2) {
			this.llTime.setVisibility(View.GONE);
			this.llText.setVisibility(View.GONE);
			this.llDate.setVisibility(View.VISIBLE);
			this.llList.setVisibility(View.GONE);
			this.llCheck.setVisibility(View.GONE);
		} else if (fieldType == 4) {
			this.llTime.setVisibility(View.GONE);
			this.llText.setVisibility(View.GONE);
			this.llDate.setVisibility(View.GONE);
			this.llList.setVisibility(View.GONE);
			this.llCheck.setVisibility(View.VISIBLE);
		} else if (fieldType == 5 || fieldType == 6) {
			this.llTime.setVisibility(View.GONE);
			this.llText.setVisibility(View.GONE);
			this.llDate.setVisibility(View.GONE);
			this.llList.setVisibility(View.VISIBLE);
			this.llCheck.setVisibility(View.GONE);
			defaultValueBox.setVisibility((fieldType == 5) ? View.VISIBLE : View.GONE);
			defaultValueSpinner.setAdapter(new TextArrayAdapter(this, new String[]{""}));
		} else if (fieldType == R.id.rb_tx_text) {
			this.etDefaultValue.setText("");
			this.etDefaultValue.setInputType(InputType.TYPE_CLASS_TEXT);
		} else if (fieldType == R.id.rb_tx_number) {
			this.etDefaultValue.setText("");
			this.etDefaultValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		} else if (fieldType == R.id.rb_tx_decimal) {
			this.etDefaultValue.setText("");
			this.etDefaultValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
					| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		}
	}

	/**
	 * Only checked events are passed on, so the id that reaches onFieldTypeChanged belongs to the
	 * button just selected.
	 */
	public final void onRadioChecked(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			final int typeSelected = buttonView.getId();
			this.onFieldTypeChanged(typeSelected);
		}
	}

	public final boolean onDefaultSpinnerTouch(View v, MotionEvent event) {
		this.updateDefaultValues();
		return false;
	}

	/**
	 * Renders items as draggable rows and applies moves and confirmed deletions directly to the
	 * enclosing activity's items list.
	 */
	public class FormItemAdapter extends RecyclerView.Adapter {
		public final LayoutInflater layoutInflater;

		public FormItemAdapter(LayoutInflater layoutInflater) {
			this.layoutInflater = layoutInflater;
		}

		public class ItemViewHolder extends RecyclerView.ViewHolder {

			public ItemViewHolder(View itemView) {
				super(itemView);
			}
		}

		/**
		 * Moves one element by adjacent swaps, so the elements in between shift by one instead of
		 * trading places. Example: moving 0 to 2 in [A,B,C] swaps 0 with 1 and then 1 with 2,
		 * giving [B,C,A].
		 */
		public void moveItem(int fromPos, int toPos) {
			if (fromPos < toPos) {
				for (int pos = fromPos; pos < toPos; pos++) {
					Collections.swap(items, pos, pos + 1);
				}
			} else {
				for (int pos = fromPos; pos > toPos; pos--) {
					Collections.swap(items, pos, pos - 1);
				}
			}
			notifyItemMoved(fromPos, toPos);
		}

		/**
		 * The dialog cannot be cancelled, so the swiped row waits for an explicit yes or no.
		 */
		public void confirmDelete(RecyclerView.ViewHolder viewHolder, int direction) {
			DialogWrapper.DialogBuilder dialog = new DialogWrapper.DialogBuilder(viewHolder.itemView.getContext())
					.setTheme(3)
					.setMessage(R.string.delete)
					.setPositiveButton(R.string.yes,
							(dialog1, which) -> onDeleteConfirmed(viewHolder, dialog1, which))
					.setNegativeButton(R.string.no, (dialog2, which) -> onDeleteCancelled(viewHolder, dialog2, which))
					.setCancelable(false);

			dialog.create().show();
		}

		private void onDeleteCancelled(RecyclerView.ViewHolder viewHolder, DialogInterface dialog, int which) {
			// Rebinding the row makes RecyclerView draw it back in place after the cancelled
			// swipe.
			notifyItemChanged(viewHolder.getBindingAdapterPosition());
		}

		/**
		 * Removes the item at the row's current adapter position and animates only that row away.
		 */
		public final void onDeleteConfirmed(RecyclerView.ViewHolder viewHolder, DialogInterface dialog, int which) {
			final int position = viewHolder.getBindingAdapterPosition();
			Item item = items.get(position);
			if (item != null) {
				items.remove(item);
				notifyItemRemoved(position);
			}
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		public void bindItem(ItemViewHolder holder, int position) {
			fillItemView(position, holder.itemView);
		}

		/**
		 * Shows the field name and its type name and hides the row layout's checkbox. The position
		 * is stored as the view's tag.
		 */
		public View fillItemView(int position, View view) {
			final TextView textView = view.findViewById(R.id.text);
			view.findViewById(R.id.cb_visible).setVisibility(View.GONE);
			textView.setText(items.get(position).name);
			final TextView desc = view.findViewById(R.id.desc);
			desc.setText(items.get(position).getTypeName());
			view.setTag(position);
			return view;
		}

		@Override
		public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			final View view = layoutInflater.inflate(R.layout.dash_item_row_dragable, parent, false);
			return new FormItemAdapter.ItemViewHolder(view);
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			this.bindItem((ItemViewHolder) holder, position);
		}
	}
}
