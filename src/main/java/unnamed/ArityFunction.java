package unnamed;

public abstract class ArityFunction extends BaseLambda implements ArityAware
{
	public final int arity;

	@Override
	public int getArity() {
		return this.arity;
	}

	@Override
	public String toString() {
		// Without a completion the lambda is rendered through ReflectionHelper. Otherwise the base
		// toString applies.
		if (this.getCompletion() == null) {
			String rendered = ReflectionHelper.renderLambda(this);
			Preconditions.checkNotNullExpressionValue(rendered, "renderLambdaToString(this)");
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
