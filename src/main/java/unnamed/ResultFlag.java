/*
 * Each of the two flags owns one bit, and fromMask turns a bit mask into the set of flags it
 * carries.
 */
package unnamed;

import java.util.EnumSet;

public enum ResultFlag {
   UNRECOGNIZED_FLAG_PRESENT(1L),
   WAS_BUFFERED(2L);

   public final long bit;

   private ResultFlag(long bit) {
      this.bit = bit;
   }

   public long getBit() {
      return this.bit;
   }

   /**
    * Builds a new array on each call, so callers may modify the result freely.
    */
   public static ResultFlag[] allValues() {
      return new ResultFlag[]{UNRECOGNIZED_FLAG_PRESENT, WAS_BUFFERED};
   }

   // Bits that match no flag are reported as UNRECOGNIZED_FLAG_PRESENT
   public static EnumSet fromMask(long mask) {
      // A mask of 0 yields an empty set.
      EnumSet<ResultFlag> set = EnumSet.noneOf(ResultFlag.class);

      for (ResultFlag value : values()) {
         long bit = value.getBit();
         if ((bit & mask) == bit) {
            set.add(value);
            mask -= bit;
         }
      }

      if (mask != 0L) {
         set.add(UNRECOGNIZED_FLAG_PRESENT);
      }

      return set;
   }
}
