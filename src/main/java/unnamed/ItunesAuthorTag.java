/*
 * Shared singleton tag for the itunes:author element, with null as the second ItunesTag argument.
 */
package unnamed;

public final class ItunesAuthorTag extends ItunesTag {
   public static final ItunesAuthorTag INSTANCE;

   static {
      INSTANCE = new ItunesAuthorTag();
   }

   public ItunesAuthorTag() {
      super("itunes:author", null);
   }
}
