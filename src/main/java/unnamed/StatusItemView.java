package unnamed;

import android.content.ClipData;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;

/**
 * A dashboard item on screen: shows the values published for one dashboard field. Subclasses
 * build the view and show each value in onValueChanged; a null value means "show the latest one".
 */
public abstract class StatusItemView implements InfoPanel.DashboardListener, SensorSubscriber.SensorEventSource {
    /**
     * Long-pressing an item of an unlocked dashboard starts dragging its view, so it can be
     * dropped on another item (swap) or on the trash.
     */
    public static final View.OnLongClickListener longClickListener = v -> {
        v.startDragAndDrop(ClipData.newPlainText("", ""), new View.DragShadowBuilder(v), v, 0);
        return true;
    };

    public final Aplicacion app = Aplicacion.instance;
    public final InfoPanel.DashboardField item;
    public TextView label;
    /** Background colour given at construction, 0 for none. */
    public int mode;
    /** Default text colour of the value, restored when a value asks for colour 0. */
    public int index;

    protected StatusItemView(InfoPanel.DashboardField item) {
        this.item = item;
    }

    public abstract View createView();

    /** The field shown, for the sensor subscriptions the shown fields need. */
    @Override
    public InfoPanel.DashboardField getType() {
        return item;
    }

    public View getView() {
        return createView();
    }

    /**
     * Shows value, or the latest published one when value is null.
     */
    public void setItem(InfoPanel.DashboardValue value) {
        onValueChanged(value);
    }

    public void update(InfoPanel.DashboardValue value) {
        onValueChanged(value);
    }

    /**
     * Gives the value text the typeface style (Typeface.NORMAL, BOLD, ITALIC or BOLD_ITALIC) and,
     * with withIcon, the field's icon in front of it, tinted like the text.
     */
    public static void applyStyle(InfoPanel.DashboardField field, TextView label, View root, int style, boolean withIcon) {
        label.setTypeface(label.getTypeface(), style & Typeface.BOLD_ITALIC);
        if (withIcon && field.iconRes != 0) {
            label.setCompoundDrawablesRelativeWithIntrinsicBounds(IconUtil.tint(field.iconRes, label.getCurrentTextColor()), null, null, null);
        }
    }
}
