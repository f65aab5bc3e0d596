/*
 * Mapbox map view helpers held in one stateless Helper instance. They swap the compass image and
 * bottom margin, style a sky layer by type, and copy a bitmap's pixels into an image source.
 * applySky and applySkyStyleDefault both end in applySkyStyle, the first with fixed values, the
 * second with defaults chosen by a bit mask.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.mapbox.maps.Image;
import com.mapbox.maps.MapView;
import com.mapbox.maps.extension.style.expressions.dsl.generated.ExpressionDslKt;
import com.mapbox.maps.extension.style.layers.generated.SkyLayer;
import com.mapbox.maps.extension.style.layers.properties.generated.SkyType;
import com.mapbox.maps.extension.style.sources.ImageSourceExtKt;
import com.mapbox.maps.extension.style.sources.generated.ImageSource;
import com.mapbox.maps.plugin.compass.CompassPlugin;
import com.mapbox.maps.plugin.compass.CompassViewPluginKt;
import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

import java.nio.ByteBuffer;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public abstract class MapViewUtils {
    public static final Helper INSTANCE = new Helper();

    public static final class Helper {

        public final void setupCompass(MapView mapView) {
            Intrinsics.checkNotNullParameter(mapView, "mapView");
            // Decodes the compass drawable from resources on each call and replaces the plugin's
            // image with it.
            CompassPlugin compass = CompassViewPluginKt.getCompass(mapView);
            compass.setImage(new BitmapDrawable(BitmapFactory.decodeResource(
                    Aplicacion.instance.getResources(), R.drawable.compass)));
        }

        public final void setCompassMarginBottom(MapView mapView, float marginBottom) {
            Intrinsics.checkNotNullParameter(mapView, "mapView");
            CompassViewPluginKt.getCompass(mapView).setMarginBottom(marginBottom);
        }

        /**
         * Calls applySkyStyle, replacing the values whose bits are set in i by their defaults.
         */
        public static void applySkyStyleDefault(Helper mapViewUtils, SkyLayer sky, SkyType skyType, double gradientRadius, double gradientCenterX, double gradientCenterY, double sunCenterX, double sunCenterY, double intensity, int i, Object obj) {
            // Bits 0x04 to 0x80 each select one default. Example: i = 0x24 sets gradientRadius to
            // 10 and sunCenterX to 90 and keeps the other values passed in.
            if ((i & 4) != 0) {
                gradientRadius = 10;
            }
            if ((i & 8) != 0) {
                gradientCenterX = 0.0d;
            }
            if ((i & 0x10) != 0) {
                gradientCenterY = 90;
            }
            if ((i & 0x20) != 0) {
                sunCenterX = 90;
            }
            if ((i & 0x40) != 0) {
                sunCenterY = 90;
            }
            if ((i & 0x80) != 0) {
                intensity = 10;
            }
            mapViewUtils.applySkyStyle(sky, skyType, gradientRadius, gradientCenterX, gradientCenterY, sunCenterX, sunCenterY, intensity);
        }

        public final void applySky(SkyLayer sky, SkyType skyType) {
            Intrinsics.checkNotNullParameter(sky, "sky");
            Intrinsics.checkNotNullParameter(skyType, "skyType");
            // Same values that applySkyStyleDefault uses as its defaults.
            applySkyStyle(sky, skyType, 10.0d, 0.0d, 90.0d, 90.0d, 90.0d, 10.0d);
        }

        public final void applySkyStyle(SkyLayer sky, SkyType skyType, double gradientRadius, double gradientCenterX, double gradientCenterY, double sunCenterX, double sunCenterY, double intensity) {
            Intrinsics.checkNotNullParameter(sky, "sky");
            Intrinsics.checkNotNullParameter(skyType, "skyType");
            // The type is set for every type; only GRADIENT and ATMOSPHERE get further properties,
            // and any other type sets the type alone.
            sky.skyType(skyType);
            switch (skyType) {
                case GRADIENT:
                    // Colours come from GradientBuilder; the center goes in as a two-element list
                    // of x then y.
                    sky.skyGradient(ExpressionDslKt.interpolate(GradientBuilder.INSTANCE));
                    sky.skyGradientRadius(gradientRadius);
                    sky.skyGradientCenter(CollectionsKt.listOf(new Double[]{Double.valueOf(gradientCenterX), Double.valueOf(gradientCenterY)}));
                    break;
                case ATMOSPHERE:
                    // Colours are fixed here; only the sun position and intensity come from the
                    // arguments.
                    sky.skyAtmosphereColor("blue");
                    sky.skyAtmosphereHaloColor("pink");
                    sky.skyAtmosphereSun(CollectionsKt.listOf(new Double[]{Double.valueOf(sunCenterX), Double.valueOf(sunCenterY)}));
                    sky.skyAtmosphereSunIntensity(intensity);
                    break;
                default:
                    break;
            }
        }

        public final void setSourceBitmap(Bitmap bitmap, ImageSource imageSource) {
            Intrinsics.checkNotNullParameter(bitmap, "bitmap");
            Intrinsics.checkNotNullParameter(imageSource, "imageSource");
            // Sized to the bitmap's byte count, e.g. 256×256 at 4 bytes per pixel gives 262144
            // bytes. The heap buffer's backing array goes to Image with the bitmap's width and
            // height, so the data keeps the bitmap's own pixel layout.
            ByteBuffer allocate = ByteBuffer.allocate(bitmap.getByteCount());
            bitmap.copyPixelsToBuffer(allocate);
            ImageSourceExtKt.updateImage(imageSource, new Image(bitmap.getWidth(), bitmap.getHeight(), allocate.array()));
        }

        public Helper() {
        }
    }
}
