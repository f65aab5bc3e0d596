package unnamed;

import java.util.Collection;

/** The categories a POI query keeps. */
public interface PoiCategoryFilter {
    /** Adds a category; its subcategories are kept with it. */
    void write(PoiCategory category);

    Collection<PoiCategory> getAcceptedCategories();
}
