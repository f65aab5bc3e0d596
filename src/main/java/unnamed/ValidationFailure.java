package unnamed;

import androidx.window.core.SpecificationComputer;
import androidx.window.core.WindowStrictModeException;

/**
 * A value that failed one requirement (see ValidatedValue): further requirements are not checked, and
 * compute reports the failure by the verification mode: STRICT throws WindowStrictModeException, LOG
 * passes tag and message to the logger and gives null, QUIET just gives null.
 */
public final class ValidationFailure extends SpecificationComputer {
    public final Object value;
    public final String tag;
    public final String message;
    public final PairListener logger;
    public final SpecificationComputer.VerificationMode verificationMode;

    public ValidationFailure(Object value, String tag, String message, PairListener logger, SpecificationComputer.VerificationMode verificationMode) {
        this.value = value;
        this.tag = tag;
        this.message = message;
        this.logger = logger;
        this.verificationMode = verificationMode;
    }

    @Override
    public SpecificationComputer require(String message, kotlin.jvm.functions.Function1 condition) {
        return this;
    }

    @Override
    public Object compute() {
        switch (verificationMode) {
            case STRICT:
                throw ValidationFailure.<RuntimeException>sneakyThrow(new WindowStrictModeException(createMessage(value, message)));
            case LOG:
                logger.onPair(tag, createMessage(value, message));
                return null;
            default:
                return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
