// Plain stand-in for the Mapbox Maps SDK v10 (not served): replaces the pixels of an image source.
package com.mapbox.maps.extension.style.sources;

import com.mapbox.maps.Image;
import com.mapbox.maps.extension.style.sources.generated.ImageSource;

public final class ImageSourceExtKt {
    private ImageSourceExtKt() {
    }

    public static void updateImage(ImageSource source, Image image) {
        source.getProperties().put("image", image);
    }
}
