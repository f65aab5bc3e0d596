/*
 * Keeps one application-wide Android Context in a static field so that classes without their own
 * Context can reach it; setContext stores it and returns the lazily built holder instance, while
 * getContext throws until setContext has run.
 */
package org.obrenix.proj4j;

import android.annotation.SuppressLint;
import android.content.Context;

/**
 * clase utilidad para poder obtener contexto desde cualquier clase
 */
public class Proj4Context {

    @SuppressLint("StaticFieldLeak")
    private static Context _context;

    public static final class YoHolder {
        @SuppressLint("StaticFieldLeak")
        static final Proj4Context yo = new Proj4Context();

        private YoHolder() {
        }
    }


    private Proj4Context() {
    }


    /**
     * The EPSG database adapter calls this from its constructor and onCreate, so setContext must
     * come first.
     */
    public static Context getContext() {
        if (_context == null) {
            throw new RuntimeException("no iniciado contexto");
        }
        return _context;
    }

    /** Whether setContext has run. */
    public static boolean hasContext() {
        return _context != null;
    }

    public static Proj4Context setContext(Context appContext) {
        Proj4Context._context = appContext;
        return YoHolder.yo;
    }
}
