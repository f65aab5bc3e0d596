/*
 * Provides a shared ItemType built with the name "item" and a null second argument.
 */
package unnamed;

public final class ItemType extends ItunesTag {

  public ItemType() {
    super("item", null);
  }

  public static final ItemType ITEM = new ItemType();

}
