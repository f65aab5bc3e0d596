package unnamed;
import kotlin.jvm.internal.Intrinsics;

import java.nio.charset.Charset;
import kotlin.text.Charsets;

/**
 * Both directions use Charsets.UTF_8, so encodeString output decodes back with decodeBytes.
 * A null argument fails the precondition first.
 */
public abstract class StringBytesKt {

    public static final byte[] encodeString(String $this$encodeString) {
        Intrinsics.checkParameterIsNotNull($this$encodeString, "<this>");
        byte[] bytes = (($this$encodeString)).getBytes(Charsets.UTF_8);
        Intrinsics.checkExpressionValueIsNotNull(bytes, "(this as java.lang.String).getBytes(charset)");
        return bytes;
    }

    public static final String decodeBytes(byte[] $this$decodeBytes) {
        Intrinsics.checkParameterIsNotNull($this$decodeBytes, "<this>");
        Charset charset = Charsets.UTF_8;
        return new String($this$decodeBytes, charset);
    }
}
