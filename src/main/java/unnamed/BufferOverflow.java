/*
 * Declares three enum constants, SUSPEND, DROP_OLDEST and DROP_LATEST, with no fields.
 */
package unnamed;

public enum BufferOverflow {
    SUSPEND,
    DROP_OLDEST,
    DROP_LATEST
}
