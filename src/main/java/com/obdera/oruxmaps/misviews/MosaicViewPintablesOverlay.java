/*
 * Draws a sorted set of MapOverlay objects over the map on a software layer, with optional
 * rotation, zoom and horizontal wraparound. A size change stores the half sizes, the half-diagonal
 * and the two ratios. updateViewPort then sizes a rectangle large enough to cover the view once
 * rotated. setImageZoom rescales that rectangle by the zoom, and setViewSize moves it to the
 * scroll point, shifted by the cursor offset. onDraw rotates, translates and scales the canvas and
 * hands each overlay the rectangle's origin. All of this state lives in public fields shared by
 * these methods, and several interface methods have empty bodies.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.obdera.oruxmaps.Aplicacion;

import java.util.TreeSet;

import unnamed.MapOverlay;
import unnamed.TileManager;

public class MosaicViewPintablesOverlay extends View implements MapViewContract {

    /**
     * Together they form a unit vector from the view centre toward its bottom-right corner.
     * updateViewPort projects it onto the rotated axes.
     */
    public float ratioX, ratioY; // halfViewWidth/diagonal, halfViewHeight/diagonal
    /**
     * halfTileWidth and halfTileHeight hold half of the zoom-adjusted rectangle once setImageZoom
     * has run. translateX and translateY shift the canvas so the larger rectangle stays centred on
     * the view.
     */
    public int viewWidth, viewHeight, halfViewWidth, halfViewHeight, scrollX, scrollY, 
            translateX, translateY, halfTileWidth, halfTileHeight;
    /**
     * Vertical pixel distance from the view centre to the cursor, positive below the centre; it is
     * set only by updateCursorOffset.
     */
    public float cursorToCenter;
    public boolean paused;
    public boolean rotationEnabled, wrapEnabled;
    /**
     * wrapPeriod is the width in map pixels after which the map repeats horizontally; setWrapState
     * computes it.
     */
    public int wrapPeriod, tileWidth, tileHeight;
    public ComputedScrollListener callWhenComputedScroll;
    public final Rect viewPort = new Rect();
    /**
     * angle is in degrees; sinAngle and cosAngle are caches recomputed by setAngle and reset by
     * resetAngle.
     */
    public float angle, diagonal, sinAngle, cosAngle;
    /**
     * TreeSet keeps the overlays in their sort order, which is also the draw order, and drops any
     * overlay that compares equal to one already present.
     */
    public TreeSet<MapOverlay> pintables = new TreeSet<>();
    public float cursorRelativePosition=0.5f, imageZoom=1.0f;
    public ChangeSizeListener sizeListener;


    public MosaicViewPintablesOverlay(Context context) {
        super(context);
        init();
    }

    public MosaicViewPintablesOverlay(Context context, AttributeSet attribute) {
        super(context, attribute);
        init();
    }

    public MosaicViewPintablesOverlay(Context context, AttributeSet attribute, int arg2) {
        super(context, attribute, arg2);
        init();
    }

    public final void init() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        resetAngle();
    }

    public final void resetAngle(){
        // With forceRotation the angle starts at 0.1 instead of 0. updateViewPort only expands the
        // rectangle when the angle is above 0.1, so this value still counts as unrotated there.
        angle = (Aplicacion.instance.settings.forceRotation)?0.1f:0;
        sinAngle = 0;
        cosAngle = 1;
    }

    /*Standard methods*/

    @Override
    public void onDraw(Canvas canvas) {
        // While paused, nothing is drawn, not even the overlays.
        if (paused) {
            return;
        }
        // Rotation is about the view centre, opposite to the heading, so the map turns under a
        // fixed screen.
        if (rotationEnabled || Aplicacion.instance.settings.forceRotation) {
            // Rotate the canvas
            canvas.rotate(-angle, halfViewWidth, halfViewHeight);
        }
        // translate for center image in tile size
        canvas.translate(translateX, translateY);
        // Scale according to scale factor
        canvas.scale(imageZoom, imageZoom);
        boolean getFromLeft = false;
        // Copies one period to the left and right are drawn near either edge of the wrapped map.
        // For example, with wrapPeriod 4096, halfViewWidth 540 and left 3000, the sum 3000+1620
        // exceeds 4096, so the copies are drawn.
        if (wrapEnabled && (viewPort.left < halfViewWidth || viewPort.left + halfViewWidth * 3 > wrapPeriod)){
            getFromLeft = true;
        }
        // Layer 1 of every overlay is drawn before layer 2 of any overlay, so all second layers
        // lie above all first layers.
        for (int capa=1; capa<3; capa++)
            for (MapOverlay h : pintables){
                h.draw(canvas, capa, viewPort.left, viewPort.top, translateX, translateY, angle, imageZoom);
                if (getFromLeft) {
                    h.draw(canvas, capa, viewPort.left + wrapPeriod, viewPort.top, translateX, translateY, angle, imageZoom);
                    h.draw(canvas, capa, viewPort.left - wrapPeriod, viewPort.top, translateX, translateY, angle, imageZoom);
                }
            }
    }
    @Override
    public void computeScroll() {
        super.computeScroll();
        if (callWhenComputedScroll != null) {
            callWhenComputedScroll.onComputedScroll();
        }

    }

    @Override
    public void stopAnimation(){

    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // A zero size is ignored because it would make the diagonal 0 and both ratios NaN.
        if (w==0 || h == 0) {
            return;
        }
        viewWidth = w;
        viewHeight = h;

        halfViewWidth = viewWidth >> 1;
        halfViewHeight = viewHeight >> 1;
        // For example, a 1080x1920 view gives halves 540 and 960, a diagonal of about 1101.5,
        // ratioX of about 0.490 and ratioY of about 0.872.
        diagonal = (float) Math.sqrt(halfViewWidth * halfViewWidth
                + halfViewHeight * halfViewHeight);
        ratioX = halfViewWidth * 1.0f / diagonal;
        ratioY = halfViewHeight * 1.0f / diagonal;

        resetZoomAndLayout(viewWidth, viewHeight);
        notifySizeChanged();

    }

    @Override
    public void resetView() {

    }

    @Override
    public void recycle() {

    }

    /*Getters and setters*/

    @Override
    public boolean isReady(){
        return paused;

    }

    @Override
    public void addPintable(MapOverlay pintable){
        pintables.add(pintable);
    }

    @Override
    public void clearPintables(){

    }

    @Override
    public float getCursorRelativePosition(){
        return cursorRelativePosition;
    }

    @Override
    public float getImageZoom() {
        return imageZoom;
    }

    @Override
    public TreeSet<MapOverlay> getPintables(){
        return pintables;
    }

    @Override
    public float getPixelsMapCursorToViewCenter() {
        return this.cursorToCenter;
    }
    @Override
    public void setFiltering(boolean aplicarfiltro){

    }

    @Override
    public Rect getViewPortZoom() {
        return viewPort;
    }

    @Override
    public void pauseDrawing() {

    }

    @Override
    public void setViewSize(int x, int y) {
        // With wrap on, wrapPeriod must be positive: a negative x would otherwise loop forever,
        // and the modulo would divide by zero. For example, x = -100 with period 4096 becomes
        // 3996.
        if (wrapEnabled) {
            while (x < 0) {
                x = x + wrapPeriod;
            }
            scrollX = x % wrapPeriod;
        } else {
            scrollX = x;
        }
        scrollY = y;
        // The cursor offset is converted to map pixels by dividing by the zoom, then turned by the
        // angle. For example, an offset of 200 at zoom 2 and angle 0 puts the rectangle's centre
        // 100 map pixels above the scroll point.
        float yy = cursorToCenter / imageZoom;
        int x2, y2;
        x2 = scrollX + (int) (yy * sinAngle);
        y2 = scrollY - (int) (yy * cosAngle);
        viewPort.offsetTo(x2 - halfTileWidth, y2 - halfTileHeight);
    }

    @Override
    public void drawMap(TileManager tileManager, int modo, int tiles, int stage,
                        int[] scroll, int x, int y, int yParam, boolean tryMercator) {
        // Only tiles, scroll, y and tryMercator are used; y becomes the multiplier in the wrap
        // period.
        setWrapState(tiles, scroll, y, tryMercator);

    }

    @Override
    public void removePintable(MapOverlay pintable){
        pintables.remove(pintable);

    }

    @Override
    public void reset() {

    }

    /*Setters*/

    @Override
    public void setAngle(float angento){
        // When rotation is off, the stored angle is kept, but the sine and cosine are still
        // recomputed from it. forceRotation lifts near-zero angles to 0.1 even when rotation is
        // off.
        if (rotationEnabled) {
            angle = angento;
        }
        if (Aplicacion.instance.settings.forceRotation && Math.abs(angento) < 0.1f) {
            angle = 0.1f;
        }
        // 0.017453292519943295 is pi/180, converting degrees to radians.
        sinAngle = (float) Math.sin(angle * 0.017453292519943295);
        cosAngle = (float) Math.cos(angle * 0.017453292519943295);
        // The order matters: updateViewPort sets the unzoomed tileWidth and tileHeight, which
        // setImageZoom then scales and repositions through setViewSize.
        updateViewPort(viewWidth, viewHeight);
        setImageZoom(imageZoom);

    }

    @Override
    public void setCallWhenComputedScroll(ComputedScrollListener computedScrollListener) {
        this.callWhenComputedScroll = computedScrollListener;

    }

    @Override
    public void setCursorRelativePosition(float cursorPosition){
        this.cursorRelativePosition = cursorPosition;
        updateCursorOffset();
        updateViewPort(viewWidth, viewHeight);
        setImageZoom(imageZoom);

    }

    @Override
    public void setImageZoom(float zoom) {
        // The tile size becomes roughly tileWidth/zoom. With tileWidth 1080 and zoom 2, t is 0.5,
        // giving 540 and a half of 270. With zoom 0.5, t is -1, giving 2160. Zoom must not be 0.
        float t = (zoom - 1f) / zoom;
        halfTileWidth = tileWidth - (int) (tileWidth * t);
        halfTileHeight = tileHeight - (int) (tileHeight * t);
        // The full size is stored in the rectangle before the fields are halved; setViewSize then
        // places its origin.
        viewPort.set(0, 0, halfTileWidth, halfTileHeight);
        halfTileWidth >>= 1;
        halfTileHeight >>= 1;
        imageZoom = zoom;
        setViewSize(scrollX, scrollY);

    }

    @Override
    public void setOnChangeSizeListener(ChangeSizeListener sizeListener) {
        this.sizeListener = sizeListener;

    }

    @Override
    public void setPaused(boolean paused){
        this.paused = paused;

    }

    @Override
    public void setPintables(TreeSet<MapOverlay> pintables){
        this.pintables = pintables;

    }

    @Override
    public void setRotation(boolean rotate) {
        // The layout is recomputed only on a real change, by replaying onSizeChanged with the
        // current size; that call does nothing while the size is still 0.
        if (rotate != rotationEnabled) {
            rotationEnabled = rotate;
            onSizeChanged(viewWidth, viewHeight, viewWidth, viewHeight);
            resetAngle();
        }
    }

    /*Auxiliary methods*/
    public final void resetZoomAndLayout(int ancho, int alto) {
        // The rectangle is rebuilt unzoomed, and the zoom is reapplied only outside 0.9–1.1. A
        // zoom of 1.05 therefore snaps to 1, and setViewSize is not called in that case.
        updateViewPort(ancho, alto);
        float zoom = imageZoom;
        imageZoom = 1;
        if (zoom > 1.1f || zoom < 0.9f) {
            setImageZoom(zoom);
        }
    }

    public final void updateViewPort(int ancho, int alto) {
        if (!rotationEnabled) {
            resetAngle();
        }

        // The rectangle is resized to the bounding box of the rotated view. At 90 degrees, cos is
        // 0 and sin is 1, so alto becomes 2*diagonal*ratioX, the view width, and ancho becomes the
        // view height: the two sides swap.
        if (Math.abs(angle) > 0.1f) {
            // if rotated tileRect must be up to diagonal
            double x1 = (double) (cosAngle * ratioY) - sinAngle * ratioX;
            double x2 = -(double) (sinAngle * ratioX) - cosAngle * ratioY;
            double y1 = (double) (cosAngle * ratioX) + sinAngle * ratioY;
            double y2 = (double) (cosAngle * ratioX) - sinAngle * ratioY;
            alto = (int) (diagonal * 2.0 * Math.max(Math.abs(x1), Math.abs(x2)));
            ancho = (int) (diagonal * 2.0 * Math.max(Math.abs(y1), Math.abs(y2)));
        }
        tileHeight = alto;
        tileWidth = ancho;

        // Set values that are cached
        halfTileWidth = ancho >> 1;
        halfTileHeight = alto >> 1;
        // differences between view and tile, for canvas translate
        translateX = -(ancho - viewWidth >> 1);
        translateY = -(alto - viewHeight >> 1);

        // set viewport on center
        viewPort.set(0, 0, ancho, alto);


    }

    private void updateCursorOffset(){
        // For example, 0.75 on an 800-pixel view gives 600 - 400 = 200 pixels below the centre.
        cursorToCenter = cursorRelativePosition * viewHeight - (viewHeight >> 1);
    }
    public final void setWrapState(int tiles, int[] scroll, int x, boolean tryMercator) {
        wrapEnabled = tryMercator;
        // For example, tiles 3 and x 256 give a period of 1024.
        wrapPeriod = (tiles + 1) * x;
        setViewSize(scroll[0], scroll[1]);
    }

    private void notifySizeChanged(){
        if (sizeListener!=null){
            sizeListener.onSizeChanged();
        }
    }
}
