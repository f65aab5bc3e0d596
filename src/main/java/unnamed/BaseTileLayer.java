package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A render theme: its rule tree, the map background colour, the number of levels a style may use
 * and the base text size. createRuns collects the styles the rules give a feature of one geometry
 * (point 1, line 2, polygon 4) with its tags at a zoom level.
 */
public class BaseTileLayer implements TextLayoutEngine {
    public final int mapBackground;
    public final float baseTextSize;
    public final FilterRule[] rules;
    public final int levels;
    public final boolean mapsforgeTheme;

    public BaseTileLayer(int mapBackground, float baseTextSize, FilterRule[] rules, int levels, boolean mapsforgeTheme) {
        this.mapBackground = mapBackground;
        this.baseTextSize = baseTextSize;
        this.rules = rules;
        this.levels = levels;
        this.mapsforgeTheme = mapsforgeTheme;
    }

    public FilterRule[] getRules() {
        return rules;
    }

    @Override
    public void release() {
        for (FilterRule rule : rules) {
            rule.reset();
        }
    }

    @Override
    public int getSize() {
        return levels;
    }

    @Override
    public int getCount() {
        return mapBackground;
    }

    @Override
    public synchronized RenderStyle[] createRuns(Contour.Alignment hardAlignment, TagSet text, int baseLevel) {
        int type;
        if (hardAlignment == Contour.Alignment.POINT) {
            type = 1;
        } else if (hardAlignment == Contour.Alignment.LINE) {
            type = 2;
        } else if (hardAlignment == Contour.Alignment.POLY) {
            type = 4;
        } else {
            return FilterRule.EMPTY_ITEMS;
        }
        Tag[] tags = Arrays.copyOf(text.elements, text.count);
        List<RenderStyle> result = new ArrayList<>();
        for (FilterRule rule : rules) {
            rule.matchAndCollect(type, tags, 1 << baseLevel, result);
        }
        return result.isEmpty() ? FilterRule.EMPTY_ITEMS : result.toArray(new RenderStyle[0]);
    }

    @Override
    public void setScale(float scale) {
        for (FilterRule rule : rules) {
            rule.applyScale(scale * baseTextSize);
        }
    }

    /** This theme renames no tag keys: a key has no other name. */
    @Override
    public String resolve(String family) {
        return null;
    }
}
