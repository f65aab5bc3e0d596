package unnamed;

public abstract class Ranked {
    public abstract Rank getRank();

    public abstract Object transform(Object obj);

    public final boolean isLessThan(Ranked ranked) {
        Rank rank = getRank();
        if (rank == null) {
            return false;
        }
        Rank rank2 = ranked.getRank();
        return rank2 != null && rank.getValue() < rank2.getValue();
    }

    @Override
    public String toString() {
        return DebugStrings.simpleName(this) + "@" + DebugStrings.identityHash(this);
    }
}
