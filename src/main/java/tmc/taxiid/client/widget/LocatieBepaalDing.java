/*
 * Draws a map overlay that dims the whole view with translucent black, except for a centred square
 * window with rounded corners and a small outward-pointing triangle on each side, and then draws a
 * crosshair bitmap at the view centre. init converts the fixed dp sizes to pixels once. onMeasure
 * rebuilds the overlay path from the measured size, and onDraw fills it and draws the crosshair.
 * onDraw depends on onMeasure having run first, because the path is only created there.
 */
package tmc.taxiid.client.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import tmc.taxiid.client.R;

public class LocatieBepaalDing extends View {

	/**
	 * Arrow and corner sizes are in pixels; the fields ending in 2 hold half of the matching size,
	 * for placing an arrow's base around a centre line.
	 */
	float mArrowHeight;
	float mArrowWidth;
	float mArrowHeight2;
	float mArrowWidth2;
	float mCornerRadius;
	protected static final int MARGIN_HORIZONTAL_DP = 35;

	Paint mPaint;
	private Path mPath;
	float mMarginV;
	float mMarginH;
	BitmapDrawable mCrossHair;

	public LocatieBepaalDing(Context context) {
		super(context);
		init();
	}

	public LocatieBepaalDing(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public LocatieBepaalDing(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		mCrossHair = (BitmapDrawable) getResources().getDrawable(R.drawable.crosseye);
		mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaint.setColor(0x40000000);
		float density = getResources().getDisplayMetrics().density;
		// With density 2 this gives a 70 px side margin, a 48 px wide and 24 px tall arrow, and a
		// 24 px corner radius.
		mMarginH = MARGIN_HORIZONTAL_DP*density;
		mArrowWidth = 24*density;
		mArrowWidth2 = mArrowWidth/2;
		mArrowHeight = 12*density;
		mArrowHeight2 = mArrowHeight/2;
		mCornerRadius = 12*density;
    	// Bounds centred on the origin let onDraw place the crosshair by translating to the view
    	// centre. Rounding up keeps odd sizes covered: a 25 px wide bitmap gets rx = 13, so bounds
    	// run from -13 to 13.
    	int rx = (int) Math.ceil(mCrossHair.getIntrinsicWidth()/2f);
		int ry = (int) Math.ceil(mCrossHair.getIntrinsicHeight()/2f);
		mCrossHair.setBounds(-rx, -ry, rx, ry);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int w = MeasureSpec.getSize( widthMeasureSpec );
		int h = MeasureSpec.getSize( heightMeasureSpec );
		this.setMeasuredDimension(w, h);
		// The window is a square whose side is the width minus both side margins, centred
		// vertically. For example, a 720 x 1000 view at density 2 gives iw = 580 and mMarginV =
		// 210, so the window spans (70,210) to (650,790).
		float iw = w-mMarginH*2;
		mMarginV = (h-iw)/2;
		if(mPath == null) mPath = new Path();
		float x = w/2f;
		float y = h/2f;
		// The path is reset on every measure pass, so a size change replaces the outline instead
		// of adding to it.
		mPath.reset();
		mPath.moveTo(x,0);
		mPath.lineTo(x,mMarginV-mArrowHeight);
		mPath.lineTo(x+mArrowWidth2,mMarginV);
		mPath.lineTo(mMarginH+iw-mCornerRadius,mMarginV);
		mPath.quadTo(mMarginH+iw,mMarginV,mMarginH+iw,mMarginV+mCornerRadius);
		mPath.lineTo(mMarginH+iw,y-mArrowWidth2);
		mPath.lineTo(mMarginH+iw+mArrowHeight, y);
		mPath.lineTo(mMarginH+iw,mArrowWidth2+y);
		mPath.lineTo(mMarginH+iw,mMarginV+iw-mCornerRadius);
		mPath.quadTo(mMarginH+iw,mMarginV+iw,mMarginH+iw-mCornerRadius, mMarginV+iw);
		mPath.lineTo(x+mArrowWidth2,mMarginV+iw);
		mPath.lineTo(x,+mMarginV+iw+mArrowHeight);
		mPath.lineTo(x-mArrowWidth2,mMarginV+iw);
		mPath.lineTo(mMarginH+mCornerRadius,mMarginV+iw);
		mPath.quadTo(mMarginH, mMarginV+iw, mMarginH, mMarginV+iw-mCornerRadius);
		mPath.lineTo(mMarginH, y+mArrowWidth2);
		mPath.lineTo(mMarginH-mArrowHeight,y);
		mPath.lineTo(mMarginH,y-mArrowWidth2);
		mPath.lineTo(mMarginH,mMarginV+mCornerRadius);
		mPath.quadTo(mMarginH,mMarginV,mMarginH+mCornerRadius, mMarginV);
		mPath.lineTo(x-mArrowWidth2,mMarginV);
		mPath.lineTo(x,mMarginV-mArrowHeight);
		mPath.lineTo(x,0);
		// After the window outline (traced clockwise on screen) returns to the top edge, the outer
		// rectangle is traced the other way. With the default winding fill the window then
		// encloses a net winding of zero, so it stays unpainted while everything around it is
		// dimmed.
		mPath.lineTo(0, 0);
		mPath.lineTo(0, h);
		mPath.lineTo(w, h);
		mPath.lineTo(w, 0);
		mPath.lineTo(x, 0);
		mPath.close();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		canvas.drawPath(mPath, mPaint);
		// Moves the origin to the view centre, where the crosshair's origin-centred bounds put its
		// middle.
		canvas.translate(getMeasuredWidth()/2f, getMeasuredHeight()/2f);
		mCrossHair.draw(canvas);
	}
}
