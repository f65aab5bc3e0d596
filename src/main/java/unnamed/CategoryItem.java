package unnamed;

public final class CategoryItem extends Type2 {
    /**
     * Shared instance; the public constructor still allows equal copies to be made.
     */
    public static final CategoryItem instance = new CategoryItem();

    public CategoryItem() {
        super("category", null);
    }
}
