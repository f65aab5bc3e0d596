package unnamed;

/**
 * Whether the authorization page may skip the consent step (AUTO) or must show it (FORCE).
 */
public enum LoginMode {
    AUTO, FORCE
}
