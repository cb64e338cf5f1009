/*
 * Supplies map markers for the visible area on demand. lazyload downloads taxis and companies for
 * the bounding box, parses the XML with a SAX handler and stores the entities and availability. It
 * then filters the entities to the box and turns each into an overlay item. Items are cached by
 * entity id: unchanged entities reuse their item and its rendered drawable, moved ones get a new
 * item that inherits the drawable, and ones whose active or favourite flag changed get a fresh
 * item. The cache also answers car location lookups, and the company list is pushed to the main
 * activity's adapter on the UI thread.
 */
package tmc.taxiid.client.map;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.maps.GeoPoint;

import de.android1.overlaymanager.ManagedOverlay;
import de.android1.overlaymanager.ManagedOverlayItem;
import de.android1.overlaymanager.lazyload.LazyLoadCallback;
import de.android1.overlaymanager.lazyload.LazyLoadException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

import tmc.taxiid.client.ClientMainActivity;
import tmc.taxiid.client.TaxiClientApplication;
import tmc.taxiid.client.data.Bedrijf;
import tmc.taxiid.client.data.Car;
import tmc.taxiid.client.data.LocationEntity;
import tmc.taxiid.client.data.RidesManager;
import tmc.taxiid.client.parsehandlers.FreeAreaTaxiParseHandler;

public class TaxiMarkerLazyLoader implements LazyLoadCallback {
	 private long lastChange;
	 /**
	  * Keyed by entity id; entries are only replaced, and only reset removes them.
	  */
	 private HashMap<Long,TaxiMarkerOverlayItem> overlayItemCacheTable = new HashMap<Long, TaxiMarkerOverlayItem>();
	 /**
	  * Replaced on each successful load; a failed load leaves the previous list in use.
	  */
	 private ArrayList<LocationEntity> data;
	private int taxiCount;
	private SAXParserFactory saxFactory;
	private Context mContext;
	private ManagedOverlay mOverlay;
	

	public TaxiMarkerLazyLoader(Context context) {
		mContext = context;		
	}
	
	
	public void reset() {
		overlayItemCacheTable.clear();
		
	}
	
	public GeoPoint getCarLocation(Long carid) {
		TaxiMarkerOverlayItem item = overlayItemCacheTable.get(carid);
		return (item == null) ? null : item.getPoint(); 
	}
	
	/**
	 * Below zoom level 5 every entity passes. Otherwise each point must lie strictly inside the
	 * box in microdegrees, where top-left has the larger latitude and the smaller longitude.
	 * Points exactly on an edge are excluded.
	 */
	public static List<LocationEntity> filterLocationEntities(Collection<LocationEntity> taxis,GeoPoint topleft,GeoPoint bottomright,int zoomlevel) {
		List<LocationEntity> marker = new LinkedList<LocationEntity>();
		if (zoomlevel < 5) {
			marker.addAll(taxis);
		} else if (topleft.getLongitudeE6() > bottomright.getLongitudeE6()) {
			// visible area wraps around the 180th meridian

			for (LocationEntity t : taxis) {
				// The GeoPoint is computed once and stored on the entity, e.g. latitude 4.5
				// becomes 4500000.
				GeoPoint p = (t.geopoint != null) ? t.geopoint : (t.geopoint = new GeoPoint(
						(int) (t.latitude * 1E6), (int) (t.longitude * 1E6)));
				
				// With left edge 170 and right edge -170, points at 175 or -175 pass and a point
				// at 0 does not.
				if ((p.getLongitudeE6() > topleft.getLongitudeE6() || p.getLongitudeE6() < bottomright
						.getLongitudeE6())
						&& p.getLatitudeE6() < topleft.getLatitudeE6()
						&& p.getLatitudeE6() > bottomright.getLatitudeE6()) {
					marker.add(t);
				}
			}
		} else {
			for (LocationEntity t : taxis) {

				GeoPoint p = (t.geopoint != null) ? t.geopoint : (t.geopoint = new GeoPoint(
						(int) (t.latitude * 1E6), (int) (t.longitude * 1E6)));
				
				if (p.getLongitudeE6() > topleft.getLongitudeE6()
						&& p.getLatitudeE6() < topleft.getLatitudeE6()
						&& p.getLongitudeE6() < bottomright.getLongitudeE6()
						&& p.getLatitudeE6() > bottomright.getLatitudeE6()) {
					marker.add(t);
				}
			}
		}
		return marker;

	}
	
	/**
	 * The download in load runs synchronously in this call; if it fails, the previous data is
	 * filtered instead.
	 */
	public List<? extends ManagedOverlayItem>  lazyload(
			GeoPoint topleft, GeoPoint bottomright, ManagedOverlay overlay)
			throws LazyLoadException {
		mOverlay = overlay;
		
		ArrayList<ManagedOverlayItem> items = new ArrayList<ManagedOverlayItem>();
		
		
		load(topleft,bottomright,overlay);

		if (data == null || data.size() == 0) return items;
		
		List<LocationEntity> entities = TaxiMarkerLazyLoader.filterLocationEntities(data,topleft,bottomright,overlay.getZoomlevel());
		TaxiMarkerOverlayItem item;
		
		for (LocationEntity entity : entities) {
			if (entity.geopoint == null)
				entity.geopoint = new GeoPoint((int) (entity.latitude * 1E6),
						(int) (entity.longitude * 1E6));

			item = overlayItemCacheTable.get(entity.id);
			boolean stateChanged = false;
			
			// Only Car entities compare flags; a change forces a new item below so the marker is
			// rendered again.
			if (item!=null) {
				if (entity instanceof Car && item.entity instanceof Car && ((Car)entity).active != ((Car)item.entity).active) stateChanged = true;
				if (entity instanceof Car && item.entity instanceof Car && ((Car)entity).is_favo != ((Car)item.entity).is_favo) stateChanged = true;
			}
			
			// Moved entity: the new item at the new point takes over the cached drawable, and the
			// old item's reference is cleared.
			if (item != null && !entity.geopoint.equals(item.entity.geopoint)) {
				TaxiMarkerOverlayItem oldItem = item;
				item = new TaxiMarkerOverlayItem(entity.geopoint, entity);
				item.setCustomRenderedDrawable(oldItem
						.getCustomRenderedDrawable());
				oldItem.setCustomRenderedDrawable(null);
				overlayItemCacheTable.put(entity.id, item);
			} else if (item == null) {
				item = new TaxiMarkerOverlayItem(entity.geopoint, entity);
				overlayItemCacheTable.put(entity.id, item);
			}
			
				
			
			
			if (item != null) {
				
				// Replaces the item again without carrying the drawable, so the marker is drawn
				// for the new state; this also covers an item just created for a move.
				if (stateChanged) {
					TaxiMarkerOverlayItem oldItem = item;
					item = new TaxiMarkerOverlayItem(entity.geopoint, entity);
					oldItem.setCustomRenderedDrawable(null);
					overlayItemCacheTable.put(entity.id, item);
				}
				items.add(item);
			}
		}

		return items;
	}

	private void load(GeoPoint topleft, GeoPoint bottomright,ManagedOverlay overlay) {
		// The factory is created once and reused; if a feature is unsupported the error is ignored
		// and parsing proceeds.
		if (saxFactory == null) {
			saxFactory = SAXParserFactory.newInstance();
			// do not resolve external entities from the downloaded document
			try {
				saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			} catch (Exception e) {
			}
			try {
				saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
			}
		}

		SAXParser parser = null;
		try {
			parser = saxFactory.newSAXParser();
		} catch (ParserConfigurationException e) {
			throw new RuntimeException(e);
		} catch (SAXException e) {
			throw new RuntimeException(e);
		}

		// Example: top-left 52.4,4.8 and bottom-right 52.3,4.9 give bbox=52.4,4.8;52.3,4.9 and
		// gps=52.35,4.85; the midpoint sums are divided as integers, so odd sums are truncated.
		StringBuilder sb = new StringBuilder(
				"http://data.service.example/inspire/getdata.xml");
		sb.append("?action=getFreeAreaTaxi").append("&getAvailability=true")
				.append("&bbox=")
				.append(topleft.getLatitudeE6() / 1E6).append(",")
				.append(topleft.getLongitudeE6() / 1E6).append(";")
				.append(bottomright.getLatitudeE6() / 1E6).append(",")
				.append(bottomright.getLongitudeE6() / 1E6).append("&zoom=")
				.append(overlay.getZoomlevel()).append("&client_id=")
				.append(getApp().getClientID()).append("&force_bedrijven=true")
				.append("&gps=").append(((topleft.getLatitudeE6()+bottomright.getLatitudeE6())/2)/1E6).append(",")
				.append(((topleft.getLongitudeE6()+bottomright.getLongitudeE6())/2)/1E6);

		String urlString = sb.toString();
		
		Log.i("TaxiMarkerLazyLoader", urlString);
		ByteArrayOutputStream bout = new ByteArrayOutputStream(4096);
		FreeAreaTaxiParseHandler parseHandler = new FreeAreaTaxiParseHandler();
		// Any network or parse error is swallowed by the catch below, leaving data, the counts and
		// the adapter unchanged.
		try {
	        URL url = new URL(urlString); 
	        int bytecount = 0;
	        parseHandler.isDebug = false;
			parseHandler.url = urlString;

	        // The whole response is buffered in memory before parsing starts.
	        InputStream inStream = url.openStream();
	        if (inStream.markSupported()) {
	        	inStream.mark(1024);
	        }
	        byte[] data = new byte[256];
	        int count;
	        while (true) {
	            count = inStream.read(data);
	            if (-1 == count) break;
	            bytecount += data.length;
	            bout.write(data,0, count);

	        }
	        inStream.close();
			
			ByteArrayInputStream bin = new ByteArrayInputStream(bout.toByteArray());
			parser.parse(bin, parseHandler);
			bin.close();
			bout.close();
			handleFreeAreaMessage((FreeAreaTaxiParseHandler.FreeAreaTaxiResult)parseHandler.getObject());
		} catch (Exception e) {
			
		}

	}
		
	/**
	 * The cast assumes the application class is TaxiClientApplication.
	 */
	private TaxiClientApplication getApp() {
		return ((TaxiClientApplication) mContext.getApplicationContext());
	}
	
	private void handleFreeAreaMessage(FreeAreaTaxiParseHandler.FreeAreaTaxiResult result) {

		ArrayList<LocationEntity> entities = result.entities;
		RidesManager rm = RidesManager.getInstance();
		if (rm != null) {

			for (Car c : result.cars) {
				if (c.active) {

					Intent intent = new Intent(
							"tmc.taxiid.client.ActiveRideUpdate");
					intent.putExtra("active", true);
					intent.putExtra("car", c);

					break;
				}
			}
		}

		data = entities;
		
		// taxiCount is a 0 or 1 flag for the service's availability, mirrored into the activity's
		// static field.
		if (result.beschikbaarheid) {
			taxiCount = 1;
			ClientMainActivity.taxiCount = 1;
		} else {
			taxiCount = 0;
			ClientMainActivity.taxiCount = 0;
		}

		// The adapter is only updated when it exists and the result has at least one company.
		if (ClientMainActivity.bedrijfAdapter != null
				&& result.bedrijven != null && result.bedrijven.size() > 0) {

			final ArrayList<Bedrijf> bedrijven = result.bedrijven;
			// The adapter's list is changed on the UI thread, where its ListView reads it, and keeps
			// the order of the preference.
			((ClientMainActivity) mContext).runOnUiThread(new Runnable() {
				public void run() {
					ClientMainActivity.bedrijfAdapter.setBedrijven(bedrijven);
					ClientMainActivity.bedrijfAdapter.sort(((ClientMainActivity) mContext).bedrijvenComperator);
				}
			});

		}

		lastChange = System.currentTimeMillis();
	}


	public int getTaxiCount() {
		return taxiCount;
	}

}
