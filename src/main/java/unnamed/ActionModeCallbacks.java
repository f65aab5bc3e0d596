package unnamed;

public interface ActionModeCallbacks {
    void onSupportActionModeFinished(k5 actionMode);

    void onSupportActionModeStarted(k5 actionMode);

    k5 onWindowStartingSupportActionMode(k5.a actionModeCallback);
}
