/*
 * Builds, styles and persists the configurable button bars. initButtons picks a static ActionEntry
 * table and indexes it by code in buttonsById. loadButtonPrefs then reads comma-separated code
 * lists from SharedPreferences and stores them as id arrays in settings.leftIds and
 * settings.rightIds. refreshButtonBars rebuilds both bar containers through addButtons, which
 * styles each image with styleButton, and can append a plus button that opens the editor activity.
 * saveButtonPrefs turns the id arrays back into code strings, so initButtons or loadButtonPrefs
 * must run before any lookup, since all state lives in static fields and
 * Aplicacion.instance.settings.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.actividades.ActivityBotonator;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.Arrays;

public abstract class ButtonBarHelper {

    /**
     * Active button table, assigned only by initButtons; it stays null until then, so addButtons,
     * joinButtonIds and getButtons depend on that call.
     */
    public static ActionEntry[] buttons;
    /**
     * Keyed by each entry's code, not its id, and rebuilt from scratch by initButtons; findButton
     * and parseButtonIds read it.
     */
    public static SparseArray buttonsById;

    public static final int padding ;
    public static final int margin ;

    static {
        // Computed once, when the class is first loaded, so Aplicacion.instance.settings must
        // already exist; with density 2.0 this gives padding 12 px and margin 4 px.
        padding  = (int) (6.0f * Aplicacion.instance.settings.density);
        margin = (int) (2.0f * Aplicacion.instance.settings.density);
    }

    /**
     * Inflates the large or normal background layout, adds it to the container and styles it with
     * the plus icon and the padded background; a click opens the button editor.
     */
    public static void addPlusButton(ViewGroup container, final Activity activity, boolean large) {
        final View viewBoton = View.inflate(
                activity, large ? R.layout.boton_bg_l : R.layout.boton_bg, null);
        ImageView buttonView = viewBoton.findViewById(R.id.iv);
        container.addView(viewBoton);
        styleButton(buttonView, Aplicacion.instance.getResources(), R.drawable.botones_plus, true);
        buttonView.setOnClickListener(v -> openButtonEditor(activity, v));
    }

    public static ActionEntry[] getButtons() {
        return buttons;
    }

    /**
     * Turns a stored code list into entry ids: "3,x,5" keeps only the codes that parse and have an
     * entry in buttonsById, and yields those entries' ids in input order; an empty string gives an
     * empty array, and raw must not be null.
     */
    public static int[] parseButtonIds(String raw) {
        int[] ret;
        if (!raw.isEmpty()) {
            int[] list = null;
            // Parts are not trimmed, so " 5" fails Integer.parseInt and is dropped silently by the
            // empty catch.
            String rtdSplit[] = raw.split(",");
            ArrayList<Integer> tem = new ArrayList<>();

            for (String strId : rtdSplit) {
                try {
                    int id = Integer.parseInt(strId);
                    ActionEntry btne = ButtonBarHelper.findButton(id);
                    if (btne != null) {
                        tem.add(btne.id);
                    }
                } catch (Exception e) {
                }
            }
            list = new int[tem.size()];
            for (int k = 0; k < list.length; k++) {
                list[k] = tem.get(k);
            }
            ret = list;
        } else {
            ret = new int[0];
        }
        return ret;
    }

    /**
     * Looks up by code through the index built in initButtons and returns null for an unknown
     * code.
     */
    public static ActionEntry findButton(int code) {
        return (ActionEntry) buttonsById.get(code);
    }

    /**
     * Inverse of parseButtonIds: each id is mapped to its entry's code by a linear scan of
     * buttons, and ids with no entry are skipped, so ids whose entries have codes 3 and 5 give
     * "3,5".
     */
    public static String joinButtonIds(int[] ids) {
        final StringBuilder result = new StringBuilder();
        for (int id : ids) {
            for (ActionEntry buttonCandidate : buttons) {
                if (buttonCandidate.id == id) {
                    result.append(buttonCandidate.code);
                    result.append(',');
                    break;
                }
            }
        }
        // remove last ','
        if (result.length() > 0) {
            result.deleteCharAt(result.length() - 1);
        }
        return result.toString();
    }

    public static void openButtonEditor(Activity activity, View origen) {
        // The editor's result returns to this activity's onActivityResult under request code 956.
        activity.startActivityForResult(new Intent(activity, ActivityBotonator.class), 956);
    }

    public static int compareByOrder(ActionEntry a, ActionEntry b) {
        // Sorts ascending by order: a negative result puts a first.
        return a.order - b.order;
    }

    /**
     * Builds a two-state oval background: a fixed translucent colour while pressed, otherwise
     * baseColor, inset by 6 dp on every side when hasPadding is set.
     */
    public static StateListDrawable createButtonBackground(int baseColor, boolean hasPadding) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        GradientDrawable pressedShape = new GradientDrawable();
        pressedShape.setShape(GradientDrawable.OVAL);
        pressedShape.setColor(0xC0DEE01A);
        LayerDrawable pressedDrawable = new LayerDrawable(new Drawable[]{pressedShape});
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);

        GradientDrawable normalShape = new GradientDrawable();
        normalShape.setShape(GradientDrawable.OVAL);
        normalShape.setColor(baseColor);
        LayerDrawable normalDrawable = new LayerDrawable(new Drawable[]{normalShape});
        if (hasPadding) {
            int offset = (int) (6.0f * Aplicacion.instance.settings.density);
            normalDrawable.setLayerInset(0, offset, offset, offset, offset);
        }

        // The empty state set matches every state, and StateListDrawable uses the first matching
        // entry, so this default must be added after the pressed state or it would hide it.
        stateListDrawable.addState(new int[]{}, normalDrawable);
        return stateListDrawable;
    }

    /**
     * Selects ids by type: 2 uses settings.leftIds, 3 uses settings.rightIds, and 4 uses every
     * entry in ascending order; any other type throws. The return value is the container's total
     * child count, which also counts any views the container held before the call.
     */
    public static int addButtons(Context mContext, ViewGroup container, int type, boolean isTablet,
                                 View.OnClickListener clickHandler, View.OnLongClickListener longClickHandler) {
        Aplicacion oruxMapsApp = Aplicacion.instance;
        int[] buttonsIds = null;
        if (type == 2) buttonsIds = oruxMapsApp.settings.leftIds;
        else if (type == 3) buttonsIds = oruxMapsApp.settings.rightIds;
        else if (type == 4) {
            buttonsIds = new int[buttons.length];
            // default order buttons
            ActionEntry[] sortedButtons = Arrays.copyOf(buttons, buttons.length);
            Arrays.sort(sortedButtons, (left, right) -> compareByOrder(left, right));
            for (int idx = 0; idx < sortedButtons.length; idx++) {
                buttonsIds[idx] = sortedButtons[idx].id;
            }
        } else {
            throw new RuntimeException("not possible!");
        }
        int baseDp = isTablet ? 64 : 48;
        // For example, a tablet with density 1.5 gets 64 × 1.5 = 96 px buttons.
        int sizePixels = (int) (baseDp * oruxMapsApp.settings.density);
        Resources resources = Aplicacion.instance.getResources();

        for (int buttonId : buttonsIds) {
            int buttonIndex = -1;
            // Ids with no matching entry leave buttonIndex at -1, and that button is skipped.
            for (int scan = 0; scan < buttons.length; scan++) {
                if (buttons[scan].id == buttonId) {
                    buttonIndex = scan;
                    break;
                }
            }
            if (buttonIndex > -1) {
                View buttonHolder = View.inflate(mContext, R.layout.boton_bg, null);
                ImageView buttonImage = buttonHolder.findViewById(R.id.iv);
                container.addView(buttonHolder);
                styleButton(buttonImage, resources, buttons[buttonIndex].icon, false);
                // The entry id is stored as both the view id and the tag, so the shared click
                // handlers can tell buttons apart.
                buttonImage.setId(buttons[buttonIndex].id);

                // The cast requires the image's parent in boton_bg to be a LinearLayout; any other
                // parent throws ClassCastException.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) buttonImage.getLayoutParams();
                params.height = sizePixels;
                params.weight = sizePixels;
                buttonImage.setLayoutParams(params);

                buttonImage.setTag(buttonId);
                buttonImage.setOnClickListener(clickHandler);
                buttonImage.setOnLongClickListener(longClickHandler);
            }
        }
        return container.getChildCount();
    }

    /**
     * Clears both bars and inflates an empty template into each. The vertical bar is filled with
     * the left ids and the horizontal bar with the right ids. A bar that ends up with no children
     * is emptied entirely.
     */
    public static void refreshButtonBars(Activity activity, ViewGroup horizontalBar, ViewGroup verticalBar, boolean isTablet,
                                         boolean showAddButton, View.OnClickListener clickHandler,
                                         View.OnLongClickListener longClickHandler) {
        horizontalBar.removeAllViews();
        verticalBar.removeAllViews();
        LayoutInflater viewInflater = activity.getLayoutInflater();
        if (isTablet) {
            viewInflater.inflate(R.layout.botones_empty_v_l, horizontalBar);
            viewInflater.inflate(R.layout.botones_empty_v_l, verticalBar);
        } else {
            viewInflater.inflate(R.layout.botones_empty_v, horizontalBar);
            viewInflater.inflate(R.layout.botones_empty_v, verticalBar);
        }
        // Both templates must contain a view with id buttons_gps, which receives the buttons.
        ViewGroup bottomBox = verticalBar.findViewById(R.id.buttons_gps);
        if (addButtons(activity, bottomBox, 2, isTablet, clickHandler, longClickHandler) == 0) {
            verticalBar.removeAllViews();
        } else if (showAddButton) {
            addPlusButton(bottomBox, activity, isTablet);
            // At most one plus button is added: it goes to the vertical bar, or to the horizontal
            // bar only when the vertical bar came out empty.
            showAddButton = false;
        }

        bottomBox = horizontalBar.findViewById(R.id.buttons_gps);
        if (addButtons(activity, bottomBox, 3, isTablet, clickHandler, longClickHandler) == 0) {
            horizontalBar.removeAllViews();
        } else if (showAddButton) {
            addPlusButton(bottomBox, activity, isTablet);
        }

    }

    /**
     * Picks the table: a lite build uses MapDefaults.BUTTONS, otherwise landscape uses
     * MainMenuButtons.mainButtons and portrait uses MapDefaults.menuButtons; the code index is
     * then rebuilt to match.
     */
    public static void initButtons() {
        Aplicacion oruxMapsApp = Aplicacion.instance;
        if (BuildFlags.isLite) buttons = MapDefaults.BUTTONS;
        else if (oruxMapsApp.settings.landscape) buttons = MainMenuButtons.mainButtons;
        else buttons = MapDefaults.menuButtons;
        buttonsById = new SparseArray<>();
        for (ActionEntry button : buttons) {
            buttonsById.append(button.code, button);
        }
    }

    public static void loadButtonPrefs(SharedPreferences preferences) {
        Aplicacion oruxMapsApp = Aplicacion.instance;
        // The index must be rebuilt first, because parseButtonIds below resolves codes through it
        // and the table depends on the current orientation.
        initButtons();
        String savedLeft;
        String savedRight;
        AppSettings options = Aplicacion.instance.settings;
        // Landscape takes precedence over compact when choosing the key, but the default list
        // depends only on compact mode.
        savedLeft = preferences.getString(
                options.landscape ? "b_izq_l"
                        : (options.compactMode ? "b_izq_u" : "botonesIzquierda"),
                options.compactMode ? "3,4,5,15,16" : "3,4,5,16");
        options = Aplicacion.instance.settings;
        boolean isLandscape = options.landscape;
        boolean isCompact = options.compactMode;
        String fallback = isLandscape ? "12"
                : (BuildFlags.isLite ? "0,2,33,47"
                : (BuildFlags.alternate ? "0,2,34,54,48"
                : "0,2,34,54,91,48"));
        // The key and the default are chosen independently: in landscape plus compact mode the key
        // is "b_der_l" while the default is the compact list "12,47,48", or "12,91,47,48" when
        // withExtra is set.
        savedRight = preferences.getString(
                isLandscape ? "b_der_l"
                        : isCompact ? "b_der_u" : "botonesDerecha",
                isCompact ? (BuildFlags.withExtra ? "12,91,47,48" : "12,47,48") : fallback);
        oruxMapsApp.settings.leftIds = parseButtonIds(savedLeft);
        oruxMapsApp.settings.rightIds = parseButtonIds(savedRight);
    }

    /**
     * Uses the same key choice as loadButtonPrefs, so a save and a later load under the same
     * orientation and compact mode round-trip; apply writes asynchronously.
     */
    public static void saveButtonPrefs(String profileName) {
        Aplicacion oruxMapsApp = Aplicacion.instance;
        SharedPreferences.Editor editor = ProfileUtils.getProfileEditor(profileName);
        String serialized = joinButtonIds(oruxMapsApp.settings.leftIds);
        AppSettings options = Aplicacion.instance.settings;
        editor.putString(options.landscape ? "b_izq_l"
                : (options.compactMode ? "b_izq_u" : "botonesIzquierda"), serialized);
        serialized = joinButtonIds(oruxMapsApp.settings.rightIds);
        options = Aplicacion.instance.settings;
        editor.putString(options.landscape ? "b_der_l"
                : (options.compactMode ? "b_der_u" : "botonesDerecha"), serialized);
        editor.apply();
    }

    public static void styleButton(ImageView button, Resources resources, int imageResId, boolean hasPadding) {
        button.setImageResource(imageResId);
        AppSettings options = Aplicacion.instance.settings;
        // Skin 0 is dark, 1 is light, and any other value, which can come only from
        // customStyleValue, draws a custom-coloured background.
        int skin = 0;
        if (options.customStyle) skin = options.customStyleValue;
        else if (options.lightTheme) skin = 1;

        Drawable drawable = null;
        switch (skin) {
            case 0:
                ImageViewTintCompat.setTintList(button, options.darkColor);
                drawable = androidx.core.content.res.ResourcesCompat.getDrawable(resources,
                        hasPadding ? R.drawable.selector_round_dark_padding : R.drawable.selector_dark_round, null);
                break;
            case 1:
                ImageViewTintCompat.setTintList(button, options.lightColor);
                drawable = androidx.core.content.res.ResourcesCompat.getDrawable(resources,
                        hasPadding ? R.drawable.selector_round_light_padding : R.drawable.selector_round_light, null);
                break;
            default:
                // The custom background uses the light tint unless customColor equals -1580318, in
                // which case it uses the dark tint.
                if (options.customColor != -1580318)
                    ImageViewTintCompat.setTintList(button, options.lightColor);
                else
                    ImageViewTintCompat.setTintList(button, options.darkColor);
                drawable = createButtonBackground(
                        Aplicacion.instance.settings.customColor, hasPadding);
        }
        button.setBackground(drawable);
        button.setPadding(padding, padding, padding, padding);
        // As in addButtons, the image's layout parameters must be LinearLayout ones for this cast
        // to succeed.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
        params.setMargins(margin, margin, margin, margin);
        button.setLayoutParams(params);
    }
}
