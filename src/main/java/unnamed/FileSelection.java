/*
 * FileSelection pairs a file with a mutable selected flag, for example for list checkboxes.
 */
package unnamed;

import group.pals.android.lib.ui.filechooser.io.IFile;

public class FileSelection {

    public final IFile file;
    /**
     * Starts false, because the constructor does not set it.
     */
    public boolean selected;

    public FileSelection(IFile file) {
        this.file = file;
    }

    public IFile getFile() {
        return file;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
