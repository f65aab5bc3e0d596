package unnamed;

/**
 * A theme's style for labels; tile loaders hand it on to their hooks.
 */
public class Completion {
}
