package unnamed;

/**
 * Mutable holder whose public field may be replaced at any time.
 */
public class ValueHolder2 {
    public Value2 value;

    public ValueHolder2(Value2 value) {
        this.value = value;
    }
}
