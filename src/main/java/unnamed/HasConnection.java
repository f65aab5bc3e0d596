package unnamed;

/**
 * Gives access to the implementing object's op1 connection.
 */
public interface HasConnection {

	op1 getConnection();

}
