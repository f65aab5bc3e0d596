/*
 * Describes one step of a work chain: a list of work requests, an optional unique name with its
 * conflict policy, and the parent continuations that must run first. The constructor records this
 * step's request ids and an accumulated id list that also holds every ancestor's ids. enqueue
 * hands the chain to the work manager's executor until the continuation is marked enqueued.
 * hasCycles walks up through the parents and reports a cycle when an id already seen on the path
 * also belongs to a direct parent.
 */
package unnamed;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class WorkContinuation extends AbstractWorkContinuation {

    public static final String TAG = Logger3.createTag("WorkContinuationImpl");
    public final WorkManagerCore workManager;
    public final String name;
    public final ConflictPolicy policy;
    public final List work;
    public final List parents;
    public final List ids;
    public final List allIds;
    public boolean enqueued;
    public OperationResult result;

    public WorkContinuation(WorkManagerCore workManager, List work) {
        // Unnamed, with no parents and KEEP as the conflict policy.
        this(workManager, null, ConflictPolicy.KEEP, work, null);
    }

    public WorkContinuation(WorkManagerCore workManager, String name, ConflictPolicy policy, List work) {
        this(workManager, name, policy, work, null);
    }

    public WorkContinuation(WorkManagerCore workManager, String name, ConflictPolicy policy, List work, List parents) {
        this.workManager = workManager;
        this.name = name;
        this.policy = policy;
        this.work = work;
        this.parents = parents;
        this.ids = new ArrayList(work.size());
        this.allIds = new ArrayList();

        // Parents' accumulated ids come first, so allIds holds every ancestor's ids followed by
        // this step's own; an ancestor reached through two parents appears twice. Example: parents
        // with allIds [a] and [a, b] plus own id c give [a, a, b, c].
        if (parents != null) {
            Iterator iterator = parents.iterator();

            while (iterator.hasNext()) {
                WorkContinuation parent = (WorkContinuation) iterator.next();
                this.allIds.addAll(parent.allIds);
            }
        }

        for (int i = 0; i < work.size(); ++i) {
            String id = ((WorkRequest) work.get(i)).getId();
            this.ids.add(id);
            this.allIds.add(id);
        }

    }

    public ConflictPolicy getExistingWorkPolicy() {
        return this.policy;
    }

    public List getIds() {
        return this.ids;
    }

    public String getName() {
        return this.name;
    }

    public List getParentIds() {
        return this.parents;
    }

    public List getWork() {
        return this.work;
    }

    public WorkManagerCore getWorkManager() {
        return this.workManager;
    }

    /**
     * Starts from an empty visited set.
     */
    public boolean hasCycles() {
        return hasCycle(this, new HashSet());
    }

    public boolean isEnqueued() {
        return this.enqueued;
    }

    public void markEnqueued() {
        this.enqueued = true;
    }

    public OperationResult enqueue() {
        // While the continuation is not marked enqueued, each call submits a new EnqueueTask and
        // stores its result. Once markEnqueued has run, calls only log the ids and return the last
        // stored result, which is null if nothing was submitted.
        if (!this.enqueued) {
            EnqueueTask loader = new EnqueueTask(this);

            WorkTaskExecutor2 executor = this.workManager.getTaskExecutor();

            executor.execute(loader);
            this.result = loader.getResult();
        } else {
            Logger3.get().log(TAG, String.format("Already enqueued work ids (%s)", TextUtils.join(", ", this.ids)));
        }

        return this.result;
    }

    /**
     * Only direct parents' ids are gathered, not those of further ancestors; with no parents the
     * set is empty.
     */
    public static Set getAllIds(WorkContinuation continuation) {
        HashSet ids = new HashSet();
        List parents = continuation.getParentIds();

        // Collect the ids of all direct parents
        if (parents != null && !parents.isEmpty()) {
            Iterator parentIterator = parents.iterator();

            while (parentIterator.hasNext()) {
                WorkContinuation parent = (WorkContinuation) parentIterator.next();
                ids.addAll(parent.getIds());
            }
        }
        return ids;
    }

    /*
     * WARNING!  This method is *recursive*
     */
    public static boolean hasCycle(WorkContinuation continuation, Set visited) {
        // Trace: B has id b and a parent A with id a. hasCycle(B) adds b, its prerequisites are
        // {a}, b is not among them, so A is checked with visited {b}. A adds a, has no parents,
        // removes a and returns false, then B removes b and returns false. If a parent held an id
        // already in visited, true would be returned.
        visited.addAll(continuation.getIds());
        Set prerequisiteIds = getAllIds(continuation);
        Iterator idIterator = visited.iterator();

        // If ancestors and descendants have any overlap, this means we have cycles.
        String id;

        do {
            if(idIterator.hasNext() == false) {
                List parents = continuation.getParentIds();
                if (parents != null && !parents.isEmpty()) {
                    Iterator parentIterator = parents.iterator();

                    do {
                        if (!parentIterator.hasNext()) {
                            // Ids are removed on the way back so a sibling branch does not see
                            // this branch's ids; on a true result they stay in visited.
                            visited.removeAll(continuation.getIds());
                            return false;
                        }

                        WorkContinuation parent = (WorkContinuation) parentIterator.next();
                        if (hasCycle(parent, visited)) {
                            return true;
                        }
                    } while(true);
                } else {
                    visited.removeAll(continuation.getIds());
                    return false;
                }
            } else {
                id = (String) idIterator.next();
            }
        } while(!prerequisiteIds.contains(id));

        return true;
    }
}
