/*
 * A fragment that lays out a grid of dashboard cards, one per InfoPanel.DashboardField in comps,
 * and lets the user reorder or replace them. onCreate reads the arguments and loads comps from the
 * active profile's preferences, falling back to a preset chosen by labelIndex. onCreateView
 * inflates the layout and defers card building to the first pre-draw with a measured height, and
 * rebuildCards then fills the secondary container row by row. In sort mode a long press drags a
 * card and a drop swaps two fields; otherwise a tap or long press opens CompSelector, whose choice
 * replaces the field recorded in dragSource. Each change rebuilds the cards and saves comps, and
 * sensor registration for the cards follows onResume and onPause.
 */
package unnamed;

import android.content.ClipData;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.LinearLayoutObservable;
import com.obdera.oruxmapsIGN.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.stream.Collectors;

public abstract class TripComputerFragment extends Fragment implements CompSelector.SelectionListener, View.OnDragListener {
    /**
     * Card size in pixels from dimension resources, read once in the static block and multiplied
     * by coef for each card.
     */
    public static final float dashHeight;
    public static final float dashWidth;
    /**
     * Default comma-separated field lists, indexed by labelIndex; an empty string yields no cards.
     * The trailing comma in the last entry adds no empty name, because String.split drops trailing
     * empty strings.
     */
    public static final String[] defaultCompPresets = {"PRECISION,BAROMETRO,SALIDA_SOL,PUESTA_SOL,TIEMPO_GRABANDO,DISTANCIA_RECORRIDA,VELOCIDAD_MEDIA,VELOCIDAD_MAXIMA,ALTURA_SUBIDA,ALTURA_BAJADA,RUMBO_GPS,RUMBO_MAGNETICO,RUMBO_BRUJULA,RUMBO_BRUJULANORTEVERDADERO,ETA,ETE,LADEOFRONTAL,LADEOLATERAL",
            "",
            "LADEOFRONTAL,LADEOLATERAL,RUMBO_GPS,RUMBO_MAGNETICO,RUMBO_BRUJULANORTEVERDADERO,RUMBO_BRUJULA,PENDIENTE,TMG,BAROMETRO,TEMPERATURA,DISTANCIA_DESTINO,DISTANCIA_RECORRIDA,SALIDA_SOL,PUESTA_SOL,VELOCIDAD,ALTITUD,ETA,ETE",
            "ETE,ETA,RUMBO_DESTINO,DISTANCIA_DESTINO,ETE_FINAL,ETA_FINAL,XTE,PORCENTAJE_RUTA,LADEOFRONTAL,LADEOLATERAL,PENDIENTE,PRECISION,RUMBO_BRUJULA,RUMBO_MAGNETICO,ALTURA_BAJADA,ALTURA_SUBIDA,SALIDA_SOL,PUESTA_SOL",
            "",
            "ALTITUD,VELOCIDAD,RUMBO_GPS,PRECISION,TIEMPO_GRABANDO,DISTANCIA_RECORRIDA,VELOCIDAD_MEDIA,ALTURA_SUBIDA,ALTURA_BAJADA,MAX_ALTITUD,MIN_ALTITUD",
            "", "",
            "PRECISION,BAROMETRO,SALIDA_SOL,PUESTA_SOL,TIEMPO_GRABANDO,DISTANCIA_RECORRIDA,VELOCIDAD_MEDIA,VELOCIDAD_MAXIMA,ALTURA_SUBIDA,ALTURA_BAJADA,RUMBO_GPS,RUMBO_MAGNETICO,RUMBO_BRUJULA,RUMBO_BRUJULANORTEVERDADERO,ETA,ETE,LADEOFRONTAL,LADEOLATERAL",
            "ESCALATOR_PENDIENTE_ACTUAL,ESCALATOR_PENDIENTE_MEDIA_TRAMO,ESCALATOR_DISTANCIA_PENDIENTE,ESCALATOR_DISTANCIA_TRAMO,LADEOFRONTAL,LADEOLATERAL,TIEMPO_GRABANDO,DISTANCIA_RECORRIDA,ALTURA_SUBIDA,ALTURA_BAJADA,ETE,ETA,VELOCIDAD,ALTITUD,"};
    /**
     * Cards currently shown, in the same order as the leading entries of comps. rebuildCards can
     * stop early, so this list may be shorter than comps, and swapCards and replaceComp rely on a
     * card's position matching its field index.
     */
    public final ArrayList cards = new ArrayList();
    public InfoPanel.DashboardField[] comps;
    public float clockCoef;
    public float coef;
    /**
     * The card waiting for a field from CompSelector; cleared when the selector cannot be shown or
     * when clearPendingDrag is called.
     */
    public View dragSource;
    public boolean landscape;
    public int labelIndex;
    public ViewGroup mainContainer;
    /**
     * Preference key prefix TC-<labelIndex>, set in onCreate, so each label keeps its own stored
     * layout.
     */
    public String prefix;
    public boolean showButtons;
    public ViewGroup secondaryContainer;
    /**
     * When true, long presses drag cards, taps open the selector and drops swap fields; when
     * false, onDrag ignores events.
     */
    public boolean sortMode;
    public boolean transBar;
    public final SensorSubscriber visibilityTracker = new SensorSubscriber();
    public final CompassTracker appSettings = CompassTracker.getInstance();
    public final View.OnClickListener clickListener = v -> onCardClick(v);
    public int iconColor;
    public int widthPx;
    public final float scale = Aplicacion.instance.settings.dashScale;
    public final View.OnLongClickListener longClickListener = v -> startCardDrag(v);

    private void toggleSortMode() {
        this.sortMode = !this.sortMode;
        if (this.sortMode) {
            // The rearrange hint is offered only when entering sort mode, not when leaving it.
            EventLogger.showOnce(getString(R.string.rearr_dsh), "dsh_re_arr", getActivity(), null);
        }
    }

    private void selectView(View view) {
        this.dragSource = view;
        try {
            // If the selector fails to open, the pending source is dropped so that a later
            // onComponentSelected cannot apply to it.
            CompSelector.show(this, getActivity(), -1L);
        } catch (Exception e) {
            this.dragSource = null;
        }
    }

    private void swapCards(View drag, View drop) {
        StatusItemView card1 = (StatusItemView) drag.getTag();
        StatusItemView card2 = (StatusItemView) drop.getTag();
        int i = -1;
        int j = -1;
        for (int k = 0; k < this.cards.size(); k++) {
            StatusItemView card = (StatusItemView) this.cards.get(k);
            // Because of the else-if, a card dropped on itself only sets i, so j stays -1 and
            // nothing is swapped or saved. For example, dragging the card at index 4 onto index 1
            // swaps comps[1] and comps[4] once both are found.
            if (card == card1) i = k; else if (card == card2) j = k;
            if (i >= 0 && j >= 0) {
                InfoPanel.DashboardField temp = this.comps[i];
                this.comps[i] = this.comps[j];
                this.comps[j] = temp;
                this.secondaryContainer.removeAllViews();
                // Rebuilt with the container's current measured height, not the root height minus
                // the top offset used on the first layout.
                rebuildCards(this.cards, this.longClickListener, this.secondaryContainer, this.coef, this.comps, this.secondaryContainer.getMeasuredHeight());
                saveComps(this.comps, "cuadrotripcompDownN2");
                return;
            }
        }
    }

    private void onCardClick(View view) {
        if (this.sortMode) {
            selectView(view);
        } else {
            DashTextComponent comp = (DashTextComponent) view.getTag();
            // A nonzero summary resource puts the field's description ahead of the hint; otherwise
            // only the hint toast is shown.
            if (comp.item.summaryRes != 0) {
                Aplicacion.instance.postMessage(getString(comp.item.summaryRes) + "\n" + getString(R.string.tap_change), 0, 4);
            } else {
                Aplicacion.instance.showToastResourceOnMain(R.string.tap_change, 0, 4);
            }
        }
    }

    public void addSortMenuItem(Menu menu) {
        // Id and order 10295 mark the sort toggle that onSortItemSelected and updateSortItemTitle
        // look for; 0 keeps it in the overflow menu.
        menu.add(0, 10295, 10295, Aplicacion.instance.getString(R.string.sort_dash_start)).setShowAsAction(0);
    }

    public abstract void addExtraMenuItems(Menu menu, MenuInflater menuInflater);

    @Override
    public void clearPendingDrag() {
        this.dragSource = null;
    }

    public int getTopOffset(ViewGroup main) {
        return 0;
    }

    private static void showView(View v) {
        v.setVisibility(0);
    }

    public final boolean startCardDrag(View view) {
        if (this.sortMode) {
            // The dragged view itself is the local state, read back in onDrag for the swap and to
            // make the view visible again.
            view.startDrag(ClipData.newPlainText("", ""), new View.DragShadowBuilder(view), view, 0);
            // INVISIBLE keeps the card's space in the row while its shadow is dragged.
            view.setVisibility(4);
        } else {
            selectView(view);
        }
        // Always consumes the long press, so no click follows it.
        return true;
    }

    static {
        // Runs at class load, so the application instance must already exist.
        Resources res = Aplicacion.instance.getResources();
        dashHeight = res.getDimension(R.dimen.dash_new_alto);
        dashWidth = res.getDimension(R.dimen.dash_new_ancho);
    }

    public void addNavigationItems(Menu menu, MenuInflater inflater) {
        // The navigation arrows, ids 10000 and 10300, bracket the subclass items by order value
        // and are always shown as actions; they appear only when the botones argument allows
        // buttons.
        if (this.showButtons) {
            menu.add(0, 10000, 10000, "").setIcon(IconUtil.tinted(R.drawable.botones_navigate_left, this.iconColor)).setShowAsAction(2);
        }
        addExtraMenuItems(menu, inflater);
        if (this.showButtons) {
            menu.add(0, 10300, 10300, "").setIcon(IconUtil.tinted(R.drawable.botones_navigate_right, this.iconColor)).setShowAsAction(2);
        }
    }

    public boolean onSortItemSelected(MenuItem item) {
        if (item.getItemId() != 10295) return false;
        toggleSortMode();
        return true;
    }

    public void updateSortItemTitle(Menu menu) {
        MenuItem sortItem = menu.findItem(10295);
        if (sortItem != null) sortItem.setTitle(this.sortMode ? R.string.sort_dash_close : R.string.sort_dash_start);
    }

    public SharedPreferences loadComps() {
        SharedPreferences prefs = ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName);
        // The key joins the per-label prefix with a fixed suffix, for example
        // TC-2cuadrotripcompDownN2 for label 2. The default is the preset at labelIndex, which
        // must therefore lie within the array's ten entries.
        String compString = prefs.getString(this.prefix + "cuadrotripcompDownN2", defaultCompPresets[this.labelIndex]);
        if (!compString.isEmpty()) {
            String[] names = compString.split(",");
            this.comps = new InfoPanel.DashboardField[names.length];
            for (int i = 0; i < names.length; i++) {
                try {
                    this.comps[i] = InfoPanel.DashboardField.valueOf(names[i]);
                } catch (Exception e) {
                    // A name that matches no enum constant makes valueOf throw and falls back to
                    // this field, so the array keeps the length of the stored list.
                    this.comps[i] = InfoPanel.DashboardField.RUMBO_DESTINONORTEVERDADERO;
                }
            }
        } else {
            this.comps = new InfoPanel.DashboardField[0];
        }
        // A transparent bar is used only when navigation buttons are shown.
        this.transBar = this.showButtons && prefs.getBoolean("trans_bar", false);
        return prefs;
    }

    public void saveComps(InfoPanel.DashboardField[] comps, String fragment) {
        SharedPreferences.Editor editor = ProfileUtils.getProfileEditor(Aplicacion.instance.settings.profileName);
        // Stored as enum names joined by commas, the same format loadComps splits.
        String joined = Arrays.stream(comps).map(Enum::toString).collect(Collectors.joining(","));
        editor.putString(this.prefix + fragment, joined);
        editor.apply();
    }

    public void notifyCardsBound() {
        for (StatusItemView card : (ArrayList<StatusItemView>) this.cards) {
            // Called once the cards exist after the first pre-draw build.
            card.update(null);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Without arguments, labelIndex stays 0 and the other argument-backed fields keep
            // their Java defaults.
            this.labelIndex = args.getInt("label", 0);
            this.showButtons = args.getBoolean("botones", true);
            this.clockCoef = args.getFloat("coefRelojes", 1.0f);
            readArgs(args);
        }
        // prefix and the loaded comps depend on labelIndex, so they must follow the argument
        // reads.
        this.prefix = "TC-" + this.labelIndex;
        loadComps();
        // transBar is set by loadComps, so this line has to run after it.
        this.iconColor = this.transBar ? Aplicacion.instance.settings.transparentIconColor : Aplicacion.instance.settings.iconColor;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayoutObservable root = (LinearLayoutObservable) inflater.inflate(this.landscape ? R.layout.tc_1_land : R.layout.tc_1, container, false);
        this.secondaryContainer = (ViewGroup) root.findViewById(R.id.llo_secun);
        this.mainContainer = (ViewGroup) root.findViewById(R.id.llo_main);
        root.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Building waits until the root has a measured height and the fragment still has a
                // view; earlier passes return false and keep the listener.
                if (root.getMeasuredHeight() > 0 && getView() != null) {
                    int topOffset = getTopOffset(mainContainer);
                    if (secondaryContainer != null) {
                        secondaryContainer.removeAllViews();
                        // The available height leaves out the top offset that the subclass reports
                        // for the main container.
                        rebuildCards(cards, longClickListener, secondaryContainer, coef, comps, root.getMeasuredHeight() - topOffset);
                    }
                    // Removing the listener means the build happens once per view; later rebuilds
                    // come from swaps and replacements.
                    root.getViewTreeObserver().removeOnPreDrawListener(this);
                    notifyCardsBound();
                }
                // Returning false cancels the current draw pass, including the one that built the
                // cards, so they appear on the next frame.
                return false;
            }
        });
        // Bound to the view lifecycle at RESUMED, so the menu items are present only while the
        // view is resumed.
        requireActivity().addMenuProvider(new androidx.core.view.MenuProvider() {
            @Override
            public void onPrepareMenu(Menu menu) {
                updateSortItemTitle(menu);
            }

            @Override
            public boolean onMenuItemSelected(MenuItem item) {
                return onSortItemSelected(item);
            }

            @Override
            public void onCreateMenu(Menu menu, MenuInflater inflater) {
                addNavigationItems(menu, inflater);
            }
        }, getViewLifecycleOwner(), Lifecycle.State.RESUMED);
        return root;
    }

    @Override
    public void onDestroyView() {
        // The current cards are passed to DashboardManager.updateItems before the views are
        // unbound, as rebuildCards does before it discards cards.
        DashboardManager.updateItems(this.cards);
        View rootView = getView();
        if (rootView != null) ViewUnbinder.unbind(rootView);
        super.onDestroyView();
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        int action;
        // Outside sort mode, events are still accepted but ignored.
        if (!this.sortMode) return true;
        action = event.getAction();
        switch (action) {
            case DragEvent.ACTION_DROP:
                swapCards((View) event.getLocalState(), v);
                break;
            case DragEvent.ACTION_DRAG_ENDED:
                View sourceView = (View) event.getLocalState();
                // Posted so that visibility is restored after the drag has finished ending; this
                // runs on every ending, whether the card was dropped or the drag was cancelled.
                sourceView.post(() -> showView(sourceView));
                break;
        }
        return true;
    }

    public void readArgs(Bundle args) {
        // coef falls back to 0 when missing, and widthPx falls back to the screen width in pixels.
        this.coef = args.getFloat("coef");
        this.widthPx = args.getInt("ancho", getResources().getDisplayMetrics().widthPixels);
        this.landscape = args.getBoolean("apaisado", false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cards receive sensor updates only while the fragment is resumed.
        this.visibilityTracker.unregisterSensors(this.cards);
    }

    @Override
    public void onResume() {
        super.onResume();
        // rebuildCards checks isResumed for the same reason, so cards built while paused are
        // registered here.
        this.visibilityTracker.registerSensors(this.cards);
    }

    @Override
    public void onComponentSelected(InfoPanel.DashboardField field) {
        if (this.dragSource != null) {
            // Selections that arrive with no pending card are ignored.
            replaceComp(this.dragSource, field);
        }
    }

    public final void replaceComp(View source, InfoPanel.DashboardField field) {
        // The index counts positions in cards, which match comps because cards are built from
        // comps in order.
        if (getActivity().isFinishing() || source == null) return;
        DashTextComponent comp = (DashTextComponent) source.getTag();
        int index = 0;
        for (StatusItemView card : (ArrayList<StatusItemView>) this.cards) {
            if (card == comp) {
                this.comps[index] = field;
                this.secondaryContainer.removeAllViews();
                rebuildCards(this.cards, this.longClickListener, this.secondaryContainer, this.coef, this.comps, this.secondaryContainer.getMeasuredHeight());
                saveComps(this.comps, "cuadrotripcompDownN2");
                return;
            }
            index++;
        }
    }

    public void rebuildCards(ArrayList cards, View.OnLongClickListener longClickListener, ViewGroup container, float coef, InfoPanel.DashboardField[] comps, int availableHeight) {
        // Old cards stop receiving sensor updates and go through DashboardManager.updateItems
        // before the list is cleared and refilled.
        this.visibilityTracker.unregisterSensors(cards);
        DashboardManager.updateItems(cards);
        cards.clear();
        int cardHeight = (int) (TripComputerFragment.dashHeight * coef);
        // Starting at the full width forces the first card to overflow, so the first row exists
        // before any card is added and currentRow is never null at addView.
        int rowWidth = this.widthPx;
        // -2 is WRAP_CONTENT in both directions for each row.
        FrameLayout.LayoutParams rowParams = new FrameLayout.LayoutParams(-2, -2);
        FragmentActivity activity = getActivity();
        boolean darkMode = Aplicacion.instance.settings.darkTheme;
        int backgroundColor = getResources().getColor(darkMode ? R.color.base_d : R.color.base_l);
        LinearLayout currentRow = null;
        int yOffset = 0;
        for (InfoPanel.DashboardField field : comps) {
            // Text and background colours follow the dark theme setting.
            DashTextComponent card = new DashTextComponent(getActivity(), field, R.layout.dash_comp_new2, coef, coef, 0, getResources().getColor(darkMode ? R.color.base_t_d : R.color.base_t_l), backgroundColor);
            int cardWidth = (int) (TripComputerFragment.dashWidth * coef);
            rowWidth += cardWidth;
            // Start a new row when the card no longer fits; stop once the rows exceed the available height
            if (rowWidth > this.widthPx) {
                // For example, widthPx 1080 and a card width of 300 give rows of three, because
                // the fourth card brings the width to 1200. With a card height of 200 and 500
                // available, the third row reaches 600 and the loop stops, so only six cards are
                // built.
                yOffset += cardHeight;
                if (yOffset > availableHeight) break;
                currentRow = new LinearLayout(activity);
                currentRow.setOrientation(LinearLayout.HORIZONTAL);
                currentRow.setLayoutParams(rowParams);
                container.addView(currentRow);
                rowWidth = cardWidth;
            }
            currentRow.addView(card.rootView);
            card.rootView.setTag(card);
            card.rootView.setOnLongClickListener(longClickListener);
            card.rootView.setOnClickListener(this.clickListener);
            card.rootView.setOnDragListener(this);
            // Card order here sets the indices that swapCards and replaceComp map back onto comps.
            cards.add(card);
        }
        if (isResumed()) {
            // When the fragment is not resumed, onResume registers the cards later.
            this.visibilityTracker.registerSensors(cards);
        }
    }
}
