package com.obdera.oruxmaps.misviews;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.MPPointF;
import com.obdera.oruxmapsIGN.R;

import unnamed.DensityUtils;

/**
 * Custom implementation of the MarkerView.
 */
@SuppressLint("ViewConstructor")
public class MyMarkerView extends MarkerView {

    public final TextView contentView;

    public MyMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        // this markerview only displays a textview
        contentView = findViewById(R.id.tvContent);
    }

    // callbacks everytime the MarkerView is redrawn, can be used to update the
    // content (user-interface)
    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // Candle entries show ce.getHigh() with no decimals. Other entries show e.a() as text when
        // present, else e.d().
        if (e instanceof CandleEntry) {
            CandleEntry ce = (CandleEntry) e;
            contentView.setText(DensityUtils.formatNumber(ce.getHigh(), 0, true));
        } else if (e.getData() != null) {
            contentView.setText(e.getData().toString());
        } else {
            contentView.setText(DensityUtils.formatNumber(e.getY(), 0, true));
        }
        super.refreshContent(e, highlight);
    }

    @Override
    public MPPointF getOffset() {
        // Centres the marker horizontally and puts it above the point. A 100x40 marker gives (-50,
        // -40).
        return new MPPointF(-(getWidth() / 2), -getHeight());
    }
}
