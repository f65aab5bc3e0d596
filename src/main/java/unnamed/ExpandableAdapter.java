/*
 * Exposes a SelectableTreeNode as an ItemInfo: checked reads the node's selection, level its
 * depth, and expanded whether it has children.
 */
package unnamed;

public class ExpandableAdapter implements ItemInfo {

    public SelectableTreeNode model;

    public ExpandableAdapter(SelectableTreeNode model) {
        this.model = model;
    }

    @Override
    public boolean isChecked() {
        return model.isSelected();
    }

    @Override
    public int getLevel() {
        return model.getDepth();
    }

    @Override
    public boolean isExpanded() {
        return model.hasChildren();
    }
}
