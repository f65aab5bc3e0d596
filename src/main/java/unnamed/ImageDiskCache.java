/*
 * Disk cache for tile bitmaps and serialized objects in a hidden folder of the app cache
 * directory, shared through one lazily created instance. Entries are files named from a source
 * name and tile coordinates, and reads return null on any failure. Bitmaps are encoded as PNG and
 * written on a background pool. The enabled flag stops the get and put methods while eviction or
 * clearing walks the folder, and pauseDepth lets those pauses nest.
 */
package unnamed;

import android.graphics.Bitmap;

import com.obdera.oruxmaps.Aplicacion;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Locale;

public class ImageDiskCache {

	public final static File cacheDir = new File(Aplicacion.instance.getCacheDir(), ".cacheimg/");
	public boolean enabled = true;
	public int pauseDepth = 0;
	public static long cacheSizeBytes;

	/**
	 * The instance is built when Holder is first used, so the constructor, which reads
	 * preferences, does not run earlier.
	 */
	public abstract static class Holder {
		public static final ImageDiskCache instance = new ImageDiskCache();
		public static ImageDiskCache getInstance() {
			return instance;
		}
	}

	public static ImageDiskCache getShared() {
		return Holder.getInstance();
	}

	public ImageDiskCache(){
		if (!cacheDir.exists()) cacheDir.mkdirs();
		long megaBytes = PreferenceUtils.getLong(ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName),"imgcachesize", 128L);
		// The setting is in megabytes; the default of 128 gives 134,217,728 bytes, and zero or
		// less makes every put return at once.
		cacheSizeBytes = megaBytes * 1024  *1024; // 128MB default
	}
	
	public Object getObject(String name, int tx, int ty, int nTiles) {
		if (!enabled) return null;
		// Locale.US keeps the digits ASCII; name "base" with tile 3,5 and 2 tiles gives the file
		// base_3_5_2.
		File f = new File(cacheDir, String.format(Locale.US,"%s_%d_%d_%d", name, tx, ty, nTiles));
		if (f.exists()) {
			try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f));) {
				// A read or class error ends in null, just like a missing file.
				Object o = ois.readObject();
				return o;
			}catch (Exception e) {}
		}
		return null;
	}

	public Bitmap getBitmapByName(String name, int httl) {
		if (!enabled) return null;
		File f = new File(cacheDir, name);
		if (f.exists()) {
			try {
				Bitmap b = Tile.decodeFile(f.getAbsolutePath(), httl, httl);
				return b;
			} catch (Exception e) {	}
		}
		return null;
	}
	
	public Bitmap getBitmap(String name, int tx, int ty, int nTiles, int httl) {
		return getBitmapByName(String.format(Locale.US,"%s_%d_%d_%d", name, tx, ty, nTiles), httl);
	}

	public void putObject(String name, int tx, int ty, int nTiles, Object obj) {
		if (!enabled || cacheSizeBytes<=0) return;
		if(!cacheDir.exists()) return;
			File f = new File(cacheDir, String.format(Locale.US,"%s_%d_%d_%d", name, tx, ty, nTiles));
			try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(f));) {
				oos.writeObject(obj);
			} catch (IOException e) {}
	}

	public void putBitmap(String name, int tx, int ty, int nTiles, Bitmap b) {
		putBitmapByName(String.format(Locale.US,"%s_%d_%d_%d", name, tx, ty, nTiles), b);
	}

	public void putBitmapByName(String name, Bitmap b) {
		if (!enabled || cacheSizeBytes<=0) return;
		if(!cacheDir.exists()) return;

		// Encoding runs on the calling thread and only the file write is queued; a null encoding
		// result skips the write.
		byte[] data = ScreenCapture.toPngBytes(b);
		if (data != null) {
			Aplicacion.instance.getBackgroundPool().submit(()-> writeFile( name, data));
		}
	}
	
	public static void writeFile(String name, byte[] data) {
		File f = new File(cacheDir, name);
		try (FileOutputStream fos = new FileOutputStream(f)) {
			fos.write(data);
		} catch (Exception e) {	}
	}
	
	/**
	 * Over the limit, files modified before the midpoint between the oldest file and now are
	 * deleted: oldest at 1,000 ms and now at 3,000 ms gives a cutoff of 2,000.
	 */
	public void evictOldFiles() {
		getShared().pauseWrites();
		long [] stats = getCacheStats();
		if (stats[0]>cacheSizeBytes) {
			final long oldest = (System.currentTimeMillis()+stats[1])/2;
			if(cacheDir.exists()){// We are about to list those files
					File[] files = cacheDir.listFiles();
					if (files!=null)
					for(final File f: files) {
						if (f.lastModified()<oldest) {
							f.delete();
						}
					}
			}
		}
		getShared().resumeWrites();
	}
	
	public void clearCache(String name) {
		if(cacheDir.exists()) {// We are about to list those files
			getShared().pauseWrites();
			File[] files = cacheDir.listFiles();
			if (files!=null) for(File f: files) {
				// A non-null name deletes only files starting with it; null deletes every file and
				// then also removes the mf_cache folder through clearAll.
				if (name!=null) {
					if (!f.getName().startsWith(name)) continue;
				}
				f.delete();
			}
			getShared().resumeWrites();
		}
		if (name==null) {
			clearAll();
		}
	}
	
	public void trimExpired() {
		// Ten days is 864,000,000 ms; this acts on the app temp directory, not the image folder.
		FileUtils.deleteFilesOlderThan( Aplicacion.instance.getTempDir(), ((long) 10) * 24 * 60 * 60 * 1000);
	}

	public void clearAll() {
		SafFileHelper.deleteRecursive(Aplicacion.instance, new File(Aplicacion.instance.getCacheDir(), "mf_cache"), true);
	}

	/**
	 * Returns total bytes of regular files and the oldest modification time, which stays
	 * Long.MAX_VALUE when the folder has no files.
	 */
	public final long[] getCacheStats(){
		long size = 0;
		long oldestMillis = Long.MAX_VALUE;
		if(cacheDir.exists()){// We are about to list those files
				File[] files = cacheDir.listFiles();
				if (files!=null)
				for(final File f: files) {
					if (f.isFile()) {
						size += f.length();
						if (f.lastModified()<oldestMillis) oldestMillis = f.lastModified();
					}
				}
		}
		final long lSize = size;
		final long lOldest = oldestMillis;
		return new long[]{lSize, lOldest};
	}

	/**
	 * Each pause needs one matching resume; the cache is enabled again only when the count returns
	 * to zero.
	 */
	public final synchronized void pauseWrites() {
		pauseDepth++;
		enabled = false;
	}

	public final synchronized void resumeWrites() {
		pauseDepth--;
		if (pauseDepth==0) enabled = true;
	}

}
