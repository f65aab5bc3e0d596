/*
 * Mutable holder for a single on/off flag, which is false until set.
 */
package unnamed;

public class Toggle {
    public boolean enabled;
}
