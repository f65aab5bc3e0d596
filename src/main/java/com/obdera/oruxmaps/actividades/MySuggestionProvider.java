/*
 * Search provider that stores recent search queries; its authority is the package name plus
 * ".MySuggestionProvider", read when the class loads.
 */
package com.obdera.oruxmaps.actividades;

import android.content.SearchRecentSuggestionsProvider;

import com.obdera.oruxmaps.Aplicacion;

public class MySuggestionProvider extends SearchRecentSuggestionsProvider {
    public final static String authority = Aplicacion.instance.getPackageName()+".MySuggestionProvider";

    public MySuggestionProvider() {
        setupSuggestions(authority, DATABASE_MODE_QUERIES);
    }
}
