package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaOpener {
    public String path;
    public String overridePath;
    public final MediaType mediaType;
    public final int requestCode;

    public MediaOpener(MediaType mediaType, String path, int requestCode) {
        this.path=path;
        this.mediaType =mediaType;
        this.requestCode=requestCode;
    }

    /**
     * Any failure to start the activity, such as no app handling the type, is swallowed.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            //NoOp
        }

    }

    public final void resolveLocalPath(Waypoint m, String currentPath) {
        currentPath=(currentPath.startsWith("file://"))?currentPath.substring(7):currentPath;
        if(!currentPath.startsWith("/"))return;
        File f = new File(currentPath);
        // Example: "/old/a.jpg" is missing but a.jpg exists in the media folder, so the stored
        // names are updated and path becomes that folder's a.jpg.
        if(!f.exists()){
            String name = f.getName();
            f = new File(Aplicacion.instance.settings.mediaDir, name);
            if(f.exists()) {
                String newPath = f.getAbsolutePath();
                TrackRepository.updateNames(m.id, currentPath, newPath);
                path = newPath;
            }
        }
    }

    public final String copyToCache(String path){
        File pCache = new File(Aplicacion.instance.getCacheDir(), "shared/");
        // The name starts with a dot and includes the current milliseconds, so each copy gets a
        // fresh file name.
        String name= "."+ System.currentTimeMillis() + "img_t";
        File rta = new File (pCache, name);
        String newPath = rta.getAbsolutePath();
        BitmapUtils.copyFile(path,newPath);
        return newPath;
    }

    public enum MediaType {IMAGEN, AUDIO, VIDEO, TEXTO, FORM, KEY_VALUE;
        /**
         * Returns a new array on every call, so callers may change it freely.
         */
        public static MediaType[] all(){
            return new MediaType[]{IMAGEN, AUDIO, VIDEO, TEXTO, FORM, KEY_VALUE};
        }
    }

    public final void open(Waypoint m, Context c) {
        if(m != null) {
            // Must run before path is read below, because it may replace path with the repaired
            // location.
            resolveLocalPath(m, path);
        }
        String videoPath = path;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A previously converted copy is used instead of converting the source again, as long as
        // that file still exists.
        if(overridePath != null && new File(overridePath).exists()) videoPath = overridePath;
        if(videoPath.startsWith("jar://")) {
            Aplicacion.instance.showToastResourceOnMain(R.string.proceso_largo, 0, 4);
            videoPath= copyToCache(videoPath);
            overridePath=videoPath;
        } else if(videoPath.startsWith("content://")) {
            File pCache = new File(Aplicacion.instance.getCacheDir(), "shared/");
            String name= "."+ System.currentTimeMillis() + "img_t";
            File dst = new File (pCache, name);
            try {
                FileUtils.copyStreamToFile(Aplicacion.instance.getContentResolver().openInputStream(Uri.parse(videoPath)), dst.getAbsolutePath(), null, 0L);
                videoPath=dst.getAbsolutePath();
                overridePath=videoPath;
            } catch (IOException e) {
            }
        } else if(videoPath.startsWith("http")) {
            Aplicacion.instance.showToastResourceOnMain(R.string.fetching_pic, 0, 4);
            Bitmap b = TrackDownloader.fetchBitmap(videoPath);
            if(b != null) {
                String photoPath;
                File photoFile = null;
                File qq = new File(Aplicacion.instance.settings.mediaDir);
                // Uses the media folder when createFreeFile reports true for it; otherwise falls
                // back to the media folder under the storage directory.
                if(FileUtils.createFreeFile(qq)) {
                    photoPath = Aplicacion.instance.settings.mediaDir;
                } else {
                    photoPath=Aplicacion.instance.getStorageDir()+AppConstants.mediaFolder;
                }
                photoFile = new File(photoPath, "WikiMedia_"+System.currentTimeMillis() + ".jpg");
                try (final FileOutputStream fos = new FileOutputStream(photoFile)) {
                    // The fetched bitmap is saved as JPEG at quality 75 and that file is then
                    // opened.
                    b.compress(Bitmap.CompressFormat.JPEG, 75, fos);
                    fos.flush();
                    videoPath=photoFile.getAbsolutePath();
                    overridePath=videoPath;
                } catch (Exception x) {
                    Aplicacion.instance.runOnMainThread(()->Toast.makeText(c, String.valueOf(x.getMessage()), Toast.LENGTH_LONG).show());
                    return;
                }
            }
        } else if(videoPath.startsWith("file://")){
            videoPath=videoPath.substring(7);
            // Only encoded spaces and the encoded ñ are decoded; other percent escapes remain.
            videoPath=videoPath.replace("%20"," ").replace("%C3%B1","ñ");
        }

        Uri photoURI2=null;
        // getUriForFile throws for paths outside the provider's configured roots; for files on
        // external storage a cache copy is made and the URI is requested again.
        try {
            photoURI2 = FileProvider.getUriForFile(Aplicacion.instance, "com.obdera.oruxmapsIGN.provider", new File(videoPath));
        } catch (Exception ex) {
            File w = new File(videoPath);
            if(SafFileHelper.isOnExternalStorage(Aplicacion.instance,w)) {
                Aplicacion.instance.showToastResourceOnMain(R.string.proceso_largo, 0, 4);
                videoPath= copyToCache(videoPath);
                overridePath=videoPath;
                try {
                    photoURI2= FileProvider.getUriForFile(Aplicacion.instance, "com.obdera.oruxmapsIGN.provider", new File(videoPath));
                } catch (Exception e) {}
            }
        }
        if(photoURI2!=null) {
            String mimetype = mediaType == MediaType.IMAGEN ? "image/*" : mediaType == MediaType.VIDEO ? "video/*" : "audio/*";
            intent.setDataAndType(photoURI2, mimetype);
            Aplicacion.instance.runOnMainThread(()->startActivitySafely(c, intent));
        }

    }

    public void openAsync(Waypoint m, Context c){
        if(path==null)return;
        // Text, form and key-value types are ignored here, as is a null path.
        if (mediaType == MediaType.IMAGEN || mediaType == MediaType.AUDIO || mediaType == MediaType.VIDEO) {
            Aplicacion.instance.getWorkerPool().execute(()->{open(m, c);});
        }
    }

    public String getPath(){
        return path;
    }
    public String getFileName(){
        // Example: "/a/b/photo.jpg" gives "photo"; "/a/b.c/photo" has its last dot before the last
        // separator, so the whole path is returned.
        int indexI = path.lastIndexOf(File.separatorChar);
        int indexF = path.lastIndexOf(".");
        String rta = path;
        if (indexI>=0&&indexF>indexI){
            rta =path.substring(indexI+1,indexF);
        }
        return rta;
    }
    public void setPath(String path){
        this.path=path;
    }
}
