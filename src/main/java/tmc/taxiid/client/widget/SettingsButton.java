/*
 * Builds a tappable settings row in code: a left icon, a right disclosure arrow, and either one
 * centred label or, in duo mode, an upper and a lower label, with optional gray separator lines at
 * the top and bottom edges. init fixes all child views and layout once, from attributes in the NS
 * namespace plus android:text. The constructors differ only in whether attributes exist.
 * Afterwards the setters change only label text or the lower label's ellipsizing, and onDraw
 * paints the separators over the normal frame drawing.
 */
package tmc.taxiid.client.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import tmc.taxiid.client.R;

public class SettingsButton extends FrameLayout {

	ImageView icon;
	ImageView disclosure;
	TextView tvUpper;
	TextView tvLower;
	/**
	 * Fixed in init; when false, tvLower is never created and stays null.
	 */
	boolean duo = false;
	
	private Paint grayPaint;
	private boolean drawLineTop;
	private boolean drawLineBottom;
	
	private static final float MARGIN_SMALL = 6;
	private static final float MARGIN_LARGE = 10;

	public SettingsButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	public SettingsButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public SettingsButton(Context context) {
		super(context);
		init(null);
	}
	
	/**
	 * Ignored unless duo, because only then does tvLower exist.
	 */
	public void setLowerText(CharSequence txt){
		if (duo){
			tvLower.setText(txt);
		}
	}
	
	public void setText(CharSequence txt){
		tvUpper.setText(txt);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		final float w = getWidth();
		// One pixel up from the height so the bottom line lands on the last visible row; at height
		// 48 it is drawn at y=47.
		final float h = getHeight()-1;
		// Background and children are drawn first, so the separators are painted over them.
		super.onDraw(canvas);
		if (drawLineTop) {
			canvas.drawLine(0, 0, w, 0, grayPaint);
		}
		if (drawLineBottom) {
			canvas.drawLine(0, h, w, h, grayPaint);
		}
	}

	/**
	 * Namespace of the custom attributes read in init; ANS, the standard Android namespace, is
	 * used only for the text attribute.
	 */
	public static final String NS = "http://www.taxiid.nl/android/client";
	public static final String ANS = "http://schemas.android.com/apk/res/android";
	
	private void init(AttributeSet attrs) {
		grayPaint = new Paint();
		grayPaint.setColor(getResources().getColor(R.color.taxi_light_gray));

		// Darker background while pressed or focused
		final StateListDrawable d = new StateListDrawable();
		final ColorDrawable grBg = new ColorDrawable(
				getResources().getColor(R.color.taxi_white_darker));
		// Only the pressed and focused states get a colour; other states match no entry, so no
		// background colour shows.
		d.addState(new int[] { android.R.attr.state_pressed }, grBg);
		d.addState(new int[] { android.R.attr.state_focused }, grBg);
		setBackgroundDrawable(d);

		// Without these attributes, or made in code without any, only the bottom separator is drawn.
		drawLineTop = attrs != null && attrs.getAttributeBooleanValue(SettingsButton.NS, "drawLineTop", false);
		drawLineBottom = attrs == null || attrs.getAttributeBooleanValue(SettingsButton.NS, "drawLineBottom", true);
		
		// The sizes below are dp values scaled to pixels; at density 2.0 the icon box is 50 px
		// wide and MARGIN_LARGE gives 20 px.
		final float dens = getResources().getDisplayMetrics().density;
		final int iconWidth = (int) (25*dens);
		
		duo = attrs != null && attrs.getAttributeBooleanValue(SettingsButton.NS, "duo", false);
		
		tvUpper = new TextView(getContext());
		tvUpper.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
		icon = new ImageView(getContext());
		icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		icon.setImageResource(attrs == null ? android.R.drawable.ic_dialog_alert : attrs.getAttributeResourceValue(
				SettingsButton.NS, "icon",
				android.R.drawable.ic_dialog_alert));
		
		// A full-height box with equal top and bottom margins, so CENTER_INSIDE keeps the icon
		// vertically centred and shrinks it to fit.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(iconWidth, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT);
		lp.leftMargin = (int) (MARGIN_LARGE*dens);
		lp.topMargin = (int) (MARGIN_LARGE*dens);
		lp.bottomMargin = (int) (MARGIN_LARGE*dens);
		addView(icon, lp);
		
		disclosure = new ImageView(getContext());
		disclosure.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		// The "disclosure" attribute wins; if it is absent, "disclosureDrawable" is tried, then
		// the default right arrow.
		disclosure.setImageResource(attrs == null ? R.drawable.icon_arrowright : attrs.getAttributeResourceValue(
				SettingsButton.NS, "disclosure",
						attrs.getAttributeResourceValue(
								SettingsButton.NS, "disclosureDrawable",  R.drawable.icon_arrowright)));
		lp = new FrameLayout.LayoutParams(iconWidth, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.RIGHT);
		lp.rightMargin = (int) (MARGIN_LARGE*dens);
		lp.topMargin = (int) (MARGIN_LARGE*dens);
		lp.bottomMargin = (int) (MARGIN_LARGE*dens);
		addView(disclosure, lp);
		
		if (duo){
			lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
			// Text starts after the icon plus its left margin and an equal gap; at density 1.5
			// that is (int)(37 + 30) = 67 px, since iconWidth is already truncated to whole
			// pixels.
			lp.leftMargin = (int) (iconWidth + MARGIN_LARGE*2*dens);
			lp.topMargin = (int) (MARGIN_SMALL*dens);
			addView(tvUpper, lp);
		
			// The lower label sits a fixed 28 dp from the top, under the upper label placed 6 dp
			// down; the two positions are not linked to the upper text's height.
			lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP);
			lp.leftMargin = (int) (iconWidth + MARGIN_LARGE*2*dens);
			lp.topMargin = (int) (28*dens);
			tvLower = new TextView(getContext());
			tvLower.setTextAppearance(getContext(), android.R.style.TextAppearance_Small);
			tvLower.setTextColor(getResources().getColor(R.color.taxi_white_darker));
			addView(tvLower, lp);
			
			// attrs is non-null here, because duo can only be true when attributes were given.
			String lowerText = attrs.getAttributeValue(
					SettingsButton.NS, "lowerText");
			if (lowerText != null) {
				tvLower.setText(lowerText);
			}
		} else {
			// In single-label mode the label fills the whole row and is centred vertically instead
			// of being pinned to the top.
			lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.LEFT | Gravity.CENTER_VERTICAL);
			lp.leftMargin = (int) (iconWidth + MARGIN_LARGE*2*dens);
			tvUpper.setGravity(Gravity.CENTER_VERTICAL);
			addView(tvUpper, lp);
		}
		
		// The upper text comes from android:text, not from the custom namespace, and applies in
		// both modes.
		String upperText = attrs == null ? null : attrs.getAttributeValue(
				SettingsButton.ANS, "text");
		if (upperText != null) {
			tvUpper.setText(upperText);
		}
		// ViewGroups skip onDraw by default; clearing this flag only when a separator is wanted
		// lets onDraw run just in that case.
		setWillNotDraw(!drawLineTop && !drawLineBottom);
	}

	/**
	 * tvLower exists only on duo buttons. This forces a single line and adds 45 px of right
	 * padding on every call, so repeated calls keep widening it.
	 */
	public void setLowerTextEllipsize(TextUtils.TruncateAt where) {
	
		tvLower.setSingleLine();
		tvLower.setPadding(tvLower.getPaddingLeft(), tvLower.getPaddingTop(), tvLower.getPaddingRight()+45, tvLower.getPaddingBottom());
		tvLower.setEllipsize(where);
		
	}
	
}
