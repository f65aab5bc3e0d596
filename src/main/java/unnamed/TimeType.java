/*
 * Shared ItunesTag for the "time" name, built with a null second argument.
 */
package unnamed;

public final class TimeType extends ItunesTag {
   public static final TimeType TIME = new TimeType();

   public TimeType() {
      super("time", null);
   }
}
