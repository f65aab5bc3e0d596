/*
 * Paints a color swatch: a border rectangle, then an alpha checkerboard inside it, then the
 * current color filled over the checkerboard so translucent colors let the pattern show.
 * onSizeChanged derives the border rectangle from the view size minus padding and calls
 * updateBounds, which insets it by one pixel and sizes the pattern to match. onDraw relies on
 * borderRect and innerRect, so onSizeChanged must have run first. The color setters store the
 * value and invalidate to request a redraw.
 */
package com.att.preference.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import unnamed.AlphaPatternDrawable;

/**
 * A view which displays a color and supports transparent backgrounds.
 */
public class ColorPickerPanelView extends View {
  public Paint borderPaint;
  public Paint fillPaint;
  public float density = 1.0F;
  public AlphaPatternDrawable patternDrawable;
  
  public RectF borderRect;
  public RectF innerRect;
  
  public int borderColor = 0xff6E6E6E;
  public int color = 0xff000000;

  public ColorPickerPanelView(Context context) {
      this(context, null);
  }

  public ColorPickerPanelView(Context context, AttributeSet attrs) {
      this(context, attrs, 0);
  }

  public ColorPickerPanelView(Context context, AttributeSet attrs, int defaultStyle) {
      super(context, attrs, defaultStyle);
      init();
  }

  public final void init() {
      this.borderPaint = new Paint();
      this.fillPaint = new Paint();
      this.density = getContext().getResources().getDisplayMetrics().density;
  }
  
  public final void updateBounds() {
    // The color area sits one pixel inside the border.
    float left = this.borderRect.left + 1;
    float top = this.borderRect.top + 1;
    float bottom = this.borderRect.bottom - 1;
    float right = this.borderRect.right - 1;
    this.innerRect = (new RectF(left, top, right, bottom));
    // Checkerboard squares scale with screen density: at density 2.0 each square is 10 pixels, and
    // the drawable is rebuilt on every size change.
    this.patternDrawable = new AlphaPatternDrawable((int) (5 * this.density));
    this.patternDrawable.setBounds(Math.round(this.innerRect.left), Math.round(this.innerRect.top), 
      Math.round(this.innerRect.right), Math.round(this.innerRect.bottom));
  }

  public int getBorderColor() {
    return this.borderColor;
  }

  public int getColor() {
    return this.color;
  }

  @Override
  public void onDraw(Canvas canvas) {
    RectF rect = this.innerRect;
    this.borderPaint.setColor(this.borderColor);
    canvas.drawRect(this.borderRect, this.borderPaint);
    if (this.patternDrawable != null)	
      this.patternDrawable.draw(canvas);
    this.fillPaint.setColor(this.color);
    canvas.drawRect(rect, this.fillPaint);
  }

  @Override
  public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
      // Takes whatever size the parent's specs carry, whatever their mode, with no preferred size
      // of its own.
      setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
  }

  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
      super.onSizeChanged(w, h, oldw, oldh);
      // Example: a 100 by 40 view with 4 pixels of padding on every side gives a border of
      // (4,4)-(96,36) and a color area of (5,5)-(95,35).
      this.borderRect = new RectF();
      this.borderRect.left = (getPaddingLeft());
      this.borderRect.right = (w - getPaddingRight());
      this.borderRect.top = (getPaddingTop());
      this.borderRect.bottom = (h - getPaddingBottom());
      updateBounds();
  }

  public void setBorderColor(int color) {
      this.borderColor = color;
      invalidate();
  }

  public void setColor(int color) {
    this.color = color;
    invalidate();
  }
}
