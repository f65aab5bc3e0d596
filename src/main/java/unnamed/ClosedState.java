/*
 * Three-way choice of any, no or yes, parsed from text.
 */
package unnamed;

public enum ClosedState {

    ANY,
    NO,
    YES;

    private ClosedState() {
    }

    /**
     * Returns a new array on each call.
     */
    public static ClosedState[] allValues() {
        return new ClosedState[]{ANY, NO, YES};
    }

    /**
     * Matching is exact and lowercase: "Yes" or null throws IllegalArgumentException.
     */
    public static ClosedState parse(String name) {
        if ("any".equals(name)) {
            return ANY;
        }
        if ("no".equals(name)) {
            return NO;
        }
        if ("yes".equals(name)) {
            return YES;
        }
        throw new IllegalArgumentException("Invalid value for Closed: " + name);
    }
}
