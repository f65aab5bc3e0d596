/*
 * Immutable pair of a title and a description, for subclasses to extend.
 */
package unnamed;

public abstract class TitledDescription {

    public final String title;
    public final String description;

    public TitledDescription(final String title, final String description) {
        this.title = title;
        this.description = description;
    }


}
