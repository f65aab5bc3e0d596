package unnamed;

/**
 * Declared from most to least urgent, so the ordinal rises as priority falls.
 */
public enum Priority {
    IMMEDIATE,
    HIGH,
    NORMAL,
    LOW
}
