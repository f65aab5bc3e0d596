/*
 * Produces a waypoint icon's bitmap and its public icon URL, and orders icons by descending type
 * and then by name. getBitmap serves the cached bitmap while it is alive and not recycled, and
 * otherwise calls loadBitmap. loadBitmap picks a bundled resource or decodes a user image, falling
 * back to the pin resource.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;

/**
 * Icon for a waypoint. Type 0 indexes iconResources directly, type 1 indexes
 * WptTypeRegistry.directionIcons with a 1000 offset, and any other type loads an image from filePath
 * or from the icons directory. The bitmap is held only weakly and reloaded on demand.
 */
public class WaypointIcon implements Comparable {
    /**
     * Order matters: a type-0 iconIndex is a position in this array, so inserting or reordering
     * entries changes which icon stored indices show.
     */
    public static final int[] iconResources = new int[]{R.drawable.wpts_pin2, R.drawable.wpts_pin1, R.drawable.wpts_cache, R.drawable.wpts_foto, R.drawable.wpts_airplane, R.drawable.wpts_bar, R.drawable.wpts_playa, R.drawable.wpts_puente,
            R.drawable.wpts_campgroupd, R.drawable.wpts_car, R.drawable.wpts_city, R.drawable.wpts_cruce, R.drawable.wpts_presa, R.drawable.wpts_peligro,
            R.drawable.wpts_agua, R.drawable.wpts_flag_meta, R.drawable.wpts_fish, R.drawable.wpts_bosque, R.drawable.wpts_gas,
            R.drawable.wpts_parapente, R.drawable.wpts_golf, R.drawable.wpts_helicopter, R.drawable.wpts_hotel, R.drawable.wpts_caza,
            R.drawable.wpts_info, R.drawable.wpts_marina, R.drawable.wpts_mina, R.drawable.wpts_paraca, R.drawable.wpts_parque,
            R.drawable.wpts_aparcamiento, R.drawable.wpts_picnic, R.drawable.wpts_residencia, R.drawable.wpts_rest, R.drawable.wpts_bano, R.drawable.wpts_ver,
            R.drawable.wpts_escuela, R.drawable.wpts_centro_comercial, R.drawable.wpts_ducha, R.drawable.wpts_flag_ini, R.drawable.wpts_sky, R.drawable.wpts_cumbre,
            R.drawable.wpts_area_bano, R.drawable.wpts_phone, R.drawable.wpts_tunel, R.drawable.wpts_ultraligero, R.drawable.wpts_persona,
            R.drawable.wpts_dog, R.drawable.wpts_punto_rojo, R.drawable.wpts_poligon,
            R.drawable.w_alarma, R.drawable.w_ambulancia, R.drawable.w_antena, R.drawable.w_atm, R.drawable.w_barco, R.drawable.w_biblia, R.drawable.w_bici, R.drawable.w_bolera,
            R.drawable.w_boya, R.drawable.w_buceo, R.drawable.w_bus, R.drawable.w_caballo, R.drawable.w_cactus, R.drawable.w_camion, R.drawable.w_campana, R.drawable.w_canyon, R.drawable.w_casa,
            R.drawable.w_castillo, R.drawable.w_cine, R.drawable.w_circo, R.drawable.w_discapaz, R.drawable.w_faro, R.drawable.w_globo, R.drawable.w_lavadora, R.drawable.w_libro, R.drawable.w_mail,
            R.drawable.w_market, R.drawable.w_mecanico, R.drawable.w_moto, R.drawable.w_muro, R.drawable.w_musica, R.drawable.w_pajaro, R.drawable.w_personas, R.drawable.w_police,
            R.drawable.w_quad, R.drawable.w_skate, R.drawable.w_submarino, R.drawable.w_target, R.drawable.w_tranvia, R.drawable.w_vaca, R.drawable.w_viento, R.drawable.w_viewshed, R.drawable.wpts_osm, R.drawable.w_map};
    public final int iconIndex;
    public final int type;
    public final String label;
    public final String name;
    /**
     * Only the accessors touch it; loading the bitmap never reads it.
     */
    public String remoteUrl;
    public WeakReference bitmapRef;
    public final float size;
    /**
     * A later setFilePath changes what the next reload reads, but a cached bitmap that is still
     * alive keeps being served.
     */
    public String filePath;

    public WaypointIcon(final int iconIndex, final int type, final String name, final String label, final String filePath, final float size) {
        this.iconIndex = iconIndex;
        this.type = type;
        this.name = name;
        this.label = label;
        this.filePath = filePath;
        this.size = size;
    }

    /**
     * If decoding throws, it retries with wpts_pin1, and a failure there propagates.
     * decodeResource can also return null without throwing, and that null is passed through.
     */
    public final Bitmap loadResourceBitmap(final Context context, final int resId) {
        try {
            return BitmapFactory.decodeResource(context.getResources(), resId);
        } catch (final Exception ignore) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.wpts_pin1);
        }
    }

    /**
     * Higher type sorts first: other.type - this.type is negative when this.type is larger, so
     * type 2 against type 0 gives -2. Equal types compare names lexicographically, and a null name
     * throws.
     */
    public int compareByTypeThenName(final WaypointIcon other) {
        if (this.type != other.type) {
            return other.type - this.type;
        }
        return this.name.compareTo(other.name);
    }

    /**
     * Uses its parameter rather than the field; getBitmap passes the field.
     */
    public final Bitmap loadBitmap(final int iconIndex) {
        Bitmap bitmap = null;
        final Aplicacion application = Aplicacion.instance;
        if (this.type == 0) {
            // An index outside iconResources throws here uncaught.
            bitmap = this.loadResourceBitmap(application, WaypointIcon.iconResources[iconIndex]);
        } else if (this.type == 1) {
            final int ICON_OFFSET = 1000;
            // Type 1 indices start at 1000. For example, iconIndex 1003 selects directionIcons
            // entry 3, and an index below 1000 throws.
            bitmap = this.loadResourceBitmap(application, WptTypeRegistry.directionIcons[iconIndex - ICON_OFFSET]);
        } else {
            try {
                // A set path takes precedence over the name-based lookup in the icons directory.
                if (filePath != null && !filePath.isEmpty()) {
                    try {
                        // Lowercased so that both .svg and .SVG select the SVG path of
                        // decodeImage.
                        final boolean isSvg = this.filePath.toLowerCase().endsWith(".svg");
                        if (this.filePath.startsWith("content://")) {
                            try (InputStream in = application.getContentResolver().openInputStream(Uri.parse(this.filePath))) {
                                bitmap = application.getHelper().decodeImage(in, isSvg);
                            }
                        } else {
                            try (InputStream in = new FileInputStream(new File(this.filePath))) {
                                bitmap = application.getHelper().decodeImage(in, isSvg);
                            }
                        }
                    } catch (final Exception ignore) {
                    }
                } else {
                    // Concatenation means iconsDir must end with a separator: iconsDir "/icons/"
                    // and name "tent" give "/icons/tent.png". decodeFile returns null when the
                    // file is missing.
                    bitmap = BitmapFactory.decodeFile(application.settings.iconsDir + this.name + ".png");
                }
                // Runs for both branches, so a null from a failed read reaches scaleToFit. Any
                // exception it throws is swallowed by the outer catch, and a null result gets the
                // fallback below.
                bitmap = BitmapUtils.scaleToFit(bitmap, Waypoint.iconWidth, Waypoint.iconHeight);
            } catch (final Exception ignore) {
            }
            // default in case file does not exist
            if (bitmap == null) {
                bitmap = this.loadResourceBitmap(application, R.drawable.wpts_pin1);
            }
        }
        // Types 0 and 1 skip the scaling and the pin fallback, so they return the resource bitmap
        // at its own size.
        return bitmap;
    }

    @Override
    public int compareTo(final Object o) {
        // A non-WaypointIcon argument throws ClassCastException.
        return this.compareByTypeThenName((WaypointIcon) o);
    }

    public String getIconUrl() {
        final Aplicacion application = Aplicacion.instance;
        // Type 2 gets the generic pin URL whatever its iconIndex.
        if (this.type == 2) {
            return ("https://www.icons.example/iconos/wpts_pin1.png");
        }
        final int offset;
        final String[] array;
        if (this.type == 0) {
            offset = this.iconIndex;
            // A type-0 index must line up with both this string array and iconResources.
            array = application.getResources().getStringArray(R.array.entries_val_icon_wpt);
        } else {
            // Every type other than 0 and 2, custom file types included, takes this branch.
            // iconIndex 1005 reads entry 5 of entries_val_icon_wpt2, and an index below 1000
            // throws.
            final int ICON_OFFSET = 1000;
            offset = this.iconIndex - ICON_OFFSET;
            array = application.getResources().getStringArray(R.array.entries_val_icon_wpt2);
        }
        return ("https://www.icons.example/iconos/" + array[offset] + ".png");
    }

    public String getRemoteUrl() {
        return this.remoteUrl;
    }

    /**
     * Reloads when the referent was collected or recycled. A null from loadBitmap is wrapped and
     * cached too, so every later call retries the load.
     */
    public Bitmap getBitmap() {
        final Reference ref = this.bitmapRef;
        if (ref != null) {
            final Bitmap bitmap = (Bitmap) ref.get();
            if (bitmap != null && !bitmap.isRecycled()) {
                return bitmap;
            }
        }
        final Bitmap b = this.loadBitmap(this.iconIndex);
        this.bitmapRef = new WeakReference(b);
        return b;
    }

    public String getFilePath() {
        return this.filePath;
    }

    public void setRemoteUrl(final String v) {
        this.remoteUrl = v;
    }

    public void setFilePath(final String v) {
        this.filePath = v;
    }
}
