package unnamed;

public abstract class StatusChecks {
   /**
    * Either state equal to 1 makes the rule active. No other value does.
    */
   public static boolean isActive(BaseRule rule) {
      return rule.secondaryState == 1 || rule.primaryState == 1;
   }

}
