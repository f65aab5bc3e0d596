package unnamed;

public class ExpandableAdapter implements ItemInfo {

    public TreeNode4 model;

    public ExpandableAdapter(TreeNode4 model) {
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
