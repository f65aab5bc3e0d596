package unnamed;

/**
 * Limits checked while reading a .shp file: the largest number of points one shape may have
 * (0 means no limit), and whether record lengths are left unchecked.
 */
public class ReaderSettings {
    public int maxPoints;
    public boolean lenient;

    public void setLimit(int maxPoints) {
        this.maxPoints = maxPoints;
    }

    public boolean isUnlimitedPoints() {
        return maxPoints <= 0;
    }

    public int getMaxPoints() {
        return maxPoints;
    }

    public boolean skipValidation() {
        return lenient;
    }
}
