/*
 * Joda-Time zone fixed at UTC: zero offset at every instant, standard or local, and no
 * transitions.
 */
package unnamed;

import org.joda.time.DateTimeZone;

public final class UtcZone extends DateTimeZone {
    public static final DateTimeZone INSTANCE = new UtcZone();

    public UtcZone() {
        super("UTC");
    }


    @Override
    public String getNameKey(long instant) {
        return "UTC";
    }

    @Override
    public int getOffset(long instant) {
        return 0;
    }

    @Override
    public int getStandardOffset(long instant) {
        return 0;
    }

    @Override
    public int getOffsetFromLocal(long instantLocal) {
        return 0;
    }

    @Override
    public boolean isFixed() {
        return true;
    }

    @Override
    public long nextTransition(long instant) {
        // Returning the same instant signals that there is no later transition.
        return instant;
    }

    @Override
    public long previousTransition(long instant) {
        return instant;
    }

    @Override
    public boolean equals(Object obj) {
        // Any UtcZone equals any other, and hashCode comes from the fixed ID "UTC", so equal zones
        // hash alike.
        return obj instanceof UtcZone;
    }

    @Override
    public int hashCode() {
        return getID().hashCode();
    }
}
