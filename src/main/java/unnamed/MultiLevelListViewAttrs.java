/*
 * Attribute table: each index constant selects the matching resource id in the MultiLevelListView
 * array.
 */
package unnamed;

public abstract class MultiLevelListViewAttrs {
    public static final int MultiLevelListView_alwaysExtended = 0;
    public static final int MultiLevelListView_list = 1;
    public static final int MultiLevelListView_nestType = 2;
    public static final int[] MultiLevelListView = {2130968637, 2130969340, 2130969644};
}
