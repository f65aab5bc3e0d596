// android-filechooser (group.pals): small working replacement; a file on local storage, passable in intents.
package group.pals.android.lib.ui.filechooser.io;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * A java.io.File that can travel as a Parcelable ("rootpath") or inside a Serializable list
 * ("results").
 */
public class LocalFile extends File implements IFile, Parcelable {

    public LocalFile(String pathname) {
        super(pathname);
    }

    public LocalFile(File file) {
        super(file.getAbsolutePath());
    }

    @Override
    public IFile parentFile() {
        File parent = getParentFile();
        return parent == null ? null : new LocalFile(parent);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getAbsolutePath());
    }

    public static final Parcelable.Creator<LocalFile> CREATOR = new Parcelable.Creator<LocalFile>() {
        @Override
        public LocalFile createFromParcel(Parcel source) {
            return new LocalFile(source.readString());
        }

        @Override
        public LocalFile[] newArray(int size) {
            return new LocalFile[size];
        }
    };
}
