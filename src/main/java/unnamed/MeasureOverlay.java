/*
 * Map overlay for measuring: it draws a dashed line between two points, with a marker at each end
 * and a rotated label giving distance and bearing. loadItems must supply a map source first,
 * because startLine and updateLine return early without one. startLine places the start point, and
 * updateLine places the end point and recomputes the path, label and info text. Both points come
 * from computePoint, which shifts the touch position away from the finger and converts it to
 * latitude and longitude through the selected map's projection. draw paints only while drawing is
 * set, and only on layer 2.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.location.Location;
import android.text.TextPaint;

import com.obdera.oruxmaps.Aplicacion;

import java.util.List;

public class MeasureOverlay implements MapOverlay {

	public final ArrowRenderer labelRenderer;

	public MapSource track;

	// Start of the line
	public PixelPoint startPoint;

	// End of the line
	public PixelPoint endPoint;

	//Text drawn along the line
	public String labelText = "";

	//Line text followed by the elevation info
	public String infoText = "";

	//Drawing line
	public boolean drawing;

	//Associated map
	public int trackIndex;

	//Text y offset;
	public float textY;

	//Line angle with north in degrees
	public double bearingAngle;

	//Current Map zoom level
	public float zoom = 1;

	/**
	 * Either 1 or -1, chosen by setDirection or by the "rgt_ded" profile preference in reset; it
	 * flips the point offset in computePoint and the label angle in updateLine.
	 */
	public float direction = -1;

	//Length of the drawing in pixels
	public final float lineLength;

	//Text paint
	public final TextPaint blackTextPaint;

	//Text paint
	public final TextPaint whiteTextPaint;

	//Drawing
	public final Paint linePaint;

	//Temporary variable
	public final double[] geoPoint=new double[2];

	/**
	 * Pixel position of the start point, which is the origin that linePath is drawn relative to.
	 */
	public int offsetX;

	public int offsetY;

	//Temporary variable
	public final int[] screenPoint=new int[2];
	public final Path linePath= new Path();
	public MeasureOverlay() {
		labelRenderer= new ArrowRenderer(24.0F);
		// Distance in pixels, before zoom, between the touch and the point placed.
		lineLength= Aplicacion.instance.settings.density * 80;
		blackTextPaint= new TextPaint(Paint.ANTI_ALIAS_FLAG);
		whiteTextPaint= new TextPaint(Paint.ANTI_ALIAS_FLAG);
		linePaint= new Paint(Paint.ANTI_ALIAS_FLAG);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(1.5f * Aplicacion.instance.settings.density);
		float d= Aplicacion.instance.settings.density * 5;
		// Dash and gap are both 5 * density pixels, and the pattern phase is shifted by density.
		linePaint.setPathEffect(new DashPathEffect(new float[]{d,d}, Aplicacion.instance.settings.density));
		blackTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		blackTextPaint.setTextAlign(Paint.Align.CENTER);
		blackTextPaint.setARGB(0xFF, 0, 0, 0);
		whiteTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
		whiteTextPaint.setTextAlign(Paint.Align.CENTER);
		whiteTextPaint.setARGB(0xFF, 0xFF, 0xFF, 0xFF);
		whiteTextPaint.setStyle(Paint.Style.STROKE);
		whiteTextPaint.setStrokeWidth(4 * Aplicacion.instance.settings.density);
	}

	@Override
	public void setZoomLevel(float zoom, boolean animation){
		this.zoom=zoom;
		labelRenderer.setZoom(zoom);
		// Sizes are divided by zoom; e.g. density 2 and zoom 2 give a 1.5 px stroke and 20 px
		// text, instead of 3 and 40 at zoom 1.
		linePaint.setStrokeWidth(1.5f * Aplicacion.instance.settings.density /zoom);
		blackTextPaint.setTextSize(20 * Aplicacion.instance.settings.density / zoom);
		whiteTextPaint.setTextSize(20 * Aplicacion.instance.settings.density / zoom);
		whiteTextPaint.setStrokeWidth(4 * Aplicacion.instance.settings.density / zoom);
	}

	@Override
	public void draw(Canvas canvas, int layer, int offsetXmp, int offsetYmp,
					 int width, int height, float bearing, float footpath) {
		if (drawing && layer == 2) {
			PixelPoint start=startPoint;
			PixelPoint end=endPoint;
			if (start!=null) {
				labelRenderer.draw(canvas, start.pixelX-offsetXmp, start.pixelY - offsetYmp);
			}
			if (end!=null) {
				labelRenderer.draw(canvas, end.pixelX-offsetXmp, end.pixelY - offsetYmp);
			}
			if (start!=null && end!=null){
				// The label is centred at the line midpoint in screen pixels and rotated by
				// bearingAngle about that point.
				int ox=(start.pixelX+end.pixelX)/2 - offsetXmp;
				int oy=(start.pixelY+end.pixelY)/2 - offsetYmp;

				canvas.save();
				canvas.translate(ox, oy);
				canvas.rotate((float) bearingAngle);
				String msg = labelText;
				// Drawing the white stroked text first and the black fill over it gives black text
				// with a white outline.
				canvas.drawText(msg, 0, textY, whiteTextPaint);
				canvas.drawText(msg, 0, textY, blackTextPaint);
				canvas.restore();

				// The path holds coordinates relative to the start point, so the canvas is moved
				// there and then moved back by the opposite amount instead of using save/restore.
				canvas.translate(offsetX - offsetXmp, offsetY - offsetYmp);
				canvas.drawPath(linePath, linePaint);
				canvas.translate(offsetXmp - offsetX, offsetYmp - offsetY);

			}
		}

	}


	@Override
	public void loadItems(MapSource track, int selectedMap) {
		if (track==null)
			return;
		this.track=track;
		trackIndex=selectedMap;
		// Each existing point is passed to projectInto with the new map's projection and the
		// shared screenPoint array.
		MapGeometry tile = track.tiles[selectedMap].getProjection();
		if (startPoint != null)
			startPoint.projectInto(tile, screenPoint);
		if (endPoint!=null)
			endPoint.projectInto(tile, screenPoint);

	}

	@Override
	public void collectItems(List c,ViewParams viewParams) {

	}

	@Override
	public void reset(){
		// Text size here is 24 * density and unscaled, until setZoomLevel sets it to 20 * density
		// / zoom.
		direction=ProfileUtils.getProfilePrefs(Aplicacion.instance.settings.profileName).getBoolean("rgt_ded", false)?1:-1;
		blackTextPaint.setTextSize(24 * Aplicacion.instance.settings.density);
		whiteTextPaint.setTextSize(24 * Aplicacion.instance.settings.density);
	}

	public int comparePriority(MapOverlay arg0) {
		// Equal priorities compare as 0; an overlay with a priority above 5500 gives a negative
		// result.
		return 5500-arg0.getPriority();
	}

	public PixelPoint getStartPoint() {
		return startPoint;
	}


	public PixelPoint getEndPoint() {
		return endPoint;
	}

	@Override
	public int compareTo(Object arg0) {
		return comparePriority((MapOverlay)arg0);
	}

	public String getInfoText(){
		return infoText;
	}

	@Override
	public void invalidate() {
		//nothing
	}

	/***
	 * Clear the whole drawing
	 */
	public void clear(){
		// The drawing flag is left unchanged, so the overlay stays active but has no points to
		// paint until new ones arrive.
		endPoint=null;
		startPoint=null;
		linePath.reset();
		infoText = "";
		labelText = "";
	}

	/**
	 * Computing a visually appealing position for a given pixel
	 * @param pixelX position received
	 * @param pixelY position received
	 * @param toSetPoint PixelPoint to set in conjunction
	 * @param orientation most updated device orientation
	 */
	public final void computePoint(int pixelX, int pixelY, PixelPoint toSetPoint,float orientation){
		// Requires track from loadItems; trackIndex selects which map's projection converts pixels
		// to coordinates.
		MapGeometry tile = track.tiles[trackIndex].getProjection();
		textY= lineLength / zoom;
		// Example: density 2 and zoom 2 make textY 80, and orientation 0 with direction -1 gives
		// an angle of 45 degrees, so a touch at (100, 100) moves to (43, 43) after int truncation
		// of 100 - 56.57.
		double angle= (orientation - direction * 45.0) * Math.PI / 180.0;
		int px = (int) (pixelX + direction * textY * Math.cos(angle));
		int py = (int) (pixelY + direction * textY * Math.sin(angle));
		// textY is then reused as the label's vertical offset: half the distance, above the line
		// in its rotated frame.
		textY=-textY / 2;
		//retrieving geo-point
		tile.pixelToLatLon(px, py, geoPoint);
		//updating coordinates
		toSetPoint.pixelX=px;
		toSetPoint.pixelY=py;
		toSetPoint.latitude=geoPoint[0];
		toSetPoint.longitude=geoPoint[1];
	}

	/**
	 * Create the starting point for the arrow
	 */
	public void startLine(int pixelX, int pixelY, float orientationAngle) {
		if (track==null)
			return;
		// The point object is created on first use and reused on later calls.
		if (startPoint==null)
			startPoint=new PixelPoint(0, 0, 0d, 0d, 0f);
		computePoint(pixelX,pixelY,startPoint,orientationAngle);
		linePath.reset();
		linePath.moveTo(0, 0);
	}

	/**
	 * compute all the line parameter and updates line shape
	 */
	public void updateLine(int pixelX, int pixelY, float orientationAngle) {
		if (track==null)
			return;
		if (endPoint==null)
			endPoint=new PixelPoint(0, 0, 0d, 0d, 0f);
		computePoint(pixelX, pixelY, endPoint,orientationAngle);
		// startPoint must exist, so startLine must run before updateLine. The angle turns the
		// pixel vector into a text rotation: a line going right (dx 100, dy 0) with direction -1
		// gives atan2(-100, 0) = -90 degrees, plus 90, which is 0, so the text is horizontal.
		bearingAngle = MapProjection.normalizeLongitude(Math.atan2((endPoint.pixelX - startPoint.pixelX) * -1, endPoint.pixelY - startPoint.pixelY) * 180 / Math.PI - direction * 90);

		//update line
		linePath.reset();
		offsetX=startPoint.pixelX;
		offsetY=startPoint.pixelY;
		linePath.moveTo(0, 0);
		linePath.lineTo(endPoint.pixelX - startPoint.pixelX, endPoint.pixelY - startPoint.pixelY);

		//compute line and arrow parameter
		double distance = GeoMath.haversineDistance(startPoint.latitude, startPoint.longitude, endPoint.latitude, endPoint.longitude);
		double bearing = GeoMath.bearing(startPoint.latitude, startPoint.longitude, endPoint.latitude, endPoint.longitude) * Aplicacion.instance.settings.angleFactor;
		String elevationDelta = CompositeElevationProvider.getDefault().formatSlopeDelta(startPoint.latitude, startPoint.longitude, endPoint.latitude, endPoint.longitude, distance);
		// For example, a converted distance of 1.5 and a bearing of 7.4 give "1.500 <unit>
		// (007<angle unit>)"; formatting uses fallbackLocale rather than the device locale.
		labelText =String.format(Aplicacion.fallbackLocale, "%.3f %s (%03.0f%s)", distance*Aplicacion.instance.settings.distanceFactor, Aplicacion.instance.settings.distanceUnit, bearing, Aplicacion.instance.settings.angleUnit);
		infoText =String.format(Aplicacion.fallbackLocale, "%s %s", labelText, elevationDelta);
	}

	public void setDirection(boolean right){
		direction=right?1:-1;
	}

	@Override
	public int getPriority() {
		return 5500;
	}

	@Override
	public void setDrawing(boolean drawing) {
		this.drawing=drawing;
	}

	@Override
	public void setXYMap(Location xy, int[] matrix, float meterPixel) {
		//nothing
	}
}
