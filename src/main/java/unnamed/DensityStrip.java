/*
 * Draws a fixed-width text strip that summarises how dense the non-zero entries of an int array
 * are.
 */
package unnamed;

public abstract class DensityStrip {
   // Renders one character per column showing the share of non-zero values that fall into it
   public static String render(int[] values, int length, int width) {
      StringBuilder builder = new StringBuilder();
      // Eleven symbols: '.' for no non-zero values, '1' to '9' for rising shares, and 'X' for a
      // full bucket.
      char[] symbols = ".123456789X".toCharArray();
      // end is the last index already assigned to a bucket, so the first bucket starts at index 0.
      int end = -1;

      for (int column = 1; column <= width; ++column) {
         // Column c covers indices up to c*length/width - 1, computed in long to avoid overflow.
         // With length 3 and width 6, columns 2, 4 and 6 get one index each and columns 1, 3 and 5
         // are empty and skipped.
         int last = (int)((long)column * (long)length / (long)width) - 1;
         if (end + 1 <= last) {
            int filled = 0;
            int count = 0;
            int index = end;

            while (index + 1 <= last) {
               int next;
               if (values[index + 1] != 0) {
                  next = filled + 1;
               } else {
                  next = filled;
               }

               ++count;
               ++index;
               filled = next;
            }

            // Symbol index is filled*11/count, capped at 10. For 2 of 4 non-zero this gives 22/4 =
            // 5, so '5'. For 4 of 4 it gives 11, capped to 'X'.
            builder.append(symbols[Math.min(symbols.length - 1, filled * symbols.length / count)]);
            end = last;
         }
      }

      // Skipped empty columns leave the strip short, so it is padded with spaces up to width
      // characters.
      while (builder.length() < width) {
         builder.append(' ');
      }

      return builder.toString();
   }
}
