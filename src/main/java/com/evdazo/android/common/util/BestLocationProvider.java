package com.evdazo.android.common.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.GeomagneticField;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.evdazo.android.MclAppContext;
import com.evdazo.intent.Const;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * It is in charge of the local GPS/NET location retrieval and makes it available to the MCL 
 * engine (through NamedVariableProvider) whenever a better location is available.
 **/
public class BestLocationProvider extends Service implements LocationListener {
	
	/**
	 * Set only at the end of onStartCommand and cleared first in onDestroy, so it reports a
	 * started service rather than one merely created.
	 */
	private static AtomicBoolean isRunning = new AtomicBoolean(false);

	LocationManager mLocationManager;
	/**
	 * Static so the static getSatelliteCount can reach it; it is null between
	 * stopBestLocationProvider and the next successful GPS start.
	 */
	private static MyGpsListener myGpsListener;

	private boolean gpsAvailable = false;
	private boolean networkAvailable = false;

	private boolean gpsEnabled = false;
	private boolean networkEnabled = false;
	
	private Location currentBestGpsLocation;
	private Location currentBestLocation;
	private LocationServiceConfigChange locationServiceConfigChange = new LocationServiceConfigChange();
	
	/**
	 * Static but assigned in onCreate, so the static date helpers need the service to have been
	 * created at least once.
	 */
	private static SimpleDateFormat FULLDATE_FORMAT;
	
	/**
	 * Indicates that no location has been received yet since this provider was started
	 * (the periodic updater only reports last known GPS locations once it is false).
	 */
	private boolean stillWaitingFirstUpdate = true;

	@Override
	public void onCreate() {
		Log.d("MclDroidJava-GPS", "onCreate BestLocationProvider");
		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// A second listener is created on every start with GPS allowed, so the one added here is
		// replaced after the first stop.
		myGpsListener =new MyGpsListener(); 
		mLocationManager.registerGnssStatusCallback(myGpsListener);
		FULLDATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		FULLDATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
		// Created on the thread running onCreate, so the updater's reposts run on that thread's
		// looper.
		mGpsUpdaterHandler = new Handler() ;
	}

	public static boolean isRunning() {
		return isRunning.get();
	}
	
	@Override
	public void onDestroy() {
		Log.d("MclDroidJava-GPS","onDestroy BestLocationProvider");
		isRunning.set(false);
		// Balances the registration in onStartCommand; that runs on every start command, so
		// several start commands register the same receiver more than once.
		unregisterReceiver(locationServiceConfigChange);
		stopBestLocationProvider();
		super.onDestroy();
		
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("MclDroidJava-GPS","onStartCommand");
        startBestLocationProvider(false);
        // Registered after the providers start, so a config change broadcast cannot trigger a
        // restart before the first start has run.
        registerReceiver(locationServiceConfigChange, new IntentFilter("com.evdazo.android.locationserviceconfigchange"), RECEIVER_EXPORTED);
        isRunning.set(true);
        return super.onStartCommand(intent, flags, startId);
    }

	@SuppressWarnings("unused")
	private long getLocationAgeThreshold() {
		return NamedVariableProvider.getInstance().getLocationAgeThreshold();
	}

	private long getLocationAccuracyThreshold() {
		return NamedVariableProvider.getInstance().getLocationAccuracyThreshold();
	}

	private long getNetLocationRefreshTimeRate() {
		return NamedVariableProvider.getInstance().getNetLocationRefreshRate();
	}
	
	private long getNetLocationRefreshMinimalDistanceChange() {
		return NamedVariableProvider.getInstance().getNetLocationRefreshMinimalDistanceChange();
	}
	
	private long getGPSLocationRefreshTimeRate() {
		// Half the configured rate, so GPS updates are requested twice as often as configured; a
		// 10000 ms setting gives 5000 ms.
		return NamedVariableProvider.getInstance().getGPSLocationRefreshRate()/2;
	}
	
	private long getGPSLocationRefreshMinimalDistanceChange() {
		return NamedVariableProvider.getInstance().getGPSLocationRefreshMinimalDistanceChange();
	}
	
	public boolean isLocationEnabled() {
		return (gpsAvailable && gpsEnabled) || (networkAvailable && networkEnabled);
	}

	private void updateLocationSysVar(Location location) {
		Log.i("MclDroidJava-GPS","update SYSVAR location :"+location);
		NamedVariableProvider.getInstance().setLocationAccuracy(getLastLocationAccuracy(location));
		// Locale.US keeps a dot as the decimal separator whatever the device locale; "?" stands
		// for no location in every variable.
		NamedVariableProvider.getInstance().setLocationLongitude(location == null ? "?" : ""+String.format(Locale.US, "%.6f", location.getLongitude()));
		NamedVariableProvider.getInstance().setLocationLatitude(location == null ? "?" : ""+String.format(Locale.US, "%.6f", location.getLatitude()));
		NamedVariableProvider.getInstance().setLocationAltitude(location == null ? "?" : ""+String.format(Locale.US, "%.6f", location.getAltitude()));
		NamedVariableProvider.getInstance().setLocationProvider(location == null ? "?" : location.getProvider());
	}

	private void updateGpsSysVar(Location loc) {
		Log.i("MclDroidJava-GPS","update SYSVAR GPS location :"+loc);
		NamedVariableProvider.getInstance().setGpsAccuracy(loc == null ? "?" : ""+loc.getAccuracy());
		NamedVariableProvider.getInstance().setGpsLongitude(loc == null ? "?" : ""+String.format(Locale.US, "%.6f", loc.getLongitude()));
		NamedVariableProvider.getInstance().setGpsLatitude(loc == null ? "?" : ""+String.format(Locale.US, "%.6f", loc.getLatitude()));
		NamedVariableProvider.getInstance().setGpsAltitude(loc == null ? "?" : ""+String.format(Locale.US, "%.6f", loc.getAltitude()));
		if (loc != null) {
            GeomagneticField mGeomagneticField = new GeomagneticField((float)loc.getLatitude(), (float) loc
                    .getLongitude(), (float) loc.getAltitude(), loc.getTime());
            // Field strength is in nanotesla, so dividing by 1000 gives microtesla.
            NamedVariableProvider.getInstance().setGpsMagVar(""+mGeomagneticField.getFieldStrength()/1000f);
        }else{
        	NamedVariableProvider.getInstance().setGpsMagVar("?");
        }
		NamedVariableProvider.getInstance().setGpsDirection(loc != null && loc.hasBearing() ? ""+(int)loc.getBearing() : "?");
		NamedVariableProvider.getInstance().setGpsCompass(loc != null && loc.hasBearing() ? bearToDirection(loc.getBearing()): "?");
		NamedVariableProvider.getInstance().setGpsProvider(loc == null ? "?" : loc.getProvider());
		// speed is in m/s
		NamedVariableProvider.getInstance().setGpsSpeedKnt(loc != null && loc.hasSpeed() ? ""+String.format(Locale.US, "%.2f", loc.getSpeed()*1.943844f ) : "?");
		NamedVariableProvider.getInstance().setGpsSpeedKph(loc != null && loc.hasSpeed() ? ""+String.format(Locale.US, "%.2f", loc.getSpeed()*3.6f ) : "?");
		NamedVariableProvider.getInstance().setGpsSpeedMph(loc != null && loc.hasSpeed() ? ""+String.format(Locale.US, "%.2f", loc.getSpeed()*3.6f*0.621371f ) : "?");
		int sats_used_fix =  0; 
		if (loc != null && loc.getExtras()!=null) {
			// Satellites in fix come from the location extras only; when there are no extras the
			// previous value is left as it was.
			sats_used_fix=loc.getExtras().getInt("satellites",0);
			NamedVariableProvider.getInstance().setGpsSatCountInFix(sats_used_fix); 
		}
		// Counts satellites in view, not satellites used in the fix, despite the variable name.
		int sats_in_fix =  loc != null ? getSatelliteCount() : 0;
		NamedVariableProvider.getInstance().setGpsSatView(sats_in_fix);
		NamedVariableProvider.getInstance().setGpsTime(getLastGpsLocationDate(loc));
		NamedVariableProvider.getInstance().setGpsTimeMillis(loc == null ? 0 : loc.getTime());
		NamedVariableProvider.getInstance().setLastGpsLocation(loc);
	}

	/** Takes an azimuth and returns the corresponding compass direction visually rounded **/
	  private static  String[] dirs = {"N", "NE", "E", "SE", "S", "SW", "W", "NW","N"};
	  /**
	   * Each sector is 45 degrees, centred on its direction: rounding to 45 degree steps centres N
	   * on 0. For 350, 350/45 rounds to 8, giving the trailing "N". Bearings from 0 to 360 give
	   * indices 0 to 8.
	   */
	  static  String bearToDirection(float f){
		  return dirs[Math.round(f / 45f)];
	  }
	  
	  public static int getSatelliteCount(){
		  int sats_in_fix = 0;
		  try { // myGpsListener is null once the provider has been stopped
		  sats_in_fix = myGpsListener.getSatelliteCount();
		  Log.d("Sattelites", "getSatelliteCount (from myGpsListener) : " + sats_in_fix);
		  } catch (NullPointerException n) {
			  Log.d("Sattelites", "getSatelliteCount (myGpsListener is null ???) : " + sats_in_fix);
		  }
		  return sats_in_fix;
	  }
	  
	  public int getSatelliteCountInFix(Location loc){
		  // Throws if the location has no extras; callers must pass a location whose extras are
		  // set.
		  int sats_used_fix=loc.getExtras().getInt("satellites",0);;
		  if (sats_used_fix==0) { // not provided by the location extras, ask the gps status listener
			  try { // myGpsListener is null once the provider has been stopped
			  sats_used_fix = myGpsListener.getSatelliteCountInFix();
			  Log.d("Sattelites", "getSatelliteCountInFix (from myGpsListener) : " + sats_used_fix);
			  } catch (NullPointerException n) {
				  Log.d("Sattelites", "getSatelliteCountInFix (myGpsListener is null ???) : " + sats_used_fix);
			  }
		  }
		  else {
			  Log.d("Sattelites", "getSatelliteCountInFix (from location extra) : " + sats_used_fix);
		  }
		  return sats_used_fix;
	  }

    // Timing variables
	private Handler mGpsUpdaterHandler;

	Runnable mGpsUpdater = new Runnable() {
	    public void run() {
	    	if (mLocationManager != null) {
				// Re-reports the last known GPS fix so the variables refresh even when no new
				// update arrives; isBetterLocation still filters stale repeats.
				Location l = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				//self-invoking onLocationChanged
				if (l!=null && !stillWaitingFirstUpdate)
					onLocationChanged(l);
			}
			// reschedule itself, at least one second later
			long delta = getGPSLocationRefreshTimeRate();			
			// Clamped to one second so a zero or tiny configured rate cannot make the handler
			// spin.
			mGpsUpdaterHandler.postDelayed(mGpsUpdater, delta < 1000 ? 1000 : delta);
	       }
	};


	@Override
	public void onLocationChanged(Location location) {
		// a location has been received, whatever its provider
		stillWaitingFirstUpdate = false;
		
		Log.i("MclDroidJava-GPS","new location :"+location);
		makeUseOfNewLocation(location);
		
		// A GPS fix goes through makeUseOfNewLocation and then through makeUseOfNewGpsLocation,
		// each with its own time window.
		if (location.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
			Log.i("MclDroidJava-GPS","new GPS location :"+location);
			makeUseOfNewGpsLocation(location);
		}
		
	}
	
	//Change the location in memory according to quality :
	//- the location stored in NamedVariableProvider is only updated if the new one is better
	void makeUseOfNewLocation(Location location) {
		//To avoid current lat/lon freeze (due to switch from NET to GPS) we remember the best gps location ever got
		if (location.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
			// The GPS window here is twice the halved rate, which is the configured GPS rate.
			if (isBetterLocation(location, currentBestGpsLocation, 2*getGPSLocationRefreshTimeRate())) {
				currentBestGpsLocation = location;
				//update the LOCATION_XXX variables
				updateLocationSysVar(currentBestLocation);
				//update the GPS_XXX variables
				updateGpsSysVar(currentBestGpsLocation);
			}	
		}
		// Window is 80% of the network rate, e.g. 60000 ms gives 48000 ms.
		if (isBetterLocation(location, currentBestLocation, 4*getNetLocationRefreshTimeRate()/5)) {
			currentBestLocation = location;
			updateLocationSysVar(currentBestLocation);
			if (location.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER))
				updateGpsSysVar(currentBestGpsLocation);
		}
	}
	
	void makeUseOfNewGpsLocation(Location location) {
		if (isBetterLocation(location, currentBestGpsLocation, 4*getGPSLocationRefreshTimeRate()/5)) {
			Log.i("MclDroidJava-GPS","Better new GPS");
			currentBestGpsLocation = location;
			//the location is also updated according to that GPS new location
			updateLocationSysVar(currentBestGpsLocation);
			//update the GPS_XXX variables
			updateGpsSysVar(currentBestGpsLocation);
		}
	}

	/** Determines whether one Location reading is better than the current Location fix
	 * @param location  The new Location that you want to evaluate
	 * @param currentBestLocation  The current Location fix, to which you want to compare the new one
	 * @param pTime time difference beyond which the newer of both readings wins
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation, long pTime) {
	    if (currentBestLocation == null) {
	        // A new location is always better than no location
	        return true;
	    }

	    // Check whether the new location fix is newer or older
	    long timeDelta = location.getTime() - currentBestLocation.getTime();
	    boolean isSignificantlyNewer = timeDelta > pTime;
	    boolean isSignificantlyOlder = timeDelta < -pTime;
	    boolean isNewer = timeDelta > 0;

	    // If it's been more than ... since the current location, use the new location
	    // because the user has likely moved
	    if (isSignificantlyNewer) {
	        return true;
	    // If the new location is more than ... older, it must be worse
	    } else if (isSignificantlyOlder) {
	        return false;
	    }

	    // Check whether the new location fix is more or less accurate
	    int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
	    boolean isMoreAccurate = accuracyDelta < 0;
	    boolean isSignificantlyLessAccurate = accuracyDelta > getLocationAccuracyThreshold();
	    boolean isLessAccurate = accuracyDelta > 0;

	    // Check if the old and new location are from the same provider
	    boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
	    
	    //GPS is favoured over other providers
	    if (isNewer && !isSignificantlyLessAccurate && LocationManager.GPS_PROVIDER.equalsIgnoreCase(location.getProvider())) {
	        return true;
	    }
	    if (isMoreAccurate) {
	        return true;
	    }
	    if (isNewer && !isLessAccurate) {
	        return true;
	    }
	    if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
	        return true;
	    }
	    return false;
	}

	/** Checks whether two providers are the same **/
	private boolean isSameProvider(String provider1, String provider2) {
	    if (provider1 == null) {
	      return provider2 == null;
	    }
	    return provider1.equals(provider2);
	}

	@Override
	public void onProviderDisabled(String provider) {
		if (LocationManager.GPS_PROVIDER.equals(provider)){
			gpsEnabled = false;
		} else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
			networkEnabled = false;
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		if (LocationManager.GPS_PROVIDER.equals(provider)){
			Log.d("MclDroidJava-GPS","onProviderEnabled GPS");
			gpsEnabled = true;
		} else if (LocationManager.NETWORK_PROVIDER.equals(provider)) {
			Log.d("MclDroidJava-GPS","onProviderEnabled NETWORK");
			networkEnabled = true;
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
	
	/** Age of the location in milliseconds, -1 when there is none */
	public long getLastLocationAge(Location loc) {
		if (loc != null) {
			long diff =  System.currentTimeMillis() - loc.getTime();
			// Clamped to zero so a clock set backwards never yields a negative age.
			return (diff < 0) ? 0 : diff; // fix in case system date has changed to future
		}
		return -1;
	}
	
	/** Age of the location in milliseconds, -1 when there is none */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1) public static long getLastGpsLocationAge(Location loc) {
		if (loc != null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
				long diff = System.currentTimeMillis() - loc.getTime();
				return (diff < 0) ? 0 : diff; // fix in case system date has changed to future
			} else {
				// elapsed realtime is not affected by changes of the system date
				return ( SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos() ) / 1000000;
			}
		}
		return -1;
	}
	
	public static boolean tooOld(Location loc) {
		// Twice the raw configured rate, not the halved GPS request rate, with a floor of 10
		// seconds.
		long delta = NamedVariableProvider.getInstance().getGPSLocationRefreshRate()*2;
		//at least 10secs
		if (delta < 10000)
			delta = 10000;
		try {
				// Math.abs makes future-dated fixes count as too old as well; a null loc throws
				// here rather than returning true.
				return Math.abs(Long.valueOf(loc.getTime()) - System.currentTimeMillis()) > delta ? true : false;
		} catch (NumberFormatException e) {
			return true;	// parsing not successfull --> error    
		}
	}
	
	public String getLastLocationDate(Location loc) {
		if (loc != null) {
			return FULLDATE_FORMAT.format(new Date(loc.getTime()));
		} else {
			return "?";
		}
	}
	
	public static String getLastGpsLocationDate(Location loc) {
		if (loc != null) {
			return FULLDATE_FORMAT.format(new Date(loc.getTime()));
		} else {
			return "?";
		}
	}

	
	public boolean isGpsEnabled() {
		return gpsEnabled;
	}

	public boolean isNetworkEnabled() {
		return networkEnabled;
	}

	public void restart(final Context context) {
		Log.d("MclDroidJava-GPS","restart");
		// Stopping first removes the old listeners, so restarting does not register them a second
		// time.
		stopBestLocationProvider();
		requestEnabling(context, new Runnable() {
			public void run() {
				Log.d("MclDroidJava-GPS","in callback run method...will do startBestLocationProvider()");
				// Passing true lets the updater report last known GPS fixes at once instead of
				// waiting for a new update.
				startBestLocationProvider(true);
				//forget the best location when its provider is no longer allowed
				if (currentBestLocation != null) {
					if (currentBestLocation.getProvider().equalsIgnoreCase(LocationManager.NETWORK_PROVIDER) && !NamedVariableProvider.getInstance().isNetworkAllowed()) {
						currentBestLocation = null;
						Log.d("MclDroidJava-GPS", "in callback run method...currentBestLocation reset to null (was network and network not allowed)");
					} else if (currentBestLocation.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER) && !NamedVariableProvider.getInstance().isGpsAllowed()){
						currentBestLocation = null;
						Log.d("MclDroidJava-GPS", "in callback run method...currentBestLocation reset to null (was gps and gps not allowed)");
					}
				}
			}
		});
	}

	public void stopBestLocationProvider() {
		Log.d("MclDroidJava-GPS","stopBestLocationProvider()");
		stopGpsUpdater();
		// Assumes onCreate has set mLocationManager; called from onDestroy and restart.
		mLocationManager.removeUpdates(this);
		mLocationManager.unregisterGnssStatusCallback(myGpsListener);
		myGpsListener = null;
		gpsAvailable = false;
		gpsEnabled = false;
		networkAvailable = false;
		networkEnabled = false;
	}

	public void startBestLocationProvider(boolean notfirstTimeStart) {
		Log.d("MclDroidJava-GPS","startBestLocationProvider()");
		try {
			if (NamedVariableProvider.getInstance().isGpsAllowed()) {
				try {
					Log.d("MclDroidJava-GPS","requestLocationUpdates  near gpsProvider");
					//on a restart, the last known GPS locations are used by the updater right away
					stillWaitingFirstUpdate = !notfirstTimeStart;
					mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, getGPSLocationRefreshTimeRate(), getGPSLocationRefreshMinimalDistanceChange(), this);
					this.gpsAvailable = true;
					this.gpsEnabled = true;
					if (myGpsListener != null)
						mLocationManager.unregisterGnssStatusCallback(myGpsListener);
					myGpsListener =new MyGpsListener();
					mLocationManager.registerGnssStatusCallback(myGpsListener);
					// Runs one update at once, then reschedules itself; started only when the GPS
					// request succeeded.
					startGpsUpdater();
				} catch (RuntimeException ex) {
					Log.e("MclDroidJava-GPS","Cannot start gps location provider");
					// gpsEnabled may already be true if the failure came after it was set.
					this.gpsAvailable = false;
				}
			} else {
				Log.e("MclDroidJava-GPS","Not allowed to start gps location provider (SYS VAR : LOCATION_SOURCES : '"+NamedVariableProvider.getInstance().getLocationSources()+"')");
				this.gpsAvailable = false;
			}

			if (NamedVariableProvider.getInstance().isNetworkAllowed()) {
				try {
					Log.d("MclDroidJava-GPS","requestLocationUpdates  near networkProvider");
					mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, getNetLocationRefreshTimeRate(), getNetLocationRefreshMinimalDistanceChange(), this);
					this.networkAvailable = true;
					networkEnabled = true;
				} catch (RuntimeException ex) {
					Log.e("MclDroidJava-GPS","Cannot start network location provider");
					this.networkAvailable = false;
				}
			} else {
				Log.e("MclDroidJava-GPS","Not allowed to start network location provider (SYS VAR : LOCATION_SOURCES : '"+NamedVariableProvider.getInstance().getLocationSources()+"')");
				this.networkAvailable = false;
			}
		} catch (NullPointerException ex) {
			Log.e("MCL","NamedVariableProvider is not available");
		}
	}
	
	public static String getLastLocationAccuracy(Location loc) {
		return loc != null ? String.valueOf(loc.getAccuracy()) : "?";
	}
	
	public String getLastGpsLocationAccuracy() {
		return currentBestGpsLocation != null ? String.valueOf(currentBestGpsLocation.getAccuracy()) : "?";
	}

	/** Runs the callback, asking the user first when the context is an MCL activity */
    private void requestEnabling(Context context, Runnable callback) {
    	Log.d("MclDroidJava-GPS","requestEnabling");
		// Nothing restarts when GPS is disabled in the variables, so a provider stopped by restart
		// stays stopped.
		if (NamedVariableProvider.getInstance().isGpsEnabled()) {
	        if (context instanceof MclAppContext && context instanceof Activity) {
	           	Log.d("MclDroidJava-GPS","requestEnabling...if required, will ask to user, then run callback");
		        ((MclAppContext)context).getMclProjectContext().getLocationUserPref().enable(
		        		(Activity)context, callback,
		        		NamedVariableProvider.getInstance().isGpsAllowed(),
		        		false);
	        } else {
	           	Log.d("MclDroidJava-GPS","requestEnabling...executing callback");
	        	callback.run();
	        }
		} else {
		  	Log.d("MclDroidJava-GPS","requestEnabling do nothing because: NamedVariableProvider.getInstance().isGpsEnabled()==false");
		}
    }
    
    

     /*****************/
     /* Start updater */
     /*****************/
    void startGpsUpdater() {
    	mGpsUpdater.run();
    }

     /****************/
     /* Stop updater */
     /****************/
    void stopGpsUpdater() {
		mGpsUpdaterHandler.removeCallbacks(mGpsUpdater);
    }
  
    private class LocationServiceConfigChange extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			boolean isAgentContext = intent.getBooleanExtra("isAgentContext", false);
			// Restarts only when the broadcast's isAgentContext flag matches this process's side.
			if ((isAgentContext && Const.isAgentContext()) || (!isAgentContext && !Const.isAgentContext())) {
				restart(context);
			}
		}

    }
    
    private class MyGpsListener extends GnssStatus.Callback {

		private GnssStatus lastStatus;

		@Override
		public void onSatelliteStatusChanged(GnssStatus status) {
			lastStatus = status;
		}
		
	    public int getSatelliteCount() {
	    	if (NamedVariableProvider.getInstance().isGpsAllowed() && NamedVariableProvider.getInstance().isGpsEnabled()) {
	    		// 0 until a status event has arrived.
	    		if (lastStatus==null) {
	    			return 0;
	    		}
    			return lastStatus.getSatelliteCount();
	    	}
	    	else
	    		return 0;
	    }
	    
	    public int getSatelliteCountInFix() {
	    	if (lastStatus==null) {
    			return 0;
    		}
	    	if (NamedVariableProvider.getInstance().isGpsAllowed() && NamedVariableProvider.getInstance().isGpsEnabled()) {
    			int count=0;
    			for (int i = 0; i < lastStatus.getSatelliteCount(); i++) {
    				if (!lastStatus.usedInFix(i))
    					continue;
    				count++;
    			}
				return count;
	    	}
	    	else
	    		return 0;
	    }
	}
}
