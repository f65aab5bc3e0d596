/*
 * Keeps work that requires a not-roaming network from running until the tracked network state is
 * both connected and not roaming.
 */
package unnamed;

import android.content.Context;

import androidx.work.Logger;
import androidx.work.NetworkType;
import androidx.work.impl.constraints.NetworkState;
import androidx.work.impl.constraints.controllers.ConstraintController;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.taskexecutor.TaskExecutor;

/**
 * Constraint controller for the not-roaming network requirement.
 */
public class NotRoamingConstraintController extends ConstraintController {

    public static final String TAG = Logger.tagWithPrefix("NetworkNotRoamingCtrlr");

    public NotRoamingConstraintController(Context context, TaskExecutor taskExecutor) {
        // Builds its own Trackers from the context and executor and observes only their network
        // state tracker.
        super(new Trackers(context, taskExecutor).getNetworkStateTracker());
    }

    @Override
    public boolean hasConstraint(WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.NOT_ROAMING;
    }

    @Override
    public boolean isConstrained(Object value) {
        return isConstrained((NetworkState) value);
    }

    public boolean isConstrained(NetworkState value) {
        // Constrained when disconnected or roaming; only a connected, non-roaming network lets the
        // work run.
        return !value.isConnected() || !value.isNotRoaming();
    }
}
