/*
 * Places a guideline along one axis of the layout dependency graph. apply links the guideline's
 * start node to an edge of the parent, either with a margin or marked as anchored. update turns
 * the parent reference value into a position using the percent. resolve then copies the final
 * value to the widget's left or top.
 */
package unnamed;

public class GuidelineRun extends WidgetRun {

    public GuidelineRun(Node2 constraintWidget) {
        // Invalidates both of the widget's runs and reads the orientation; the widget must be a
        // Guideline or the cast fails.
        super(constraintWidget);
        constraintWidget.horizontalDelegate.invalidate();
        constraintWidget.verticalDelegate.invalidate();
        this.orientation = ((Guideline) constraintWidget).getOrientation();
    }

    @Override
    public void update(Acceptor dependencyGraph) {
        DependencyNode startDependency = start;
        if (!startDependency.resolved) {
            return;
        }

        if (startDependency.solved) {
            return;
        }

        // This is the parent reference node that apply adds, so apply has to run before update.
        DependencyNode dependency = (DependencyNode) startDependency.dependencies.get(0);

        Guideline guideline = (Guideline) widget;
        // Adding 0.5 before the int cast rounds to the nearest value: a reference of 1000 with
        // percent 0.25 gives 250.5, stored as 250, and 0.3337 gives 334.2, stored as 334.
        int resolvedValue = (int) (0.5f + (dependency.value * guideline.getPercent()));

        start.resolve(resolvedValue);
    }

    @Override
    public boolean canBeChained() {
        return false; // a guideline can't be in a chain
    }

    @Override
    public void apply() {
        Guideline guideline = (Guideline) widget;
        int relativeBegin = guideline.getBeginPosition();
        int relativeEnd = guideline.getEndPosition();
        guideline.getPercent();
        DependencyNode referenceNode = null;
        DependencyNode startDependency = null;
        // orientation 1 anchors to the parent's horizontal run, otherwise to its vertical run
        if (guideline.getOrientation() == 1){
            if (relativeBegin != -1) {
                referenceNode = widget.parent.horizontalDelegate.start;
                startDependency = start;
                startDependency.margin = relativeBegin;
            } else if (relativeEnd != -1) {
                referenceNode = widget.parent.horizontalDelegate.end;
                startDependency = start;
                // The margin is measured back from the parent's end edge, so an end position of 40
                // gives a margin of -40.
                startDependency.margin = -relativeEnd;
            } else {
                referenceNode = widget.parent.horizontalDelegate.end;
                startDependency = start;
                // With neither begin nor end set, no margin is given and the node is only marked
                // as anchored.
                startDependency.anchored = true;
            }
            // The guideline's own start and end nodes become dependents of start, so they follow
            // its value.
            addDependency(widget.horizontalDelegate.start);
            addDependency(widget.horizontalDelegate.end);
        } else {
            if (relativeBegin != -1) {
                referenceNode = widget.parent.verticalDelegate.start;
                startDependency = start;
                startDependency.margin = relativeBegin;
            } else if (relativeEnd != -1) {
                referenceNode = widget.parent.verticalDelegate.end;
                startDependency = start;
                startDependency.margin = -relativeEnd;
            } else {
                referenceNode = widget.parent.verticalDelegate.end;
                startDependency = start;
                startDependency.anchored = true;
            }
            addDependency(widget.verticalDelegate.start);
            addDependency(widget.verticalDelegate.end);
        }
        // The link is added in both directions so that the reference node knows which nodes wait
        // on it.
        startDependency.dependencies.add(referenceNode);
        referenceNode.dependents.add(startDependency);
    }

    @Override
    public void resolve() {
        Guideline guideline = (Guideline) widget;
        if (guideline.getOrientation() == 1) {
            // Orientation 1 sets an x position; any other orientation sets a y position.
            widget.setLeftValue(start.value);
        } else {
            widget.setTopValue(start.value);
        }
    }

    @Override
    public void invalidate() {
        this.start.invalidate();
    }

    public final void addDependency(DependencyNode node) {
        start.dependents.add(node);
        node.dependencies.add(start);
    }
}
