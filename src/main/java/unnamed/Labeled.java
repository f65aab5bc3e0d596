/*
 * Contract requiring implementers to return a single string from getLabel.
 */
package unnamed;

public interface Labeled {
    String getLabel();
}
