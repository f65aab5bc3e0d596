/*
 * Finds points of interest near a coordinate and returns them as waypoints ordered by distance.
 * searchAsync wraps runSearch in a deferred task so the query runs off the main thread, and
 * delivery happens on the main scheduler. runSearch opens a parser handle for the given text and
 * queries it with the click-point list. It then builds one SearchResult per distinct item, closes
 * the handle in a finally block and only then reports success or error. buildDescription fills
 * each waypoint's description and, as a side effect, its icon path and icon scale.
 */
package unnamed;

import com.obdera.oruxmaps.Aplicacion;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public abstract class PoiSearchHelper {

    /**
     * Runs the search inside a DeferredTask on the I/O threads, and the list or the error ends at callback
     * or errorHandler. runSearch takes radius before maxResults, which is the opposite order to
     * this signature.
     */
    public static Disposable searchAsync(final String text, final String clickpoint, final int maxResults, final double latitude, final double longitude, final int radius, final ValueConsumer callback, final ValueConsumer errorHandler) {
        return DeferredTask.create(callbackPromise -> runSearch(text, clickpoint, latitude, longitude, radius, maxResults, callbackPromise)).subscribeOn(Providers.getView()).observeOn(AndroidSchedulers.getMainScheduler()).subscribe(callback, errorHandler);
    }

    /**
     * Queries the parser, drops null and repeated items, sorts by distance and keeps at most
     * maxResults. If the callback is cancelled after opening, it returns without reporting anything,
     * and the handle is still closed.
     */
    public static void runSearch(final String text, final String clickpoint, final double latitude, final double longitude, final int radiusKm, final int maxResults, final ResultEmitter callback) {
        ParserCache.ParserHandle parserHandle = null;
        List<SearchResult> results = null;
        // failure reaches onError only when results is null after the try block. That happens only
        // through the catch, which replaces failure with a wrapper of the real throwable.
        RuntimeException failure = new RuntimeException("");
        try {
            parserHandle = ParserCache.ParserSelector.get2(text, true);
            if (callback.isCancelled()) {
                return;
            }
            final List<String> list = StringUtils2.toList(clickpoint);
            // The same coordinate is passed both as the search centre and as the second point
            // argument. maxResults is passed to the query here and is applied again after sorting.
            final Collection<ParserCache.ItemWrapper> queryResult = parserHandle.queryWithBounds(new LatLonPoint(latitude, longitude), radiusKm, null, list, new LatLonPoint(latitude, longitude), maxResults, true, false);
            // Presized to the raw result count, which includes any null and duplicate entries that
            // are dropped below.
            results = new ArrayList<>(queryResult.size());
            final CompositeElevationProvider elevationProvider = CompositeElevationProvider.getDefault();
            for (ParserCache.ItemWrapper current : queryResult) {
                if (current == null) {
                    continue;
                }
                // skip items equal to one that comes earlier in the result
                boolean isDuplicate = false;
                // The scan stops at the current item by identity, so it is only compared with
                // earlier entries and the first of several equal items is kept. Example: with [A,
                // B, A2] where A2 equals A, A and B are kept, and A2 meets A before reaching
                // itself and is skipped. The cost grows with the square of the result size.
                for (ParserCache.ItemWrapper itemWrapper : queryResult) {
                    if (itemWrapper == current) {
                        break;
                    }
                    if (itemWrapper != null && current.equals(itemWrapper)) {
                        isDuplicate = true;
                        break;
                    }
                }
                if (isDuplicate) {
                    continue;
                }
                final SearchResult result = new SearchResult();
                // getY is passed before getX here, while the elevation lookup and the distance
                // call below take getX first. The name comes from the attribute keyed by the
                // current locale's language.
                final GeoPhoto DOI = new GeoPhoto(null, 0, 0, current.getY(), current.getX(), elevationProvider.getElevation(current.getX(), current.getY()), new Date(), 0, current.getAttribute(Aplicacion.locale.getLanguage()), "");
                result.point = DOI;
                DOI.setDescription(buildDescription(DOI, current));
                try {
                    // If the distance call throws, distance keeps its default of 0.0, so that item
                    // sorts to the front.
                    result.distance = GeoMath.haversineDistance(latitude, longitude, current.getX(), current.getY());
                }
                catch (Exception ex) {}
                results.add(result);
            }
            // Sorting happens before truncation, so the nearest maxResults items are the ones
            // kept.
            Collections.sort(results, PoiSearchHelper::compareDistance);
            if (results.size() > maxResults) {
                // subList is a view of the sorted list. Only each result's point is copied out
                // below.
                results = results.subList(0, maxResults);
            }
        }
        catch (Throwable t) {
            // Any Throwable, including Errors, clears the results and turns into an onError call.
            t.printStackTrace();
            results = null;
            failure = new RuntimeException(t);
        }
        finally {
            if (parserHandle != null) {
                parserHandle.close();
            }
        }
        if (results != null) {
            // Reporting happens after the handle has been closed.
            final List<Waypoint> resultList = new ArrayList<>(results.size());
            for (final SearchResult result2 : results) {
                resultList.add(result2.point);
            }
            callback.onSuccess(resultList);
        }
        else {
            callback.onError(failure);
        }
    }

    /**
     * Sorts the name pairs by key and appends each one as a contact line. The icon path is taken
     * from the first pair for which MapIcons returns a non-null URL, and only if the photo had no
     * path yet. Finding an icon also sets the scale to 0.5. A null item or null names list gives
     * an empty string.
     */
    public static String buildDescription(final GeoPhoto geoPhoto, final ParserCache.ItemWrapper itemWrapper) {
        if (itemWrapper == null || itemWrapper.getNames() == null) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        final List list = (List)itemWrapper.getNames().stream().sorted(PoiSearchHelper::compareByKey).collect(Collectors.toList());
        for (final KeyValuePair obj : (List<KeyValuePair>) list) {
            if (geoPhoto.imagePath == null && (geoPhoto.imagePath = MapIcons.iconUrl(obj.key, obj.value)) != null) {
                geoPhoto.iconScale = 0.5f;
            }
            HtmlInfoWriter.appendContactLine(sb, obj.key, obj.value);
        }
        return sb.toString();
    }

    /**
     * Orders by distance. Equal distances give 0, and the stable sort keeps them in input
     * order.
     */
    public static int compareDistance(final SearchResult searchResult, final SearchResult searchResult2) {
        return Double.compare(searchResult.distance, searchResult2.distance);
    }

    /**
     * Uses String.compareTo on the keys, so the order is case-sensitive and lexicographic.
     */
    public static int compareByKey(final KeyValuePair keyValuePair, final KeyValuePair keyValuePair2) {
        return keyValuePair.key.compareTo(keyValuePair2.key);
    }

    /**
     * Holds a waypoint together with its distance so the results can be sorted. Only the waypoints
     * leave runSearch.
     */
    public static class SearchResult
    {
        public Waypoint point;
        public double distance;
    }
}
