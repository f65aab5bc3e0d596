/*
 * Watches a path and forwards each event whose file name matches an optional regular expression to
 * a listener, together with the watched path.
 */
package unnamed;

import android.os.FileObserver;

public class RegexFileObserver extends FileObserver
{
    public final String path;
    public final Listener listener;
    public final String pattern;

    public RegexFileObserver(final String s, final Listener listener, final String pattern) {
        // MODIFY | DELETE
        super(s, 514);
        this.path = s;
        this.listener = listener;
        this.pattern = pattern;
    }

    @Override
    public void onEvent(final int n, String s) {
        if (s != null) {
            final String pattern = this.pattern;
            // A null pattern lets every named event through. String.matches needs the whole name
            // to match, so ".*gpx" accepts "a.gpx" but "gpx" does not.
            if (pattern == null || s.matches(pattern)) {
                this.listener.onFileEvent(n, this.path, s);
            }
        }
    }

    public interface Listener
    {
        void onFileEvent(final int p0, final String p1, final String p2);
    }
}
