/*
 * Lets the user build the left and right button bars from a palette of every available button,
 * shown in a horizontal strip sorted by each entry's order value. Scrolling the strip or tapping
 * an item selects it; the left/right buttons then append it to a bar, and long-press drags move,
 * insert or trash buttons. All edits go straight into aplicacion.settings.leftIds and rightIds,
 * with refreshLayouts rebuilding both bars after each one. The initial arrays are snapshotted in
 * onCreate so that cancelling can restore them, and saving persists the current arrays under the
 * profile name.
 */
package com.obdera.oruxmaps.actividades;

import android.content.ClipData;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.oruxmaps.misviews.FrameLayoutWithScrollView;
import com.obdera.oruxmapsIGN.R;

import java.util.Arrays;

import unnamed.ActionEntry;
import unnamed.ButtonBarHelper;
import unnamed.AppSettings;
import unnamed.IconUtil;
import unnamed.MessageDialogFragment;

public class ActivityBotonator extends MiSherlockFragmentActivity
		implements View.OnDragListener {
	private ImageView previewImage;
	private LinearLayout buttonsLayout;
	private FrameLayout leftLayout;
	private FrameLayout rightLayout;
	private TextView infoText;
	private Animation clickAnimation;
	/**
	 * Index into buttons (and into the palette's children) of the current selection, or -1 when
	 * setSelectedFromId finds no match.
	 */
	private int selected;
	/**
	 * Set by any edit, so that leaving the screen asks whether to save instead of finishing
	 * silently.
	 */
	private boolean modified;
	/**
	 * Parallel to the sorted buttons array: buttonIds[i] is buttons[i].id, which lets a dragged
	 * palette view be mapped back to its entry.
	 */
	private int[] buttonIds;
	/**
	 * Copies taken before any edit; cancel and discard put these back into the settings.
	 */
	private int[] initialLeftIds;
	private int[] initialRightIds;
	private ActionEntry[] buttons;
	private final View.OnClickListener removeClickListener = view -> removeFromSlots(view);
	private final View.OnClickListener selectClickListener = view -> selectView(view);

	public void onCreate(Bundle b) {
	    super.onCreate(b);
	    if (finishIfAppNotStarted()) return;
	    setContentView(R.layout.botonator);
	    setActionBarNoBack();
	    clickAnimation = AnimationUtils.loadAnimation(this, R.anim.boton_anim);
	    infoText = (TextView) findViewById(R.id.tv_def);
	    leftLayout = (FrameLayout) findViewById(R.id.Ll_izq);
	    rightLayout = (FrameLayout) findViewById(R.id.Ll_der);
	    previewImage = (ImageView) findViewById(R.id.Iv_boton);
	    ActionEntry[] defaults = ButtonBarHelper.getButtons();
	    buttons = Arrays.copyOf(defaults, defaults.length);
	    // Sorted ascending by order, so that palette position i matches buttons[i] for the scroll
	    // and selection lookups.
	    Arrays.sort(buttons, (lhs, rhs) -> compareButtons(lhs, rhs));
	    buttonIds = new int[buttons.length];
	    int index = 0;
	    while (index < buttonIds.length) {
	        buttonIds[index] = buttons[index].id;
	        index++;
	    }
	    int[] leftIds = aplicacion.settings.leftIds;
	    // Copies, not references, because the edit helpers replace the settings arrays and the
	    // originals must survive for cancel.
	    initialLeftIds = Arrays.copyOf(leftIds, leftIds.length);
	    int[] rightIds = aplicacion.settings.rightIds;
	    initialRightIds = Arrays.copyOf(rightIds, rightIds.length);
	    TextView infoTextView = (TextView) findViewById(com.mapbox.maps.R.id.info);
	    infoTextView.setText(getString(R.string.botonator_info) + "\n" + getString(R.string.botonator_info2));
	    FrameLayout buttonHost = (FrameLayout) findViewById(R.id.Ll_cen);
	    getLayoutInflater().inflate(R.layout.botones_empty, buttonHost);
	    FrameLayoutWithScrollView scrollView = (FrameLayoutWithScrollView) buttonHost.findViewById(R.id.scrollView1);
	    buttonsLayout = (LinearLayout) scrollView.findViewById(R.id.buttons_gps);
	    findViewById(R.id.trash).setOnDragListener(this);
	    ButtonBarHelper.addButtons(this, buttonsLayout, 4, false, selectClickListener, null);
	    attachDragListeners(buttonsLayout);
	    refreshLayouts();
	    ((Button) findViewById(R.id.Bt_clear)).setOnClickListener(view -> onClearClicked(view));
	    View.OnClickListener addClickListener = view -> addSelectedButton(view);
	    Button leftButton = (Button) findViewById(R.id.Bt_left);
	    leftButton.setOnClickListener(addClickListener);
	    // The tag tells addSelectedButton which bar to append to: 2 means left and 3 means right.
	    leftButton.setTag(Integer.valueOf(2));
	    Button rightButton = (Button) findViewById(R.id.Bt_right);
	    rightButton.setOnClickListener(addClickListener);
	    rightButton.setTag(Integer.valueOf(3));
	    scrollView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
	    scrollView.setOverScrollValue(Resources.getSystem().getDisplayMetrics().widthPixels / 2);
	    scrollView.setListener(new FrameLayoutWithScrollView.ScrollListener() {
	        private float itemWidth;
	        private float slotWidth;
	        private float centerOffset;
	        private int lastIndex;
	        @Override
	        public void onScrolled(int xOffset, int dx) {
	            // Widths are read on the first scroll rather than in onCreate, because the layout
	            // has no size yet there; while the width is still 0 the read is retried on the
	            // next call.
	            if (itemWidth == 0) {
	                itemWidth = buttonsLayout.getWidth();
	                slotWidth = itemWidth / buttons.length;
	                centerOffset = dx / 2f;
	            }
	            if (itemWidth > 0) {
	                // Maps the scroll position to the button under the centre: with a width of
	                // 800, 10 buttons (slot 80) and dx 400 (offset 200), xOffset 100 gives
	                // (100+200)/80 = 3.
	                int centeredIndex = (int) ((xOffset + (int) centerOffset) / slotWidth);
	                // The preview and label only update when the centred index changes and stays
	                // within the palette.
	                if (centeredIndex != lastIndex && centeredIndex >= 0 && centeredIndex < buttons.length) {
	                    selected = centeredIndex;
	                    previewImage.setImageResource(buttons[selected].icon);
	                    infoText.setText(getString(buttons[selected].labelRes));
	                    lastIndex = centeredIndex;
	                }
	            }
	        }
	    });
	}

	/**
	 * The view itself travels as the drag's local state so that onDrag and handleDrop can identify
	 * it. It stays hidden until ACTION_DRAG_ENDED makes it visible again, and returning true
	 * consumes the long click.
	 */
	private static boolean startDragAndHide(View item) {
	    ClipData shadow = ClipData.newPlainText("", "");
	    item.startDrag(shadow, new View.DragShadowBuilder(item), item, 0);
	    item.setVisibility(View.INVISIBLE);
	    return true;
	}

	/**
	 * Subtraction ordering; correct as long as order values are small enough not to overflow.
	 */
	private static int compareButtons(ActionEntry one, ActionEntry two) {
	    return one.order - two.order;
	}

	/**
	 * A null layout gives a count of 0, so a bar without a buttons_gps child is simply skipped.
	 */
	private void attachDragListeners(ViewGroup layout) {
	    int count = layout != null ? layout.getChildCount() : 0;
	    for (int index = 0; index < count; index++) {
	        View child = layout.getChildAt(index);
	        child.setOnLongClickListener(v -> startDragAndHide(v));
	        child.setOnDragListener(this);
	    }
	}

	private void handleDrop(View draggedView, View targetView) {
	    // The trash target delegates to the dragged view's own click handler instead of editing
	    // the arrays here.
	    if (targetView.getId() == R.id.trash) {
	        draggedView.callOnClick();
	        return;
	    }
	    AppSettings settings = aplicacion.settings;
	    boolean draggedFromLeft = false;
	    boolean draggedFromRight = false;
	    // The source is found by searching, in order, the left bar, the right bar and then the
	    // palette. A view found in none of them ends the drop.
	    int draggedIndex = indexOfId(settings.leftIds, draggedView.getId());
	    if (draggedIndex >= 0) {
	        draggedFromLeft = true;
	    } else {
	        draggedIndex = indexOfId(settings.rightIds, draggedView.getId());
	        if (draggedIndex >= 0) {
	            draggedFromRight = true;
	        } else {
	            draggedIndex = indexOfId(buttonIds, draggedView.getId());
	            if (draggedIndex < 0) {
	                return;
	            }
	        }
	    }
	    int targetIndex = indexOfId(settings.leftIds, targetView.getId());
	    if (targetIndex >= 0) {
	        // Dropping on the left bar moves a button over from the right bar, reorders a button
	        // already in the left bar, or inserts a palette button before the target.
	        if (draggedFromRight) {
	            replaceButton(draggedFromLeft, draggedIndex, targetIndex);
	        } else if (draggedFromLeft) {
	            moveWithinArray(draggedFromLeft, settings.leftIds, draggedIndex, targetIndex);
	        } else {
	            insertButton(true, draggedIndex, targetIndex);
	        }
	    } else {
	        targetIndex = indexOfId(settings.rightIds, targetView.getId());
	        if (targetIndex >= 0) {
	            if (draggedFromLeft) {
	                replaceButton(draggedFromLeft, draggedIndex, targetIndex);
	            } else if (draggedFromRight) {
	                moveWithinArray(draggedFromLeft, settings.rightIds, draggedIndex, targetIndex);
	            } else {
	                insertButton(false, draggedIndex, targetIndex);
	            }
	        }
	    }
	    modified = true;
	}

	/**
	 * Linear search that returns the first match, or -1 when the id is absent or the array is
	 * empty.
	 */
	private int indexOfId(int[] ids, int id) {
	    int index = 0;
	    while (index < ids.length) {
	        if (ids[index] == id) {
	            return index;
	        }
	        index++;
	    }
	    return -1;
	}

	/**
	 * Takes the id from the source bar, removes it from both bars and inserts it into the other
	 * bar before position toIndex. Because the id was only in the source bar, toIndex in the other
	 * bar stays valid after the removal.
	 */
	private void replaceButton(boolean fromLeft, int fromIndex, int toIndex) {
	    int id = fromLeft ? aplicacion.settings.leftIds[fromIndex] : aplicacion.settings.rightIds[fromIndex];
	    removeId(id);
	    if (fromLeft) {
	        aplicacion.settings.rightIds = insertIntoArray(id, aplicacion.settings.rightIds, toIndex);
	    } else {
	        aplicacion.settings.leftIds = insertIntoArray(id, aplicacion.settings.leftIds, toIndex);
	    }
	    refreshLayouts();
	}

	/**
	 * Inserts value before the element at index: source [a,b,c] with index 1 gives [a,value,b,c].
	 * index must be a valid position in source, because source[index] is read.
	 */
	private int[] insertIntoArray(int value, int[] source, int index) {
	    int[] result = new int[source.length + 1];
	    if (index >= 0) {
	        System.arraycopy(source, 0, result, 0, index);
	    }
	    result[index] = value;
	    result[index + 1] = source[index];
	    // With [a,b,c] and index 1, result has length 4, so remaining is 1 and source[2] is copied
	    // to result[3].
	    int remaining = result.length - (index + 2);
	    if (remaining >= 0) {
	        System.arraycopy(source, index + 1, result, index + 2, remaining);
	    }
	    return result;
	}

	private void insertButton(boolean isLeft, int buttonIndex, int targetIndex) {
	    int id = buttonIds[buttonIndex];
	    if (!isLeft) {
	        aplicacion.settings.rightIds = insertIntoArray(id, aplicacion.settings.rightIds, targetIndex);
	    } else {
	        aplicacion.settings.leftIds = insertIntoArray(id, aplicacion.settings.leftIds, targetIndex);
	    }
	    refreshLayouts();
	}

	/**
	 * Compares against the palette's child views, so the result is only a valid buttons index
	 * while the children keep the sorted order.
	 */
	private void setSelectedFromId(int id) {
	    selected = -1;
	    int index = 0;
	    int childCount = buttonsLayout.getChildCount();
	    while (index < childCount) {
	        if (id == buttonsLayout.getChildAt(index).getId()) {
	            selected = index;
	            return;
	        }
	        index++;
	    }
	}

	/**
	 * Moves one element to toIndex while keeping the others in order, writes the new array back to
	 * the chosen bar and rebuilds the bars.
	 */
	private void moveWithinArray(boolean leftBar, int[] source, int fromIndex, int toIndex) {
	    if (fromIndex == toIndex) {
	        return;
	    }
	    int[] updated = new int[source.length];
	    int index = 0;
	    while (index < updated.length) {
	        // Moving forward shifts the elements in between one place left: [a,b,c,d] with from 0
	        // and to 2 becomes [b,c,a,d].
	        if (fromIndex < toIndex) {
	            if (index < fromIndex) {
	                updated[index] = source[index];
	            } else if (index < toIndex) {
	                updated[index] = source[index + 1];
	            } else if (index == toIndex) {
	                updated[index] = source[fromIndex];
	            } else {
	                updated[index] = source[index];
	            }
	        } else if (index < toIndex) {
	            updated[index] = source[index];
	        } else if (index == toIndex) {
	            // Moving backward writes two slots at once; position toIndex+1 matches no later
	            // branch, so it keeps source[toIndex]. [a,b,c,d] with from 3 and to 1 becomes
	            // [a,d,b,c].
	            updated[index] = source[fromIndex];
	            updated[index + 1] = source[index];
	        } else if (index > toIndex + 1 && index <= fromIndex) {
	            updated[index] = source[index - 1];
	        } else if (index > fromIndex) {
	            updated[index] = source[index];
	        }
	        index++;
	    }
	    if (leftBar) {
	        aplicacion.settings.leftIds = updated;
	    } else {
	        aplicacion.settings.rightIds = updated;
	    }
	    refreshLayouts();
	}

	private static void showView(View view) {
	    view.setVisibility(View.VISIBLE);
	}

	private void removeId(int id) {
	    aplicacion.settings.leftIds = removeFromArray(aplicacion.settings.leftIds, id);
	    aplicacion.settings.rightIds = removeFromArray(aplicacion.settings.rightIds, id);
	}

	/**
	 * Returns the same array when id is absent. Otherwise it builds an array one shorter, which
	 * assumes id occurs only once.
	 */
	private int[] removeFromArray(int[] source, int id) {
	    for (int value : source) {
	        if (value == id) {
	            int[] updated = new int[source.length - 1];
	            int index = 0;
	            for (int item : source) {
	                if (item != id) {
	                    updated[index] = item;
	                    index++;
	                }
	            }
	            return updated;
	        }
	    }
	    return source;
	}

	/**
	 * Bar buttons carry their action id as an Integer tag, which is what is removed here.
	 */
	private void removeFromSlots(View view) {
	    removeId((Integer) view.getTag());
	    refreshLayouts();
	    modified = true;
	}

	/**
	 * Both bars are rebuilt from the settings arrays, so their new child views must get the
	 * long-press and drag listeners again.
	 */
	private void refreshLayouts() {
	    ButtonBarHelper.refreshButtonBars(this, rightLayout, leftLayout, false, false, removeClickListener, null);
	    attachDragListeners((ViewGroup) leftLayout.findViewById(R.id.buttons_gps));
	    attachDragListeners((ViewGroup) rightLayout.findViewById(R.id.buttons_gps));
	}

	private void selectView(View view) {
	    view.startAnimation(clickAnimation);
	    setSelectedFromId(view.getId());
	    previewImage.setImageDrawable(((ImageView) view).getDrawable());
	    // Shows the entry's label only while selected is below the palette size; otherwise the
	    // label is cleared.
	    if (selected < buttons.length) {
	        infoText.setText(getString(buttons[selected].labelRes));
	    } else {
	        infoText.setText("");
	    }
	}

	private void addSelectedButton(View view) {
	    if (selected > -1) {
	        AppSettings settings = aplicacion.settings;
	        // A button may sit in only one bar once; a duplicate is refused with a toast.
	        if (containsId(settings.leftIds, buttons[selected].id) || containsId(settings.rightIds, buttons[selected].id)) {
	            safeToast(R.string.yasta, 2);
	            return;
	        }
	        if ((Integer) view.getTag() == 2) {
	            settings.leftIds = appendButtonId(settings.leftIds, selected);
	        } else if ((Integer) view.getTag() == 3) {
	            settings.rightIds = appendButtonId(settings.rightIds, selected);
	        }
	        modified = true;
	        refreshLayouts();
	    }
	}

	private void onClearClicked(View view) {
	    showConfirmDialog(444);
	}

	/**
	 * Takes a palette index rather than an id and appends that entry's id at the end of the bar.
	 */
	private int[] appendButtonId(int[] source, int buttonIndex) {
	    int[] updated = new int[source.length + 1];
	    System.arraycopy(source, 0, updated, 0, source.length);
	    updated[source.length] = buttons[buttonIndex].id;
	    return updated;
	}

	private boolean containsId(int[] ids, int id) {
	    for (int value : ids) {
	        if (value == id) {
	            return true;
	        }
	    }
	    return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    menu.add(0, 1, 0, R.string.cancel)
				.setIcon(IconUtil.tint(R.drawable.botones_ko, aplicacion.settings.iconColor))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    menu.add(0, 2, 0, R.string.aceptar)
				.setIcon(IconUtil.tint(R.drawable.botones_ok, aplicacion.settings.iconColor))
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case 1:
	        // Cancel puts the snapshots back and leaves without asking.
	        aplicacion.settings.leftIds = initialLeftIds;
	        aplicacion.settings.rightIds = initialRightIds;
			finish();
			break;
	    // Accept, like the home button, asks about saving only when something changed.
	    case 2:
			/* fall through */
		case android.R.id.home:
			if (modified) {
				showConfirmDialog(0);
			} else {
				finish();
			}
			break;
	    }
	    return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back follows the same rule as accept: a confirm dialog if modified, otherwise a plain
	    // finish.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        if (modified) {
	            showConfirmDialog(0);
	        } else {
	            finish();
	        }
	        return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}

	/**
	 * Type 0 asks whether to save the bars before leaving (discarding restores the snapshots);
	 * type 444 asks whether to empty both bars.
	 */
	protected void showConfirmDialog(int dialogType) {
	    if (dialogType == 0) {
	        MessageDialogFragment dialog = MessageDialogFragment.createWithOptions(
					getString(R.string.options), getString(R.string.save_bar), true, true, 0);
	        dialog.setAcceptListener(() -> saveAndFinish());
	        dialog.setCancelListener(() -> { aplicacion.settings.leftIds = initialLeftIds; aplicacion.settings.rightIds = initialRightIds; finish(); });
	        dialog.showDialog(getSupportFragmentManager(), "", true);
	    } else if (dialogType == 444) {
	        MessageDialogFragment dialog = MessageDialogFragment.createWithOptions(
					getString(R.string.options), getString(R.string.reset_buttons), true, true, 0);
	        dialog.setAcceptListener(() -> resetButtons());
	        dialog.showDialog(getSupportFragmentManager(), "", true);
	    }
	}

	private void saveAndFinish() {
	    ButtonBarHelper.saveButtonPrefs(aplicacion.settings.profileName);
	    finish();
	}

	/**
	 * Sets modified, so the empty bars still need a save on exit to be kept.
	 */
	private void resetButtons() {
	    aplicacion.settings.leftIds = new int[] {};
	    aplicacion.settings.rightIds = new int[] {};
	    refreshLayouts();
	    modified = true;
	}

	public void onDestroy() {
	    super.onDestroy();
	    buttons = null;
	}

	@Override
	public boolean onDrag(View target, DragEvent event) {
	    switch (event.getAction()) {
	    case DragEvent.ACTION_DROP:
	        // Returning true for every event keeps the views receiving later drag events, as the
	        // Android drag framework requires. On drop, the dragged view from the local state and
	        // the receiving view go to handleDrop.
	        handleDrop((View) event.getLocalState(), target);
	        break;
	    case DragEvent.ACTION_DRAG_ENDED:
	        View draggedView = (View) event.getLocalState();
	        // Each listening view gets the end event; posting defers the re-show until the drag
	        // has finished, and setting VISIBLE more than once is harmless.
	        draggedView.post(() -> showView(draggedView));
	        break;
	    }
	    return true;
	}

}
