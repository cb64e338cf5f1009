/*
 * Paints a full-width header strip with a raised, rounded tab in its centre, a shadow, a handle
 * drawable and a localized label below it, and turns touches on the tab into clicks. onMeasure
 * sizes the view from the window's visible display frame and a fixed label height, rebuilds the
 * tab path and the paint setup, and renders everything into a cached bitmap that becomes the view
 * background. The view therefore redraws only through a new measure pass, which updateText
 * triggers by dropping the cache. onButton and onTouchEvent share the readyForClick flag so that a
 * click fires only when the whole gesture stays on the tab, or anywhere while open is set.
 */
package tmc.taxiid.client.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import tmc.taxiid.client.R;
import tmc.taxiid.client.TaxiClientApplication;

public class MenuOverlayHeader extends View {
    Paint bgPaint = new Paint();

    Drawable bmp;
    private Bitmap cachedBitmap;
    private Rect outRect;
	private Path path;
	float shadowRadius;
	private int shadowColor;
	private float cornerRadius;
	private float lowerPart;
	private int labelHeight;
	private int labelWidth;
	/**
	 * Set on ACTION_DOWN, and cleared as soon as a later event of the same gesture leaves the tab;
	 * ACTION_UP clicks only while it is still true.
	 */
	private boolean readyForClick = false;
	private float textX;
	private float textY;
	private Paint bluePaint;
	/**
	 * When true, onButton accepts touches at any x, not only over the tab.
	 */
	public boolean open;
    public MenuOverlayHeader (Context context) {
        super(context);
        init();
    }
    public MenuOverlayHeader (Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    public MenuOverlayHeader (Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
    private void init() {
        setWillNotDraw(false);
		Resources res = getContext().getResources();
		bmp = res.getDrawable(R.drawable.contenthandlebutton);
		shadowRadius = res.getDimension(R.dimen.taxi_shadow_radius);
		shadowColor = res.getColor(R.color.taxi_shadow_color);
		cornerRadius = res.getDimension(R.dimen.taxi_label_corner);
		lowerPart = res.getDimension(R.dimen.taxi_lower_part);
		labelHeight = res.getDimensionPixelSize(R.dimen.taxi_label_height);
		labelWidth = res.getDimensionPixelSize(R.dimen.taxi_label_width);
		
		bluePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		bluePaint.setStyle(Paint.Style.FILL);
		// The shadow keeps the RGB of taxi_blue_lighter and forces its alpha to 0x80, about half
		// opacity. onMeasure later replaces the colour, size and shadow set here.
		bluePaint.setShadowLayer(1f, 0f, 0f, (getResources().getColor(R.color.taxi_blue_lighter)&0x00ffffff)|0x80000000);
		bluePaint.setColor(getResources().getColor(R.color.taxi_blue));
		bluePaint.setSubpixelText(true);
		bluePaint.setFakeBoldText(false);
		bluePaint.setTextAlign(Paint.Align.CENTER);			
        bluePaint.setTextSize(18);				
    }
    public TaxiClientApplication getApp() {
    	// The view's context must be an Activity, otherwise this cast fails.
    	return (TaxiClientApplication) ((Activity)getContext()).getApplication();
    }
	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {
		// The measure specs are ignored: the width comes from the visible display frame, which is
		// read again only while no frame with a non-zero width has been obtained.
		if(outRect==null || outRect.width()==0) {
			outRect = new Rect();
			getWindowVisibleDisplayFrame( outRect );
		}
		int w = outRect.width();
		int h = labelHeight;
		boolean forceRepaint = false;
		if( w > 0 && h > 0 ) {
			// getMeasuredWidth/Height still hold the previous pass's size here, because
			// setMeasuredDimension runs further down, so a new bitmap is made only on the first
			// pass, after updateText, or when the size changes.
			if(cachedBitmap==null || (cachedBitmap.getWidth()!=getMeasuredWidth()) || (cachedBitmap.getHeight()!=getMeasuredHeight())) {
				forceRepaint = true;
				if(cachedBitmap!=null) {
			        // The background is detached before recycling so that the view never draws a
			        // recycled bitmap.
			        setBackgroundDrawable(null);
			        cachedBitmap.recycle();
				}
				cachedBitmap = Bitmap.createBitmap( outRect.width(), labelHeight, Bitmap.Config.ARGB_8888 );
			}
		}
        
        bgPaint = new Paint();
        bgPaint.setStyle(Paint.Style.FILL);
        // The gradient runs from just off-white at the tab's top to white at 0.55 of the label
        // height minus the lower part, clamped beyond. It is applied only in the second cache
        // pass.
        LinearGradient shader = new LinearGradient(0, shadowRadius, 0, shadowRadius+0.55f*labelHeight-lowerPart, 0xfff8f8f8, 0xffffffff, Shader.TileMode.CLAMP);
        bgPaint.setShadowLayer(shadowRadius, 0f, 0f, shadowColor);
        bgPaint.setColor(0xffffffff);
        bgPaint.setAntiAlias(true);
        
        RectF rectBL = new RectF(w/2f-labelWidth/2f-cornerRadius, h-lowerPart-cornerRadius, w/2f-labelWidth/2f, h-lowerPart);
        RectF rectTL = new RectF(w/2f-labelWidth/2f, 0, w/2f-labelWidth/2f+cornerRadius, cornerRadius);
        RectF rectTR = new RectF(w/2f+labelWidth/2f-cornerRadius, 0, w/2f+labelWidth/2f, cornerRadius);
        RectF rectBR = new RectF(w/2f+labelWidth/2f, h-lowerPart-cornerRadius,w/2f+labelWidth/2f+cornerRadius, h-lowerPart);
        path = new Path();
        // The outline starts at the left end of the baseline h - lowerPart. It flares up into the
        // tab through the bottom-left arc, rounds the two top corners, flares back down on the
        // right, and then closes along the strip's bottom edge.
        path.moveTo(0, h-lowerPart);
        path.arcTo(rectBL, 90f, -90f);
        path.arcTo(rectTL, 180f, 90f);
        path.arcTo(rectTR, 270f, 90f);
        path.arcTo(rectBR, 180f, -90f);
        path.lineTo(w, h-lowerPart);
        path.lineTo(w,h);
        path.lineTo(0,h);
        path.lineTo(0,h-lowerPart);
        path.close();
        // Shifting the shape down by shadowRadius leaves room inside the bitmap for the shadow
        // blur above the tab.
        path.offset(0f, shadowRadius);
        float left = 0f;
        float top = shadowRadius+8*getResources().getDisplayMetrics().density;
        float width = bmp.getIntrinsicWidth();
        float height = bmp.getIntrinsicHeight();
        // SET UP THE BLUE PAINT
        bluePaint.setColor(getResources().getColor(R.color.taxi_order_black));
		bluePaint.setTypeface(Typeface.DEFAULT_BOLD);
		bluePaint.setTextSize((int)(18*getResources().getDisplayMetrics().density));
		bluePaint.setShadowLayer(1f, 0f, -getResources().getDisplayMetrics().density, 0xffffffff);
        RectF rect = new RectF(-width/2f, 0f, width/2f, height);
        rect.offset(w/2f+left, top);
        Rect rectI = new Rect();
        rect.round(rectI);
        bmp.setBounds(rectI);
        textX = w/2f+left;
        // The label baseline sits below the drawable with a gap equal to the drawable's top offset
        // plus 9 dp. For example, with shadowRadius 4 and density 2, top = 20, so a 40 px handle
        // puts the baseline at 20 + 40 + 20 + 18 = 98.
        textY = top+height+top+9f*getResources().getDisplayMetrics().density;
		setMeasuredDimension(w, h);
		if(forceRepaint) {
			// The strip is drawn twice: first as a white fill with a shadow, then with the shadow
			// removed and the gradient set. The second pass covers the fill but leaves the shadow
			// that spreads outside the shape.
			Canvas canvasI = new Canvas(cachedBitmap);
			drawToCache(canvasI);
			
			bgPaint.setShadowLayer(0f,0f,0f,0);
			bgPaint.setShader(shader);
			drawToCache(canvasI);
			setBackgroundDrawable(new BitmapDrawable(getResources(), cachedBitmap));
		}
	}

	/**
	 * Draws the tab shape, the handle drawable and the text centred at textX. It relies on
	 * onMeasure having set the path, the drawable bounds and the text position first.
	 */
	protected void drawToCache(Canvas canvasI) {
		super.onDraw(canvasI);
		canvasI.drawPath(path, bgPaint);
		bmp.draw(canvasI);
		canvasI.drawText(getApp().getString("scherm_home_knop"), textX, textY, bluePaint);
	}

	private boolean onButton(MotionEvent event) {
		if(open) return true; //any touch counts while open
		// The bounds are inclusive. For a 720 px view with a 200 px label, x from 260 to 460
		// counts as on the tab.
		if(event.getX()<getMeasuredWidth()/2f-labelWidth/2f) return false;
		if(event.getX()>getMeasuredWidth()/2f+labelWidth/2f) return false;
		return true;
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if((event.getAction()&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_DOWN) {
            readyForClick = onButton(event);
            // Returning false for a down outside the tab declines the gesture, so this view
            // receives none of its later events.
            return readyForClick;
        }
        if((event.getAction()&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_MOVE) {
            // Once the finger has left the tab, the flag stays false for the rest of the gesture,
            // even if the finger returns.
            if(readyForClick) readyForClick = onButton(event);
            return super.onTouchEvent(event);
        }
        if((event.getAction()&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_OUTSIDE) {
            readyForClick = false;
            return super.onTouchEvent(event);
        }
        if((event.getAction()&MotionEvent.ACTION_MASK)==MotionEvent.ACTION_UP && readyForClick && onButton(event)) {
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            performClick();
            return true;
        }
        return super.onTouchEvent(event);
    }
	public void updateText() {
		// Dropping the cache makes the next onMeasure create a new bitmap and redraw the label
		// with the current string.
		cachedBitmap = null;
		requestLayout();
	}
}
