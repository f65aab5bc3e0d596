/*
 * Holds a single int id as a blank final set in the static block, so it is not a compile-time
 * constant.
 */
package unnamed;

public abstract class StartupResourceIds {

  public static final int androidx_startup;

  static {
      androidx_startup = 2131886255;
  }
}
