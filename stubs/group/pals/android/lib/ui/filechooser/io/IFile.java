// android-filechooser (group.pals): small working replacement; a file or folder the chooser lists.
package group.pals.android.lib.ui.filechooser.io;

/**
 * A file or folder shown by the chooser.
 */
public interface IFile {

    String getName();

    String getAbsolutePath();

    boolean exists();

    boolean isDirectory();

    /**
     * The folder holding this one, or null at the top.
     */
    IFile parentFile();
}
