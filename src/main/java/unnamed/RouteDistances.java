/*
 * Ranks items that have a geometry against a metric by how much area the item gains when united
 * with the metric. byDistance orders items by that gain first and breaks ties with the union's
 * total area.
 */
package unnamed;

import java.util.Comparator;

public abstract class RouteDistances
{
    public static double relativeDistance(DistanceMetric metric, HasGeometry backendPath) {
        return deltaDistance(metric, backendPath);
    }

    public static double absoluteDistance(DistanceMetric metric, HasGeometry backendPath) {
        return rawDistance(metric, backendPath);
    }

    public static double rawDistance(DistanceMetric metric, HasGeometry backendPath)  {
        return backendPath.provide().getItem().union(metric).area();
    }

    public static double deltaDistance(DistanceMetric metric, HasGeometry backendPath)
    {
        // The gain is the union area minus the item's own area; for example, an item of area 10
        // whose union has area 14 scores 4.
        return backendPath.provide().getItem().union(metric).area() - backendPath.provide().getItem().area();
    }


    public static Comparator byDistance(final DistanceMetric metric)
    {
        // A raw Comparator whose Object overload casts, so any element that is not a HasGeometry
        // throws ClassCastException.
        return new Comparator() {
            public int compare(HasGeometry o1, HasGeometry o2)
            {
                int relDist = Double.compare(RouteDistances.relativeDistance(metric, o1), RouteDistances.relativeDistance(metric, o2));
                return relDist != 0 ? relDist : Double.compare(RouteDistances.absoluteDistance(metric, o1), RouteDistances.absoluteDistance(metric, o2));
            }

            @Override
            public int compare(Object o1, Object o2)
            {
                return compare((HasGeometry) o1, (HasGeometry) o2);
            }
        };
    }

}
