package unnamed;

import android.content.Context;
import android.os.Build;

public class ConnectivityFilter extends BaseController {
    public ConnectivityFilter(Context context, ExecutorProvider executorProvider) {
        super(TrackerRegistry.getInstance(context, executorProvider).getNetworkTracker());
    }

    /**
     * Only tasks that require a CONNECTED network type are handled by this filter.
     */
    @Override
    public boolean isConnected(TaskSpec spec) {
        return spec.constraints.getNetworkType() == NetworkRequirement.CONNECTED;
    }

    @Override
    public boolean matches(Object value) {
        return isEligible((NetworkStatus) value);
    }

    /**
     * Returns true when the network cannot be used. From API 26 on, a connection that is not
     * validated also counts.
     */
    public boolean isEligible(NetworkStatus constraints) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return !constraints.isConnected() || !constraints.isValidated();
        } else {
            return !constraints.isConnected();
        }
    }
}
