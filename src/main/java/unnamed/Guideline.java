/*
 * Models a guideline as a widget with a single anchor, top when orientation is 0 and left when it
 * is 1. It is placed by one of three exclusive modes: an offset from the parent's begin, an offset
 * from its end, or a percent. addToSolver turns the active mode into equations in a LinearSystem,
 * and updateFromSolver reads the solved anchor value back into position and size. setAnchorMargin
 * fixes the anchor to a final value and marks it dirty. The next addToSolver then pins that value
 * instead of using the mode, and clears the flag.
 */
package unnamed;

import androidx.constraintlayout.core.LinearSystem;
import androidx.constraintlayout.core.SolverVariable;
import androidx.constraintlayout.core.widgets.ConstraintAnchor;
import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.ConstraintWidgetContainer;

import java.util.HashMap;

public class Guideline extends ConstraintWidget {
    /**
     * A value of -1 in percent, beginPosition or endPosition means that mode is unset; the setters
     * keep at most one of the three set.
     */
    public float percent = -1;
    public int beginPosition = -1, endPosition = -1;
    public ConstraintAnchor anchor = mTop;
    public boolean resolved = true;
    /**
     * Set by setAnchorMargin and cleared by addToSolver once it has pinned the anchor's final
     * value.
     */
    public boolean dirty;
    // orientation 0 is horizontal, 1 is vertical
    public int orientation = 0, padding = 0;

    /**
     * Replaces the inherited anchors with the single guideline anchor and points every
     * mListAnchors slot at it, so lookups through either collection yield only that anchor.
     */
    public Guideline() {
        mAnchors.clear();
        mAnchors.add(anchor);
        int length = mListAnchors.length;
        for (int i = 0; i < length; i++)
            mListAnchors[i] = anchor;
    }

    public void setAnchorMargin(int margin) {
        anchor.setFinalValue(margin);
        dirty = true;
    }

    /**
     * Switches to begin-offset mode and clears the other two modes; values of -1 or below are
     * ignored, so setBeginPosition(-1) leaves the current mode unchanged.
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

    /**
     * Uses the same guard as the other setters, so setPercent(0.5f) after setBeginPosition(20)
     * leaves percent at 0.5 and both offsets at -1.
     */
    public void setPercent(float value) {
        if (value > -1) {
            percent = value;
            beginPosition = -1;
            endPosition = -1;
        }
    }

    /**
     * Returns early on an unchanged orientation. Otherwise orientation 1 takes the left anchor and
     * any other value takes the top, and both anchor collections are repointed as in the
     * constructor.
     */
    public void setOrientation(int orientation) {
        if (this.orientation == orientation)
            return;
        this.orientation = orientation;
        mAnchors.clear();
        if (this.orientation == 1)
            anchor = mLeft;
        else
            anchor = mTop;
        mAnchors.add(anchor);
        int length = mListAnchors.length;
        for (int i = 0; i < length; i++)
            mListAnchors[i] = anchor;
    }

    @Override
    public void addToSolver(LinearSystem linearSystem, boolean optimize) {
        // The parent must be a ConstraintWidgetContainer or this cast fails. With no parent nothing is added.
        ConstraintWidget gn = (ConstraintWidgetContainer) getParent();
        if (gn == null) {
            return;
        }
        // Begin and end default to the parent's horizontal anchors, and parentWrapContent records
        // whether the parent wraps content horizontally (behaviour index 0).
        ConstraintAnchor begin = gn.getAnchor(ConstraintAnchor.Type.LEFT);
        ConstraintAnchor end = gn.getAnchor(ConstraintAnchor.Type.RIGHT);
        ConstraintWidget parent = this.mParent;
        boolean parentWrapContent = false;
        if (parent != null) {
            ConstraintWidget.DimensionBehaviour previousHoriz = parent.mListDimensionBehaviors[0];
            if (previousHoriz == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT) {
                parentWrapContent = true;
            }
        }
        // Horizontal guidelines instead measure against the parent's top and bottom and check its
        // vertical behaviour (index 1).
        if (this.orientation == 0) {
            begin = gn.getAnchor(ConstraintAnchor.Type.TOP);
            end = gn.getAnchor(ConstraintAnchor.Type.BOTTOM);
            parent = this.mParent;
            parentWrapContent = false;
            if (parent != null) {
                ConstraintWidget.DimensionBehaviour previousHoriz = parent.mListDimensionBehaviors[1];
                if (previousHoriz == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT) {
                    parentWrapContent = true;
                }
            }
        }
        // A pending margin overrides the mode and pins the anchor to its final value. Under a
        // wrap-content parent, inequalities keep the guideline at or before the parent end, and in
        // end mode also at or after its begin.
        if (dirty && anchor.hasFinalValue()) {
            SolverVariable guidelineVar = linearSystem.createObjectVariable(anchor);
            linearSystem.addEquality(guidelineVar, anchor.getFinalValue());
            if (beginPosition != -1) {
                if (parentWrapContent) {
                    SolverVariable endVar = linearSystem.createObjectVariable(end);
                    linearSystem.addGreaterThan(endVar, guidelineVar, 0, 5);
                }
            } else if (endPosition != -1) {
                if (parentWrapContent) {
                    SolverVariable endVar = linearSystem.createObjectVariable(end);
                    SolverVariable beginVar = linearSystem.createObjectVariable(begin);
                    linearSystem.addGreaterThan(guidelineVar, beginVar, 0, 5);
                    linearSystem.addGreaterThan(endVar, guidelineVar, 0, 5);
                }
            }
            // Clearing dirty makes later passes fall back to the begin, end or percent mode.
            dirty = false;
            return;
        }
        // With no mode set and no pending margin, nothing is added for the guideline.
        if (beginPosition != -1) {
            SolverVariable guidelineVar = linearSystem.createObjectVariable(anchor);
            SolverVariable parentVar = linearSystem.createObjectVariable(begin);
            // Sets the guideline equal to the parent begin plus beginPosition, so a value of 20
            // puts it 20 units after the begin anchor.
            linearSystem.addEquality(guidelineVar, parentVar, beginPosition, 8);
            if (parentWrapContent) {
                SolverVariable endVar = linearSystem.createObjectVariable(end);
                linearSystem.addGreaterThan(endVar, guidelineVar, 0, 5);
            }
        } else if (endPosition != -1) {
            SolverVariable guidelineVar = linearSystem.createObjectVariable(anchor);
            SolverVariable parentVar = linearSystem.createObjectVariable(end);
            // The offset is negated so the guideline sits endPosition units before the parent end;
            // an end at 400 with endPosition 30 gives 370.
            linearSystem.addEquality(guidelineVar, parentVar, -endPosition, 8);
            if (parentWrapContent) {
                SolverVariable beginVar = linearSystem.createObjectVariable(begin);
                linearSystem.addGreaterThan(guidelineVar, beginVar, 0, 5);
                linearSystem.addGreaterThan(parentVar, guidelineVar, 0, 5);
            }
        } else if (percent != -1) {
            SolverVariable guidelineVar = linearSystem.createObjectVariable(anchor);
            SolverVariable parentRight = linearSystem.createObjectVariable(end);
            // The row relates the guideline variable to the parent end variable by the percent
            // ratio; only the end anchor takes part, not the begin.
            linearSystem.addConstraint(LinearSystem.createRowDimensionPercent(linearSystem,
                    guidelineVar, parentRight, percent));
        }
    }

    public boolean isGuideline() {
        return true;
    }

    @Override
    public void copy(ConstraintWidget src, HashMap<ConstraintWidget, ConstraintWidget> map) {
        // The superclass copies the shared widget state first, and setOrientation runs last so the
        // anchor collections follow the copied orientation.
        super.copy(src, map);
        Guideline srcGuideline = (Guideline) src;
        this.percent = srcGuideline.percent;
        this.beginPosition = srcGuideline.beginPosition;
        this.endPosition = srcGuideline.endPosition;
        this.resolved = srcGuideline.resolved;
        setOrientation(srcGuideline.orientation);
    }

    @Override
    public boolean isResolvedHorizontally() {
        return dirty;
    }

    @Override
    public ConstraintAnchor getAnchor(ConstraintAnchor.Type type) {
        // Only anchor types on the guideline's own axis return its anchor; any other type,
        // including those handled by default, returns null.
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
    public boolean isResolvedVertically() {
        return dirty;
    }

    @Override
    public void updateFromSolver(LinearSystem system, boolean optimize) {
        if (getParent() == null) {
            return;
        }
        // The solved anchor value becomes the x of a zero-width line spanning the parent height
        // when orientation is 1, or otherwise the y of a zero-height line spanning the parent
        // width.
        int position = system.getObjectVariableValue(anchor);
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

    public ConstraintAnchor getAnchor() {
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
