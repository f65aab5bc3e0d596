/*
 * Reports an Operation's progress: applyState writes each state to a LiveData value read by
 * getState. It also settles the future returned by getResult, completing it on SUCCESS and failing
 * it on FAILURE. The constructor starts in IN_PROGRESS, so observers always see a state.
 */
package unnamed;

import androidx.lifecycle.LiveData;
import androidx.work.Operation;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;

public class StatePresenter implements Operation {

    public final ObservableValue stateStore = new ObservableValue();
    public final SettableFuture statusBus = SettableFuture.create();

    public StatePresenter() {
        applyState(IN_PROGRESS);
    }

    public void applyState(Operation.State state) {
        stateStore.setValue(state);
        // Only terminal states touch the future. As a SettableFuture settles only once, later
        // terminal states still update the live value but not the result.
        if (state instanceof Operation.State.SUCCESS) {
            statusBus.set((Operation.State.SUCCESS) state);
        } else if (state instanceof Operation.State.FAILURE) {
            Operation.State.FAILURE errorState = (Operation.State.FAILURE) state;
            statusBus.setException(errorState.getThrowable());
        }
    }

    @Override
    public LiveData getState() {
        return stateStore;
    }

    @Override
    public ListenableFuture getResult() {
        return statusBus;
    }
}
