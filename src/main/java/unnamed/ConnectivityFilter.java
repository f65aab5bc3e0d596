/*
 * Work constraint controller that applies to work requiring a CONNECTED network. It reports that
 * work as constrained while the tracked network state is unusable.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import androidx.work.NetworkType;
import androidx.work.impl.constraints.NetworkState;
import androidx.work.impl.constraints.controllers.ConstraintController;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

public class ConnectivityFilter extends ConstraintController {
    public ConnectivityFilter(Context context, TaskExecutor executorProvider) {
        super(new Trackers(context, executorProvider).getNetworkStateTracker());
    }

    @Override
    public boolean hasConstraint(WorkSpec spec) {
        return spec.constraints.getRequiredNetworkType() == NetworkType.CONNECTED;
    }

    @Override
    public boolean isConstrained(Object value) {
        return isEligible((NetworkState) value);
    }

    /**
     * Returns true when the work must wait. From Android O on, a connected but unvalidated network
     * also counts as unusable; older versions check only connectivity.
     */
    public boolean isEligible(NetworkState constraints) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return !constraints.isConnected() || !constraints.isValidated();
        } else {
            return !constraints.isConnected();
        }
    }
}
