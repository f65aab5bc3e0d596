/*
 * Single-method callback that is handed one SearchResult record when a result is clicked.
 */
package unnamed;

public interface SearchResultListener {
    void onSearchResultClicked(SearchResult record);
}
