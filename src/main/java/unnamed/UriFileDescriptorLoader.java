package unnamed;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;
import java.io.IOException;

public class UriFileDescriptorLoader extends ContentUriFetcher {
    public UriFileDescriptorLoader (ContentResolver resolver, Uri uri) {
        super(resolver, uri);
    }

    @Override
    public ParcelFileDescriptor openResource (Uri uri, ContentResolver contentResolver)
            throws FileNotFoundException {
        // The resolver can return null. That case is reported as FileNotFoundException, just like
        // a missing file.
        AssetFileDescriptor assetFileDescriptor = contentResolver.openAssetFileDescriptor(uri, "r");

        if (assetFileDescriptor != null) {
            return assetFileDescriptor.getParcelFileDescriptor();
        } else {
            throw new FileNotFoundException("FileDescriptor is null for: " + uri);
        }
    }

    @Override
    public Class getDataType () {
        return ParcelFileDescriptor.class;
    }

    @Override
    public void closeResource (Object data) throws IOException {
        // data must be the ParcelFileDescriptor returned by openResource.
        closeDescriptor((ParcelFileDescriptor) data);
    }

    public void closeDescriptor (ParcelFileDescriptor parcelFileDescriptor) throws IOException {
        parcelFileDescriptor.close();
    }
}
