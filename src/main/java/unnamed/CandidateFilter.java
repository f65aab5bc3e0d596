/*
 * Three yes-or-no checks on a Disposable: whether it may be split, merged or pruned.
 */
package unnamed;

public interface CandidateFilter {
    boolean canSplit(Disposable d);

    boolean canMerge(Disposable d);

    boolean canPrune(Disposable d);
}
