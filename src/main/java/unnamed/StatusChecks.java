package unnamed;

public abstract class StatusChecks {
   /**
    * A grid with one column or one row (a vector) is active. No other shape is.
    */
   public static boolean isActive(BaseRule rule) {
      return rule.height == 1 || rule.width == 1;
   }

}
