/*
 * Static factories wrap values as attribute values. ofString hands the string to StringValueImpl
 * and ofLong hands the number to AttributeValueLong, each after a null check. A null string fails
 * with NullPointerException; the boxed long from ofLong can never be null.
 */
package unnamed;

public abstract class AttributeValue {

  public static AttributeValue ofString(String value) {
    return StringValue.create(value);
  }

  public abstract static class StringValue extends AttributeValue {

    public static AttributeValue create(String stringValue) {
      return new StringValueImpl(java.util.Objects.requireNonNull(stringValue, "stringValue"));
    }

    public abstract String getStringValue();
  }

  public static AttributeValue ofLong(long value) {
    return LongValue.create(value);
  }

  public abstract static class LongValue extends AttributeValue {

    public static AttributeValue create(Long longValue) {
      return new AttributeValueLong(java.util.Objects.requireNonNull(longValue, "longValue"));
    }

    public abstract Long getLongValue();
  }
}
