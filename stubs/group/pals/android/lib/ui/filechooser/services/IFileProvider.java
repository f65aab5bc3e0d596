// android-filechooser (group.pals): small working replacement; what the chooser lists and returns.
package group.pals.android.lib.ui.filechooser.services;

/**
 * Holds the filter modes the chooser understands.
 */
public interface IFileProvider {

    /**
     * Which entries can be chosen: files, folders or both.
     */
    enum FilterMode {
        FilesOnly, DirectoriesOnly, FilesAndDirectories
    }
}
