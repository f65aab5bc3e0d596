package unnamed;

/**
 * Line style settings; Cap is the end cap a DashedLineStyle is drawn with (NONE by default).
 */
public final class LineStyles {
    public enum Cap {
        NONE
    }

    private LineStyles() {
    }
}
