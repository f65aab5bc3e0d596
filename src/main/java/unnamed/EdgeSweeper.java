/*
 * Finds candidate segment pairs with a sort-and-sweep over segment endpoints. onResults turns each
 * region's indices into one segment per consecutive index pair and records a start and an end
 * entry for each. sweep then sorts the entries and, for each start entry, passes every start entry
 * lying between it and its own end to EdgeSegment.collide. The entries list is shared state: the
 * add methods fill it and sweep reads it, so entries must be added before sweep runs.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EdgeSweeper extends EdgeSetIntersector {
    public int collisionCount;
    public List entries;

    {
        entries = new ArrayList();
    }

    @Override
    public void onResults(List list, ResultItem resultItem, boolean singleSegment) {
        // When singleSegment is true every entry gets a null payload; otherwise each region is the
        // payload of its own segments.
        if (singleSegment) {
            addEntriesWith(list, null);
        } else {
            addSelfEntries(list);
        }
        sweep(resultItem);
    }

    public final void addEntries(PolyEdge region, Object payload) {
        PathData pool = region.getLineIndex();
        int[] decomposed = pool.getIndices();

        // n indices give n - 1 segments; fewer than two indices add nothing.
        for (int i = 0; i < decomposed.length - 1; i++) {
            EdgeSegment segment = new EdgeSegment(pool, i);
            SortableEntry startEntry = new SortableEntry(payload, pool.getStart(i), segment);
            this.entries.add(startEntry);
            // The end entry keeps its start entry as holder, which sortEntries uses to hand the
            // start its end position.
            this.entries.add(new SortableEntry(pool.getEnd(i), startEntry));
        }
    }

    public final void addSelfEntries(List regions) {
        for (Object region : regions) {
            addEntries((PolyEdge) region, region);
        }
    }

    public final void addEntriesWith(List regions, Object payload) {
        for (Object region : regions) {
            addEntries((PolyEdge) region, payload);
        }
    }

    public final void sweep(ResultItem collector) {
        // Reset on each sweep, so the count covers only the latest sweep.
        this.collisionCount = 0;
        sortEntries();

        for (int phaseIndex = 0; phaseIndex < this.entries.size(); phaseIndex++) {
            SortableEntry phase = (SortableEntry) this.entries.get(phaseIndex);

            if (phase.isStart()) {
                collideRange(phaseIndex, phase.getEnd(), phase, collector);
            }
            if (collector.isStopped()) {
                break;
            }
        }
    }

    public final void sortEntries() {
        Collections.sort(this.entries);

        for (int index = 0; index < this.entries.size(); index++) {
            SortableEntry entry = (SortableEntry) this.entries.get(index);
            if (entry.hasOwner()) {
                entry.getHolder().setPosition(index);
            }
        }
    }

    public final void collideRange(int startIndex, int endIndex, SortableEntry origin, ResultItem collector) {
        EdgeSegment source = (EdgeSegment) origin.getPayload();

        for (int pos = startIndex; pos < endIndex; pos++) {
            SortableEntry candidate = (SortableEntry) this.entries.get(pos);
            if (candidate.isStart()) {
                EdgeSegment target = (EdgeSegment) candidate.getPayload();
                // Pairs for which overlaps returns true are skipped and not counted.
                if (!origin.overlaps(candidate)) {
                    source.collide(target, collector);
                    this.collisionCount++;
                }
            }
        }
    }

}
