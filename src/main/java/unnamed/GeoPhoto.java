/*
 * Holds a waypoint that also carries a photo, and serves it to the marker layer as a loadable
 * image. setVisible asks the application helper to load the bitmap at imagePath, passing this
 * object as the callback, and onBitmapLoaded applies any non-null bitmap that arrives later. The
 * variant number is returned as the index and also keeps keys of one path apart.
 */
package unnamed;

import android.graphics.Bitmap;

import com.obdera.oruxmaps.Aplicacion;

import java.util.Date;

public class GeoPhoto extends Waypoint implements MarkerLayer.LoadableImage {
    public String caption;
    public String imagePath;
    public int variant;
    public Object tag;

    public GeoPhoto(Track track, int pixelX, int pixelY, double longitude, double latitude, float altitude, Date date, int type, String name, String description) {
        super(track, pixelX, pixelY, longitude, latitude, altitude, date, type, name, description);
    }

    public GeoPhoto(Track track, int pixelX, int pixelY, double longitude, double latitude, float altitude, Date date, int type,
                    String name, String description, String extra) {
        super(track, pixelX, pixelY, longitude, latitude, altitude, date, type, name, description, extra);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if(imagePath != null) {
            // The returned bitmap is applied at once, whatever it is; nothing is loaded while
            // imagePath is null.
            Bitmap bitmap = Aplicacion.instance.getHelper().loadBitmap(imagePath, this);
            setBitmap(bitmap, false);
        }
    }

    @Override
    public int getIconSize() {
        return Aplicacion.instance.settings.photoIconSize;
    }


    @Override
    public boolean isLoadable() {
        return true;
    }

    @Override
    public String getPath() {
        return imagePath;
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap) {
        if(bitmap != null) {
            setBitmap(bitmap, false);
        }
    }

    @Override
    public int getIndex() {
        return variant;
    }

    @Override
    public String getKey2() {
        // Path a.jpg gives a.jpg for variant 0 and a.jpg2 for variant 2.
        return variant == 0 ? imagePath : imagePath + variant;
    }
}
