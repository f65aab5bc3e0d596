/*
 * Keeps a tint list and tint mode for a CheckedTextView's check mark and pushes them onto the
 * current check mark drawable, and loads the check mark and its tint from XML attributes. Each
 * tint setter records its value, marks it as set and reapplies it at once. applyCheckMarkTint
 * wraps and mutates the drawable, applies only the tints that were set, copies the view's drawable
 * state and installs the result. loadFromAttributes tries the compat check mark attribute first,
 * falls back to the framework one, then routes tint values through CheckMarkCompat.
 */
package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

import androidx.appcompat.R;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.DrawableUtils;
import androidx.appcompat.widget.TintTypedArray;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

public class CheckedTextViewHelper {
    public ColorStateList checkMarkTintList = null;
    public PorterDuff.Mode checkMarkTintMode = null;
    /**
     * The two has* flags separate "never set" from "set to null", so a tint is applied only after
     * its setter ran.
     */
    public boolean hasTintList = false;
    public boolean hasTintMode = false;
    public boolean checkedFlag;

    public final CheckedTextView view;

    public CheckedTextViewHelper(CheckedTextView view) {
        this.view = view;
    }

    public void applyCheckMarkTint() {
        final Drawable checkMarkDrawable = CheckMarkCompat.getCheckMarkDrawable(view);
        // With no check mark, or with neither tint ever set, the drawable is left untouched.
        if (checkMarkDrawable != null && (hasTintList || hasTintMode)) {
            // mutate() gives this drawable its own state, so tinting it does not change other
            // drawables loaded from the same resource.
            Drawable drawable = DrawableCompat.wrap(checkMarkDrawable).mutate();
            if (hasTintList) {
                DrawableCompat.setTintList(drawable, checkMarkTintList);
            }
            if (hasTintMode) {
                DrawableCompat.setTintMode(drawable, checkMarkTintMode);
            }
            // Copying the view's current state lets a stateful tint show the right color right
            // away instead of after the next state change.
            if (drawable.isStateful()) {
                drawable.setState(view.getDrawableState());
            }
            // The wrapped drawable may be a different object from the original, so it must be set
            // back on the view.
            view.setCheckMarkDrawable(drawable);
        }
    }

    public ColorStateList getCheckMarkTintList() {
        return checkMarkTintList;
    }

    public void setCheckMarkTintList(ColorStateList tintList) {
        checkMarkTintList = tintList;
        hasTintList = true;
        applyCheckMarkTint();
    }

    public void setCheckMarkTintMode(PorterDuff.Mode tintMode) {
        checkMarkTintMode = tintMode;
        hasTintMode = true;
        applyCheckMarkTint();
    }

    public PorterDuff.Mode getCheckMarkTintMode() {
        return checkMarkTintMode;
    }

    public void loadFromAttributes(AttributeSet attrs, int defStyleAttr) {
        final Context context = view.getContext();
        int[] attrsArr = R.styleable.CheckedTextView;
        final TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs, attrsArr, defStyleAttr, 0);
        // Records the resolved attribute data on the view for layout inspection tools; it runs
        // before the try, so the array is read before any value is consumed.
        ViewCompat.saveAttributeDataForStyleable(view, view.getContext(), attrsArr, attrs,
                a.getWrappedTypeArray(), defStyleAttr, 0);
        try {
            int attr = R.styleable.CheckedTextView_checkMarkCompat;
            final boolean hasValue = a.hasValue(attr);
            boolean consumed = false;
            if (hasValue) {
                final int id = a.getResourceId(attr, 0);
                // An id of 0 means the attribute is not a resource reference, so it cannot be
                // loaded as a drawable.
                if (id != 0) {
                    try {
                        view.setCheckMarkDrawable(AppCompatResources.getDrawable(
                                view.getContext(), id));
                        consumed = true;
                    } catch (Resources.NotFoundException e) {
                        // Fall through to a value pulled directly from the framework attribute.
                    }
                }
            }
            // consumed is still false when the compat attribute is absent, not a resource, or its
            // drawable was not found.
            if (!consumed && a.hasValue(R.styleable.CheckedTextView_android_checkMark)) {
                final int id = a.getResourceId(R.styleable.CheckedTextView_android_checkMark, 0);
                if (id != 0) {
                    view.setCheckMarkDrawable(
                            AppCompatResources.getDrawable(view.getContext(), id));
                }
            }
            if (a.hasValue(R.styleable.CheckedTextView_checkMarkTint)) {
                CheckMarkCompat.setCheckMarkTintList(view,
                        a.getColorStateList(R.styleable.CheckedTextView_checkMarkTint));
            }
            if (a.hasValue(R.styleable.CheckedTextView_checkMarkTintMode)) {
                // An unreadable mode gives -1, which parseTintMode turns into its default, here
                // null.
                CheckMarkCompat.setCheckMarkTintMode(view, DrawableUtils.parseTintMode(a.getInt(
                        R.styleable.CheckedTextView_checkMarkTintMode, -1), null));
            }
        } finally {
            a.recycle();
        }
    }
    /**
     * Alternates on each call: with the flag clear it sets it and reapplies the tint; with the
     * flag set it only clears it, so the tint is applied on every second call.
     */
    public void consumeSkipRefresh(){
        if(checkedFlag)
            checkedFlag=false;
        else{
            checkedFlag=true;
            applyCheckMarkTint();
        }
    }
}
