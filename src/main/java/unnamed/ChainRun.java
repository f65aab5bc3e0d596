/*
 * Walks a chain of Node2 widgets along one axis, starting at start and following each widget's end
 * anchor to a neighbour whose start anchor points back. build links consecutive widgets through
 * nextChainWidgets and match-constrained ones through nextMatchWidgets, and sums sizes, margins,
 * weights and counts into the public fields. Counters are only ever added to, so build must run
 * once per instance, which ensureBuilt guards. Callers read the results from the fields
 * afterwards.
 */
package unnamed;

import java.util.ArrayList;

public class ChainRun {
    public Node2 firstVisible;
    public Node2 firstWidget;
    public Node2 firstMatch;
    public Node2 lastWidget;
    public Node2 lastMatch;
    public boolean isBuilt;
    public ArrayList matchWidgets;
    public int visibleCount;
    public float totalWeight = 0.0f;
    public boolean hasDimensionRatio;
    public boolean hasPositiveWeight;
    public boolean hasNegativeWeight;
    public boolean hasBothWeights;
    public Node2 start;
    public int orientation;
    public boolean wrapped;
    public int matchCount;
    public Node2 head;
    public boolean fixedSize;
    public int totalSize;
    public int totalSpace;
    public int widgetCount;

    public ChainRun(Node2 node, int orientation, boolean wrapped) {
       this.start = node;
       this.orientation = orientation;
       this.wrapped = wrapped;
    }

    /**
     * True only for a widget that is not at visibility 8 and is MATCH_CONSTRAINT on this axis with
     * default 0 or 3. The index is the orientation, 0 or 1.
     */
    public static boolean isMatchConstrained(Node2 node, int dimensionIndex) {
        return node.getVisibility() != 8 && node.behaviours[dimensionIndex] == Node2.b.MATCH_CONSTRAINT && (node.matchConstraintDefaults[dimensionIndex] == 0 || node.matchConstraintDefaults[dimensionIndex] == 3);
    }

    public void ensureBuilt() {
        if (!this.isBuilt) {
            build();
        }
        this.isBuilt = true;
    }

    public final void build() {
        boolean lookAhead;
        // The start and end anchors of this axis sit at orientation*2 and orientation*2+1, so
        // orientation 1 uses anchors 2 and 3.
        int dimensionOffset = this.orientation * 2;
        Node2 head = this.start;
        this.fixedSize = true;
        Node2 lastVisibleWidget = this.start;
        Node2 nextWidget = null;
        // Walk the chain through the anchors that connect neighbouring widgets.
        boolean loop = false;
        while (!loop) {
           this.widgetCount++;

            // Links are cleared on every widget so none is left over from earlier use; each is set
            // again once its next widget is found.
            head.nextChainWidgets[this.orientation] = null;
            head.nextMatchWidgets[this.orientation] = null;
            // Visibility 8 marks a widget that is left out of the layout.
            if (head.getVisibility() != 8) {
               this.visibleCount++;
                if (head.getBehaviour(this.orientation) != Node2.b.MATCH_CONSTRAINT)
                    totalSize += head.getLength(this.orientation);

                // Both margins of every visible widget are added here, and the outer margins of
                // the first and last are taken off after the loop. Three widgets 10 long with
                // margins of 2 on each side give totalSize 30+12-4 = 38 and totalSpace 12.
                totalSize += head.anchors[dimensionOffset].getMargin() + head.anchors[dimensionOffset + 1].getMargin();
                totalSpace += head.anchors[dimensionOffset].getMargin();
                totalSpace += head.anchors[dimensionOffset + 1].getMargin();
                if (this.firstWidget == null)
                    this.firstWidget = head;

                this.lastWidget = head;
                if (head.behaviours[this.orientation] == Node2.b.MATCH_CONSTRAINT) {
                    // matchCount also counts default 2, but matchWidgets and the weight-sign flags
                    // only take defaults 0 and 3. A weight of exactly zero sets hasPositiveWeight.
                    if (head.matchConstraintDefaults[this.orientation] == 0 || head.matchConstraintDefaults[this.orientation] == 3 || head.matchConstraintDefaults[this.orientation] == 2) {
                        this.matchCount++;
                        if (head.weights[this.orientation] > 0.0f)
                            this.totalWeight += head.weights[this.orientation];

                        if (isMatchConstrained(head, this.orientation)) {
                            if (head.weights[this.orientation] < 0.0f) {
                                this.hasNegativeWeight = true;
                            } else {
                                this.hasPositiveWeight = true;
                            }

                            if (this.matchWidgets == null)
                                this.matchWidgets = new ArrayList();

                           this.matchWidgets.add(head);
                        }


                        if (this.firstMatch == null)
                            this.firstMatch = head;


                        if (this.lastMatch != null) {
                            this.lastMatch.nextMatchWidgets[this.orientation] = head;
                        }
                        this.lastMatch = head;
                    }

                    // Any MATCH_CONSTRAINT widget with a nonzero default, min or max on this axis,
                    // or with a dimension ratio, clears fixedSize.
                    if (this.orientation == 0) {
                        lookAhead = head.matchDefaultWidth != 0;
                        if (!lookAhead) {
                            lookAhead = head.matchMinWidth != 0 || head.matchMaxWidth != 0;
                        }

                        if (lookAhead) {
                           this.fixedSize = false;
                        }
                    } else {
                        lookAhead = head.matchDefaultHeight != 0;
                        if (!lookAhead) {
                            lookAhead = head.matchMinHeight != 0 || head.matchMaxHeight != 0;
                        }

                        if (lookAhead) {
                           this.fixedSize = false;
                        }
                    }
                    if (head.dimensionRatio != 0.0F) {
                       this.fixedSize = false;
                       this.hasDimensionRatio = true;
                    }
                }
            }
            // Skipped on the first pass, where both still refer to start. Hidden widgets are
            // linked too.
            if (lastVisibleWidget != head) {
                lastVisibleWidget.nextChainWidgets[this.orientation] = head;
            }

            Anchor nextAnchor = head.anchors[dimensionOffset + 1].target;
            if (nextAnchor != null) {
                nextWidget = nextAnchor.owner;
                // A neighbour counts only when the connection runs both ways; otherwise the chain
                // ends at head.
                if (nextWidget.anchors[dimensionOffset].target == null || nextWidget.anchors[dimensionOffset].target.owner != head) {
                    nextWidget = null;
                }
            } else {
                nextWidget = null;
            }

            if (nextWidget == null) {
                loop = true;
                // On the last pass nextWidget is set to head, so after the loop it holds the final
                // widget walked, visible or not.
                nextWidget = head;
            }

            lastVisibleWidget = head;
            head = nextWidget;

        }
        if (this.firstWidget != null) {
           this.totalSize -= this.firstWidget.anchors[dimensionOffset].getMargin();
        }
        if (this.lastWidget != null) {
           this.totalSize -= this.lastWidget.anchors[dimensionOffset + 1].getMargin();
        }
       this.head = nextWidget;
        // A wrapped horizontal chain reports its last widget as firstVisible; every other chain
        // reports start.
        if (this.orientation == 0 && this.wrapped) {
           this.firstVisible = nextWidget;
        } else {
           this.firstVisible = this.start;
        }
       this.hasBothWeights = this.hasPositiveWeight && this.hasNegativeWeight;
    }
}
