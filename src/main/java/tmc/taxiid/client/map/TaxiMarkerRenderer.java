/*
 * Draws map marker bitmaps for taxis, branded taxis, stands and companies, and caches one drawable
 * per overlay item. render returns the cached drawable if there is one. Otherwise it builds one
 * through createMarker for a TaxiMarkerOverlayItem, or keeps the raw drawable for other items.
 * createMarker picks a background, draws a tinted icon scaled into a density-based box, and for
 * cars adds a brand name, a seat count with a person glyph and, for active cars, a check mark. The
 * bounds it sets put the marker's bottom edge on the map point.
 */
package tmc.taxiid.client.map;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import de.android1.overlaymanager.ManagedOverlayItem;
import de.android1.overlaymanager.MarkerRenderer;

import tmc.taxiid.client.R;
import tmc.taxiid.client.data.Bedrijf;
import tmc.taxiid.client.data.Car;
import tmc.taxiid.client.data.LocationEntity;
import tmc.taxiid.client.data.Standplaats;

public class TaxiMarkerRenderer implements MarkerRenderer
{
	
	private Resources mResources;
	
	public TaxiMarkerRenderer(Resources resources)
	{
		mResources = resources;
	}

	@Override
	public Drawable render(ManagedOverlayItem item, Drawable rawDrawable, int state)
	{
		// The state argument is not read: once an item holds a drawable, every later call returns
		// it, so a changed entity shows only after that drawable is replaced.
		if(item.getCustomRenderedDrawable() != null)
			return item.getCustomRenderedDrawable();

		Drawable dr;
		if(item instanceof TaxiMarkerOverlayItem)
		{
			dr = TaxiMarkerRenderer.createMarker(mResources, ((TaxiMarkerOverlayItem)(item)).entity);
			item.setCustomRenderedDrawable(dr);
		}
		else
		{
			// Items of other types keep the drawable they were given.
			item.setCustomRenderedDrawable(rawDrawable);
		}
		
		return item.getCustomRenderedDrawable();
	}
	
	//
	// Outcome of all necessary things. Given an taxi location and resources it will return the correct 
	// canvas image.
	//
	
	public static final int TAXI = 0;
	/**
	 * The two car kinds are the lowest values, so the test type <= BRANDED_TAXI selects the wide
	 * background for both.
	 */
	public static final int BRANDED_TAXI = 1;
	public static final int STAND = 2;
	public static final int COMPANY = 3;
	
	public static Drawable createMarker(Resources resources, LocationEntity entity)
	{
		// An entity of none of the four classes keeps -1, which also passes type <= BRANDED_TAXI,
		// so it gets the wide background and no icon.
		int type = -1;
		
		if(entity instanceof Car)
			if(((Car)(entity)).branded)
				type = BRANDED_TAXI;
			else
				type = TAXI;
		else if(entity instanceof  Standplaats)
			type = STAND;
		else if(entity instanceof  Bedrijf)
			type = COMPANY;	
		
		
		//base objects
		Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);	
		Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG);
		
		
		//output bitmap (mutable copy so it can be drawn on)
		int w;
		int w2;
		int h;
		Bitmap output;
		final float density =  resources.getDisplayMetrics().density;
		
		if(type <= BRANDED_TAXI)
		{	
			output = BitmapFactory.decodeResource(resources, R.drawable.marker_bg_ext).copy(Bitmap.Config.ARGB_8888, true);
			// The wide background is split at 35/93 of its width: 93 px gives w = 35 and w2 = 58,
			// and 186 px gives 70 and 116.
			w = (int) Math.floor(output.getWidth() * (35. / 93.));
			w2 = output.getWidth() - w;
			 h = output.getHeight();
		}
		else
		{
			 output = BitmapFactory.decodeResource(resources, R.drawable.marker_bg).copy(Bitmap.Config.ARGB_8888, true);
			 // The narrow background is split in half; an odd width such as 61 gives w = 30 and w2
			 // = 31.
			 w = (int) Math.floor(output.getWidth() / 2.);
			 w2 = output.getWidth() - w;
			 h = output.getHeight();
		}
		
		// The icon box starts as a 62 dp square at the top left, which is 124 px at density 2.
		Rect iconBounds = new Rect(0,0,(int)Math.floor(62 * density) , (int)Math.floor(62 * density));
		Canvas canvas = new Canvas(output);

		Bitmap icon = null;
		
		//create icon
		if(type == TAXI)
		{
			Car car = (Car) entity;
			
			//set the icon
			icon = BitmapFactory.decodeResource(resources, R.drawable.marker_car).copy(Bitmap.Config.ARGB_8888, false);
			// The car icon is black when the car is active and blue otherwise.
			iconPaint.setColorFilter(new  PorterDuffColorFilter(resources.getColor(car.active ? R.color.taxi_black : R.color.taxi_blue) , PorterDuff.Mode.SRC_IN));
			// At density 2 the box moves up 4 px and is inset 28 px a side to 68 x 68. The aspect
			// step then shrinks its height: an icon half as tall as wide loses (68 - 34) / 2 = 17
			// px top and bottom, leaving 68 x 34.
			iconBounds.offset(0, (int)(-2. * density));
					
			//Correct icon bounds if the ApectRatio is not kept
			double aspectIcon = (double)icon.getHeight() / icon.getWidth();
					
			//inset drawable object
			iconBounds.inset((int)(14. * density), (int)(14. * density));
			
			//apply aspect ratio correction (based on width)
			iconBounds.inset(0, (int)((iconBounds.height() - iconBounds.height() * aspectIcon) / 2.));
		}
		else if(type == BRANDED_TAXI)
		{
			Car car = (Car) entity;
			
			
			//set the icon
			icon = BitmapFactory.decodeResource(resources, R.drawable.marker_car).copy(Bitmap.Config.ARGB_8888, false);
			
			iconPaint.setColorFilter(new  PorterDuffColorFilter(car.brandcolor , PorterDuff.Mode.SRC_IN));
			iconBounds.offset(0, (int)(-2. * density));
					
			//Correct icon bounds if the ApectRatio is not kept
			double aspectIcon = (double)icon.getHeight() / icon.getWidth();
					
			//inset drawable object
			iconBounds.inset((int)(18. * density), (int)(18. * density));
			
			//apply aspect ratio correction (based on width)
			iconBounds.inset(0, (int)((iconBounds.height() - iconBounds.height() * aspectIcon) / 2.));
			// The larger inset and a 7 dp lift leave room under the icon for the brand name.
			iconBounds.offset(0, (int)(-7. * density));
								
			Paint  brandnamePaint =  new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG | Paint.SUBPIXEL_TEXT_FLAG | Paint.DEV_KERN_TEXT_FLAG);
			brandnamePaint.setColor(resources.getColor(R.color.taxi_black));
			brandnamePaint.setTextAlign(Paint.Align.CENTER);
			brandnamePaint.setTypeface(Typeface.DEFAULT_BOLD);
			
			// Missing or long brand names are replaced in the Car itself, with "???" or the first
			// six characters, so rendering changes the entity.
			if(car.brandname == null)
				car.brandname = "???";

			// Text size falls with length: more than 6 characters are cut and drawn at 9 dp, 5 or
			// 6 at 10 dp, 4 at 11 dp, and up to 3 at 13 dp. The text is centred at x = 32 dp on a
			// baseline of the icon box height plus 21 to 24 dp, and drawn before the icon, which
			// paints over any overlap.
			if(car.brandname.length() > 6)
			{
				car.brandname = car.brandname.substring(0, 6); 
				brandnamePaint.setTextSize(9.f * density);
				canvas.drawText(car.brandname, (float)(32. * density), iconBounds.height() + (int)(21. * density), brandnamePaint);
			}
			else if(car.brandname.length() > 4)
			{
				brandnamePaint.setTextSize(10.f * density);
				canvas.drawText(car.brandname, (float)(32. * density), iconBounds.height() + (int)(21. * density), brandnamePaint);
			}
			else if(car.brandname.length() > 3)
			{
				brandnamePaint.setTextSize(11.f * density);
				canvas.drawText(car.brandname, (float)(32. * density), iconBounds.height() + (int)(23. * density), brandnamePaint);
			}
			else
			{
				brandnamePaint.setTextSize(13.f * density);
				canvas.drawText(car.brandname, (float)(32. * density), iconBounds.height() + (int)(24. * density), brandnamePaint);
			}	
		}
		else if(type == STAND)
		{			
			//set the icon
			icon = BitmapFactory.decodeResource(resources, R.drawable.marker_stand).copy(Bitmap.Config.ARGB_8888, false);
			iconBounds.offset(0, (int)(2. * density));
			//Correct icon bounds if the ApectRatio is not kept
			double aspectIcon = (double)icon.getHeight() / icon.getWidth();
					
			//inset drawable object
			iconBounds.inset((int)(18. * density), (int)(18. * density));
			
			//apply aspect ratio correction (based on width)
			iconBounds.inset(0, (int)((iconBounds.height() - iconBounds.height() * aspectIcon) / 2.));
	
		}
		else if(type == COMPANY)
		{	
			//set the icon
			icon = BitmapFactory.decodeResource(resources, R.drawable.marker_company).copy(Bitmap.Config.ARGB_8888, false);
			iconPaint.setColorFilter(new  PorterDuffColorFilter(resources.getColor(R.color.taxi_blue) , PorterDuff.Mode.SRC_IN));
			//Correct icon bounds if the ApectRatio is not kept
			double aspectIcon = (double)icon.getHeight() / icon.getWidth();
					
			//inset drawable object
			iconBounds.inset((int)(14. * density), (int)(14. * density));
					
			//apply aspect ratio correction (based on width)
			iconBounds.inset(0, (int)((iconBounds.height() - iconBounds.height() * aspectIcon) / 2.));
			iconBounds.offset(0, (int)(-2. * density));
		}

		//draw marker icon
		if(icon != null)
		{	
			Rect iconRect = new Rect(0,0,icon.getWidth(),icon.getHeight());
			// The whole source bitmap is stretched into iconBounds through iconPaint, so the
			// paint's colour filter tints it.
			canvas.drawBitmap(icon, iconRect, iconBounds, iconPaint);
		}

		//draw seats badge
		if(type == TAXI || type == BRANDED_TAXI)
		{		
			// The person glyph reuses iconPaint with a new filter: blue for an inactive plain
			// taxi, green for an active one, the brand colour for a branded one.
			Car car = (Car) entity;
			//colorize bg
			if(type == TAXI && !car.active)
				iconPaint.setColorFilter(new  PorterDuffColorFilter(resources.getColor(R.color.taxi_blue) , PorterDuff.Mode.SRC_IN));
			else if(type == TAXI && car.active)
				iconPaint.setColorFilter(new  PorterDuffColorFilter(0xFF47B52A , PorterDuff.Mode.SRC_IN));
			else if(type == BRANDED_TAXI)
				iconPaint.setColorFilter(new  PorterDuffColorFilter(car.brandcolor , PorterDuff.Mode.SRC_IN));
			
			textPaint.setTypeface(Typeface.DEFAULT);
			textPaint.setTextSize(15.f * density);
			textPaint.setColor(resources.getColor(R.color.taxi_white));
		
			
			// The seat count is drawn in white at 15 dp, with its left end at 69 dp (the default
			// alignment) and its baseline at 35 dp.
			canvas.drawText(String.valueOf(car.personsCapacity), (float)(69. * density) , (float)(35. * density), textPaint);
			
			Rect personBounds = new Rect();
			// The person box spans 60–70.5 by 25.75–44.25 dp; shifted by (-3.5, -5) and inset by
			// (0.5, 1), it becomes 57–66.5 by 21.75–38.25 dp, then is rounded to whole pixels.
			RectF body = new RectF((float)(60. * density), (float)(25.75 * density), (float)(70.5 * density), (float)(44.25 * density));
			body.offset((float)(-3.5 * density), (float)(-5. * density));
			body.inset((float)(.5 * density), (float)(1. * density));
			
			body.round(personBounds);
			Bitmap person = BitmapFactory.decodeResource(resources, R.drawable.marker_person);
			canvas.drawBitmap(person, new Rect(0,0,person.getWidth(),person.getHeight()), personBounds, iconPaint);			
		
		
			//draw checkmark for active marker
			if(car.active)
			{
				//
				//Drawing a tick for the car icon. Icon colors need to be considered its always marked in a contrast color
				//
				
				Paint checkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				
				checkPaint.setStrokeCap(Paint.Cap.SQUARE);
				checkPaint.setStrokeMiter(4);
				checkPaint.setStrokeJoin(Paint.Join.MITER);
				
				checkPaint.setStrokeWidth((float) (6. * density));
				checkPaint.setColor(resources.getColor(R.color.taxi_black));
				checkPaint.setStyle(Paint.Style.STROKE);
				
				Path check = new Path();			
				// The check mark runs through (-5,-6), (0,0) and (8,-10) dp, and the offset moves
				// these points to (38,15), (43,21) and (51,11).
				check.moveTo((float)(-5. * density), (float)(-6. * density));
				check.lineTo(0 * density, 0 * density);
				check.lineTo((float)(8. * density), (float)(-10. * density));
				
				check.offset((float)(43. * density), (float)(21. * density));
				
				if(type == BRANDED_TAXI) //adjust brand marker
				{
					Matrix m = new Matrix();
					// The scale is about the canvas origin, so it also pulls the moved path toward
					// the top left: (43,21) becomes (34.4,16.8) dp, then the 7 dp shift takes it
					// to (41.4,16.8).
					m.postScale(0.8f, 0.8f);
					check.transform(m);
					check.offset((float)(7. * density), 0);
				}
				
				// The path is drawn twice: a 6 dp black stroke, then a 3 dp stroke in the brand
				// colour or green on top, leaving a black outline for contrast.
				canvas.drawPath(check, checkPaint);
				
				
				checkPaint.setColor(car.branded ? car.brandcolor : 0xFF47B52A);
				checkPaint.setStrokeWidth(3.f * density);
				canvas.drawPath(check, checkPaint);
			}
		}
		
		Drawable dr = new BitmapDrawable(resources, output);
		
		// The bounds run from (-w,-h) to (w2,0), so the marker's bottom edge sits on the map point
		// with w pixels to its left.
		dr.setBounds(-w, -h, w2 , 0);
		return dr;
	}
}
