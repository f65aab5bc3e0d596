/*
 * Enumerates count categories, each with a fixed long code from 0 to 4 that getCode returns.
 */
package unnamed;

public enum CountKind {
   DEX_FILES(0L),
   EXTRA_DESCRIPTORS(1L),
   CLASSES(2L),
   METHODS(3L),
   AGGREGATION_COUNT(4L);

   public final long code;

   private CountKind(long code) {
      this.code = code;
   }

   public long getCode() {
      return this.code;
   }
}
