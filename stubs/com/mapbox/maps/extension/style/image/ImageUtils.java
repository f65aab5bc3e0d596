// Plain stand-in for the Mapbox Maps SDK v10 (not served): ImageUtils, lets an image extension add its images.
package com.mapbox.maps.extension.style.image;

import com.mapbox.maps.extension.style.StyleContract;
import com.mapbox.maps.extension.style.StyleInterface;

public final class ImageUtils {
    private ImageUtils() {
    }

    public static void addImage(StyleInterface style, StyleContract.StyleImageExtension image) {
        image.bindTo(style);
    }
}
