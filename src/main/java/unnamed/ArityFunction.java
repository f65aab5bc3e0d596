/*
 * Base for Kotlin coroutine lambdas that carry a fixed arity. The constructor hands the completion
 * to ContinuationImpl and stores the arity, which getArity reports for FunctionBase and toString
 * uses to decide between Reflection rendering and the base string.
 */
package unnamed;
import kotlin.jvm.internal.FunctionBase;
import kotlin.jvm.internal.Intrinsics;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import kotlin.jvm.internal.Reflection;

public abstract class ArityFunction extends ContinuationImpl implements FunctionBase
{
	/**
	 * Set once in the constructor and never changed.
	 */
	public final int arity;

	@Override
	public int getArity() {
		return this.arity;
	}

	@Override
	public String toString() {
		// Without a completion the lambda is rendered through Reflection. Otherwise the base
		// toString applies.
		if (this.getCompletion() == null) {
			String rendered = Reflection.renderLambdaToString(this);
			Intrinsics.checkNotNullExpressionValue(rendered, "renderLambdaToString(this)");
			return rendered;
		} else {
			return super.toString();
		}
	}

	public ArityFunction(int arity, Continuation completion) {
		super(completion);
		this.arity = arity;
	}
}
