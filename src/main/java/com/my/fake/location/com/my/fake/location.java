/*
 * Drives the device's GPS location from a map screen by registering a test GPS provider and
 * feeding it a chosen coordinate. onCreate adds and enables the provider, restores the last
 * coordinate from shared preferences into two text fields and centres the map on it. Tapping the
 * map fills the fields, and the apply button validates, saves and pushes the coordinate, after
 * which setTestLocation reposts itself through the handler so the same fix is re-sent about once a
 * second. onDestroy removes the provider, the pending repost and the notification, and saves the
 * coordinate, but only when gpsInit is set.
 */
package com.my.fake.location.com.my.fake;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.my.fake.location.R;

import java.util.List;

public class location extends MapActivity {
	
    /**
     * eText feeds the lon field and eText2 feeds the lat field; both are rewritten by onCreate and
     * by map taps.
     */
    EditText eText, eText2;
    /**
     * Created with the activity, so the repeating runnable is posted to the thread that built the
     * activity.
     */
    Handler handler = new Handler();    
    private static final int NOTIFICATION_ID = 1;	
    	
	/**
	 * Preference file read by onCreate and the apply button and written by the apply button and
	 * onDestroy, under the keys lon and lat.
	 */
	public static final String PREFS_NAME = "MyFalseLocation";
	
	MapController mc;
	GeoPoint p;
	MapView mapView; 
	
	/**
	 * Despite its name, lon is used as the latitude: it is checked against ±90, passed as the
	 * latitude to setTestLocation and used as the GeoPoint's first (latitude) argument; lat
	 * likewise carries the longitude.
	 */
	double lon, lat;
	
	/**
	 * Set only when every provider call in onCreate succeeds; onDestroy does its cleanup only when
	 * this is true.
	 */
	boolean gpsInit;
	
	LocationManager locationManager;
	
	/**
	 * Re-sends the current lon/lat, and since setTestLocation reposts this runnable, each run
	 * schedules the next.
	 */
	private Runnable runnableUpdate = new Runnable() {
		@Override
		public void run() {
			setTestLocation(lon, lat);
		}
	};
	
	/**
	 * Wires the apply and close buttons, choosing the click behaviour by comparing the button with
	 * the views for those two ids.
	 */
	private void setDefaultListener (int id, int action_id) {
		Button button = (Button) findViewById(id);

		// Returning false leaves the touch unconsumed, so the click listener still fires.
		button.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});// end setOnTouchListener
		
		if (button == findViewById(R.id.button))
			button.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					double t;
					// A field that fails to parse falls back to the saved preferences; the
					// restored value then goes through the same range check below.
					try {
						t = Double.parseDouble(eText.getText().toString());
					} catch (Exception e) {
						e.printStackTrace();
						
						SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
						
					    lon = Double.parseDouble(settings.getString("lon", "40.738412973944534"));
					    lat = Double.parseDouble(settings.getString("lat", "-73.98468017578125"));					    
					    t = lon; // the restored value stands
					}
					// An out-of-range value keeps the previous lon and shows dialog 1, but the
					// steps after it still save and apply the coordinate.
					if (t <= 90.0 && t >= -90.0)
						lon = t;
					else
						showDialog(1);
					
					try {
						t = Double.parseDouble(eText2.getText().toString());
					} catch (Exception e) { // Data are filled in inadder, nevertheless somehow wrong - assign the saved value to lat; lon keeps the first field
						e.printStackTrace();
						
						SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
						
					    lat = Double.parseDouble(settings.getString("lat", "-73.98468017578125"));					    
					    t = lat;
					}
					// Same check for the second field with the wider ±180 range; for example 200
					// keeps the old lat and shows dialog 1.
					if (t <= 180 && t >= -180)
						lat = t;
					else
						showDialog(1);
										
					// The accepted values are saved before use so that the next onCreate restores
					// them.
					SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
				    SharedPreferences.Editor editor = settings.edit();				    
				    editor.putString("lon", String.valueOf(lon));
				    editor.putString("lat", String.valueOf(lat));
				    editor.commit();

					// Set appropriate position		
					p = new GeoPoint(((int) (lon * 1000000)),
							((int) (lat * 1000000)));  
					// The GeoPoint takes microdegrees, truncated by the int cast:
					// 40.738412973944534 becomes 40738412.
					mc.animateTo(p);
		            mc.setZoom(17); 
		            mapView.invalidate();
				
		            // The previous test fix is cleared before the new one is pushed.
		            locationManager.clearTestProviderLocation(LocationManager.GPS_PROVIDER);
					setTestLocation(lon, lat);
					setNotification();
				}// end onClick
			});// end setOnClickListener
		else if (button == findViewById(R.id.close))
			button.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					finish();
				}
			});// end setOnClickListener
	}

	/**
	 * A null intent leaves the button without a click action.
	 */
	private void setIntentListener (int id, final Intent i) {
		Button button = (Button) findViewById(id);

		button.setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				return false;
			}
		});// end setOnTouchListener
		
		if (i != null) {
			button.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					startActivity(i);
				}
			});// end setOnClickListener
		}
	}
	
	/**
	 * Posts a status-bar notification under NOTIFICATION_ID; a repeat call replaces it rather than
	 * adding another.
	 */
	private void setNotification() {
	    String ns = Context.NOTIFICATION_SERVICE;
	    NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
	    int icon = R.drawable.stat_icon;
	    CharSequence tickerText = "Started My Fake Location";
	    long when = System.currentTimeMillis();

	    Notification notification = new Notification(icon, tickerText, when);
	    CharSequence contentTitle = "My Fake Location";
	    CharSequence contentText = "Press here to stop";
		// CLEAR_TOP with FLAG_UPDATE_CURRENT makes a tap return to this activity rather than stack
		// a new copy.
		Intent notificationIntent = new Intent(this, location.class);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

	    notification.setLatestEventInfo(this, contentTitle, contentText, contentIntent);

	    // onDestroy cancels it by the same id.
	    mNotificationManager.notify(NOTIFICATION_ID, notification);
	}
	
	/**
	 * Builds a GPS fix with the current wall-clock and elapsed-realtime times and pushes it to the
	 * test provider.
	 */
	private void setTestLocation(double latitude, double longitude) {		
	    Location mockLocation = new Location(LocationManager.GPS_PROVIDER);
	    mockLocation.setTime(System.currentTimeMillis());
	    mockLocation.setLatitude(latitude);
	    mockLocation.setLongitude(longitude);
	    mockLocation.setAccuracy(1);
	    mockLocation.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
	    
		// If the test provider is missing, these calls throw and the user only sees a toast; the
		// repost below still happens.
		try {
		    locationManager.setTestProviderStatus(LocationManager.GPS_PROVIDER, LocationProvider.AVAILABLE, null, System.currentTimeMillis());
	        locationManager.setTestProviderLocation(LocationManager.GPS_PROVIDER, mockLocation);
		}
		catch (Exception ex) {
			Toast.makeText(getBaseContext(), "Error in intercept GPS",
				Toast.LENGTH_SHORT).show();
		}
		
		// Removing the pending run first keeps at most one queued, so calls from the button and
		// from the runnable do not multiply the one-second loop.
		handler.removeCallbacks(runnableUpdate);
        handler.postDelayed(runnableUpdate, 1000);		
	}

	public void onPause() {
		super.onPause();
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        gpsInit = false;
        
        setDefaultListener(R.id.button, R.string.title_button);
        setDefaultListener(R.id.close, R.string.title_close);
        
		Uri uri = Uri.parse("http://www.apps.example/apps.htm");		
		setIntentListener(R.id.logo, new Intent(Intent.ACTION_VIEW, uri));
					
        // Registers a test provider under the GPS name and enables it; any failure leaves gpsInit
        // false and shows dialog 2.
        try {		    
		    locationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		    locationManager.addTestProvider(LocationManager.GPS_PROVIDER, false, true, false, false, false, false, false, Criteria.POWER_LOW, Criteria.ACCURACY_FINE);
		    locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
		    // A second enable call is made only if the provider still reports itself disabled.
		    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		    	locationManager.setTestProviderEnabled(LocationManager.GPS_PROVIDER, true);
		    
		    gpsInit = true;
		}		
        catch (Exception e) {
        	gpsInit = false;
        	showDialog(2);
        }
        
        // With no saved values the literal defaults are used, so the fields and map always start
        // with a coordinate.
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);	    
	    lon = Double.parseDouble(settings.getString("lon", "40.738412973944534"));
	    lat = Double.parseDouble(settings.getString("lat", "-73.98468017578125"));
		
		eText = (EditText) findViewById(R.id.entry);
		eText2 = (EditText) findViewById(R.id.entry2);
		
		eText.setText(String.valueOf(lon));
		eText2.setText(String.valueOf(lat));
		
        mapView = (MapView) findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);
        mapView.displayZoomControls(true);
        mc = mapView.getController();
 
		// Set appropriate position
		p = new GeoPoint(((int) (lon * 1000000)),
				((int) (lat * 1000000)));  
		// Centres on the restored point at zoom 17, the same level the apply button uses.
		mc.animateTo(p);
        mc.setZoom(17);
        

        MapOverlay mapOverlay = new MapOverlay();
        List<Overlay> listOfOverlays = mapView.getOverlays();
        // Clearing first leaves this pin overlay as the only one on the map.
        listOfOverlays.clear();
        listOfOverlays.add(mapOverlay);
        
        mapView.invalidate();
	}

    /**
     * AlertDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	// Id 1 is the out-of-range warning whose OK just dismisses; every other id gets the
    	// message dialog whose OK finishes the activity.
    	if (id == 1)
            return new AlertDialog.Builder(this)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(R.string.alert_dialog_title)
                .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
    	else
            return new AlertDialog.Builder(this)
            .setIcon(R.drawable.alert_dialog_icon)
            .setMessage(R.string.alert_dialog_title1)
            .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	finish();
                }
            })
            .create();
    }
    
	// prevent application closing 
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		// Back sends the task to the background instead of finishing, so onDestroy is not run and
		// the once-a-second updates keep going.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			moveTaskToBack(true);
			return true;
		} else
			return super.onKeyDown(keyCode, msg);
	}

	public void onDestroy() {
	    super.onDestroy();
	    if (gpsInit) {
	    	locationManager.clearTestProviderEnabled(LocationManager.GPS_PROVIDER);
	    	locationManager.clearTestProviderLocation(LocationManager.GPS_PROVIDER);
	    	locationManager.clearTestProviderStatus(LocationManager.GPS_PROVIDER);
	    	// The provider is cleared and then removed, after which the pending update is dropped
	    	// so the runnable does not call setTestLocation again.
	    	locationManager.removeTestProvider(LocationManager.GPS_PROVIDER);
			handler.removeCallbacks(runnableUpdate);
			
			// save settings
			SharedPreferences settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		    SharedPreferences.Editor editor = settings.edit();				    
		    editor.putString("lon", String.valueOf(lon));
		    editor.putString("lat", String.valueOf(lat));
		    editor.commit();     
		    
		    String ns = Context.NOTIFICATION_SERVICE;
		    NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
		    mNotificationManager.cancel(NOTIFICATION_ID);		    
	    }
	}
		
	/**
	 * Draws the pin at p and lets a short tap on the map choose a new coordinate.
	 */
	class MapOverlay extends Overlay {
		@Override
		public boolean draw(Canvas canvas, MapView mapView, boolean shadow, long when) {
			super.draw(canvas, mapView, shadow);                   

			// Draw the bitmap
			Point screenPoints = new Point();
			mapView.getProjection().toPixels(p, screenPoints);
			// The pin bitmap is offset 5 pixels left and 25 up from the projected point.
			canvas.drawBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.pin), screenPoints.x - 5, screenPoints.y - 25, null);         
			return true;
		}
		
		@Override
		public boolean onTouchEvent(MotionEvent event, MapView mapView)  {
			//---when user lifts his finger---
			if (event.getAction() == MotionEvent.ACTION_UP) {                
				// A press held longer than 200 ms is ignored, so a drag or long press does not
				// move the pin.
				if (event.getEventTime() - event.getDownTime() > 200) {
					return false;               
				}
				
				p = mapView.getProjection().fromPixels(
						(int) event.getX(),
						(int) event.getY());
				
                // The swap keeps lat holding the longitude and lon the latitude: a latitudeE6 of
                // 40738412 becomes lon 40.738412.
                lat = p.getLongitudeE6() / 1000000.0;
				lon = p.getLatitudeE6() / 1000000.0;
				
				eText.setText(String.valueOf(lon));
				eText2.setText(String.valueOf(lat));		            
		         
		    }                            
			// Always returns false so the map still handles the gesture; the tap only fills the
			// fields and moves p, and the device location changes once the apply button is
			// pressed.
			return false;
		}
	}   
}
