/*
 * Holds one feed article as plain public values that a parser fills in and readers get through the
 * getters; every field starts null except categories, which starts empty.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * One article of a news feed (an RSS item).
 */
public class FeedItem {
    public String title;
    public String link;
    public String guid;
    public String description;
    public String pubDate;
    public String imageUrl;
    public final List<String> categories = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public String getGuid() {
        return guid;
    }

    public String getDescription() {
        return description;
    }

    public String getPubDate() {
        return pubDate;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    /**
     * Raw List type; the live list is returned, so a caller's changes show in the item.
     */
    public List getCategories() {
        return categories;
    }
}
