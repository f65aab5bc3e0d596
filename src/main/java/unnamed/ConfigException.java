/*
 * Checked exception that carries only a message describing a configuration problem.
 */
package unnamed;

public class ConfigException extends Exception {
	public ConfigException(String message) {
		super(message);
	}
}
