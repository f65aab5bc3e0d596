package unnamed;

import java.io.Serializable;

/**
 * New map resources offered to the user (the "add maps" dialog of ActivityDialog), passed in the
 * intent as an array of entries.
 */
public class ResourceInfo {

    public static class Entry implements Serializable {
        /**
         * Where the resource is downloaded from.
         */
        public String url;
        /**
         * Download size in bytes.
         */
        public long size;
    }
}
