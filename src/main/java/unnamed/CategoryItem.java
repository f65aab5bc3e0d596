/*
 * Shared singleton tag named category, built with a null second argument.
 */
package unnamed;

public final class CategoryItem extends ItunesTag {
    public static final CategoryItem instance = new CategoryItem();

    public CategoryItem() {
        super("category", null);
    }
}
