// PiracyChecker (com.github.javiersantos): plain stand-in for the licence check; it always refuses.
package com.github.javiersantos.piracychecker;

import android.content.Context;

/**
 * The licence check. No licence server is reachable here, so every check ends in
 * {@link Callback#dontAllow()}; nothing is ever let through.
 */
public class PiracyChecker {
    public final Context context;
    public Callback callback;

    public interface Callback {
        void allow();

        void dontAllow();
    }

    public PiracyChecker(Context context) {
        this.context = context;
    }

    public PiracyChecker callback(Callback callback) {
        this.callback = callback;
        return this;
    }

    public void start() {
        if (callback != null)
            callback.dontAllow();
    }

    public void destroy() {
        callback = null;
    }
}
