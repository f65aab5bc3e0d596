package unnamed;

/**
 * A bitmap of hill shading for one area; getZoom is the zoom level it was computed for.
 */
public interface HillshadeSource {
    int getZoom();
}
