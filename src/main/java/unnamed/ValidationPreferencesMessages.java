/*
 * Builds a hint string once, at class load, naming ShapefileReader's fully qualified class name.
 */
package unnamed;

public abstract class ValidationPreferencesMessages {
    public static final String validationHint;

    static {
        String name = ShapefileReader.class.getName();
        validationHint = "You can change the validation preferences using the additional constructor of the " + name + " class.";
    }
}
