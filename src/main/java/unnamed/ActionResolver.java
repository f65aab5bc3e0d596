package unnamed;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

/**
 * The floating button of the map: where it sits (clear of the side buttons) and which link it
 * opens. The link comes from the profile setting "fab_action"; empty means the app's help page.
 */
public class ActionResolver {
    public final FloatingActionButton button;

    public ActionResolver(FloatingActionButton button) {
        this.button = button;
    }

    public void applyMargins(int bottom, int left, int right) {
        if (button == null) return;
        ViewGroup.LayoutParams params = button.getLayoutParams();
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
            margins.bottomMargin = bottom;
            margins.leftMargin = left;
            margins.rightMargin = right;
            button.setLayoutParams(margins);
        }
    }

    public String getAction() {
        return ProfileUtils.getDefaultPrefs().getString("fab_action", "");
    }

    public boolean isShown() {
        return button != null && button.getVisibility() == View.VISIBLE;
    }
}
