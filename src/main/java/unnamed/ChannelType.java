/*
 * Shared ItunesTag for the "channel" name, built with a null second argument.
 */
package unnamed;

public final class ChannelType extends ItunesTag {
   public static final ChannelType CHANNEL = new ChannelType();

   public ChannelType() {
      super("channel", null);
   }
}
