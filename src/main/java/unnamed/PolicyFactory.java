package unnamed;

/**
 * Wraps every helper the delegate creates with the same retry policy.
 */
public final class PolicyFactory implements HttpLayer.OpenHelperFactory {
    public final HttpLayer.OpenHelperFactory factory;
    public final RetryPolicy policy;

    public PolicyFactory(HttpLayer.OpenHelperFactory factory, RetryPolicy policy) {
        this.factory = factory;
        this.policy = policy;
    }

    @Override
    public Response2 create(HttpLayer.OpenHelperConfiguration configuration) {
        return new Response2(this.factory.create(configuration), this.policy);
    }
}
