/*
 * Contract shared by background tracker services: pause, resume, asynchronous state saving,
 * restoring saved state, reloading settings and reporting their TrackerType, with TrackerState
 * listing the lifecycle states they move through.
 */
package unnamed;

public interface TrackerService {
    void pause();

    void resume();

    void saveStateAsync();

    void restoreState(boolean force);

    void loadSettings();

    TrackerType getType();

    enum TrackerType {
        TRACKLOGGER,
        RUTATRACKER,
        MULTITRACKING,
        VARIO,
        LIVETRACKING,
        OKMAPTRACKING,
        GPSGATETRACKING,
        HEARTLOGGER,
        ANTLOGGER,
        OVERLAYLAYERSERVICE,
        AIS,
        APRS,
        CADENCESPEED,
        TPMS,
        TEMPE_HUME,
        CYCLE_POWER,
        BARO_TEMP
    }

    enum TrackerState {
        CREATED,
        STARTED,
        PAUSED,
        STARTING
    }
}
