package unnamed;

import java.util.ArrayList;

/**
 * What a rebuild of the offline map database found wrong.
 */
public class MapDbResult {

    public static class Errors {
        /** Datum names that maps use and the app does not know (each once). */
        public final ArrayList<String> datums = new ArrayList<>();
        /** One line per map file that could not be read: its path, and the reason when known. */
        public final ArrayList<String> messages = new ArrayList<>();
    }
}
