/*
 * Opens a content URI as a read-only AssetFileDescriptor for Glide's LocalUriFetcher. loadResource
 * gets the descriptor from the ContentResolver, getDataClass reports that type, and close casts
 * what it is given back to it and passes it to closeDescriptor.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import com.bumptech.glide.load.data.LocalUriFetcher;

import java.io.FileNotFoundException;
import java.io.IOException;

public final class AssetFileDescriptorLoader extends LocalUriFetcher
{
    public AssetFileDescriptorLoader(final ContentResolver contentResolver, final Uri uri)
    {
        super(contentResolver, uri);
    }

    @Override
    public Class getDataClass()
    {
        return AssetFileDescriptor.class;
    }

    @Override
    public void close(final Object data) throws IOException
    {
        // data must be the type named by getDataClass(); any other type fails the cast.
        this.closeDescriptor((AssetFileDescriptor) data);
    }

    @Override
    public AssetFileDescriptor loadResource(final Uri uri, final ContentResolver resolver)
        throws FileNotFoundException
    {

        final AssetFileDescriptor assetFileDescriptor = resolver.openAssetFileDescriptor(uri, "r");
        // A null from openAssetFileDescriptor becomes a FileNotFoundException naming the URI, so a
        // caller gets an error, not a null descriptor.
        if (assetFileDescriptor == null)
        {
            throw new FileNotFoundException("FileDescriptor is null for: " + uri);
        }

        return assetFileDescriptor;
    }

    public void closeDescriptor(final AssetFileDescriptor data) throws IOException
    {
        data.close();
    }
}
