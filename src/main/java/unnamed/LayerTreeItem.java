/*
 * Contract for tree items: a usability check, center coordinates and visibility.
 */
package unnamed;

public interface LayerTreeItem {
        boolean isUsable(final String p0);

        double[] getCenter();

        void setVisible(final boolean p0);
}
