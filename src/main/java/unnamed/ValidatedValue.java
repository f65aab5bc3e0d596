/*
 * Holds a non-null value for androidx window SpecificationComputer checks: compute returns it
 * unchanged, and require keeps this object while the condition holds, otherwise passing value,
 * tag, message, logger and mode to a ValidationFailure. The constructor rejects null arguments
 * through Intrinsics.
 */
package unnamed;

import androidx.window.core.SpecificationComputer;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ValidatedValue extends SpecificationComputer {

    public final Object value;
    public final String tag;
    public final SpecificationComputer.VerificationMode verificationMode;
    public final PairListener logger;

    public ValidatedValue(Object value, String tag, SpecificationComputer.VerificationMode verificationMode, PairListener logger) {
        Intrinsics.checkNotNullParameter(value, "value");
        Intrinsics.checkNotNullParameter(tag, "tag");
        Intrinsics.checkNotNullParameter(verificationMode, "verificationMode");
        Intrinsics.checkNotNullParameter(logger, "logger");
        this.value = value;
        this.tag = tag;
        this.verificationMode = verificationMode;
        this.logger = logger;
    }

    @Override
    public Object compute() {
        return value;
    }

    @Override
    public SpecificationComputer require(String message, Function1 condition) {
        Intrinsics.checkNotNullParameter(message, "message");
        Intrinsics.checkNotNullParameter(condition, "condition");
        // The condition's result is cast to Boolean; a passing check returns this, so further
        // require calls apply to the same value.
        return ((Boolean)condition.invoke(value)) ? this : new ValidationFailure(value, tag, message, logger, verificationMode);
    }
}
