package unnamed;

/**
 * Declaration order fixes each constant's ordinal.
 */
public enum ConflictPolicy {
    REPLACE,
    KEEP,
    APPEND,
    APPEND_OR_REPLACE
}
