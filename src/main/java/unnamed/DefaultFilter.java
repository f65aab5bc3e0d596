package unnamed;

import java.util.ArrayList;
import java.util.Collection;

/** Keeps the added categories and everything below them. */
public class DefaultFilter implements PoiCategoryFilter {
    public final Collection<TreeNode5> categories = new ArrayList<>();

    @Override
    public void write(TreeNode5 category) {
        if (category != null && !categories.contains(category)) categories.add(category);
    }

    @Override
    public Collection<TreeNode5> getAcceptedCategories() {
        Collection<TreeNode5> all = new ArrayList<>();
        for (TreeNode5 c : categories) {
            all.add(c);
            all.addAll(c.getDescendants());
        }
        return all;
    }
}
