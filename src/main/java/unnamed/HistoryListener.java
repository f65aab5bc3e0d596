/*
 * Callback interface that hands a file chooser History object to implementers.
 */
package unnamed;

import group.pals.android.lib.ui.filechooser.utils.history.History;

public interface HistoryListener {
    void onHistory(History mHistory);
}
