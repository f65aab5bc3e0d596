package unnamed;

import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

public class AssetStreamSource implements DataSource3 {
	public final AssetManager assets;
	public final String directory;
	public final String fileName;
	public CachePolicy cache;

    public AssetStreamSource(AssetManager assets, String directory, String fileName)
    {
        this(assets, directory, fileName, null);
    }

	/**
	 * The cache policy may be null, as the three-argument constructor passes.
	 */
	public AssetStreamSource(AssetManager assets, String directory, String fileName, CachePolicy cache)
	{
		this.assets = assets;
		this.directory = directory;
		this.fileName = fileName;
		this.cache = cache;
	}

	@Override
	public InputStream openStream() throws IOException
	{
		// The directory is joined to the file name without a separator, so a non-empty directory
		// must end with one. A null directory becomes an empty prefix.
		return assets.open((TextUtils.isEmpty(directory) ? "" : directory) + fileName);
	}

	public DataHolder holder;

	@Override
	public DataHolder getHolder() {
		return holder;
	}

	@Override
	public CachePolicy getCachePolicy()
	{
		return cache;
	}

	@Override
	public String getDirectory()
	{
		return directory;
	}

	/**
	 * Opens the asset on every call. A failed open contributes 0.
	 */
	@Override
	public int hashCode()
	{
		InputStream stream = null;
		try
		{
			stream = openStream();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		final int prime = 31;
		int hash = 1;
		hash = prime * hash + ((stream == null) ? 0 : stream.hashCode());
		hash = prime * hash + ((directory == null) ? 0 : directory.hashCode());
		return hash;
	}

	/**
	 * Returns false when either asset cannot be opened.
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (!(obj instanceof AssetStreamSource)) return false;

		AssetStreamSource that = (AssetStreamSource) obj;
		InputStream stream = null;
		InputStream otherStream = null;
		try
		{
			stream = this.openStream();
			otherStream = that.openStream();
		} catch (IOException e)
		{
			e.printStackTrace();
			return false;
		}
		if (stream != otherStream) return false;
		if (!ArrayHashes.equalsSafe(this.directory, that.directory)) return false;
		return true;

	}
}
