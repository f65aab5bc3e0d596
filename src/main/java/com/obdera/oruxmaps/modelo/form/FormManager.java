/*
 * Keeps a lazily loaded, process-wide list of custom form definitions read from customforms.txt in
 * the app's base directory. All access to the cached list is synchronized, and reset re-reads the
 * file.
 */
package com.obdera.oruxmaps.modelo.form;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.util.ArrayList;

import unnamed.CustomWptReader;
import unnamed.MediaOpener;
import unnamed.WaypointIcon;

public class FormManager {
    private static ArrayList<WaypointIcon> formularios;

    public static synchronized ArrayList<WaypointIcon> getFormsAsWptType() {
        if (formularios == null)
            reset();

        return formularios;
    }

    public static synchronized void reset() {
        formularios = new CustomWptReader().read(new File(Aplicacion.instance.settings.baseDir + "customforms.txt"));
    }


    /**
     * A stored form's text begins with its form name and a newline, so "Survey\n..." matches the
     * form named "Survey"; null when no name matches.
     */
    public static synchronized WaypointIcon getFromStringContent(String content) {
        if (formularios == null)
            reset();
        for (WaypointIcon w : formularios) {
            if (content.startsWith(w.name + "\n"))
                return w;
        }
        return null;
    }

    /**
     * Two media paths are the same form when their first lines match, e.g. "Survey\nA -> 1" and
     * "Survey\nB -> 2"; a path with no newline, or one starting with it, never matches.
     */
    public static boolean isSameForm(MediaOpener m1, MediaOpener m2) {
        int ind1 = m1.getPath().indexOf('\n');
        int ind2 = m2.getPath().indexOf('\n');
        if ((ind1 > 0) && (ind2 == ind1)) {
            return m1.getPath().substring(0, ind1).equals(m2.getPath().substring(0, ind2));
        }
        return false;
    }


}
