/*
 * Delegates the creation of each open helper to the wrapped factory with the same configuration.
 * It then returns the result inside an AutoClosingRoomOpenHelper, which shares the single policy
 * instance, so every helper follows one auto-close schedule.
 */
package unnamed;

import androidx.room.AutoCloser;
import androidx.room.AutoClosingRoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

/**
 * Wraps every helper the delegate creates with the same auto-closer.
 */
public final class PolicyFactory implements SupportSQLiteOpenHelper.Factory {
    public final SupportSQLiteOpenHelper.Factory factory;
    public final AutoCloser policy;

    public PolicyFactory(SupportSQLiteOpenHelper.Factory factory, AutoCloser policy) {
        this.factory = factory;
        this.policy = policy;
    }

    @Override
    public AutoClosingRoomOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        return new AutoClosingRoomOpenHelper(this.factory.create(configuration), this.policy);
    }
}
