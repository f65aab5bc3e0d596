/*
 * Abstract subclass of MapsHelperBase that declares no members of its own.
 */
package unnamed;

public abstract class BaseMapsDbHelper extends MapsHelperBase {


}
