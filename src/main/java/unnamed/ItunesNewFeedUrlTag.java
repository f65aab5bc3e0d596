/*
 * Shared singleton tag for the itunes:new-feed-url element, with null as the second ItunesTag
 * argument.
 */
package unnamed;

public final class ItunesNewFeedUrlTag extends ItunesTag {
   public static final ItunesNewFeedUrlTag INSTANCE;

   static {
      INSTANCE = new ItunesNewFeedUrlTag();
   }

   public ItunesNewFeedUrlTag() {
      super("itunes:new-feed-url", null);
   }
}
