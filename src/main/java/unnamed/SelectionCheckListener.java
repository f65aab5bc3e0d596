package unnamed;

import android.widget.CheckBox;
import android.widget.CompoundButton;

/**
 * Per-row listener: it captures the row's three check boxes and list position. It forwards every
 * change to the fragment's onSelectionChanged together with the button and new state.
 */
public final class SelectionCheckListener implements CompoundButton.OnCheckedChangeListener {
    public final OverlayTweakFragment fragment;
    public final OverlayTweakFragment.OverlayItemData item;
    public final CheckBox firstCheckBox;
    public final CheckBox secondCheckBox;
    public final CheckBox thirdCheckBox;
    public final int position;

    public SelectionCheckListener(OverlayTweakFragment fragment, OverlayTweakFragment.OverlayItemData item, CheckBox firstCheckBox, CheckBox secondCheckBox, CheckBox thirdCheckBox, int position) {
        this.fragment = fragment;
        this.item = item;
        this.firstCheckBox = firstCheckBox;
        this.secondCheckBox = secondCheckBox;
        this.thirdCheckBox = thirdCheckBox;
        this.position = position;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        this.fragment.onSelectionChanged(this.item, this.firstCheckBox, this.secondCheckBox, this.thirdCheckBox, this.position, button, checked);
    }
}
