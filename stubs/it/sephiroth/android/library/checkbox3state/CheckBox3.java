// checkbox3state (it.sephiroth): small working replacement; a check box with a third, mixed state.
package it.sephiroth.android.library.checkbox3state;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;

/**
 * States: 0 unchecked, 1 checked, 2 mixed (shown as a faded tick; isChecked() is false). A click
 * moves to the state after the current one in the cycle, an integer array resource.
 */
public class CheckBox3 extends AppCompatCheckBox {
    public static final int UNCHECKED = 0;
    public static final int CHECKED = 1;
    public static final int INDETERMINATE = 2;

    public int[] cycle = {UNCHECKED, CHECKED};
    public boolean indeterminate;

    public CheckBox3(Context context) {
        super(context);
    }

    public CheckBox3(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckBox3(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCycle(int arrayResId) {
        int[] states = getResources().getIntArray(arrayResId);
        if (states.length > 0)
            cycle = states;
    }

    /**
     * Mixed wins only when not checked.
     */
    public void setChecked(boolean checked, boolean indeterminate) {
        setIndeterminate(indeterminate && !checked);
        setChecked(checked);
    }

    public boolean isIndeterminate() {
        return indeterminate;
    }

    public int getState() {
        return indeterminate ? INDETERMINATE : (isChecked() ? CHECKED : UNCHECKED);
    }

    public void setIndeterminate(boolean value) {
        if (indeterminate != value) {
            indeterminate = value;
            refreshDrawableState();
            if (getButtonDrawable() != null)
                getButtonDrawable().setAlpha(value ? 128 : 255);
        }
    }

    @Override
    public void toggle() {
        int state = getState();
        int index = 0;
        for (int i = 0; i < cycle.length; i++) {
            if (cycle[i] == state) {
                index = i;
                break;
            }
        }
        int next = cycle[(index + 1) % cycle.length];
        setChecked(next == CHECKED, next == INDETERMINATE);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        int[] state = super.onCreateDrawableState(extraSpace + 1);
        if (indeterminate)
            mergeDrawableStates(state, new int[]{android.R.attr.state_checked});
        return state;
    }
}
