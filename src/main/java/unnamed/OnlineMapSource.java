package unnamed;

import java.util.ArrayList;

/**
 * A map whose tiles come from a tile server (XYZ/TMS, WMS, WMTS): the map levels of MapSource plus
 * how tiles are requested (URL source, headers, URL parameters, credentials) and what may be done
 * with them (cache, bulk download, daily limit, worker threads).
 */
public class OnlineMapSource extends MapSource {

    /** While set, online maps are not downloaded: tiles come from the cache only. */
    public static volatile boolean offlineMode;

    public TileUrls.UrlSource urlSource;
    /** HttpHeader entries sent with every tile request. */
    public ArrayList headers;
    /** HttpHeader entries added to every tile URL as query parameters. */
    public ArrayList urlParams;
    /** {user, password} for servers that need them, or null. */
    public String[] credentials;
    public boolean cacheable = true;
    public boolean downloadable;
    /** False for a preview layer that is not kept. */
    public boolean persistent = true;
    public int maxThreads;
    /** Most tiles that may be bulk-downloaded per day; 0 for no limit. */
    public int maxTilesPerDay;
    /** For a map made of several: whether every online layer is locked, and every layer online. */
    public boolean locked = true;
    public boolean allOnline = true;

    public OnlineMapSource() {
    }

    public static boolean isOfflineMode() {
        return offlineMode;
    }

    public static void setOfflineMode(boolean offline) {
        offlineMode = offline;
    }

    /** A single online map is locked while offline mode is on. */
    public boolean isLocked() {
        return offlineMode;
    }

    public void setAllLocked(boolean locked) {
        this.locked = locked;
    }

    public void setAllOnline(boolean allOnline) {
        this.allOnline = allOnline;
    }

    public TileUrls.UrlSource getUrlSource() {
        return urlSource;
    }

    public void setUrlSource(TileUrls.UrlSource urlSource) {
        this.urlSource = urlSource;
    }

    public ArrayList getRequestHeaders() {
        return headers;
    }

    public void setHeaders(ArrayList headers) {
        this.headers = headers;
    }

    public ArrayList getRequestOptions() {
        return urlParams;
    }

    public void setUrlParams(ArrayList urlParams) {
        this.urlParams = urlParams;
    }

    public String[] getCredentials() {
        return credentials;
    }

    public void setCredentials(String[] credentials) {
        this.credentials = credentials;
    }

    public void setCacheable(boolean cacheable) {
        this.cacheable = cacheable;
    }

    public boolean isDownloadable() {
        return downloadable;
    }

    public void setDownloadable(boolean downloadable) {
        this.downloadable = downloadable;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    public int getMaxThreads() {
        return maxThreads;
    }

    public void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    public int getMaxTiles() {
        return maxTilesPerDay;
    }

    public void setMaxTilesPerDay(int maxTilesPerDay) {
        this.maxTilesPerDay = maxTilesPerDay;
    }

    @Override
    public MapSource copy() {
        final OnlineMapSource result = new OnlineMapSource();
        copyFieldsTo(result);
        return result;
    }

    @Override
    public void copyFieldsTo(final MapSource copy) {
        super.copyFieldsTo(copy);
        if (copy instanceof OnlineMapSource) {
            final OnlineMapSource online = (OnlineMapSource) copy;
            online.urlSource = urlSource;
            online.headers = headers;
            online.urlParams = urlParams;
            online.credentials = credentials;
            online.cacheable = cacheable;
            online.downloadable = downloadable;
            online.persistent = persistent;
            online.maxThreads = maxThreads;
            online.maxTilesPerDay = maxTilesPerDay;
        }
    }
}
