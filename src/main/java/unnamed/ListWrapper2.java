/*
 * Keeps a list together with the value Centroids.of computed for it once in the constructor, which
 * provide then returns.
 */
package unnamed;

import java.util.List;

public class ListWrapper2 implements HasGeometry {
   public final List items;
   public final DistanceMetric wrapped;

   public ListWrapper2(List items) {
      this.items = items;
      this.wrapped = Centroids.of(items);
   }

   public List getItems() {
      return this.items;
   }

   @Override
   public ItemHolder provide() {
      return this.wrapped;
   }
}
