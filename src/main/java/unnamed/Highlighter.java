package unnamed;

import com.github.mikephil.charting.highlight.Highlight;

/** Finds the value of a chart under a touch point, or null. */
public interface Highlighter {
    Highlight getHighlight(float x, float y);
}
