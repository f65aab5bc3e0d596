package unnamed;

/**
 * Given a DataSource2 and the ers flag, returns a Coder.
 */
public interface ResultResolver
{
	Coder resolve(DataSource2 ds, boolean ers);

}
