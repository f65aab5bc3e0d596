package unnamed;

import android.util.Log;

/**
 * Two pages are equal only when they wrap the very same dictionary object; hashCode follows the
 * same dictionary, so the two stay consistent.
 */
public class PdfPage {
    public final wc1 dictionary;
    public tx4 cachedMediaBox;

    public PdfPage(wc1 pageDict) {
        dictionary = pageDict;
    }

    public wc1 getDictionary() {
        return dictionary;
    }


    public tx4 getMediaBox() {
        return findMediaBox();
    }

    /**
     * Looks up the inherited p1 box and clips it to the MediaBox; without it the MediaBox itself is used.
     */
    public tx4 findMediaBox() {
        tc1 arry = (tc1) sx4.e(dictionary, ad1.p1);
        if (arry != null) {
            return intersect(new tx4(arry));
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
    public tx4 resolveMediaBox() {
        // Resolved once and cached, so later edits to the dictionary's entry are not seen.
        if (cachedMediaBox == null) {
            tc1 mediaBox = (tc1) sx4.e(dictionary, ad1.I4);
            if (mediaBox != null) {
                cachedMediaBox = new tx4(mediaBox);
            }
            if (cachedMediaBox == null) {
                Log.d("PdfBoxAndroid", "Can't find MediaBox, will use U.S. Letter");
                cachedMediaBox = tx4.b;
            }
        }
        return cachedMediaBox;
    }

    /**
     * The first two coordinates take the larger value and the last two the smaller. For example,
     * MediaBox 0,0,612,792 and box 10,20,600,800 give 10,20,600,792.
     */
    public final tx4 intersect(tx4 parent)
    {
        tx4 mediaBox = resolveMediaBox();
        tx4 retval = new tx4();
        retval.g(Math.max(mediaBox.b(), parent.b()));
        retval.h(Math.max(mediaBox.c(), parent.c()));
        retval.i(Math.min(mediaBox.d(), parent.d()));
        retval.j(Math.min(mediaBox.e(), parent.e()));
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
