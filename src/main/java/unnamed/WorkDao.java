/*
 * Persistence contract for androidx.work WorkSpec records keyed by string id: insert, delete and
 * look up work by id, name or tag, read and set state and output, mark scheduling times, count
 * attempts and list eligible, scheduled or running work.
 */
package unnamed;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.impl.model.WorkSpec;

import java.util.List;

public interface WorkDao {
    void delete(String id);

    List getSince(long time);

    List getAll();

    List getForName(String name);

    WorkInfo.State getState(String id);

    WorkSpec getWorkSpec(String id);

    void insert(WorkSpec workSpec);

    List getForTag(String tag);

    List getIdsForTag(String tag);

    List getEligible(int limit);

    int resetScheduled();

    int markScheduled(String id, long time);

    List getIdsForName(String name);

    List getScheduled(int limit);

    void setOutput(String id, Data output);

    List getRunning();

    boolean hasUnfinished();

    int incrementAttempts(String id);

    int resetAttempts(String id);

    void setPeriodStart(String id, long time);

    /**
     * Applies one state to any number of ids in a single call.
     */
    int setState(WorkInfo.State state, String... ids);
}
