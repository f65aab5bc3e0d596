package unnamed;

/**
 * An int that listeners created together share: one writes it, the others read it.
 */
public class IntHolder {
    public int value;
}
