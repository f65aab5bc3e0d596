/*
 * Collects the settings of one matching rule and its nested rules, then turns that tree into
 * FilterRule objects. parse splits pipe-separated key and value strings and picks the match mode.
 * The chained setters fill in the remaining fields, and build walks the tree depth first. One
 * int[] counter is passed down through every build call, so each RenderStyle made from
 * filterBuilders anywhere in the tree gets its own kind number.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MatcherBuilder {
    public static final String[] EMPTY = new String[0];

    /**
     * The defaults are flags 7 and rangeMask -1. A mask of -1 has all 32 bits set, so a rule
     * applies for every level from 0 to 31 until setRange narrows it.
     */
    public int flags = 7;
    public int rangeMask = -1;
    public int index;
    public MatcherBuilder.Mode mode;
    public String label;
    public ArrayList<RenderStyle> filters = new ArrayList(4);
    public ArrayList<MatcherBuilder> children = new ArrayList(4);
    public String[] keys;
    public String[] values;
    public RenderStyle.Builder[] filterBuilders;

    public MatcherBuilder(Mode mode, String[] keys, String[] values) {
        this.mode = mode;
        this.keys = keys;
        this.values = values;
    }

    /**
     * A "~" among the values makes the rule NEGATIVE and a "-" makes it EXCLUDE; the marker is
     * dropped and the other values kept. For example, k "a|b" and v "x|~" give keys [a, b], values
     * [x] and NEGATIVE. Only one marker is removed, and "~" is checked first, so in "~|-" the "-"
     * stays as a value. A null k or v leaves that side as the shared EMPTY array, and a
     * non-positive mode with no keys throws InvalidSpecException.
     */
    public static MatcherBuilder parse(String k, String v) {
        String[] values = EMPTY;
        String[] keys = EMPTY;
        MatcherBuilder.Mode mode = Mode.POSITIVE;

        if (v != null) {
            values = v.split("\\|");
            List<String> vlist = new ArrayList(Arrays.asList(values));

            if (vlist.remove("~")) {
                mode = Mode.NEGATIVE;
                values = vlist.toArray(new String[vlist.size()]);
            } else if (vlist.remove("-")) {
                mode = Mode.EXCLUDE;
                values = vlist.toArray(new String[vlist.size()]);
            }
        }

        if (k != null) {
            keys = k.split("\\|");
        }

        if (mode != Mode.POSITIVE && (keys == null || keys.length == 0)) {
            throw new TextLayoutEngine.InvalidSpecException("negative rule requires key");
        }

        return new MatcherBuilder(mode, keys, values);
    }

    public MatcherBuilder addFilter(RenderStyle filter) {
        this.filters.add(filter);
        return this;
    }

    public MatcherBuilder addChild(MatcherBuilder child) {
        this.children.add(child);
        return this;
    }

    public MatcherBuilder setLabel(String label) {
        this.label = label;
        return this;
    }

    public MatcherBuilder setFlags(int flags) {
        this.flags = flags;
        return this;
    }

    public MatcherBuilder setIndex(int index) {
        this.index = index;
        return this;
    }

    public MatcherBuilder setFilterBuilders(RenderStyle.Builder... builders) {
        this.filterBuilders = builders;
        return this;
    }

    /**
     * Sets one bit per level from minzoom to maxzoom inclusive, capped at bit 31. For example,
     * 2..4 sets bits 2, 3 and 4, giving 28. If minzoom > maxzoom the mask stays 0.
     */
    public MatcherBuilder setRange(byte minzoom, byte maxzoom) {
        this.rangeMask = 0;
        for (int i = minzoom; i <= maxzoom && i < 32; i++) {
            this.rangeMask |= (1 << i);
        }
        return this;
    }

    /**
     * widgetKind[0] is read and then advanced by 2 for each filter builder. The same array reaches
     * the children only after this rule's own filters are built, so numbers follow depth-first
     * order. The counts pick the class: no keys and no values give a plain FilterRule that matches
     * all, and a non-positive mode gives NameFilterRule. One key, one value, or one of each get
     * their own class, and anything else becomes a PatternFilterRule.
     */
    public FilterRule build(int[] widgetKind) {
        if (filterBuilders != null) {
            for (RenderStyle.Builder builder : filterBuilders) {
                filters.add(builder.withKind(widgetKind[0]).build());
                widgetKind[0] += 2;
            }
        }

        RenderStyle[] filter = null;
        if (filters.size() > 0) {
            filter = new RenderStyle[filters.size()];
            filters.toArray(filter);
        }

        FilterRule[] child = null;
        if (children.size() > 0) {
            child = new FilterRule[children.size()];
            for (int i = 0, n = child.length; i < n; i++) {
                child[i] = children.get(i).build(widgetKind);
            }
        }

        int nkeys = keys.length;
        int nvalues = values.length;

        /* check for rule that matches all */
        if (nkeys == 0 && nvalues == 0) {
            return new FilterRule(flags, rangeMask, index, child, filter).setName(label);
        }

        // Replaces each entry in place with its interned copy, so equal strings across rules share
        // one instance.
        for (int i = 0; i < nvalues; i++) {
            values[i] = values[i].intern();
        }
        for (int i = 0; i < nkeys; i++) {
            keys[i] = keys[i].intern();
        }

        if (mode != Mode.POSITIVE) {
            return new FilterRule.NameFilterRule(mode, flags, rangeMask, index,
                    keys, values, child, filter).setName(label);
        }

        if (nkeys == 1 && nvalues == 0) {
            return new FilterRule.FirstNameRule(flags, rangeMask, index, keys[0],
                    child, filter).setName(label);
        } else if (nkeys == 0 && nvalues == 1) {
            return new FilterRule.SecondNameRule(flags, rangeMask, index, values[0],
                    child, filter).setName(label);
        } else if (nkeys == 1 && nvalues == 1) {
            return new FilterRule.PairRule(flags, rangeMask, index, keys[0], values[0],
                    child, filter).setName(label);
        }
        return new FilterRule.PatternFilterRule(flags, rangeMask, index, keys, values,
                child, filter).setName(label);
    }

    public enum Mode {
        POSITIVE, NEGATIVE, EXCLUDE;

        /**
         * Builds a new array on each call, so a caller may change it without touching other
         * callers.
         */
        public static Mode[] all() {
            return new Mode[]{POSITIVE, NEGATIVE, EXCLUDE};
        }
    }


}
