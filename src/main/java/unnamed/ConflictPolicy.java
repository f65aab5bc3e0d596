/*
 * Four plain constants; the enum carries no fields or behaviour.
 */
package unnamed;

public enum ConflictPolicy {

	REPLACE,
	KEEP,
	APPEND,
	APPEND_OR_REPLACE;

	ConflictPolicy() {
	}
}
