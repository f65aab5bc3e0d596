/*
 * Shows a dialog with one slider per online map source, each setting a 0..1 value that is reported
 * to a listener, plus a button that removes the source. Rows are added from the last source to the
 * first. The dialog is pinned to the bottom with no dimming, and its height is capped at half the
 * screen both after it is shown and whenever the row container reports a new size.
 */
package unnamed;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmaps.misviews.LinearLayoutObservable;
import com.obdera.oruxmapsIGN.R;

import java.util.List;

public abstract class SliderDialogHelper {

    /**
     * The clicked source is found by identity, and index 0 is used if it is absent.
     */
    public static void onRemoveClick(ImageButton ib, List list, ItemRemovedListener listener, LinearLayoutObservable linearLayoutObservable, DialogFactory dialogWrapper, View view) {
        OnlineMapSource mapSource = (OnlineMapSource) ib.getTag();
        int deleteIdx = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) == mapSource) {
                deleteIdx = i;
                break;
            }
        }
        listener.onItemRemoved(mapSource);
        // Rows were added in reverse, so source i sits at row n-1-i. If the listener has already
        // dropped the source from the list, list.size() - deleteIdx equals that row; for example,
        // n = 3 and i = 0 gives row 2.
        linearLayoutObservable.removeViewAt(list.size() - deleteIdx);
        // An empty list closes the dialog.
        if (list.isEmpty()) {
            dialogWrapper.dismiss();
        }
    }

    public static void adjustHeight(int scrHeight, DialogFactory dialogWrapper, int width, int height) {
        int maxHeight = scrHeight / 2;
        // Only content taller than half the screen changes the window; for example, a 1600 screen
        // caps the height at 800.
        if (height > maxHeight) {
            Window window = dialogWrapper.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.height = maxHeight;
            layoutParams.gravity = Gravity.BOTTOM;
            layoutParams.flags = layoutParams.flags & ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(layoutParams);
        }
    }

    public interface ItemRemovedListener {
        void onItemRemoved(OnlineMapSource mapSource);
    }

    public interface ValueChangedListener {
        void onValueChanged(OnlineMapSource  source, double value);
    }

    public static void showSliderDialog(final List<OnlineMapSource> sources, final List<Double> valUnder, final ValueChangedListener valueListener,
                           final ItemRemovedListener removeListener, Context context, final int scrHeight) {
        View view = android.view.View.inflate(context, R.layout.tweak_mapbox, null);
        LinearLayoutObservable linearLayoutObservable = view.findViewById(R.id.ll);
        DialogFactory dialogWrapper = new DialogFactory.Builder(context).setCustomView(view).setConfirmButtonRes(R.string.ok, null).create();
        for (int i = sources.size() - 1; i >= 0; i--) {
            // valUnder is read by the same index as sources, so it must be at least as long as
            // sources.
            double valGet = valUnder.get(i);
            OnlineMapSource source = sources.get(i);
            View inflatedViewLayout = android.view.View.inflate(context, R.layout.slider_layout, null);
            SeekBar seekBar = inflatedViewLayout.findViewById(R.id.slider);
            int color = context.getResources().getColor(R.color.gray_r);
            seekBar.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            seekBar.getThumb().setColorFilter(color, PorterDuff.Mode.SRC_IN);
            TextView tv = inflatedViewLayout.findViewById(R.id.tv);
            TextView tv_title = inflatedViewLayout.findViewById(com.mapbox.maps.R.id.title);
            ImageButton ib = inflatedViewLayout.findViewById(R.id.ib);
            // The tag lets onRemoveClick recover the source from the button.
            ib.setTag(source);
            ImageButton ibf = ib;
            TextView tvf = tv;
            OnlineMapSource sf = source;
            ib.setOnClickListener(view4 -> onRemoveClick(ibf, sources, removeListener, linearLayoutObservable, dialogWrapper, view4));
            tv_title.setText(source.getDisplayName());
            // Values are taken as 0..1 and shown as 0..100, rounded: 0.35 gives 35 and 0.999
            // gives 100.
            seekBar.setProgress((int) Math.round(100.0d * valGet));
            seekBar.setTag(i);
            tv.setText(String.format(Aplicacion.fallbackLocale, "%d/100", (int) Math.round(100.0d * valGet)));
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int i, boolean z) {
                    tvf.setText(String.format(Aplicacion.fallbackLocale, "%d/100", i));
                    valueListener.onValueChanged(sf, i / 100.0);
                }
            });
            linearLayoutObservable.addView(inflatedViewLayout);
        }

        // Container size changes reapply the half-screen cap.
        linearLayoutObservable.setObservador((width, height) -> SliderDialogHelper.adjustHeight(scrHeight, dialogWrapper, width, height));
        dialogWrapper.show();
        Window window = dialogWrapper.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        int maxHeight = scrHeight / 2;
        // Only an explicit height over half the screen is capped; bottom gravity and the cleared
        // dim flag are applied either way.
        if (layoutParams.height > maxHeight) {
            layoutParams.height = maxHeight;
        }
        layoutParams.gravity = Gravity.BOTTOM;
        layoutParams.flags = layoutParams.flags & ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(layoutParams);
    }
}
