/*
 * Immutable wrapper whose toString renders "abc" as "<abc>".
 */
package unnamed;

public final class BracketedString {

	public final String value;
	public BracketedString(String v) { this.value = v; }

	@Override
	public String toString() { return "<" + value + ">"; }

}
