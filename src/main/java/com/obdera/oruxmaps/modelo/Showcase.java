/*
 * Plain data record describing one promotional page: which web address to open, when and on which
 * SDK and app versions it may show, and how often it may repeat.
 */
package com.obdera.oruxmaps.modelo;

import java.util.Date;
import java.util.List;

public class Showcase {
    public int maxShows;
    public int startDelayInDays;
    public int repeatDelayInDays;
    public int fromSDK;
    /**
     * The upper bounds default to Integer.MAX_VALUE, so a record that gives no upper limit accepts
     * any newer SDK or app version.
     */
    public int toSDK = Integer.MAX_VALUE;
    public int fromAppVersion;
    public int toAppVersion = Integer.MAX_VALUE;
    public Date fromDate;
    public Date toDate;
    public boolean repeat;
    public String url;
    public String title;
    public double version;
    public String id;
    public Date releaseDate;
    public List<Url> urls;
}
