/*
 * Supplies a render theme stored in the Android asset store, located by a directory and a file
 * name. It also holds a menu callback and a resource provider, which the setters store and the
 * getters return unchanged. The asset path is the directory, when it is non-empty, joined directly
 * to the file name, so the directory must carry its own trailing separator. Equality and hashing
 * compare the file name and directory, and each first opens the theme stream and then closes it.
 */
package unnamed;

import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderThemeMenuCallback;
import org.mapsforge.map.rendertheme.XmlThemeResourceProvider;

public class AssetStreamSource implements XmlRenderTheme {
	public final AssetManager assets;
	public final String directory;
	public final String fileName;
	public XmlRenderThemeMenuCallback cache;

    public AssetStreamSource(AssetManager assets, String directory, String fileName)
    {
        this(assets, directory, fileName, null);
    }

	/**
	 * The menu callback may be null, as the three-argument constructor passes.
	 */
	public AssetStreamSource(AssetManager assets, String directory, String fileName, XmlRenderThemeMenuCallback cache)
	{
		this.assets = assets;
		this.directory = directory;
		this.fileName = fileName;
		this.cache = cache;
	}

	@Override
	public InputStream getRenderThemeAsStream() throws IOException
	{
		// A null or empty directory becomes "", so a null directory with "t.xml" opens "t.xml",
		// while "themes/" with "t.xml" opens "themes/t.xml".
		return assets.open((TextUtils.isEmpty(directory) ? "" : directory) + fileName);
	}

	public XmlThemeResourceProvider holder;

	@Override
	public XmlThemeResourceProvider getResourceProvider() {
		return holder;
	}

	@Override
	public XmlRenderThemeMenuCallback getMenuCallback()
	{
		return cache;
	}

	@Override
	public void setMenuCallback(XmlRenderThemeMenuCallback menuCallback)
	{
		this.cache = menuCallback;
	}

	@Override
	public void setResourceProvider(XmlThemeResourceProvider resourceProvider)
	{
		this.holder = resourceProvider;
	}

	@Override
	public String getRelativePathPrefix()
	{
		return directory;
	}

	@Override
	public int hashCode()
	{
		InputStream stream = null;
		try
		{
			stream = getRenderThemeAsStream();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		final int prime = 31;
		int hash = 1;
		// If the asset cannot be opened, stream stays null and the file name adds 0, so an
		// unreadable source hashes on its directory alone.
		hash = prime * hash + ((stream == null || fileName == null) ? 0 : fileName.hashCode());
		hash = prime * hash + ((directory == null) ? 0 : directory.hashCode());
		IoUtils.closeQuietly(stream);
		return hash;
	}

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
			stream = this.getRenderThemeAsStream();
			otherStream = that.getRenderThemeAsStream();
		} catch (IOException e)
		{
			e.printStackTrace();
			IoUtils.closeQuietly(stream);
			// Sources are unequal when either open fails; only stream needs closing here, because
			// otherStream is still null whenever one of the two opens throws.
			return false;
		}
		IoUtils.closeQuietly(stream);
		IoUtils.closeQuietly(otherStream);
		if (!ArrayHashes.equalsSafe(this.fileName, that.fileName)) return false;
		if (!ArrayHashes.equalsSafe(this.directory, that.directory)) return false;
		return true;

	}
}
