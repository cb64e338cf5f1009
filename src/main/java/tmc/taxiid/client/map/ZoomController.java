/*
 * Moves a MapView between five fixed zoom levels and fades the activity's zoomOverlay view in or
 * out whenever the map enters or leaves the closest level. zoomIn and zoomOut pick the next level
 * from the map's current zoom and pass it to setZoom. setZoom queues one delayed message per
 * single-level step on mHandler. The handler applies each step through the map controller and then
 * asks the activity's free-taxi overlay to lazy-load. onZoom applies the same fade to zoom events
 * from the overlay library. The activity and map are held only weakly, and the most recently built
 * instance is published through a static accessor.
 */
package tmc.taxiid.client.map;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;

import com.google.android.maps.MapView;

import de.android1.overlaymanager.ManagedOverlay;
import de.android1.overlaymanager.ZoomEvent;

import java.lang.ref.WeakReference;

import tmc.taxiid.client.ClientMainActivity;
import tmc.taxiid.client.R;

public class ZoomController {
	
	/**
	 * Listed in ascending order; zoomIn and zoomOut depend on that order when they search for the
	 * next level.
	 */
	public static final int ZOOM_COUNTRY_OVERVIEW = 9;
	public static final int ZOOM_COUNTRY_PART = 10;
	public static final int ZOOM_CITY = 13;
	public static final int ZOOM_BOROUGH = 16;
	public static final int ZOOM_PRECISION = 18;
	
	/**
	 * Mode codes accepted by getZoomLevelForMode.
	 */
	public static final int PRECISION = 0;
	public static final int AREA = 1;
	public static final int ACTIVE_RIDE = 2;
	public static final int MATCHED = 3;
	
	public static final int APP_STARTUP = -1;
	
	/**
	 * Replaced by each new instance in the constructor, and null until one has been built.
	 */
	private static ZoomController sharedZoomController = null;
	
	public static ZoomController getSharedZoomController() {
		return sharedZoomController;
	}
	
	/**
	 * Weak, so the controller does not keep the activity or map alive; get() can return null once
	 * they are collected.
	 */
	WeakReference<ClientMainActivity> _main;
	WeakReference<MapView> _map;
	
	public ZoomController(ClientMainActivity mainMapActivity, MapView mapView) {
		_main = new WeakReference<ClientMainActivity>(mainMapActivity);
		_map = new WeakReference<MapView>(mapView);
		
		sharedZoomController = this;
	}
	
	public int getMaxZoomLevel() {
		return ZOOM_PRECISION;
	}

	
	public int getMinZoomLevel() {
		return ZOOM_COUNTRY_OVERVIEW;
	}
	
	/**
	 * For example, AREA gives 16, both ACTIVE_RIDE and MATCHED give 13, and an unlisted code such
	 * as 7 falls through to ZOOM_COUNTRY_PART (10).
	 */
	public int getZoomLevelForMode(int zoomMode) {
		int retval = ZOOM_PRECISION;
		switch (zoomMode) {
		case PRECISION:
			retval = ZOOM_PRECISION;
			break;
		case AREA:
			retval = ZOOM_BOROUGH;
			break;
		case ACTIVE_RIDE:
			retval = ZOOM_CITY;
			break;
		case MATCHED:
			retval = ZOOM_CITY;
			break;
		case APP_STARTUP:
			retval = ZOOM_PRECISION;
			break;
		default:
			retval = ZOOM_COUNTRY_PART;
		}
		return retval;
	}
	
	/**
	 * Targets the first listed level above the current zoom; at 14, for example, it targets 16. It
	 * returns false when the step lands on ZOOM_PRECISION or when the map is gone. It returns true
	 * otherwise, which includes being already at 18 or above, where nothing is requested.
	 */
	public boolean zoomIn() {
		if (_map != null && _map.get() != null) {
			int currentZoom = _map.get().getZoomLevel();
			if (currentZoom < ZOOM_COUNTRY_OVERVIEW) {
				setZoom(ZOOM_COUNTRY_OVERVIEW);
			}
			else if (currentZoom < ZOOM_COUNTRY_PART) {
				setZoom(ZOOM_COUNTRY_PART);
			}
			else if (currentZoom < ZOOM_CITY) {
				setZoom(ZOOM_CITY);
			}
			else if (currentZoom < ZOOM_BOROUGH) {
				setZoom(ZOOM_BOROUGH);
			}
			else if (currentZoom < ZOOM_PRECISION) {
				setZoom(ZOOM_PRECISION);
				return false;
			}
			return true;
		}
		return false;
	}
	/**
	 * Mirror of zoomIn that targets the first listed level below; at 12, for example, it targets
	 * 10. It returns false when stepping to ZOOM_COUNTRY_OVERVIEW or when the map is gone, and
	 * true when already at 9 or below without requesting anything.
	 */
	public boolean zoomOut() {
		if (_map != null && _map.get() != null) {
			int currentZoom = _map.get().getZoomLevel();
			if (currentZoom > ZOOM_PRECISION) {
				setZoom(ZOOM_PRECISION);
			}
			else if (currentZoom > ZOOM_BOROUGH) {
				setZoom(ZOOM_BOROUGH);
			}
			else if (currentZoom > ZOOM_CITY) {
				setZoom(ZOOM_CITY);
			}
			else if (currentZoom > ZOOM_COUNTRY_PART) {
				setZoom(ZOOM_COUNTRY_PART);
			}
			else if (currentZoom > ZOOM_COUNTRY_OVERVIEW) {
				setZoom(ZOOM_COUNTRY_OVERVIEW);
				return false;
			}
			
			return true;
		}
		return false;
	}
	
	/**
	 * Message codes for mHandler; each message moves the map one level.
	 */
	public static final int ZOOM_IN = 101;
	public static final int ZOOM_OUT = 102;
	
	/**
	 * Built with the no-argument Handler constructor, so messages run on the looper of the thread
	 * that constructs the controller. Exceptions from the map controller are discarded, and the
	 * lazy-load request still follows each step.
	 */
	private Handler mHandler = new Handler() {
		  public void handleMessage(Message msg) { 
			  if (_map != null && _map.get() != null) {
				  MapView mapview = _map.get();
				  if (msg.what == ZOOM_IN) {					  
					  try {
						  mapview.getController().zoomIn();
					  } catch (Exception e) {}
					  if (_main != null && _main.get() != null && 
							  _main.get().freeAreaTaxisOverlay != null) {
						  _main.get().freeAreaTaxisOverlay.invokeLazyLoad(353L);
					  }
				  }
				  else if (msg.what == ZOOM_OUT) {
					  try {
						  mapview.getController().zoomOut();
					  } catch (Exception e) {}
					  if (_main != null && _main.get() != null && 
							  _main.get().freeAreaTaxisOverlay != null) {
						  _main.get().freeAreaTaxisOverlay.invokeLazyLoad(353L);
					  }
				  }
			  }
		  }
	};
	/**
	 * When the step crosses ZOOM_PRECISION, the zoomOverlay is faded and the locate button gets
	 * its icon. A goal equal to the current zoom queues no messages, and any fade has then already
	 * been decided by the crossing test.
	 */
	@SuppressLint("NewApi")
	public void setZoom(int goalZoom) {
		if (_map != null && _main != null) {
			MapView mapview = _map.get();
			if (mapview != null) {
				int currentZoom = mapview.getZoomLevel();
				int throttle = 350;
				int i = 0;
				int delay = 0;
				View overlay = _main.get().zoomOverlay;
				ImageButton locateBtn = _main.get().searchbarActionButton;
				if (goalZoom >= ZoomController.ZOOM_PRECISION && currentZoom < ZoomController.ZOOM_PRECISION) {
					overlay.setVisibility(View.VISIBLE);
					float fromAlpha = 0.0f;
					// getAlpha exists only from Honeycomb on, which is why the method carries the
					// NewApi suppression. On newer devices an interrupted fade resumes from the
					// view's current alpha instead of jumping to the fixed start value.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						fromAlpha = overlay.getAlpha();
					}
					final AlphaAnimation alpha = new AlphaAnimation(fromAlpha, 1.0f);
					overlay.setAnimation(alpha);
					locateBtn.setImageResource(R.drawable.icon_locatehome);
				}
				else if (currentZoom >= ZoomController.ZOOM_PRECISION && goalZoom < ZoomController.ZOOM_PRECISION) {
					float fromAlpha = 1.0f;
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
						fromAlpha = overlay.getAlpha();
					}
					final AlphaAnimation alpha = new AlphaAnimation(fromAlpha, 0.0f);
					locateBtn.setImageResource(R.drawable.icon_locatehome);
					alpha.setAnimationListener(new Animation.AnimationListener() {
					    public void onAnimationEnd(Animation animation) {
					    	overlay.setVisibility(View.GONE);
					    }
	
					    public void onAnimationRepeat(Animation animation) {
					    }
	
					    public void onAnimationStart(Animation animation) {
					    }
					});
					overlay.setAnimation(alpha);
				}
				
				// one zoom step per message, spaced out by the throttle delay
				if (currentZoom < goalZoom) {
					// From 13 to 18, i runs from 14 to 18, which queues five ZOOM_IN messages at
					// 0, 350, 700, 1050 and 1400 ms.
					for (i = currentZoom+1; i <= goalZoom; i++) {
						mHandler.sendEmptyMessageDelayed(ZOOM_IN, delay);
						delay += throttle;
					}
				}
				else if (currentZoom > goalZoom) {
					// From 16 to 10, i runs from 15 down to 10, which queues six ZOOM_OUT messages
					// ending at 1750 ms.
					for (i = currentZoom-1; i >= goalZoom; i--) {
						mHandler.sendEmptyMessageDelayed(ZOOM_OUT, delay);
						delay += throttle;
					}
				}
			}
		}
	}
	
	/**
	 * Fades the zoomOverlay in on action 1 at level 17 or higher, and out on action -1 below 17.
	 * In every case where the map and activity references exist, it then asks the event's overlay
	 * to lazy-load. It always returns false.
	 */
	@SuppressLint("NewApi")
	public boolean onZoom(ZoomEvent zoomEvent, ManagedOverlay overlay) {
        if (_map != null && _main != null && _map.get() != null) {
        	View locateMeOverlay = _main.get().zoomOverlay;
	        if (zoomEvent.getAction() == 1 && zoomEvent.getZoomLevel() >= 17) {
	        	locateMeOverlay.setVisibility(View.VISIBLE);
	        	float fromAlpha = 0.0f;
	        	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
	        		fromAlpha = locateMeOverlay.getAlpha();
	        	final AlphaAnimation alpha = new AlphaAnimation(fromAlpha, 1.0f);
	        	locateMeOverlay.setAnimation(alpha);
	        }
	        else if (zoomEvent.getAction() == -1 && zoomEvent.getZoomLevel() < 17) {
        		float fromAlpha = 1.0f;
        		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
        			fromAlpha = locateMeOverlay.getAlpha();
	        	final AlphaAnimation alpha = new AlphaAnimation(fromAlpha, 0.0f);
	        	alpha.setAnimationListener(new Animation.AnimationListener() {
				    public void onAnimationEnd(Animation animation) {
				    	locateMeOverlay.setVisibility(View.GONE);
				    }
	
				    public void onAnimationRepeat(Animation animation) {
				    }
	
				    public void onAnimationStart(Animation animation) {
				    }
				});
	        	locateMeOverlay.setAnimation(alpha);
	        }
	        overlay.invokeLazyLoad(40L);
        }
        
		return false;
	}
	
	/**
	 * Returns 0 when there is no map reference or the map has been collected.
	 */
	public int getZoomLevel() {
		if (_map != null && _map.get() != null)
			return _map.get().getZoomLevel();
		return 0;
	}
}
