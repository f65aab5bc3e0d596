/*
 * Interface combining NamedSource and Describable, adding only a label accessor.
 */
package unnamed;

public interface LabelledItem extends NamedSource, Describable {
	
	String getLabel();
}
