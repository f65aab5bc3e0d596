// Plain stand-in for the Mapbox Maps SDK v10 (not served): StyleContract, the parts a style is built from.
package com.mapbox.maps.extension.style;

import com.mapbox.maps.LayerPosition;

import java.util.List;

public interface StyleContract {
    interface StyleSourceExtension {
        void bindTo(StyleInterface delegate);
    }

    interface StyleLayerExtension {
        void bindTo(StyleInterface delegate, LayerPosition position);
    }

    interface StyleImageExtension {
        void bindTo(StyleInterface delegate);
    }

    interface StyleTerrainExtension {
        void bindTo(StyleInterface delegate);
    }

    /** A whole style: its URI or JSON plus the sources, layers, images and terrain added on top. */
    interface StyleExtension {
        String getStyle();

        List<StyleSourceExtension> getSources();

        List<StyleLayerExtension> getLayers();

        List<StyleImageExtension> getImages();

        StyleTerrainExtension getTerrain();
    }
}
