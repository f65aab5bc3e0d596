/*
 * Shared ItunesTag named "description", created with a null second argument.
 */
package unnamed;

public final class DescriptionOption extends ItunesTag {
  public static final DescriptionOption INSTANCE = new DescriptionOption();

  public DescriptionOption() {
    super("description", null);
  }
}
