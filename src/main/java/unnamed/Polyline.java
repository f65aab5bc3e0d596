package unnamed;

import android.graphics.PathEffect;

import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;

import java.util.List;

/**
 * A labelled list of chart entries drawn as a line, with the style of the lines that mark a
 * highlighted entry: width, dash and which directions are drawn (both by default).
 */
public abstract class Polyline<T extends Entry> extends DataSet<T> implements LineStyle {

    public float highlightLineWidth = DensityUtils.dpToPx(0.5f);

    public PathEffect highlightPathEffect;

    public boolean verticalHighlight = true;

    public boolean horizontalHighlight = true;

    public Polyline(List<T> entries, String label) {
        super(entries, label);
    }

    @Override
    public float getStrokeWidth() {
        return highlightLineWidth;
    }

    @Override
    public PathEffect getPathEffect() {
        return highlightPathEffect;
    }

    @Override
    public boolean isVerticalEnabled() {
        return verticalHighlight;
    }

    @Override
    public boolean isHorizontalEnabled() {
        return horizontalHighlight;
    }
}
