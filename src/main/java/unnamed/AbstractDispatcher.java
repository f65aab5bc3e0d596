/*
 * Abstract coroutine context element built with a null key; Companion holds a Key2 instance, whose
 * marker constructor only delegates to the no-argument one.
 */
package unnamed;

public abstract class AbstractDispatcher extends kotlin.coroutines.AbstractCoroutineContextElement {
    public static final Key2 Companion = new Key2(null);

    protected AbstractDispatcher() {
        super(null);
    }

    public static final class Key2 implements kotlin.coroutines.CoroutineContext.Key {
        public Key2(kotlin.jvm.internal.DefaultConstructorMarker constructorMarker4) {
            this();
        }

        public Key2() {
        }
    }
}
