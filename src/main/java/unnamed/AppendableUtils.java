/*
 * Writes one item of any type to an Appendable. A non-null transform supplies the text; otherwise
 * the item's runtime type picks the append overload, and String.valueOf handles any other type.
 */
package unnamed;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function1;

import java.io.IOException;

/**
 * Appends an item to an appendable, using the transform when one is given.
 */
public abstract class AppendableUtils {

     public static void appendTo(Appendable $this$appendTo, Object item, Function1 transform)
             throws IOException {
        Intrinsics.checkNotNullParameter($this$appendTo, "<this>");
        if (transform != null) {
            $this$appendTo.append((CharSequence) transform.invoke(item));
        } else if (item == null ? true : item instanceof CharSequence) {
            $this$appendTo.append((CharSequence) item);
        } else if(item instanceof Character) {
            $this$appendTo.append(((Character) item).charValue());
        } else {
            $this$appendTo.append(String.valueOf(item));
        }
    }

}
