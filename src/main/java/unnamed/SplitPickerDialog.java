package unnamed;

import android.app.Activity;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.obdera.oruxmapsIGN.R;

/**
 * A dialog showing a chart; tapping a point of it hands that point and the open dialog to the
 * listener, which closes the dialog when it is done.
 */
public final class SplitPickerDialog {

    public interface OnPointPicked {
        void onPicked(Entry entry, DialogFactory dialog);
    }

    private SplitPickerDialog() {
    }

    /**
     * chart is filled with data and styled for the background colour bgColor.
     */
    public static DialogFactory show(Activity activity, LineChart chart, EntryDataSet data, int bgColor, OnPointPicked listener) {
        final DialogFactory[] shown = new DialogFactory[1];
        ChartUtils.styleChart(data, chart, bgColor, false, new OnChartValueSelectedListener() {
            @Override
            public void onValueSelected(Entry e, Highlight h) {
                if (shown[0] != null && e != null) {
                    listener.onPicked(e, shown[0]);
                }
            }

            @Override
            public void onNothingSelected() {
            }
        }, 0f);
        int height = (int) (220 * activity.getResources().getDisplayMetrics().density);
        chart.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        DialogFactory dialog = new DialogFactory.Builder(activity)
                .setTitleRes(R.string.split_seg)
                .setCustomView(chart)
                .setCancelButtonRes(R.string.cancel, null)
                .create();
        shown[0] = dialog;
        dialog.show();
        return dialog;
    }
}
