/*
 * A BaseItem that carries one public, mutable label, set by its constructor.
 */
package unnamed;

public class TitledItem extends BaseItem {

    public String label;

    public TitledItem(String label) { this.label = label; }
}
