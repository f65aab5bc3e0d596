package unnamed;

public final class ValidatedValue extends Validator {

    public final Object value;
    public final String tag;
    public final Validator.VerificationMode verificationMode;
    public final PairListener logger;

    public ValidatedValue(Object value, String tag, Validator.VerificationMode verificationMode, PairListener logger) {
        hi3.i(value, "value");
        hi3.i(tag, "tag");
        hi3.i(verificationMode, "verificationMode");
        hi3.i(logger, "logger");
        this.value = value;
        this.tag = tag;
        this.verificationMode = verificationMode;
        this.logger = logger;
    }

    @Override
    public Object getValue() {
        return value;
    }

    /**
     * Returns this when the condition holds for value. Otherwise returns a ValidationFailure
     * carrying the same value, tag, logger and mode plus the message. The condition must yield a
     * non-null Boolean, since the result is unboxed.
     */
    @Override
    public Validator require(String message, tx2 condition) {
        hi3.i(message, "message");
        hi3.i(condition, "condition");
        return ((Boolean)condition.invoke(value)) ? this : new ValidationFailure(value, tag, message, logger, verificationMode);
    }
}
