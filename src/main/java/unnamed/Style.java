package unnamed;

/**
 * The look an Option's label is shown with.
 */
public class Style {
}
