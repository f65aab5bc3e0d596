package com.obdera.oruxmaps.misviews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.obdera.oruxmaps.Aplicacion;
import com.obdera.oruxmapsIGN.R;

public class LevelBeamView extends View {
	public int level;
	public int beamPadding;
	public int beamWidth;
	public int lineOffset;

	public LevelBeamView(Context context) {
		super(context);
		initDimensions();
	}

	public LevelBeamView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initDimensions();
	}

	public LevelBeamView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDimensions();
	}
	
	/**
	 * Method used for init needed cache dimensions from a resource provided data
	 */
	public final void initDimensions()
	{
		// The view starts invisible, so its width reserves space without drawing.
		setVisibility(View.INVISIBLE);
		beamPadding = (int) getResources().getDimension(R.dimen.data_item_row_padding);
		beamWidth = (int) (16 * Aplicacion.instance.settings.density);
		lineOffset = (int) getResources().getDimension(R.dimen.level_beam_line_offset);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Width grows with level and ignores the width spec. Example: padding 8, density 2 (beam
		// 32) and offset 4 at level 3 give 8 + 3 × 36 = 116.
		int width = beamPadding + (level * (beamWidth + lineOffset));
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}
	
	/**
	 * Method used for set the number of beam levels to display
	 * @param level number of beam levels to display
	 */
	public void setLevel(int level)
	{
		this.level = level;
		// Width depends on level, so a new layout pass is needed.
		requestLayout();
	}
	
}
