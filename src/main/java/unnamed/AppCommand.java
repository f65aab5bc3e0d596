/*
 * Declares two constant commands, DEEP_LINK and SHUT_DOWN, with no behaviour attached.
 */
package unnamed;

public enum AppCommand {
    DEEP_LINK,
    SHUT_DOWN
}
