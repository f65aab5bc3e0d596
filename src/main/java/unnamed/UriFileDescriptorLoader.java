/*
 * Glide fetcher that opens a content Uri for reading as a ParcelFileDescriptor through the
 * ContentResolver, and closes that descriptor when Glide hands it back.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.data.LocalUriFetcher;

import java.io.FileNotFoundException;
import java.io.IOException;

public class UriFileDescriptorLoader extends LocalUriFetcher {
    public UriFileDescriptorLoader (ContentResolver resolver, Uri uri) {
        super(resolver, uri);
    }

    @Override
    public ParcelFileDescriptor loadResource (Uri uri, ContentResolver contentResolver)
            throws FileNotFoundException {
        AssetFileDescriptor assetFileDescriptor = contentResolver.openAssetFileDescriptor(uri, "r");

        // A null result is turned into the same FileNotFoundException the resolver throws for a
        // missing file, so callers handle one failure type.
        if (assetFileDescriptor != null) {
            return assetFileDescriptor.getParcelFileDescriptor();
        } else {
            throw new FileNotFoundException("FileDescriptor is null for: " + uri);
        }
    }

    @Override
    public Class getDataClass () {
        // Tells Glide which data type this fetcher yields; it must match what loadResource returns
        // and what close casts to.
        return ParcelFileDescriptor.class;
    }

    @Override
    public void close (Object data) throws IOException {
        // data must be the ParcelFileDescriptor returned by loadResource.
        closeDescriptor((ParcelFileDescriptor) data);
    }

    public void closeDescriptor (ParcelFileDescriptor parcelFileDescriptor) throws IOException {
        parcelFileDescriptor.close();
    }
}
