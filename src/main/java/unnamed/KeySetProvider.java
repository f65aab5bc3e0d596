package unnamed;

import java.util.Set;

/**
 * A provider used to get a set of keys.
 */
public interface KeySetProvider
{
	/**
	 * Returns the keys this provider offers, as a raw Set.
	 */
	Set getKeys();
}
