/*
 * Holds a PDF rectangle as four public float coordinates in points, set either directly or from a
 * four-entry PdfArray whose corners are sorted, and derives width and height from them; setters
 * and direct field writes do not re-sort anything.
 */
package unnamed;

/** A PDF rectangle [llx lly urx ury] in points. */
public class PdfRectangle {
    /** U.S. Letter, 8.5 x 11 inches. */
    public static final PdfRectangle LETTER = new PdfRectangle(0, 0, 612, 792);

    public float lowerLeftX, lowerLeftY, upperRightX, upperRightY;

    public PdfRectangle() {
    }

    /**
     * Stores the values as given, without the min/max normalising of the array constructor.
     */
    public PdfRectangle(float llx, float lly, float urx, float ury) {
        lowerLeftX = llx;
        lowerLeftY = lly;
        upperRightX = urx;
        upperRightY = ury;
    }

    /** Corners in any order are normalised to lower-left and upper-right. */
    public PdfRectangle(PdfArray array) {
        // For the array [612 792 0 0], x1=612 and x2=0 give llx 0 and urx 612, and y1=792 and y2=0
        // give lly 0 and ury 792.
        float x1 = array.getFloat(0), y1 = array.getFloat(1), x2 = array.getFloat(2), y2 = array.getFloat(3);
        lowerLeftX = Math.min(x1, x2);
        lowerLeftY = Math.min(y1, y2);
        upperRightX = Math.max(x1, x2);
        upperRightY = Math.max(y1, y2);
    }

    public float getLowerLeftX() { return lowerLeftX; }
    public float getLowerLeftY() { return lowerLeftY; }
    public float getUpperRightX() { return upperRightX; }
    public float getUpperRightY() { return upperRightY; }
    public void setLowerLeftX(float v) { lowerLeftX = v; }
    public void setLowerLeftY(float v) { lowerLeftY = v; }
    public void setUpperRightX(float v) { upperRightX = v; }
    public void setUpperRightY(float v) { upperRightY = v; }

    /**
     * For LETTER this is 612 - 0 = 612. A rectangle set with its corners out of order gives a
     * negative result.
     */
    public float getWidth() {
        return upperRightX - lowerLeftX;
    }

    public float getHeight() {
        return upperRightY - lowerLeftY;
    }
}
