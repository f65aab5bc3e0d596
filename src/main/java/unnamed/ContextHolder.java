/*
 * Defines an abstract lookup from a key to a value, plus a public insertion-ordered map.
 * EmptyContext is a shared singleton whose lookup rejects a null key and otherwise always returns
 * null.
 */
package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class ContextHolder {

    public final Map elements = new LinkedHashMap();

    public abstract Object get4(Key2 key);
    public final Map getElements() {
        return elements;
    }

    public interface Key2 {}

    public static final class EmptyContext extends ContextHolder{
        public static final EmptyContext INSTANCE = new EmptyContext();
        @Override
        public Object get4(Key2 key) {
            java.util.Objects.requireNonNull(key, "key");
            return null;
        }
    }


}
