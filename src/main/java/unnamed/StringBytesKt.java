package unnamed;

import java.nio.charset.Charset;

/**
 * Both directions use TextCharsets.DEFAULT, so encodeString output decodes back with decodeBytes.
 * A null argument fails the precondition first.
 */
public abstract class StringBytesKt {

    public static final byte[] encodeString(String $this$encodeString) {
        Preconditions.checkParameterNotNull($this$encodeString, "<this>");
        byte[] bytes = (($this$encodeString)).getBytes(TextCharsets.DEFAULT);
        Preconditions.checkExpressionNotNull(bytes, "(this as java.lang.String).getBytes(charset)");
        return bytes;
    }

    public static final String decodeBytes(byte[] $this$decodeBytes) {
        Preconditions.checkParameterNotNull($this$decodeBytes, "<this>");
        Charset charset = TextCharsets.DEFAULT;
        return new String($this$decodeBytes, charset);
    }
}
