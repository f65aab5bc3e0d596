package unnamed;

public abstract class AbstractDispatcher extends ContextElementBase {
    /**
     * Key2 holds no fields, so this single instance serves as the key.
     */
    public static final Key2 Companion = new Key2(null);

    protected AbstractDispatcher() {
        super(null);
    }

    public static final class Key2 implements op1.c {
        public Key2(ConstructorMarker4 constructorMarker4) {
            this();
        }

        public Key2() {
        }
    }
}
