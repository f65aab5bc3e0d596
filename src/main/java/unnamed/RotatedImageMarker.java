/*
 * A marker that draws one image at a map point, offset by a hotspot rectangle relative to that
 * point and optionally rotated around the point itself; equality adds image identity to the base
 * marker's check.
 */
package unnamed;

public class RotatedImageMarker extends VtmMarker {

	public OverlayImage image;
	public final float rotation;

	public RotatedImageMarker(PlanarPoint geoPoint,
	 MarkerPosition position, int numItem, Bounds hotSpot,
	 OverlayImage image
	) {
		this(geoPoint, position, numItem, hotSpot, image, 0);
	}

	public RotatedImageMarker(PlanarPoint geoPoint,
	 MarkerPosition position, int numItem, Bounds hotSpot,
	 OverlayImage image, float rotation
	) {
		super(geoPoint, position, numItem);
		this.image = image;
		this.rotation = rotation;
		this.hotSpot = hotSpot;
		// For example a 40 by 20 image gets a hotspot from (-20, -10) to (20, 10).
		if (hotSpot == null) {
			// without a hotspot the image is centered on the point
			double halfImageWidth = this.image.getWidth() / 2d;
			double halfImageHeight = this.image.getHeight() / 2d;
			this.hotSpot = new Bounds(-halfImageWidth, -halfImageHeight, halfImageWidth, halfImageHeight);
		}

		this.image.retain();
	}

    @Override
    public void draw(final MapCanvas canvas, final PlanarPoint origin, final CanvasMatrix path, final ColorFilterType riSelected) {
        path.reset();
        final PlanarPoint itemPoint = point;
        // Point (100, 50), origin (0, 0) and hotspot minimum (-20, -10) give a top-left of (80,
        // 40).
        final double drawX = itemPoint.x - origin.x + hotSpot.minX;
        final double drawY = itemPoint.y - origin.y + hotSpot.minY;
        // Coordinates are truncated to whole pixels; the rotation pivot is minus the hotspot
        // minimum, which is the map point relative to the image corner.
        path.lineTo((int) drawX, (int) drawY);
        // rotate around the hotspot
        if (rotation != 0.0f)
            path.cubicTo(rotation, (float)-hotSpot.minX, (float)-hotSpot.minY);
        canvas.drawImage(image, path, 1.0f, riSelected);
	}

    @Override
    public boolean equals(final Object other) {
        if (!super.equals(other)) return false;
        if (! (other instanceof RotatedImageMarker)) return false;
        return image == ((RotatedImageMarker) other).image;
    }

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + image.hashCode();
	}
}
