// Plain stand-in for the Mapbox Maps SDK v10 (not served): ScaleBarPlugin, the scale bar shown on the map.
package com.mapbox.maps.plugin.scalebar;

import com.mapbox.maps.plugin.scalebar.generated.ScaleBarSettingsInterface;

public interface ScaleBarPlugin extends ScaleBarSettingsInterface {
}
