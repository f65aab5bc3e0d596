/*
 * Builds a tree of groups, each holding its own elements and child groups, with fields copied from
 * a FilterContext at construction. Subclasses decide through acceptsTarget and acceptsTargetWith
 * whether a group matches. The two collect methods walk the tree depth-first: they attach and
 * gather a matching group's elements before visiting its children, and a rejected group skips its
 * whole subtree. Zoom, pan, recycle and cache clearing reach every node without any acceptance
 * test.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public abstract class LayerGroup {
    public String name;
    public final LayerStyle style;
    public final LayerBounds bounds;
    public final byte mode;
    public final byte kind;
    public final ArrayList elements;
    public final ArrayList children;
    /**
     * Static, so shared by every LayerGroup; clearCaches on any group empties both.
     */
    public static final Map cacheOne = new HashMap();
    public static final Map cacheTwo = new HashMap();

    public LayerGroup(FilterContext filterData) {
        this.name = filterData.name;
        this.style = filterData.style;
        this.bounds = filterData.bounds;
        this.mode = filterData.mode;
        this.kind = filterData.kind;
        this.elements = new ArrayList(4);
        this.children = new ArrayList(4);
    }

    public void addElement(LayerElement e) {
        this.elements.add(e);
    }

    public void addChild(LayerGroup gl) {
        this.children.add(gl);
    }

    /**
     * Each loop's update step calls recycle on the item just fetched, so every element and then
     * every child subtree is recycled, while the lists keep their entries.
     */
    public void recycle() {
        Iterator i;
        LayerElement e;
        LayerGroup gl;

        for (i = this.elements.iterator(); i.hasNext(); e.recycle()) {
            e = (LayerElement) i.next();
        }

        for (i = this.children.iterator(); i.hasNext(); gl.recycle()) {
            gl = (LayerGroup) i.next();
        }

    }

    public void collectMatching(ElementRenderer target, ZoomBuckets config, List result, LookupKey query) {
        // The zoom level comes from the tile of the ZoomBuckets configuration.
        if (this.acceptsTarget(query.entries, config.config.tile.zoomLevel)) {
            int count = this.elements.size();

            int index;
            for(index = 0; index < count; ++index) {
                ((LayerElement) this.elements.get(index)).attach(target, config, query);
                // Results come in pre-order: this group's elements come before those of any
                // descendant.
                result.add(this.elements.get(index));
            }

            count = this.children.size();

            for(index = 0; index < count; ++index) {
                ((LayerGroup) this.children.get(index)).collectMatching(target, config, result, query);
            }
        }

    }

    public void collectWithFilter(ElementRenderer target, LayerData layer, LevelRange levelRange, ClosedState filter, List result, ZoomBuckets config) {
        // Same walk as collectMatching, but matching uses the layer's entries, the range's zoom
        // level and the closed-state filter, and elements attach to the layer.
        if (this.acceptsTargetWith(layer.getEntries(), levelRange.zoomLevel, filter)) {
            int count = this.elements.size();

            int index;
            for(index = 0; index < count; ++index) {
                ((LayerElement) this.elements.get(index)).attachLayer(target, config, layer);
                result.add(this.elements.get(index));
            }

            count = this.children.size();

            for(index = 0; index < count; ++index) {
                ((LayerGroup) this.children.get(index)).collectWithFilter(target, layer, levelRange, filter, result, config);
            }
        }

    }

    public abstract boolean acceptsTarget(List source, byte target);

    public abstract boolean acceptsTargetWith(List source, byte target, ClosedState filter);

    public void clearCaches() {
        // Each recursive call clears these shared maps again, which has no further effect after
        // the first clear.
        cacheOne.clear();
        cacheTwo.clear();
        this.elements.trimToSize();
        this.children.trimToSize();
        int count = this.children.size();

        for (int i = 0; i < count; ++i) {
            ((LayerGroup) this.children.get(i)).clearCaches();
        }

    }

    /**
     * Passes the values unchanged to every element and subgroup, depth-first.
     */
    public void applyZoom(float newZoom, byte newMode) {
        int count = this.elements.size();

        int index;
        for (index = 0; index < count; ++index) {
            ((LayerElement) this.elements.get(index)).applyZoom(newZoom, newMode);
        }

        count = this.children.size();

        for (index = 0; index < count; ++index) {
            ((LayerGroup) this.children.get(index)).applyZoom(newZoom, newMode);
        }

    }

    public void applyPan(float focusX, byte focusY) {
        int count = this.elements.size();

        int index;
        for (index = 0; index < count; ++index) {
            ((LayerElement) this.elements.get(index)).applyPan(focusX, focusY);
        }

        count = this.children.size();

        for (index = 0; index < count; ++index) {
            ((LayerGroup) this.children.get(index)).applyPan(focusX, focusY);
        }

    }
}
