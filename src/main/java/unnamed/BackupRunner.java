package unnamed;

/**
 * The daily backup of the user's settings profiles into the storage folder (BackupsWorker runs it
 * after copying the track database). runPending() makes up at start for a run the worker missed.
 */
public final class BackupRunner {
    public static final long DAY = 86400000L;
    static final String LAST_RUN = "lt_bkp";

    private BackupRunner() {
    }

    public static void run() {
        ProfileManager.backupProfiles();
        ProfileUtils.getDefaultEditor().putLong(LAST_RUN, System.currentTimeMillis()).apply();
    }

    public static void runPending() {
        long last = ProfileUtils.getDefaultPrefs().getLong(LAST_RUN, 0L);
        if (System.currentTimeMillis() - last > DAY) run();
    }
}
