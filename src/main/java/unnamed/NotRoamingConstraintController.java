package unnamed;

import android.content.Context;

/**
 * Constraint controller for the not-roaming network requirement.
 */
public class NotRoamingConstraintController extends BaseController {

    public static final String TAG = Logger3.create("NetworkNotRoamingCtrlr");

    public NotRoamingConstraintController(Context context, ExecutorProvider taskExecutor) {
        super(ConstraintTrackers.getInstance(context, taskExecutor).getNetworkTracker());
    }

    @Override
    public boolean meetsCriteria(WorkSpec workSpec) {
        return workSpec.constraints.getRequiredNetworkType() == NetworkType.NOT_ROAMING;
    }

    @Override
    public boolean matchesConstraint(Object value) {
        // Any value other than a NetworkState throws ClassCastException.
        return isConstrained((NetworkState) value);
    }

    public boolean isConstrained(NetworkState value) {
        // Constrained while disconnected or while roaming.
        return !value.isConnected() || !value.isNotRoaming();
    }
}
