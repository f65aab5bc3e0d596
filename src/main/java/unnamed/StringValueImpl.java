/*
 * Holds an immutable, non-null string as an attribute value. Equality and hashing depend only on
 * that string, and equals accepts any AttributeValue.StringValue, not just this class.
 */
package unnamed;

public final class StringValueImpl extends AttributeValue.StringValue {

  public final String stringValue;

  public StringValueImpl(String stringValue) {
    if (stringValue == null) {
      throw new NullPointerException("Null stringValue");
    }
    this.stringValue = stringValue;
  }

  @Override
  public String getStringValue() {
    return stringValue;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (o instanceof AttributeValue.StringValue) {
      AttributeValue.StringValue that = (AttributeValue.StringValue) o;
      // Compares through getStringValue, so another StringValue subclass with the same text is
      // equal.
      return (this.stringValue.equals(that.getStringValue()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // For example, the string's hash h gives 1000003 ^ h.
    int h = 1;
    h *= 1000003;
    h ^= stringValue.hashCode();
    return h;
  }

  @Override
  public String toString() {
    return "AttributeValueString{stringValue=" + stringValue + "}";
  }
}
