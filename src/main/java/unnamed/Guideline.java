package unnamed;

import java.util.HashMap;

public class Guideline extends Node2 {
    public float percent = -1;
    public int beginPosition = -1, endPosition = -1;
    public WidgetAnchor anchor = topAnchor;
    public boolean resolved = true;
    public boolean dirty;
    // orientation 0 is horizontal, 1 is vertical
    public int orientation = 0, padding = 0;

    /**
     * Every anchor slot points at the single guideline anchor, so any side lookup reaches it.
     */
    public Guideline() {
        anchorList.clear();
        anchorList.add(anchor);
        int length = anchorArray.length;
        for (int i = 0; i < length; i++)
            anchorArray[i] = anchor;
    }

    public void setAnchorMargin(int margin) {
        anchor.setFinalValue(margin);
        dirty = true;
    }

    /**
     * Begin, end and percent are exclusive modes. Setting one clears the others to -1, and values
     * of -1 or below are ignored.
     */
    public void setBeginPosition(int value) {
        if (value > -1) {
            percent = -1;
            beginPosition = value;
            endPosition = -1;
        }
    }

    public void setEndPosition(int value) {
        if (value > -1) {
            percent = -1;
            beginPosition = -1;
            endPosition = value;
        }
    }

    public void setPercent(float value) {
        if (value > -1) {
            percent = value;
            beginPosition = -1;
            endPosition = -1;
        }
    }

    /**
     * Orientation 1 uses the left anchor, any other value the top anchor, and every anchor slot is
     * rebuilt to match.
     */
    public void setOrientation(int orientation) {
        if (this.orientation == orientation)
            return;
        this.orientation = orientation;
        anchorList.clear();
        if (this.orientation == 1)
            anchor = leftAnchor;
        else
            anchor = topAnchor;
        anchorList.add(anchor);
        int length = anchorArray.length;
        for (int i = 0; i < length; i++)
            anchorArray[i] = anchor;
    }

    @Override
    public void addToSolver(LinearSystem linearSystem, boolean optimize) {
        // The parent must be a ContainerNode or this cast fails. With no parent nothing is added.
        Node2 gn = (ContainerNode) getParent();
        if (gn == null) {
            return;
        }
        WidgetAnchor begin = gn.findAnchor(WidgetAnchor.Side.LEFT);
        WidgetAnchor end = gn.findAnchor(WidgetAnchor.Side.RIGHT);
        Node2 parent = this.parent;
        boolean parentWrapContent = false;
        if (parent != null) {
            Node2.DimensionBehaviour previousHoriz = parent.dimensionBehaviours[0];
            if (previousHoriz == Node2.DimensionBehaviour.WRAP_CONTENT) {
                parentWrapContent = true;
            }
        }
        // Defaults are the horizontal axis; orientation 0 switches to top/bottom and the parent's
        // vertical dimension behaviour.
        if (this.orientation == 0) {
            begin = gn.findAnchor(WidgetAnchor.Side.TOP);
            end = gn.findAnchor(WidgetAnchor.Side.BOTTOM);
            parent = this.parent;
            parentWrapContent = false;
            if (parent != null) {
                Node2.DimensionBehaviour previousHoriz = parent.dimensionBehaviours[1];
                if (previousHoriz == Node2.DimensionBehaviour.WRAP_CONTENT) {
                    parentWrapContent = true;
                }
            }
        }
        // A margin set through setAnchorMargin pins the anchor once. Clearing dirty makes the next
        // pass use the position constraints.
        if (dirty && anchor.hasFinalValue()) {
            LinearVariable guidelineVar = linearSystem.variableFor(anchor);
            linearSystem.fixValue(guidelineVar, anchor.getFinalValue());
            if (beginPosition != -1) {
                if (parentWrapContent) {
                    LinearVariable endVar = linearSystem.variableFor(end);
                    linearSystem.addGreaterThan(endVar, guidelineVar, 0, 5);
                }
            } else if (endPosition != -1) {
                if (parentWrapContent) {
                    LinearVariable endVar = linearSystem.variableFor(end);
                    LinearVariable beginVar = linearSystem.variableFor(begin);
                    linearSystem.addGreaterThan(guidelineVar, beginVar, 0, 5);
                    linearSystem.addGreaterThan(endVar, guidelineVar, 0, 5);
                }
            }
            dirty = false;
            return;
        }
        if (beginPosition != -1) {
            LinearVariable guidelineVar = linearSystem.variableFor(anchor);
            LinearVariable parentVar = linearSystem.variableFor(begin);
            // Guideline = parent begin + beginPosition, at strength 8. A wrap-content parent is
            // also kept at or past the guideline, at weaker strength 5.
            linearSystem.addEquality(guidelineVar, parentVar, beginPosition, 8);
            if (parentWrapContent) {
                LinearVariable endVar = linearSystem.variableFor(end);
                linearSystem.addGreaterThan(endVar, guidelineVar, 0, 5);
            }
        } else if (endPosition != -1) {
            LinearVariable guidelineVar = linearSystem.variableFor(anchor);
            LinearVariable parentVar = linearSystem.variableFor(end);
            // Negated offset: endPosition 16 puts the guideline 16 before the parent's end.
            linearSystem.addEquality(guidelineVar, parentVar, -endPosition, 8);
            if (parentWrapContent) {
                LinearVariable beginVar = linearSystem.variableFor(begin);
                linearSystem.addGreaterThan(guidelineVar, beginVar, 0, 5);
                linearSystem.addGreaterThan(parentVar, guidelineVar, 0, 5);
            }
        } else if (percent != -1) {
            LinearVariable guidelineVar = linearSystem.variableFor(anchor);
            LinearVariable parentRight = linearSystem.variableFor(end);
            linearSystem.addConstraint(LinearSystem.createPercentRow(linearSystem,
                    guidelineVar, parentRight, percent));
        }
    }

    @Override
    public boolean isGuideline() {
        return true;
    }

    @Override
    public void copy(Node2 src, HashMap map) {
        super.copy(src, map);
        Guideline srcGuideline = (Guideline) src;
        this.percent = srcGuideline.percent;
        this.beginPosition = srcGuideline.beginPosition;
        this.endPosition = srcGuideline.endPosition;
        this.resolved = srcGuideline.resolved;
        // Called last so the anchor and its slots match the copied orientation. If the orientation
        // is unchanged the existing anchor is kept.
        setOrientation(srcGuideline.orientation);
    }

    /**
     * Resolved only while a pinned margin is pending.
     */
    @Override
    public boolean isHorizontallyResolved() {
        return dirty;
    }

    /**
     * Only sides along the guideline's own axis answer; all others return null.
     */
    @Override
    public WidgetAnchor findAnchor(WidgetAnchor.Side type) {
        switch (type) {
            case LEFT:
            case RIGHT:
                if (orientation == 1)
                    return anchor;
                return null;
            case TOP:
            case BOTTOM:
                if (orientation == 0)
                    return anchor;
                return null;
            default:
                return null;
        }
    }

    @Override
    public boolean isVerticallyResolved() {
        return dirty;
    }

    @Override
    public void updateFromSolver(LinearSystem system, boolean optimize) {
        if (getParent() == null) {
            return;
        }
        int position = system.getAnchorValue(anchor);
        // A vertical guideline becomes a zero-width line spanning the parent's height at x =
        // position. A horizontal one is zero-height at y = position.
        if (orientation == 1) {
            setX(position);
            setY(0);
            setHeight(getParent().getHeight());
            setWidth(0);
        } else {
            setX(0);
            setY(position);
            setWidth(getParent().getWidth());
            setHeight(0);
        }
    }

    public WidgetAnchor getAnchor() {
        return anchor;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getBeginPosition() {
        return beginPosition;
    }

    public int getEndPosition() {
        return endPosition;
    }

    public float getPercent() {
        return percent;
    }
}
