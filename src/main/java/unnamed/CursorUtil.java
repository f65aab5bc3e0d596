/*
 * Passes a Bundle to Cursor.setExtras to attach extras to a cursor.
 */
package unnamed;

import android.database.Cursor;
import android.os.Bundle;

abstract public class CursorUtil {
    public static void setExtras(Cursor cursor, Bundle extraBundle) {
        cursor.setExtras(extraBundle);
    }
}
