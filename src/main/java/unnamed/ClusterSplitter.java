/*
 * Splits a list of geometry providers into two groups. build seeds each group with the pair whose
 * union has the largest area, then calls assign until no item is left. Each assign call moves one
 * unassigned item into a group. The chosen item is the one whose union with a group's centroid has
 * the smallest area, subject to a size rule tied to half the input size. The group lists are
 * shared by build and assign and are mutated in place.
 */
package unnamed;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Splits a cluster into two groups, seeded with its two farthest providers.
 * Postcondition:       |first group| + |second group| == |cluster|
 */
public final class ClusterSplitter implements EntryBuilder {


   /**
    * Finds the provider in the list that is closest to the specified centroid.
    * NOTE: Assumes that the input provider list is non-empty.
    */
   public static HasGeometry findClosest(List entries, List group,
                                       DistanceMetric centroid) {
      Optional<HasGeometry> pMin = Optional.empty();
      Optional<Double> dMin = Optional.empty();
      for (HasGeometry provider : (List<HasGeometry>) entries) {
         // The distance is the area of the centroid's union with the item's geometry, so a smaller
         // value means the item enlarges the group less. Because the comparison is strict, the
         // first of several equal items wins.
         double distance = centroid.union(provider.provide().getItem()).area();
         if (!dMin.isPresent() || distance < dMin.get()) {
            dMin = Optional.of(distance);
            pMin = Optional.of(provider);
         }
      }
      // An empty list leaves pMin empty, and get then throws NoSuchElementException.
      return pMin.get();
   }

   public static SeedPair findFarthestPair(List providers) {
      Optional<HasGeometry> a = Optional.empty();
      Optional<HasGeometry> b = Optional.empty();
      Optional<Double> distance = Optional.empty();

      // Every pair with i less than j is compared, which costs quadratic time. The first pair with
      // the strictly largest union area is kept.
      for (int i = 0; i < providers.size(); ++i) {
         for (int j = i + 1; j < providers.size(); ++j) {
            HasGeometry x = (HasGeometry) providers.get(i);
            HasGeometry y = (HasGeometry) providers.get(j);
            double d = x.provide().getItem().union(y.provide().getItem()).area();

            if (!distance.isPresent() || d > distance.get()) {
               a = Optional.of(x);
               b = Optional.of(y);
               distance = Optional.of(d);
            }
         }
      }

      // No farthest pair? Just return two entries
      if (!a.isPresent()) {
         return new SeedPair(providers.get(0), providers.get(1));
      }

      return new SeedPair(a.get(), b.get());
   }

   @Override
   public TrackPair build(List providers, int capacity) {
      // Two seeds are needed, so fewer than two providers fail with IllegalArgumentException.
      Preconditions.checkArgument(providers.size() >= 2);
      SeedPair seedPair = findFarthestPair(providers);
      List first = ArrayLists.newArrayList(new HasGeometry[]{(HasGeometry) seedPair.first()});
      List second = ArrayLists.newArrayList(new HasGeometry[]{(HasGeometry) seedPair.second()});
      // The copy leaves the caller's list untouched. remove takes out the first element equal to
      // each seed.
      List unassigned = new ArrayList(providers);
      unassigned.remove(seedPair.first());
      unassigned.remove(seedPair.second());
      // The target is half the input rounded down, for example 3 for 7 providers.
      int target = providers.size() / 2;
      // Each assign call removes exactly one item, so the loop runs size minus 2 times.
      while (unassigned.size() > 0) {
         assign(first, second, unassigned, target);
      }
      return new TrackPair(first, second);
   }

   /**
    * Selects a single provider from the unassigned list and adds it
    * either to provider1 or provider2
    */
   public final void assign(List provider1, List provider2,
                            List unassigned, int target) {
      // Both centroids are recomputed on every call because the groups grow between calls.
      DistanceMetric m1 = Centroids.of(provider1);
      DistanceMetric m2 = Centroids.of(provider2);
      HasGeometry pick1 = findClosest(unassigned, provider1, m1);
      HasGeometry pick2 = findClosest(unassigned, provider2, m2);
      double d1 = pick1.provide().getItem().union(m1).area();
      double d2 = pick2.provide().getItem().union(m2).area();
      // On a tie the first group is preferred.
      boolean pickFirst = d1 <= d2;
      // The first group takes its pick only if the second group can still reach target without
      // this item, or if the first group needs every remaining item to reach target. For example,
      // with target 3, the second group at 1 and 2 items unassigned, a first-group preference
      // gives 1 + 2 - 1 = 2, which is below 3, so the item goes to the second group.
      if ((pickFirst &&
              provider2.size() + unassigned.size() - 1 >= target) || (!pickFirst &&
              provider1.size() + unassigned.size() == target)) {
         provider1.add(pick1);
         unassigned.remove(pick1);
      } else {
         provider2.add(pick2);
         unassigned.remove(pick2);
      }
   }
}
