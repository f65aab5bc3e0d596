package unnamed;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

public final class AssetFileDescriptorLoader extends UriResourceLoader
{
    public AssetFileDescriptorLoader(final ContentResolver contentResolver, final Uri uri)
    {
        super(contentResolver, uri);
    }

    @Override
    public Class getResultType()
    {
        return AssetFileDescriptor.class;
    }

    @Override
    public void closeResource(final Object data) throws IOException
    {
        // data must be the type named by getResultType(); any other type fails the cast.
        this.closeDescriptor((AssetFileDescriptor) data);
    }

    @Override
    public AssetFileDescriptor openResource(final Uri uri, final ContentResolver resolver)
        throws FileNotFoundException
    {

        // "r" opens the descriptor read-only.
        final AssetFileDescriptor assetFileDescriptor = resolver.openAssetFileDescriptor(uri, "r");
        // ContentResolver may return null instead of throwing. This check turns that into
        // FileNotFoundException, so callers get either a descriptor or an exception.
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
