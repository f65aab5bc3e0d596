package unnamed;

/**
 * Single abstract method, so a lambda can supply it.
 */
public interface Provider3 {
	ItemHolder provide();
}
