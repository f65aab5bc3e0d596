package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * A parsed news feed: the channel's date and its articles.
 */
public class FeedResponse {
    public String title;
    /**
     * The channel's last build date, or its publication date when there is none.
     */
    public String date;
    public final List<FeedItem> articles = new ArrayList<>();

    public String getDate() {
        return date;
    }

    public List getArticles() {
        return articles;
    }
}
