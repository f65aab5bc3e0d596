/*
 * Assigns the given MIME-type array straight onto the EditorInfo's content types field.
 */
package unnamed;

import android.view.inputmethod.EditorInfo;

public abstract class EditorInfoUtil {
  public static void setContentMimeTypes(EditorInfo info, String[] contentMimeTypes) {
    info.contentMimeTypes = contentMimeTypes;
  }
}
