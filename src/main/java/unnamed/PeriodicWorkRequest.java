package unnamed;

import java.util.concurrent.TimeUnit;

// Class to create periodic work requests.
public final class PeriodicWorkRequest extends WorkRequest {

  /**
   * Creates a new {@link PeriodicWorkRequest} based on the parameters in the given {@link
   * PeriodicWorkRequestBuilder}.
   *
   * @param builder The {@link PeriodicWorkRequestBuilder} used to create the {@link
   *     PeriodicWorkRequest}
   */
  public PeriodicWorkRequest(PeriodicWorkRequestBuilder builder) {
    super(builder.mId, builder.mWorkSpec, builder.mTags);
  }

  /**
   * A builder for {@link PeriodicWorkRequest}s.
   */
  public static final class PeriodicWorkRequestBuilder extends
      WorkRequest.WorkRequestBuilder<PeriodicWorkRequestBuilder> {
    /**
     * Creates a {@link PeriodicWorkRequestBuilder}.
     *
     * @param workerClass The worker class to use for this request
     * @param interval The repeat interval for this {@link PeriodicWorkRequest}
     * @param timeUnit The {@link TimeUnit} for {@code interval}
     */
    public PeriodicWorkRequestBuilder(Class workerClass, long interval,
        TimeUnit timeUnit) {
      super(workerClass);
      // TimeUnit.toMillis saturates at Long.MAX_VALUE on overflow. 15 MINUTES becomes 900000 ms.
      mWorkSpec.setIntervalDuration(timeUnit.toMillis(interval));
    }

    @Override
    public PeriodicWorkRequestBuilder getThis() {
      return this;
    }

    @Override
    public PeriodicWorkRequest build() {
      // A backoff setting together with a device-idle constraint makes build throw
      // IllegalArgumentException instead of returning a request.
      if (mBackoffCriteriaSet && mWorkSpec.constraints.isDeviceIdle()) {
        throw new IllegalArgumentException("Cannot set backoff criteria on an idle mode job");
      }
      // Expedited work is rejected for every periodic request.
      if (mWorkSpec.expedited) {
        throw new IllegalArgumentException("PeriodicWorkRequests cannot be expedited");
      }
      return new PeriodicWorkRequest(this);
    }
  }
}
