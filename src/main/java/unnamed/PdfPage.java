package unnamed;

import android.util.Log;

/**
 * Two pages are equal only when they wrap the very same dictionary object; hashCode follows the
 * same dictionary, so the two stay consistent.
 */
public class PdfPage {
    public final PdfDictionary dictionary;
    public PdfRectangle cachedMediaBox;

    public PdfPage(PdfDictionary pageDict) {
        dictionary = pageDict;
    }

    public PdfDictionary getDictionary() {
        return dictionary;
    }


    /**
     * The entry of the page, or of the nearest parent node that has it.
     */
    public static CosBase getInheritableAttribute(PdfDictionary node, PdfName key) {
        for (int depth = 0; node != null && depth < 64; depth++) {
            CosBase value = node.getItem(key);
            if (value != null) return value;
            CosBase parent = node.getItem(PdfName.PARENT);
            node = parent instanceof PdfDictionary ? (PdfDictionary) parent : null;
        }
        return null;
    }

    public float getWidth() {
        return getMediaBox().getWidth();
    }

    public float getHeight() {
        return getMediaBox().getHeight();
    }

    public PdfRectangle getMediaBox() {
        return findMediaBox();
    }

    /**
     * Looks up the inherited CropBox and clips it to the MediaBox; without it the MediaBox itself is used.
     */
    public PdfRectangle findMediaBox() {
        PdfArray arry = (PdfArray) getInheritableAttribute(dictionary, PdfName.CROP_BOX);
        if (arry != null) {
            return intersect(new PdfRectangle(arry));
        } else {
            return resolveMediaBox(); // never return null
        }
    }

    /**
     * Get the MediaBox for this page. When the page has no MediaBox entry, a debug message is logged
     * and U.S. Letter is returned.
     *
     * @return The MediaBox.
     */
    public PdfRectangle resolveMediaBox() {
        // Resolved once and cached, so later edits to the dictionary's entry are not seen.
        if (cachedMediaBox == null) {
            PdfArray mediaBox = (PdfArray) getInheritableAttribute(dictionary, PdfName.MEDIA_BOX);
            if (mediaBox != null) {
                cachedMediaBox = new PdfRectangle(mediaBox);
            }
            if (cachedMediaBox == null) {
                Log.d("PdfBoxAndroid", "Can't find MediaBox, will use U.S. Letter");
                cachedMediaBox = PdfRectangle.LETTER;
            }
        }
        return cachedMediaBox;
    }

    /**
     * The first two coordinates take the larger value and the last two the smaller. For example,
     * MediaBox 0,0,612,792 and box 10,20,600,800 give 10,20,600,792.
     */
    public final PdfRectangle intersect(PdfRectangle parent)
    {
        PdfRectangle mediaBox = resolveMediaBox();
        PdfRectangle retval = new PdfRectangle();
        retval.setLowerLeftX(Math.max(mediaBox.getLowerLeftX(), parent.getLowerLeftX()));
        retval.setLowerLeftY(Math.max(mediaBox.getLowerLeftY(), parent.getLowerLeftY()));
        retval.setUpperRightX(Math.min(mediaBox.getUpperRightX(), parent.getUpperRightX()));
        retval.setUpperRightY(Math.min(mediaBox.getUpperRightY(), parent.getUpperRightY()));
        return retval;
    }

    @Override
    public boolean equals(Object object)
    {
        if (!(object instanceof PdfPage))
        {
            return false;
        }

        return ((PdfPage) object).getDictionary() == this.getDictionary();
    }

    @Override
    public int hashCode()
    {
        return dictionary.hashCode();
    }
}
