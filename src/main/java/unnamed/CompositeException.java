package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Several errors raised together; the first is the cause, the others are suppressed.
 */
public class CompositeException extends RuntimeException {
    public final List<Throwable> exceptions;

    public CompositeException(Throwable... errors) {
        this(Arrays.asList(errors));
    }

    public CompositeException(List<Throwable> errors) {
        super(errors.size() + " exceptions occurred.", errors.isEmpty() ? null : errors.get(0));
        this.exceptions = new ArrayList<>(errors);
        for (int i = 1; i < errors.size(); i++) addSuppressed(errors.get(i));
    }
}
