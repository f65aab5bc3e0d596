package unnamed;

public abstract class MathUtils4 {

   /**
    * Closed intervals: boxes that only touch at an edge count as intersecting.
    */
   public static boolean intersects(double xMin1, double yMin1, double xMax1, double yMax1, double xMin2, double yMin2, double xMax2, double yMax2) {
      return xMin1 <= xMax2 && xMin2 <= xMax1 && yMin1 <= yMax2 && yMin2 <= yMax1;
   }

   /**
    * NaN is not propagated the way Math.min does it: a NaN first argument makes min return the
    * second.
    */
   public static float min(float i, float y) {
      return i < y ? i : y;
   }

   public static float max(float i, float y) {
      return i < y ? y : i;
   }

   public static double min(double i, double y) {
      return i < y ? i : y;
   }

   public static double max(double i, double y) {
      return i < y ? y : i;
   }

}
