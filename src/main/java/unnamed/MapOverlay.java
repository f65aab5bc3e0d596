package unnamed;

import android.graphics.Canvas;
import android.location.Location;

import java.util.List;

/**
 * Overlay drawn on the map
 */

public abstract interface MapOverlay extends Comparable {
	
	/**
	 * Load and set items 
	 * @param map
	 * 			MapSource set to the overlay
	 * @param zoomLevel
	 * 			Current map zoomLevel
	 */
	public abstract void loadItems(MapSource map, int zoomLevel);
	/**
	 * Overlays add items to toCollect using the given view parameters.
	 */
	public abstract void collectItems(List<Object> toCollect, ViewParams collectParam);
	/**
	 * Sets the current coords
	 * @param loc Current location
	 */
	public void setXYMap(Location loc, int[] pixels, float factor);
	
	/**
	 * Draws the overlay items
	 * @param canvas
	 * 			Display canvas
	 * @param centerX
	 * 			top left x location of the map relative to the canvas
	 * @param centerY
	 * 			top left y location of the map relative to the canvas
	 * @param center_pan_x
	 * 			center of the canvas x
	 * @param center_pan_y
	 * 			center of the canvas y
	 * @param zoom
	 * 			Current zoom level
	 */
	public abstract void draw(Canvas canvas, int centerX, int centerY, int center_pan_x , int center_pan_y, int zoom, float rotation, float scale);


	public abstract void reset();

	
	public abstract void setDrawing(boolean drawing);
	public abstract void setZoomLevel(float zoomLevel, boolean animated);

	abstract int getPriority();
	public void invalidate();
	
	class ViewParams{
		public final double zoom;
        public double originX;
        public double originY;
		public Waypoint transform;
		public TrackPoint2 projection;
		public final float invScale;
		public final float cosRotation;
		public final float sinRotation;
		public final int tileWidth;
		public final int tileHeight;
		/**
		 * invScale is 1 / scale. A scale of 0 gives Infinity rather than an exception.
		 */
		public ViewParams(int tileWidth, int tileHeight, double originX, double originY, float scale, float rotation,double zoom) {
			super();
			this.tileWidth = tileWidth;
			this.tileHeight = tileHeight;
			this.originX = originX;
			this.originY = originY;
			this.zoom = zoom;
			this.invScale=1/scale;
			float c=1,s=0;
			// Rotation is in degrees. At 0 the trigonometry is skipped, giving exactly cos 1 and
			// sin 0. Example: 90 gives sin 1 and cos close to 0.
			if(rotation!=0){
                double  angRad=rotation * (Math.PI / 180);
               c=(float)Math.cos(angRad);
               s=(float)Math.sin(angRad);
			}
			this.cosRotation=c;
			this.sinRotation=s;
		}
	}
}
