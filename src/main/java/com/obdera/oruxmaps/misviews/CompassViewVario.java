package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.obdera.oruxmaps.Aplicacion;

import unnamed.Waypoint;
import unnamed.RouteTracker;

/**
 * A compass view, similar to that of a dashboard instrument. Displays the
 * degree bearing together with a vertical speed arc and a speed arc.
 * 
 */
public class CompassViewVario extends View
{
	/**
	 * An enum class to easily reference directions.
	 * 
	 */
	public enum Direction
	{
		N, NE, E, SE, S, SW, W, NW;

		/**
		 * Returns an array of all cardinal directions.
		 */
		public static Direction[] allDirections()
		{
			return new Direction[] { N, NE, E, SE, S, SW, W, NW };
		}
	}
	/**
	 * The border paint.
	 */
	public final Paint bezelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * The dark ring paint.
	 */
	public final Paint darkRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * The compass gradient paint.
	 */
	public final Paint innerGradientPaint = new Paint(
			Paint.ANTI_ALIAS_FLAG);
	/**
	 * The degree ring paint.
	 */
	public final Paint degreeRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * The bright outer ring paint.
	 */
	public final Paint outerRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * The paint used to draw the numerical labels.
	 */
	public Paint darkLabelPaint;

	/**
	 * The paint used to draw the cardinal direction labels.
	 */
	public Paint lightLabelPaint;

	/**
	 * The paint used to draw the tick marks.
	 */
	public Paint tickPaint;
	/**
	 * The paint used to draw the tick marks of the degree ring.
	 */
	public Paint majorTickPaint;
	/**
	 * The paint used to draw the center disk.
	 */
	public Paint centerPaint;

	/**
	 * The paint used to draw the needles and indicators.
	 */
	public Paint needlePaint;
	/**
	 * The height of the smallest possible characters.
	 */
	public float smallTextHeight;

	/**
	 * The height of the largest possible characters.
	 */
	public float largeTextHeight;

	/**
	 * The size of one density-independent pixel.
	 */
	public final float pixelUnit = Aplicacion.instance.settings.density;

	/**
	 * The width of the needle stroke.
	 */
	public final float needleStrokeWidth = 2 * pixelUnit;

	/**
	 * The length of the tick marks.
	 */
	public final float tickLength = 3 * pixelUnit;

	/**
	 * The bearing, in degrees, the compass rose is rotated by.
	 */
	public float bearing = 0;

	/**
	 * The angle, in degrees, of the heading to the next waypoint.
	 */
	public float headingNextWptAngle = 0;
	/**
	 * The Path used for drawing
	 */
	public final Path needlePath = new Path();
	public final Path headingPath = new Path();

	/**
	 * The PointF used with Canvas.drawText
	 */
	public final PointF labelPosition = new PointF();

	/**
	 * The Rect used for text bounds calculation.
	 */
	public final Rect textBounds = new Rect();

	/**
	 * The RectF of the outermost border.
	 */
	public final RectF outerRect = new RectF();

	/**
	 * The RectF of the ring marked with ticks.
	 */
	public final RectF tickRingRect = new RectF();

	/**
	 * The RectF of the circular compass gradient.
	 */
	public final RectF innerRect = new RectF();

	/**
	 * The RectF of the degree ring.
	 */
	public final RectF degreeRingRect = new RectF();

	/**
	 * The RectF of the bright outer ring.
	 */
	public final RectF labelRingRect = new RectF();

	/**
	 * The RectF of the speed arcs.
	 */
	public final RectF arcRect = new RectF();

	/**
	 * The RectF of the center ring.
	 */
	public final RectF centerRect = new RectF();

	/**
	 * The RectF of the arc labels and fill.
	 */
	public final RectF outerLabelRect = new RectF();

	/**
	 * The dataSource for heading and other location information.
	 */
	public RouteTracker dataSource;

	/**
	 * The Point used to hold the center of the compass.
	 */
	public final Point center = new Point();

	/**
	 * The Path used to draw the center indicator triangle.
	 */
	public final Path arrowPath = new Path();

	/**
	 * The PointF used with Canvas.drawText
	 */
	public final PointF labelPoint = new PointF();

	/**
	 * Whether the compas is heading up or the GPS is the fixed reference.
	 */
	public boolean gpsOriented;

	/**
	 * Whether the heading to the next waypoint is drawn.
	 */
	public boolean showHeading;

	/**
	 * Should the numerical labels be displayed?
	 */
	public boolean showLabels;

	/**
	 * Construct an instance of CompassView in code.
	 */
	public CompassViewVario(Context context)
	{
		super(context);
		initPaints();
	}

	/**
	 * Construct an instance of CompassView as inflating from XML.
	 */	
	public CompassViewVario(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initPaints();
	}
	/**
	 * Construct an instance of CompassView as inflating from XML.
	 */	
	public CompassViewVario(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initPaints();
	}

	/**
	 * Initialize the painters.
	 */
	public final void initPaints()
	{
		dataSource =  RouteTracker.getInstance();
		// Shadow layers on shapes, as used by needlePaint, need a software layer before API 28.
		if (Build.VERSION.SDK_INT < 28)
			setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		bezelPaint.setColor(0xC038302B);
		bezelPaint.setStyle(Paint.Style.FILL);

		darkRingPaint.setColor(0xFF564C46);
		darkRingPaint.setStyle(Paint.Style.FILL);

		degreeRingPaint.setColor(0xFFE5352D);
		degreeRingPaint.setStyle(Paint.Style.FILL);

		outerRingPaint.setColor(0xFFECEDED);
		outerRingPaint.setStyle(Paint.Style.FILL);

		darkLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		darkLabelPaint.setColor(Color.BLACK);
		darkLabelPaint.setFakeBoldText(true);
		darkLabelPaint.setTextAlign(Paint.Align.LEFT);
		darkLabelPaint.setTextSize(9 * pixelUnit);

		lightLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		lightLabelPaint.setColor(Color.WHITE);
		lightLabelPaint.setFakeBoldText(true);
		lightLabelPaint.setTextAlign(Paint.Align.LEFT);
		lightLabelPaint.setTextSize(12 * pixelUnit);

		// "yY" covers both a descender and a capital, giving the full text height.
		darkLabelPaint.getTextBounds("yY", 0, 2, textBounds);
		smallTextHeight = textBounds.height();

		lightLabelPaint.getTextBounds("yY", 0, 2, textBounds);
		largeTextHeight = textBounds.height();

		tickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		tickPaint.setColor(Color.WHITE);
		tickPaint.setStrokeWidth(pixelUnit);
		tickPaint.setStyle(Paint.Style.STROKE);

		majorTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		majorTickPaint.setColor(Color.BLACK);
		majorTickPaint.setStrokeWidth(pixelUnit);
		majorTickPaint.setStyle(Paint.Style.STROKE);

		centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		centerPaint.setColor(0xFFF6F6F6);
		
		// These paints are declared lower down, but all field initialisers run before the
		// constructor body, so they already exist here.
		leftArcFillPaint.setColor(0xFFA5C5DA);
		rightArcFillPaint.setColor(0xFF9EC1A2);


		needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		needlePaint.setColor(Color.BLACK);
		needlePaint.setAlpha(200);
		
		
		
		
		
		
		
		needlePaint.setStrokeWidth(needleStrokeWidth);
		needlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
		needlePaint.setShadowLayer(needleStrokeWidth, needleStrokeWidth, needleStrokeWidth,  Color.WHITE);
		
		headingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		headingPaint.setColor(0xFF98151B);
		headingPaint.setStyle(Paint.Style.FILL_AND_STROKE);

	}

	/**
	 * Returns 200 px only for UNSPECIFIED. Both EXACTLY and AT_MOST return the given size.
	 */
	public final int measureSize(int measureSpec) {
		int específicationMode = MeasureSpec.getMode(measureSpec);
		int specificationSize = MeasureSpec.getSize(measureSpec);
		int preferredSize = 200;
		if (específicationMode == MeasureSpec.UNSPECIFIED) {
			return preferredSize;
		} else {
			return specificationSize;
		}
	}

	/**
	 * Whether the compas is heading up or GPS is the fixed reference.
	 */
	public boolean getGpsOriented() {
		return gpsOriented;
	}

	public final Paint leftArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
			rightArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
			leftArcFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
			rightArcFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public Paint headingPaint;

	/**
	 * Draw the needle and indicators.
	 */
	@Override
	public void onDraw(Canvas canvas)
	{

		canvas.drawOval(outerRect, bezelPaint);
		canvas.drawOval(tickRingRect, darkRingPaint);
		canvas.drawOval(innerRect, innerGradientPaint);
		canvas.drawOval(degreeRingRect, degreeRingPaint);
		canvas.drawOval(labelRingRect, outerRingPaint);
		canvas.drawOval(arcRect, centerPaint);
		canvas.drawArc(arcRect,-65,130,true,leftArcPaint);
		canvas.drawArc(outerLabelRect,-65,130,true,leftArcFillPaint);
		canvas.drawArc(arcRect,115,130,true,rightArcPaint);
		canvas.drawArc(outerLabelRect,115,130,true,rightArcFillPaint);
		canvas.drawOval(centerRect, centerPaint);
        canvas.drawPath(arrowPath, needlePaint);
		// degree labels and ticks
		canvas.save();
		// The rose turns opposite to the bearing, so the current bearing sits at the top. Ticks
		// fall every 15° and labels every 30°.
		canvas.rotate(-bearing, center.x, center.y);

		for (int i = 0; i < 360; i += 15)
		{
			if (showLabels && i%30==0)
			{
				String degree = String.valueOf(i);
				float width = darkLabelPaint.measureText(degree);
				// The baseline is one text height below the ring top, so the label sits inside the
				// ring.
				labelPoint.set(center.x - (width / 2), labelRingRect.top+ smallTextHeight);
				canvas.drawText(degree, labelPoint.x, labelPoint.y,	darkLabelPaint);
			}
			
			canvas.drawLine(center.x, degreeRingRect.top,
						center.x, degreeRingRect.top + tickLength,
						majorTickPaint);
			canvas.drawLine(center.x, tickRingRect.top, center.x,
					tickRingRect.top + tickLength, tickPaint);
			canvas.rotate(15, center.x, center.y);
		}
		canvas.restore();

		// cardinal direction labels
		canvas.save();
		canvas.rotate(-bearing, center.x, center.y);

		for (int i = 0; i < 360; i += 45)
		{
			// Here i runs 0..315 in steps of 45, so i/45 is 0..7 and indexes the constants in
			// declaration order. Reordering the enum would mislabel the rose.
			String direction = Direction.values()[i / 45].toString();
			float width = lightLabelPaint.measureText(direction);
			labelPosition.set(center.x - (width / 2), innerRect.top
					+ largeTextHeight + needleStrokeWidth);
			canvas.drawText(direction, labelPosition.x, labelPosition.y,
					lightLabelPaint);
			canvas.rotate(45, center.x, center.y);
		}
		canvas.restore();

		//Draw next arrow
		if (showHeading)
		{
            Waypoint latLonNext = dataSource.getCurrentWpt();
            if (latLonNext != null) {
                Bitmap pin = latLonNext.bitmap;
                // The pin is drawn unrotated at the view's top-left corner.
                if (pin!=null) canvas.drawBitmap(pin,0,0,null);

                canvas.save();
                canvas.rotate(headingNextWptAngle, center.x, center.y);
                // Draw the compass needle
                canvas.drawPath(needlePath, needlePaint);
                canvas.restore();
            }


		}
		
		canvas.save();
		canvas.rotate(220, center.x, center.y);
		for (int i = 0; i <= 100; i += 5)
		{	
			if (i % 10 == 0)
			{
				// The loop steps 5 units but draws a tick only every 10, giving 11 ticks over 100
				// units.
				canvas.drawLine(center.x, arcRect.top+tickLength, center.x,	arcRect.top,  tickPaint);

			
				if (showLabels && i%50==0)
				{
					int index=i/50;
					float width = darkLabelPaint.measureText(verticalLabels[index]);
					// Labels fall on i 0, 50 and 100, that is indexes 0..2. verticalLabels is null
					// until setvVeloMax has run, so that call must precede a labelled draw.
					canvas.drawText(verticalLabels[index], center.x - (width / 2), outerLabelRect.top+ smallTextHeight, darkLabelPaint);
				}
			}
			
			canvas.rotate(5, center.x, center.y);
		}
		canvas.restore();

		// vertical speed indicator
		canvas.save();
        // The tick loop covers units 0..100 starting 220° clockwise from the top, so the scale
        // spans 220°–320°. verticalAngle uses the same 0..100 units, and 50 points straight left.
        canvas.rotate(220+verticalAngle, center.x,center.y);
        // headingPath was built at outerRect.top, so after this shift its tip lies at
        // outerRect.top + arcRect.top below the view's top.
        canvas.translate(0,arcRect.top);
        canvas.drawPath(headingPath,headingPaint);
        canvas.restore();
        
        
        
        canvas.save();
		canvas.rotate(40, center.x, center.y);
		for (int i = 0; i <= 100; i += 5)
		{	
			if (i % 10 == 0)
			{
				canvas.drawLine(center.x, arcRect.top+tickLength, center.x,	arcRect.top,  tickPaint);

			
				if (showLabels && i%50==0)
				{
					int index=i/50;
					float width = darkLabelPaint.measureText(velocityLabels[index]);
					// velocityLabels is null until setveloMax has run. Indexes 0..2 map to units
					// 0, 50 and 100.
					canvas.drawText(velocityLabels[index], center.x - (width / 2), outerLabelRect.top+ smallTextHeight, darkLabelPaint);
				}
			}
			
			canvas.rotate(5, center.x, center.y);
		}
		canvas.restore();

		// speed indicator
		canvas.save();
        // Same mapping as the vertical scale, but starting at 40°. velocityAngle 0..100 spans
        // 40°–140° on the right.
        canvas.rotate(40+velocityAngle, center.x,center.y);
        canvas.translate(0,arcRect.top);
        canvas.drawPath(headingPath,headingPaint);
        canvas.restore();
        
	}

	/**
	 * Calculate the layout.
	 */
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// adjust all the rectangles to fill the view
		int width = measureSize(widthMeasureSpec);
		int height = measureSize(heightMeasureSpec);

		int d;
		// take the smaller dimension as the wheel diameter
		d = Math.min(width, height);

		// ensure square
		setMeasuredDimension(d, d);
				
		// A zero size leaves all rectangles and paths from the previous layout.
		if (d <= 0) return;

		// adjust all the measurements
		int rad = d / 2;
		center.x = rad;
		center.y = rad;
		// Each ring is set inside the previous one. Example with pixelUnit 1 and d 200: rad 100,
		// outer 96, tick ring 90, inner 87, degree ring 69, label ring 66, arc 54 with labels,
		// center 27, outer labels 37.
		float radCompass = Math.min(rad, rad) - 4 * pixelUnit;
		outerRect.set(center.x - radCompass, center.y - radCompass, center.x
				+ radCompass, center.y + radCompass);

		radCompass -= 6 * pixelUnit;
		tickRingRect.set(center.x - radCompass, center.y - radCompass,
				center.x + radCompass, center.y + radCompass);

		radCompass -= 3 * pixelUnit;
		innerRect.set(center.x - radCompass, center.y - radCompass, center.x
				+ radCompass, center.y + radCompass);

		radCompass -= 18 * pixelUnit;
		degreeRingRect.set(center.x - radCompass, center.y - radCompass,
				center.x + radCompass, center.y + radCompass);

		radCompass -= 3 * pixelUnit;
		labelRingRect.set(center.x - radCompass, center.y - radCompass,
				center.x + radCompass, center.y + radCompass);

		// labels only when the ring is wider than 15 mm
		double physicalDiameter = (labelRingRect.right - labelRingRect.left)
				* 25.4
				/ Aplicacion.instance.getResources().getDisplayMetrics().densityDpi;
		showLabels = physicalDiameter > 15.0;
   

		if (showLabels)
			radCompass -= 12 * pixelUnit;

		arcRect.set(center.x - radCompass, center.y - radCompass, center.x
				+ radCompass, center.y + radCompass);

		radCompass/=2;
		centerRect.set(center.x - radCompass, center.y - radCompass, center.x
				+ radCompass, center.y + radCompass);
		
		radCompass+=10*pixelUnit;
		// When labels are off, outerLabelRect is left empty.
		if (showLabels)
			outerLabelRect.set(center.x - radCompass, center.y - radCompass, center.x
					+ radCompass, center.y + radCompass);
		else
			outerLabelRect.setEmpty();
			
		// gradients
		innerGradientPaint.setShader(new LinearGradient(center.x, innerRect.top,
				center.x, innerRect.bottom, 0xFFE5352D, 0xFF98151B,
				Shader.TileMode.CLAMP));
		
		leftArcPaint.setShader(new LinearGradient(center.x, arcRect.top,
				center.x, arcRect.bottom, 0xFF38B5E4, 0xFF298AB0,
				Shader.TileMode.CLAMP));
		
		rightArcPaint.setShader(new LinearGradient(center.x, arcRect.top,
				center.x, arcRect.bottom, 0xFF34A05D, 0xFF2B8D53,
				Shader.TileMode.CLAMP));
		
		
		
		// The needle tip sits R above the center, with its two rear corners R/2 to each side and
		// R/2 below it.
		float R=centerRect.width()/2-2*pixelUnit;
		float r=R/2;
		float w=6*pixelUnit;
		float h=12*pixelUnit;
		float b=3*pixelUnit;
		
		arrowPath.reset();
		
		arrowPath.moveTo(center.x-w,outerRect.top);
		arrowPath.lineTo(center.x+w,outerRect.top);
		arrowPath.lineTo(center.x,outerRect.top+h);
		arrowPath.lineTo(center.x-w,outerRect.top);
		
		needlePath.reset();
		needlePath.moveTo(center.x,center.y-R);
		needlePath.lineTo(center.x+r,center.y+r);
		needlePath.lineTo(center.x,center.y);
		needlePath.lineTo(center.x-r,center.y+r);
		needlePath.lineTo(center.x,center.y-R);
		
		headingPath.reset();
        if (showLabels)
        {
            headingPath.moveTo(center.x,outerRect.top);
            headingPath.lineTo(center.x-w,outerRect.top+h);
            headingPath.lineTo(center.x+w,outerRect.top+h);
            headingPath.lineTo(center.x,outerRect.top);
            
            headingPaint.setStrokeWidth(8*pixelUnit);
        }
        else
        {
        	headingPath.moveTo(center.x,outerRect.top);
            headingPath.lineTo(center.x-b,outerRect.top+w);
            headingPath.lineTo(center.x+b,outerRect.top+w);
            headingPath.lineTo(center.x,outerRect.top);
            headingPaint.setStrokeWidth(4*pixelUnit);
            	
        }
			
	}

	/**
	 * Change the bearing.
	 */
	public void setBearing(float bearing, boolean exactCorrespondence)
	{
		// The value is taken only when the caller's mode matches gpsOriented, otherwise it is
		// ignored. This does not invalidate the view.
		if (exactCorrespondence == gpsOriented) {
			this.bearing = bearing;
		}
	}

	/**
	 * Select if the compas is heading up or GPS is the fixed reference.
	 */
	public void setGpsOriented(boolean gpsOriented) {
		this.gpsOriented = gpsOriented;
		// GPS orientation resets the bearing to 0 and redraws.
		if (gpsOriented)
			this.bearing = 0;
		invalidate();
	}

	/**
	 * Change the heading.
	 */
	public void setHeading(boolean b)
	{
		this.showHeading = b;
	}

	/**
	 * Set the reference for the heading.
	 */
	public void setHeadingNextWpt(float heading, boolean exactCorrespondence)
	{
		if (exactCorrespondence == gpsOriented)
			this.headingNextWptAngle = heading;
	}
	
	/**
	 * Labels of the vertical speed arc.
	 */
	public String[] verticalLabels;
	public double maxVerticalSpeed=10;
	public void setvVeloMax(double speedMax)
	{
		verticalLabels=new String[3];
		// The cast truncates. Example: 7.9 gives "-7", "0", "7".
		verticalLabels[0]=String.valueOf(-(int)speedMax);
		verticalLabels[1]="0";
		verticalLabels[2]=String.valueOf((int)speedMax);
		maxVerticalSpeed=speedMax;
	}
	
	// 50 is the middle of the vertical speed arc
	public int verticalAngle=50;
	public void setvVelo(double v)
	{
		v*=Aplicacion.instance.settings.verticalSpeedFactor;
		// This reduces to |v| / maxVerticalSpeed, after scaling v by the user factor. Example: max
		// 10, v -4 gives p 0.4, m 20, angle 30. The cap keeps the angle within 0..100.
		double p=1.0-(maxVerticalSpeed-Math.abs(v))/maxVerticalSpeed;
		int m=(int)(50.0*p);
		m=Math.min(m, 50);
		if (v<0) verticalAngle=50-m;
		else verticalAngle=50+m;
	}	
	
	public String[] velocityLabels;
	public double maxVelocity=10;
	public void setveloMax(double speedMax)
	{
		velocityLabels=new String[3];
		velocityLabels[0]="0";
		// This is integer halving. Example: 15 gives "0", "7", "15".
		velocityLabels[1]=String.valueOf((int)speedMax/2);
		velocityLabels[2]=String.valueOf((int)speedMax);
		maxVelocity=speedMax;
	}	
	public int velocityAngle=0;
	public void setvelo(double v)
	{
		// This reduces to v / maxVelocity, and only the upper end is capped. Example: max 10, v
		// 2.5 gives angle 25, and v 12 is capped at 100.
		double p=1.0-(maxVelocity-v)/maxVelocity;
		int m=(int)(100.0*p);
		m=Math.min(m, 100);
		velocityAngle=m;
	}
	
	

}
