/*
 * Registry that maps (source class, result class) pairs to Operator transcoders. Lookups first
 * check plain assignability and answer with the pass-through instance or the target class itself.
 * Otherwise they scan the entries in registration order. register and both lookups are
 * synchronized on the table.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public class TranscoderTable {

    public final List entries = new ArrayList();

    /**
     * Returns the first registered entry whose source accepts sourceClass and whose result is
     * assignable to targetClass, so an earlier registration wins over a later duplicate. No match
     * throws IllegalArgumentException.
     */
    public synchronized Operator findTranscoder(Class sourceClass, Class targetClass) {
        if (targetClass.isAssignableFrom(sourceClass)) {
            return PassThroughInterceptor.getInstance();
        } else {
            for (Object entry2 : entries) {
                TranscoderEntry entry = (TranscoderEntry) entry2;
                if (entry.matches(sourceClass, targetClass)) {
                    return entry.transcoder;
                }
            }
            throw new IllegalArgumentException("No transcoder registered to transcode from " + sourceClass + " to " + targetClass);
        }
    }

    /**
     * Lists the distinct result classes of all matching entries in registration order. An empty
     * list means no conversion is registered.
     */
    public synchronized List findTranscodeTargets(Class sourceClass, Class targetClass) {
        List classes = new ArrayList();
        if (targetClass.isAssignableFrom(sourceClass)) {
            classes.add(targetClass);
        } else {
            for (Object entry2 : entries) {
                TranscoderEntry entry = (TranscoderEntry) entry2;
                if (entry.matches(sourceClass, targetClass)) {
                    if (!classes.contains(entry.resultClass)) {
                        classes.add(entry.resultClass);
                    }
                }
            }
        }
        return classes;
    }

    public synchronized void register(Class srcClass, Class resultClass, Operator transcoder) {
        entries.add(new TranscoderEntry(srcClass, resultClass, transcoder));
    }

    public static final class TranscoderEntry {
        public final Class sourceClass;
        public final Class resultClass;
        public final Operator transcoder;

        public TranscoderEntry(Class sourceClass, Class resultClass, Operator transcoder) {
            this.sourceClass = sourceClass;
            this.resultClass = resultClass;
            this.transcoder = transcoder;
        }

        /**
         * The first parameter is the class of the value to convert and is checked against this
         * entry's source. The second is the requested type, which must accept the entry's result.
         */
        public boolean matches(Class targetClass, Class reqResultClass) {
            return sourceClass.isAssignableFrom(targetClass) && reqResultClass.isAssignableFrom(resultClass);
        }
    }

}
