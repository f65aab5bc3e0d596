/*
 * Draws a set of Pintable objects through a viewport that can be zoomed, rotated about the view
 * center and moved horizontally around a wrapping image. onSizeChanged derives the view center,
 * half diagonal and normalized half sizes. updateSize and computeBounds then size the drawing
 * area, which grows to the rotated bounding box when an angle is set, and reapply the zoom.
 * setImageZoom shrinks the viewport by the zoom and setOffset centers it on the current offset, so
 * every change to size, angle or zoom ends with an offset update. onDraw transforms the canvas and
 * hands each Pintable the viewport corner and the transform values.
 */
package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.obdera.oruxmaps.Aplicacion;

import java.util.TreeSet;

import unnamed.MosaicView;
import unnamed.Pintable;
import unnamed.TileManager;

public class MosaicViewOld extends View implements MosaicView {

    public MosaicViewOld(Context context) {
        super(context);
        this.init();
    }

    public MosaicViewOld(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init();
    }

    public MosaicViewOld(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init();
    }
    @Override
    public void computeScroll() {
        super.computeScroll();
        // Lets the owner advance its scroll each frame; the callback comes from
        // setCallWhenComputedScroll, and nothing extra happens while it is null.
        if(currentScrollCallback != null) currentScrollCallback.onComputeScroll();
    }


    /*
     * Begin MosaicView implementation
     */

    @Override
    public void setTileState(TileManager ts, int num, int total, int iteration, int[] offset, int tileSize, int size, int r, boolean clampTiling) {
        // Only total, offset, size and clampTiling are used, as the period count, offset pair,
        // tile size and wrap flag; for example total 3 and size 256 give a wrap period of 1024
        // pixels.
        updateTilePosition(total, offset, size, clampTiling);
    }

    @Override
    public float getImageZoom() {
        return zoom;
    }

    @Override
    public TreeSet<Pintable> getPintables() {
        return pintables;
    }

    @Override
    public Rect getViewPortZoom() {
        return viewPort;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    @Override
    public void setOffset(int offsetX, int offsetY) {
        // Wrapping needs a positive period: a negative offset is raised by whole periods and then
        // reduced modulo the period, so with period 1024 an offset of -100 becomes 924 and 2100
        // becomes 52. Y is never wrapped.
        if (wrapping) {
            // wrap horizontally into [0, period)
            while(offsetX<0) offsetX += period;
            this.offsetX = offsetX % period;
        } else {
            this.offsetX = offsetX;
        }
        this.offsetY = offsetY;
        // The viewport keeps its size and is moved so its center sits on the offset, which is why
        // halfWidth and halfHeight must already match the zoomed size.
        viewPort.offsetTo(this.offsetX-halfWidth, offsetY-halfHeight);
    }

    
    /*
     * End MosaicView implementation
     */

    @Override
    public void addPintable(Pintable sk) {
        pintables.add(sk);
    }

    @Override
    public void removePintable(Pintable sk) {
        pintables.remove(sk);
    }

    public final void notifySizeChanged() {
        if(null != sizeListener) {
            sizeListener.onSizeChanged();
        }
    }

    public final void updateSize(final int w, final int h) {
        computeBounds(w, h);
        // computeBounds resets the viewport to the unzoomed size, so zoom is set to 1 to match it;
        // a previous zoom within 0.9 to 1.1 stays snapped at 1, and any other zoom is reapplied.
        float oldZoom=zoom;
        zoom=1;
        if(oldZoom>1.1f || oldZoom<0.9f) {
            setImageZoom(oldZoom);
        }
    }

    public final void computeBounds(final int w, final int h) {
        if(!rotationEnabled) {
            // With rotation off, the angle is reset and sine and cosine go to 0 and 1, so the
            // rotated branch below is not taken.
            resetRotation();
        }

        // Angles up to 0.1 degree, including the 0.1 kept under forceRotation, use the plain view
        // size.
        if(Math.abs(angle) > 0.1f) {
            // bounding box of the rotated view
            double cosHalfHeight = cosAngle * normHalfHeight;
            double sinHalfWidth = sinAngle * normHalfWidth;
            double cosHalfWidth = cosAngle * normHalfWidth;
            double sinHalfHeight = sinAngle * normHalfHeight;
            // For an 800 by 600 view the radius is 500 and the normalized halves are 0.8 and 0.6;
            // at 90 degrees (sin 1, cos 0) nh is 1000 × 0.8 = 800 and nw is 1000 × 0.6 = 600, so
            // width and height swap.
            int nh = (int) (radius * 2.0 * Math.max(Math.abs(cosHalfHeight - sinHalfWidth),
                    Math.abs(-sinHalfWidth - cosHalfHeight)));
            int nw = (int) (radius * 2.0 * Math.max(Math.abs(cosHalfWidth + sinHalfHeight),
                    Math.abs(cosHalfWidth - sinHalfHeight)));
            width=nw;
            height=nh;
        } else {
            height=h;
            width=w;
        }
        halfWidth = width>>1;
        halfHeight = height>>1;
        // Subtraction binds before the shift, so this is minus half of the amount by which the
        // drawing area exceeds the view, which centers the larger area; width 1000 on an 800 view
        // gives -100.
        translateX = -(this.width - viewWidth >> 1);
        translateY = -(this.height - viewHeight >> 1);
        viewPort.set(0,0, this.width, this.height);
        Aplicacion.instance.settings.maxViewSize=Math.max(this.width,this.height); // get max reference size

    }

    @Override
    public void onDraw(final Canvas canvas) {
        if(paused) return;


        // canvas.rotate takes degrees and turns about the view center; under forceRotation this
        // runs even while rotation is disabled.
        if(rotationEnabled || Aplicacion.instance.settings.forceRotation) {
            canvas.rotate((float) (-angle), centerX, centerY);
        }
        canvas.translate(translateX, translateY);

        // Canvas operations act on later drawing in reverse order, so drawing coordinates are
        // scaled first, then shifted, then rotated.
        canvas.scale(this.zoom, this.zoom);
        // All Pintables draw pass 1 before any draws pass 2, each pass in the TreeSet's order.
        for(int ppp=1; ppp<3; ppp++)
            for (Pintable sk : pintables) {
                sk.draw(canvas, ppp, viewPort.left, viewPort.top, translateX, translateY, angle, zoom);
            }
    }

    @Override
    public void onSizeChanged(final int width, final int height, final int oldw, final int oldh) {
        final int w = width, h = height;
        // Zero sizes are skipped so the radius stays non-zero for the divisions below.
        if(w == 0 || h == 0) return;
        viewWidth = w;
        viewHeight = h;
        centerX = w>>1;
        centerY = h>>1;
        // The radius is the half diagonal, so normHalfWidth and normHalfHeight are the cosine and
        // sine of the diagonal's angle, which computeBounds rotates.
        radius = (float)Math.sqrt(centerX * centerX + centerY * centerY);
        normHalfWidth = centerX * 1.0f / radius;
        normHalfHeight = centerY * 1.0f / radius;
        updateSize(viewWidth, viewHeight);

        notifySizeChanged();
    }

    /**
     * Sets the horizontal wrapping period and moves the view to the given offset.
     */
    public final void updateTilePosition(final int periods, final int[] imageSize, final int tileSize, final boolean wrapping) {
        this.wrapping = wrapping;
        // The wrap period spans periods + 1 tiles, and imageSize supplies the x and y offset.
        this.period = (periods + 1) * tileSize;
        setOffset(imageSize[0], imageSize[1]);
    }

    public final void init() {
        // need to force software rendering
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        resetRotation();
    }

    public final void resetRotation() {
        // Under forceRotation the stored angle stays at 0.1 instead of 0, while sine and cosine
        // are those of zero.
        angle = Aplicacion.instance.settings.forceRotation ? 0.1f:0;
        sinAngle = 0.0f;
        cosAngle = 1.0f;
    }
    @Override
    public void setAngulo(float angle) {
        // The angle is stored only while rotation is enabled, but sine and cosine are always
        // recomputed from the stored angle in degrees; bounds and zoom are rebuilt because the
        // rotated area changes size.
        if(rotationEnabled) this.angle = angle;
        if(Aplicacion.instance.settings.forceRotation && Math.abs(angle)<0.1f) this.angle=0.1f;
        sinAngle = (float) Math.sin(this.angle  *(Math.PI/180));
        cosAngle = (float) Math.cos(this.angle  *(Math.PI/180));
        computeBounds(viewWidth,viewHeight);
        setImageZoom(zoom);
    }

    public final Rect viewPort = new Rect();
    public TreeSet<Pintable> pintables = new TreeSet<>();
    public SizeListener sizeListener;

    public int width;
    public int height;
    public int offsetX;
    public int offsetY;
    public int halfWidth;
    public int halfHeight;
    public int viewWidth;
    public int viewHeight;
    public int centerX;
    public int centerY;
    public int translateX;
    public int translateY;
    public float radius;
    public float sinAngle;
    public float cosAngle;
    public float normHalfWidth;
    public float normHalfHeight;
    public float angle;
    public float zoom = 1;
    public boolean rotationEnabled;
    public boolean wrapping;
    public int period;
    public boolean paused;
    public ScrollCallback currentScrollCallback;


    @Override
    public void startRender() {

    }

    @Override
    public void stopRender() {

    }

    @Override
    public float getCursorRelativePosition() {
        return 0.5f;
    }

    @Override
    public float getPixelsMapCursorToViewCenter() {
        return 0;
    }

    @Override
    public void refreshTiles() {

    }

    @Override
    public void releaseTiles() {

    }

    @Override
    public void setFiltering(boolean f) {

    }

    @Override
    public void setCursorRelativePosition(float position) {

    }

    @Override
    public void redraw() {

    }

    @Override
    public void clearTiles() {

    }

    @Override
    public boolean isFiltering() {
        return false;
    }

    @Override
    public void setCallWhenComputedScroll(ScrollCallback callback) {
        this.currentScrollCallback = callback;
    }

    @Override
    public void setImageZoom(float zoom) {
        // ss is (zoom - 1) / zoom, so each side shrinks to about size / zoom: width 1000 at zoom 2
        // gives ss 0.5, a 500-wide viewport and halfWidth 250; a zoom below 1 makes ss negative
        // and enlarges the viewport.
        float ss = (zoom-1)/zoom;
        viewPort.set(0,0,width-(int)(width*ss), height-(int)(height*ss));
        halfWidth = (width-(int)(width*ss))>>1;
        halfHeight = (height-(int)(height*ss))>>1;
        this.zoom=zoom;
        setOffset(offsetX,offsetY);
    }

    @Override
    public void setOnChangeSizeListener(SizeListener listener) {
        this.sizeListener = listener;
    }

    @Override
    public void setPaused(boolean f) {
        this.paused = f;
    }

    @Override
    public void setPintables(TreeSet<Pintable> pintables) {
        this.pintables=pintables;
    }

    @Override
    public void setRotacion(boolean f) {
        if(f!=rotationEnabled) {
            rotationEnabled = f;
            // Reruns the size handling with the current size so the bounds match the new mode,
            // then resets the angle; nothing happens when the flag is unchanged.
            onSizeChanged(viewWidth,viewHeight,viewWidth,viewHeight); // size resetted!
            resetRotation();
        }
    }

}
