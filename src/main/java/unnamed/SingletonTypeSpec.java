/*
 * Single shared type spec whose getType always reports ValueType.class.
 */
package unnamed;

public class SingletonTypeSpec extends BaseTypeSpec implements TypeProvider{
  public static final SingletonTypeSpec INSTANCE = new SingletonTypeSpec();

  @Override
  public Class getType() {
    return ValueType.class;
  }
}
