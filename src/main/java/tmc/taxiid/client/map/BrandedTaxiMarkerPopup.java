/*
 * Builds the map popup for one car marker: a car icon tinted in the company's brand color, with a
 * check mark for active cars, plus the company and driver text. Active cars get a detail layout
 * with driver, phone, plate, vehicle, status, speed and rating rows, and a button that opens the
 * ride overview. Inactive cars get a shorter layout with ratings, capacity, an order-now button
 * and a favourite toggle. The toggle sends add or delete requests through Utils.doRequest and
 * handles the replies in Handler callbacks; after a successful add, the favourites list is fetched
 * again and mHandler stores it in the application and redraws the star. createView, createIcon and
 * every listener read mCar, which setLocationEntity sets by casting the given LocationEntity.
 */
package tmc.taxiid.client.map;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.regex.Pattern;

import tmc.taxiid.client.ClientMainActivity;
import tmc.taxiid.client.MijnTaxisActivity.MijnTaxiItem;
import tmc.taxiid.client.R;
import tmc.taxiid.client.RitOverzichtActivity;
import tmc.taxiid.client.TaxiClientApplication;
import tmc.taxiid.client.Utils;
import tmc.taxiid.client.data.Bedrijf;
import tmc.taxiid.client.data.Car;
import tmc.taxiid.client.data.LocationEntity;
import tmc.taxiid.client.data.Ride;
import tmc.taxiid.client.data.RidesManager;
import tmc.taxiid.clientservices.TaxiIDCommunicationService;

public class BrandedTaxiMarkerPopup extends MarkerPopup {

  /**
   * The car this popup shows, read by the icon and view builders and by the click listeners;
   * rideDetails may also write a resolved ride id back into it.
   */
  protected Car mCar;
  
  /**
   * Favourites entry whose id matches the car's company_id, looked up the first time the favourite
   * is removed and then reused for the delete request and for removing it from the application's
   * list.
   */
  private MijnTaxiItem mMijnTaxi;
  
  /**
   * Handles ACTION_GET_MIJN_TAXIS replies: each Bedrijf becomes a MijnTaxiItem with its name as
   * title and its id as both id and data string (id 42 gives data "42"), and the new list replaces
   * the application's list; a missing or empty reply returns early, so the stored list and the
   * star stay as they were.
   */
  private Handler mHandler = new Handler() {
    
    @Override
    public void handleMessage(Message msg) {
      if (msg.what == TaxiIDCommunicationService.ACTION_GET_MIJN_TAXIS) {
        ArrayList<Bedrijf> mti = (ArrayList<Bedrijf>) msg.getData().getSerializable("mijntaxis");
        if (mti == null || mti.size() <= 0) return ;

        ArrayList<MijnTaxiItem> mijntaxis = new ArrayList<MijnTaxiItem>(mti.size());
        for (Bedrijf b : mti) {
          MijnTaxiItem nmti = new MijnTaxiItem();
          nmti.title = b.name; nmti.data = Long.toString(b.id); nmti.id = b.id;
          mijntaxis.add(nmti);
        }
        getApp().setMijnTaxis(mijntaxis);

        // Looks the star up again through mContentView rather than a captured reference, so the
        // popup's content view must already exist when this reply arrives.
        ImageView iv = (ImageView)mContentView.findViewById(R.id.popup_voegtoe);
        if (mCar.is_favo) iv.setImageResource(R.drawable.icon_favrating_on);
        else iv.setImageResource(R.drawable.icon_favrating_off);
      }
    }
  };
  /**
   * Wraps mHandler so the communication service can reply to it; passed only with the favourites
   * re-fetch after a successful add.
   */
  private Messenger mMessenger = new Messenger(mHandler);
  
  public BrandedTaxiMarkerPopup(Activity context, Car data, TaxiMarkerOverlayItem overlayItem) {
    super(context, data, overlayItem);
  }

  /**
   * Draws marker_car into a blank bitmap of the same size through a SRC_IN color filter, so every
   * drawn pixel takes car.brandcolor while keeping the marker's alpha shape; the check mark is
   * painted on top only for active cars.
   */
  private BitmapDrawable createIcon() {
    final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    final Resources resources = mContext.getResources();
    final float          density  = resources.getDisplayMetrics().density;
    final Car            car      = mCar;
    // Copying to ARGB_8888 gives the source a known pixel format no matter how the resource was
    // decoded.
    final Bitmap         caricon  = BitmapFactory.decodeResource(resources, R.drawable.marker_car).copy(Bitmap.Config.ARGB_8888, false);
    final int             w       = caricon.getWidth();
    final int             h       = caricon.getHeight();
    final Bitmap         icon     = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    final Canvas         canvas   = new Canvas(icon);
    
    paint.setColorFilter(new PorterDuffColorFilter(car.brandcolor, PorterDuff.Mode.SRC_IN));
    canvas.drawBitmap(caricon, 0, 0, paint);
    
    // The check mark is stroked twice on the same path: first 6 dp wide in taxi_black, then 3 dp
    // wide in the car color, so a dark border shows around the colored mark.
    if (car.active) {
      Paint checkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
      checkPaint.setStrokeCap(Paint.Cap.SQUARE);
      checkPaint.setStrokeMiter(4);
      checkPaint.setStrokeJoin(Paint.Join.MITER);
      checkPaint.setStrokeWidth(6*density);
      checkPaint.setColor(resources.getColor(R.color.taxi_black));
      checkPaint.setStyle(Paint.Style.STROKE);
  
      // Path points are in dp times density. At density 2: (-10,-12),(0,0),(16,-20) are shifted by
      // (86,42) to (76,30),(86,42),(102,22); the 0.8 scale about the origin also scales that
      // shift, giving (60.8,24),(68.8,33.6),(81.6,17.6); the final 14 px shift is unscaled, ending
      // at (74.8,24),(82.8,33.6),(95.6,17.6).
      Path checkPath = new Path();
      checkPath.moveTo(-5*density, -6*density);
      checkPath.lineTo(0, 0);
      checkPath.lineTo(8*density, -10*density);
      checkPath.offset(43*density ,21*density);
      Matrix m = new Matrix();
      m.postScale(0.8f,0.8f);
      checkPath.transform(m);
      checkPath.offset(7*density ,0*density);
      canvas.drawPath(checkPath, checkPaint);
      
      // Branded cars draw the inner stroke in their brand color; others use a fixed ARGB literal.
      checkPaint.setColor((car.branded ? car.brandcolor : 0xff47b52a));
      checkPaint.setStrokeWidth(3*density);
      canvas.drawPath(checkPath, checkPaint);
    }

    return new BitmapDrawable(resources, icon);
  }
  
  /**
   * Inflates the active or inactive layout from mCar.active, fills the fields both layouts share,
   * then takes a branch of its own for each layout; the distance rows are filled last for both.
   */
  protected View createView() {
    final View       view       = mLayoutInflater.inflate(mCar.active ? R.layout.popup_branded_car_active : R.layout.popup_branded_car, null);
    final ImageView  icon       = (ImageView)view.findViewById(android.R.id.icon);
    final TextView   titelText  = (TextView)view.findViewById(android.R.id.title);
    final TextView   driverName = (TextView)view.findViewById(R.id.drivername);
    final Button     button     = (Button)view.findViewById(android.R.id.button1);
    
    icon.setImageDrawable(createIcon());

    titelText.setText(mCar.companyName);
    // A null driver name shows as empty text; otherwise surrounding whitespace is trimmed.
    driverName.setText(mCar.drivername == null ? "" : mCar.drivername.trim());
    
    // Closes the popup, then hands the car to the hosting ClientMainActivity to place an order, so
    // mContext must be that activity or the cast throws.
    final View.OnClickListener bestelDirect = new View.OnClickListener() {
      
      // Captured when the listener is built; if it is null at click time, the outer field is read
      // again before giving up with a toast.
      public Car mCar;
      
      {
        mCar = BrandedTaxiMarkerPopup.this.mCar;
      }
    
      public void onClick(View v) {
        dismiss();
        if (mCar == null) mCar = BrandedTaxiMarkerPopup.this.mCar;
        
        if (mCar == null) {
          Toast.makeText(mContext, "fout... rit onbekend / error.... trip unknown", Toast.LENGTH_SHORT).show();
          return;
        }
        
        if (mContext != null)
          ((ClientMainActivity)mContext).bestelDirect(mCar);
      }
    };
    
    // Resolves a ride id before opening the overview: when the car has none, it scans the active
    // rides for one whose carId equals the car id and stores that ride's id into mCar.rit_id, so
    // later clicks skip the scan.
    View.OnClickListener rideDetails = new View.OnClickListener() {
      
      public Car mCar;
      
      {
        mCar = BrandedTaxiMarkerPopup.this.mCar;
      }
          
      public void onClick(View v) {
        if (mCar == null) mCar = BrandedTaxiMarkerPopup.this.mCar;

        if (mCar == null || mCar.rit_id == null) { // we will try to determine the ride_id automatically
          if (mCar != null) {
            for (Ride r : RidesManager.getInstance().getActiveRides()) {
              if (r.carId != null && r.carId.longValue() == mCar.id) {
                mCar.rit_id = new Long(r.id);
                break;
              }
            }
          }
        }
        if (mCar != null && mCar.rit_id != null) {
          Intent intent = new Intent(mContext, RitOverzichtActivity.class);
          // Passes the whole Ride under "ritDetails" when the manager still holds it, otherwise
          // only its id under "ritDetails_id".
          Ride r = RidesManager.getInstance().getRide(mCar.rit_id);
          if (r != null) intent.putExtra("ritDetails", r);
          else           intent.putExtra("ritDetails_id", mCar.rit_id);
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          mContext.startActivity(intent);
          // The popup closes only once the activity is started; when no ride id could be found it
          // stays open and a toast is shown.
          dismiss();
        } else {
          Toast.makeText(mContext, "fout... rit onbekend / error.... trip unknown", Toast.LENGTH_SHORT).show();
        }
      }
    };

    // Active cars: the button opens ride details, and the detail rows are filled from the car and
    // its current ride.
    if (mCar.active) {
      button.setText(getApp().getString("knop_details"));
      button.setOnClickListener(rideDetails);

        String snelheid = null;
        // Speed is looked up only for a nonzero ride id and formatted with no decimals (47.6
        // becomes "48"); an unknown ride or empty result shows "?".
        if (RidesManager.getInstance() != null && mCar.rit_id != null && mCar.rit_id.longValue() != 0L) {
          Ride r = RidesManager.getInstance().getRide(mCar.rit_id);
          if (r != null) {
            snelheid = String.format("%.0f", r.speed);
          }
        }
        if (snelheid == null || "".equals(snelheid)) snelheid = "?";

      // driver info
        ((TextView)view.findViewById(R.id.popup_car_driver)).setText(mCar.name);
        ((TextView)view.findViewById(R.id.popup_car_driver_label)).setText(getApp().getString("scherm_taxi_chauffeur"));
        // Each detail row hides both its label and its value when the car field is null or empty.
        if (mCar.name == null || mCar.name.equals(""))
          { ((TextView)view.findViewById(R.id.popup_car_driver_label)).setVisibility(View.GONE);
            ((TextView)view.findViewById(R.id.popup_car_driver)).setVisibility(View.GONE); }
  
      // contact nr
        ((TextView)view.findViewById(R.id.popup_car_phone)).setText(mCar.phone);
        ((TextView)view.findViewById(R.id.popup_car_phone_label)).setText(getApp().getString("scherm_taxi_telefoon"));
        ((TextView)view.findViewById(R.id.popup_car_phone)).setLinkTextColor(mContext.getResources().getColor(R.color.taxi_blue));
        if (mCar.phone == null || mCar.phone.equals(""))
          { ((TextView)view.findViewById(R.id.popup_car_phone)).setVisibility(View.GONE);
            ((TextView)view.findViewById(R.id.popup_car_phone_label)).setVisibility(View.GONE); }
  
      // license plate
        ((TextView)view.findViewById(R.id.popup_car_license)).setText(mCar.licencePlate);
        ((TextView)view.findViewById(R.id.popup_car_license_label)).setText(getApp().getString("scherm_taxi_kenteken"));
        if (mCar.licencePlate == null || mCar.licencePlate.equals(""))
          { ((TextView)view.findViewById(R.id.popup_car_license)).setVisibility(View.GONE);
            ((TextView)view.findViewById(R.id.popup_car_license_label)).setVisibility(View.GONE); }
  
      // color
        ((TextView)view.findViewById(R.id.popup_car_color)).setVisibility(View.GONE);
        ((TextView)view.findViewById(R.id.popup_car_color_label)).setVisibility(View.GONE);
        if (mCar.color == null || mCar.color.equals(""))
          { ((TextView)view.findViewById(R.id.popup_car_color)).setVisibility(View.GONE);
            ((TextView)view.findViewById(R.id.popup_car_color_label)).setVisibility(View.GONE); }
  
      // brand
        ((TextView)view.findViewById(R.id.popup_car_brand)).setText(mCar.brand);
        ((TextView)view.findViewById(R.id.popup_car_brand_label)).setText(getApp().getString("scherm_taxi_merk"));
        if (mCar.brand == null || mCar.brand.equals(""))
          { ((TextView)view.findViewById(R.id.popup_car_brand)).setVisibility(View.GONE);
            ((TextView)view.findViewById(R.id.popup_car_brand_label)).setVisibility(View.GONE); }
  
      // type
        ((TextView)view.findViewById(R.id.popup_car_type)).setText(mCar.type);
        ((TextView)view.findViewById(R.id.popup_car_type_label)).setText(getApp().getString("scherm_taxi_type"));
        if (mCar.type == null || mCar.type.equals(""))
          { ((TextView)view.findViewById(R.id.popup_car_type)).setVisibility(View.GONE);
            ((TextView)view.findViewById(R.id.popup_car_type_label)).setVisibility(View.GONE); }

      // status
        ((TextView)view.findViewById(R.id.popup_car_status)).setText(getApp().getString("ritstatus_"+mCar.status));
        ((TextView)view.findViewById(R.id.popup_car_status_label)).setText(getApp().getString("scherm_taxi_status"));

      // speed
        ((TextView)view.findViewById(R.id.popup_snelheid)).setText(snelheid);
        ((TextView)view.findViewById(R.id.popup_snelheid_eenheid)).setText(getApp().getString("scherm_taxi_speed"));

      // price
        ((TextView)view.findViewById(R.id.popup_car_prijs_label)).setText(getApp().getString("scherm_home_prijs"));
        final LinearLayout prijs = (LinearLayout) view.findViewById(R.id.popup_car_prijs);
        // A value of -1 hides both the label and the icon row; the same pattern repeats for
        // service, vehicle and environment.
        paintIcon(prijs, mCar.eurosigns, 4, R.drawable.prijs1, R.drawable.prijs0);
        if (mCar.eurosigns == -1) {
          ((TextView)view.findViewById(R.id.popup_car_prijs_label)).setVisibility(View.GONE);
          prijs.setVisibility(View.GONE);
        }

      // service
        ((TextView)view.findViewById(R.id.popup_car_service_label)).setText(getApp().getString("scherm_home_service"));
        final LinearLayout service = (LinearLayout) view.findViewById(R.id.popup_car_service);
        // The rating is cast to int before painting, so a fractional value is truncated toward
        // zero, e.g. 3.7 paints as 3.
        paintIcon(service, (int)(mCar.rating), 5, R.drawable.star1, R.drawable.star0);
        if (mCar.rating == -1) {
          ((TextView)view.findViewById(R.id.popup_car_service_label)).setVisibility(View.GONE);
          service.setVisibility(View.GONE);
        }

      // vehicle
        ((TextView)view.findViewById(R.id.popup_car_voertuig_label)).setText(getApp().getString("scherm_home_voertuig"));
        final LinearLayout voertuig = (LinearLayout) view.findViewById(R.id.popup_car_voertuig);
        paintIcon(voertuig, (int)(mCar.catalogueValue), 4, R.drawable.voertuig1, R.drawable.voertuig0);
        if (mCar.catalogueValue == -1) {
          ((TextView)view.findViewById(R.id.popup_car_voertuig_label)).setVisibility(View.GONE);
          voertuig.setVisibility(View.GONE);
        }

      // milieuzorg
        ((TextView)view.findViewById(R.id.popup_car_milieu_label)).setText(getApp().getString("scherm_home_milieu"));
        final LinearLayout milieu = (LinearLayout) view.findViewById(R.id.popup_car_milieu);
        paintIcon(milieu, mCar.milieu, 4, R.drawable.milieu1, R.drawable.milieu0);
        if (mCar.milieu == -1) {
          ((TextView)view.findViewById(R.id.popup_car_milieu_label)).setVisibility(View.GONE);
          milieu.setVisibility(View.GONE);
        }
    } else { 
      
      ((TextView)view.findViewById(R.id.popup_voegtoe_label)).setText(getApp().getString("scherm_home_add_favorite"));
      // Both iv and the clicked v refer to popup_voegtoe; iv is final so the asynchronous reply
      // handlers can reset the image.
      final ImageView iv = (ImageView)view.findViewById(R.id.popup_voegtoe);
      view.findViewById(R.id.popup_voegtoe).setOnClickListener(new View.OnClickListener() {
        
        public void onClick(View v) {
          // The flag and the icon change before the server answers, and change back when the code
          // is refused.
          mCar.is_favo = !mCar.is_favo;
          if (mCar.is_favo) {
            ((ImageView)v).setImageResource(R.drawable.icon_favrating_on);
            final String value = mCar.pin;
            // The car's pin must consist of at least five digits only: "12345" passes, while
            // "1234" or "12a45" fails, which clears the flag and star and shows an error without
            // contacting the server.
            if (value == null || !Pattern.matches("\\d{5,}", value)) {
              mCar.is_favo = false;
              iv.setImageResource(R.drawable.icon_favrating_off);
              getApp().showPersonalMessageDialog(mContext, "Error", getApp().getString("mijntaxis_fout"));
            } else {
              // Sends client_id and the code; the reply's arg1 equal to 1 counts as success.
              Utils.doRequest(mContext, TaxiIDCommunicationService.ACTION_ADD_MIJN_TAXIS, new Messenger(new Handler() {
                
                public void handleMessage(Message msg) {
                  // On success the favourites list is fetched again into mHandler, and a
                  // LAZYLOADER_UPDATE broadcast carrying a delay of 100 is sent.
                  if (msg.arg1 == 1) {
                    // enkel updaten als de status OK 
                    Utils.doRequest(mContext, TaxiIDCommunicationService.ACTION_GET_MIJN_TAXIS, mMessenger, "client_id", getApp().getClientID());
                    Intent intent = new Intent(TaxiClientApplication.LAZYLOADER_UPDATE);
                    intent.putExtra("delay", 100);
                    mContext.sendBroadcast(intent);
                    
                  } else {
                    // On a refused add the flag and star go back to off and an error dialog shows
                    // the reply.
                    mCar.is_favo = false;
                    iv.setImageResource(R.drawable.icon_favrating_off);
                    getApp().showErrorDialog(mContext, msg, "mijntaxis_fout");
                  }
                }
              }), "client_id", getApp().getClientID(), "code", value);
            }
          } else {
            ((ImageView)v).setImageResource(R.drawable.icon_favrating_off);
            // mijntaxi id zoeken
            if (mMijnTaxi == null) {
              // Finds the favourites entry whose id equals the car's company_id; with no match, no
              // delete request is sent.
              ArrayList<MijnTaxiItem> list = getApp().getMijnTaxis();
              if (list != null && list.size() > 0) {
                for (MijnTaxiItem tx : list) {
                  if (tx.id != null && tx.id.longValue() == mCar.company_id) {
                    mMijnTaxi = tx; break;
                  }
                }
              }
            }
            
            if (mMijnTaxi != null) {
              // Deletes by the company id string held in the entry's data field; on success that
              // entry is removed from the application's list and the list is stored back.
              Utils.doRequest(mContext, TaxiIDCommunicationService.ACTION_DELETE_MIJN_TAXIS, new Messenger(new Handler() {
                
                public void handleMessage(Message msg) {
                  if (msg.arg1 == 1) {
                    ArrayList<MijnTaxiItem> items = getApp().getMijnTaxis();
                    items.remove(mMijnTaxi);
                    getApp().setMijnTaxis(items);
                  } else {
                    getApp().showErrorDialog(mContext, msg, "error_message_onbekend");
                  }
                }
              }), "client_id", getApp().getClientID(), "company_id", mMijnTaxi.data);
            }
          }
        }
      });
      // Sets the initial star from the car's current favourite flag before any click.
      if (mCar.is_favo) iv.setImageResource(R.drawable.icon_favrating_on);
      else iv.setImageResource(R.drawable.icon_favrating_off);
      
      // Inactive cars: the button places a direct order through bestelDirect.
      button.setText(getApp().getString("scherm_bestel_knop"));
      button.setOnClickListener(bestelDirect);

      ((TextView)view.findViewById(R.id.popup_car_prijs_label)).setText(getApp().getString("scherm_home_prijs"));
      final LinearLayout prijs = (LinearLayout) view.findViewById(R.id.popup_car_prijs);
      paintIcon(prijs, mCar.eurosigns, 4, R.drawable.prijs1, R.drawable.prijs0);
      if (mCar.eurosigns == -1) {
        ((TextView)view.findViewById(R.id.popup_car_prijs_label)).setVisibility(View.GONE);
        prijs.setVisibility(View.GONE);
      }
      ((TextView)view.findViewById(R.id.popup_car_service_label)).setText(getApp().getString("scherm_home_service"));
      final LinearLayout service = (LinearLayout) view.findViewById(R.id.popup_car_service);
      paintIcon(service, (int)(mCar.rating), 5, R.drawable.star1, R.drawable.star0);
      if (mCar.rating == -1) {
        ((TextView)view.findViewById(R.id.popup_car_service_label)).setVisibility(View.GONE);
        service.setVisibility(View.GONE);
      }

      ((TextView)view.findViewById(R.id.popup_car_voertuig_label)).setText(getApp().getString("scherm_home_voertuig"));
      final LinearLayout voertuig = (LinearLayout) view.findViewById(R.id.popup_car_voertuig);
      paintIcon(voertuig, (int)(mCar.catalogueValue), 4, R.drawable.voertuig1, R.drawable.voertuig0);
      if (mCar.catalogueValue == -1) {
        ((TextView)view.findViewById(R.id.popup_car_voertuig_label)).setVisibility(View.GONE);
        voertuig.setVisibility(View.GONE);
      }

      // milieuzorg
      ((TextView)view.findViewById(R.id.popup_car_milieu_label)).setText(getApp().getString("scherm_home_milieu"));
      final LinearLayout milieu = (LinearLayout) view.findViewById(R.id.popup_car_milieu);
      paintIcon(milieu, mCar.milieu, 4, R.drawable.milieu1, R.drawable.milieu0);
      if (mCar.milieu == -1) {
        ((TextView)view.findViewById(R.id.popup_car_milieu_label)).setVisibility(View.GONE);
        milieu.setVisibility(View.GONE);
      }
        
      // persons
      ((TextView)view.findViewById(R.id.popup_car_person)).setText(mCar.personsCapacity+" "+getApp().getString("scherm_home_passagiers"));
      ((TextView)view.findViewById(R.id.popup_car_person_label)).setText(getApp().getString("scherm_home_max"));
      // Capacity shows as the number followed by the passengers label; -1 hides both the value and
      // its label.
      if (mCar.personsCapacity == -1) {
        ((TextView)view.findViewById(R.id.popup_car_person)).setVisibility(View.GONE);
        ((TextView)view.findViewById(R.id.popup_car_person_label)).setVisibility(View.GONE);
      }
    }
    
    // Distance from the activity's location to the car, formatted with one decimal (2.345 becomes
    // "2.3") using the default locale's decimal separator; the unit goes in a separate view.
    String afstand = String.format("%.1f", ((ClientMainActivity) mContext).getDistanceFromLocationToPoint(mCar.latitude, mCar.longitude), getApp().getString("scherm_taxi_distance"));
    ((TextView)view.findViewById(R.id.popup_afstand)).setText(afstand);
    ((TextView)view.findViewById(R.id.popup_afstand_eenheid)).setText(getApp().getString("scherm_taxi_distance"));
    return view;
  }
  
  /**
   * Casts the entity to Car, so passing any other LocationEntity throws ClassCastException.
   */
  protected void setLocationEntity(LocationEntity data) {
    mCar = (Car) data;
  }
}
