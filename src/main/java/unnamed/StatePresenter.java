package unnamed;

public class StatePresenter implements TrackedOperation {

    public final ObservableValue stateStore = new ObservableValue();
    public final ResultFuture statusBus = ResultFuture.create();

    public StatePresenter() {
        applyState(INITIAL);
    }

    /**
     * Every state is published to stateStore. Success completes statusBus with the state and
     * Failure completes it with the error. Other states only update stateStore.
     */
    public void applyState(State state) {
        stateStore.setValue(state);
        if (state instanceof State.Success) {
            statusBus.set((State.Success) state);
        } else if (state instanceof State.Failure) {
            State.Failure errorState = (State.Failure) state;
            statusBus.setException(errorState.getError());
        }
    }
}
