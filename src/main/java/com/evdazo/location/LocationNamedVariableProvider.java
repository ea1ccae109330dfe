package com.evdazo.location;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.hardware.GeomagneticField;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclVariant;
import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.common.util.NamedVariableProvider;
import com.evdazo.intent.Const;
import com.evdazo.util.Releasable;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Class handling the location statistics and information. Allowing the location
 * datum to be both retrieved and updated. The provider will fetch the updated
 * location information automatically when GPS is enabled.
 */
public class LocationNamedVariableProvider implements Releasable {

    /** Class logging tag */
    private static final String TAG = LocationNamedVariableProvider.class.getSimpleName();

    /** Singleton instance of this provider */
    private static LocationNamedVariableProvider INSTANCE = null;
    /** Formatter for gps position data. */
    private static final DecimalFormat GPS_POS_FORMAT = new DecimalFormat("##0.000000",
            DecimalFormatSymbols.getInstance(Locale.US));
    /** Formatter for gps speed data. */
    private static final DecimalFormat GPS_SPEED_FORMAT = new DecimalFormat("##0.00",
            DecimalFormatSymbols.getInstance(Locale.US));
    /** Date formatter for the full date with all fields. */
    private static final SimpleDateFormat FULL_DATE_FORMAT = new SimpleDateFormat("yyyyMMddHHmmss",
            Locale.US);
    /** Values for the general direction of the gps */
    private static final String[] dirs = { "N", "NE", "E", "SE", "S", "SW", "W", "NW", "N" };
    /** Binder to location service */
    private ILocationProvider binder;

    static {
        // Dates are formatted in UTC
        FULL_DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /** Last GPS location. */
    private Location lastGpsLocation;
    /** Last system location */
    private Location lastLocation;
    /** LocManager internal copy of locationAgethreshold. */
    private long locationAgeThreshold = 2 * 60 * 1000;
    /** LocManager internal copy of locationaccuracythreshold. */
    private long locationAccuracyThreshold = 200;
    /** min update frequency of network locations in milli sec. */
    private long netLocationRefreshRate = 15 * 1000;
    /** Minimal change in m in order to get a location update. */
    private long netLocationRefreshMinimalDistanceChange = 10;
    /** min update frequency of GPS locations in milli sec. */
    private long gpsLocationRefreshRate = 15 * 1000;
    /** Minimal change in m in order to get a location update. */
    private long gpsLocationRefreshMinimalDistanceChange = 0;
    /** Sources for location updates. */
    private String locationSources = LocationManager.GPS_PROVIDER + " " +
            LocationManager.NETWORK_PROVIDER;
    /** Switches when the GPS is turned on and off, defaults to off */
    private boolean gpsEnabled = false;
    /** Listener that handels events from best location provider services */
    private final ILocationListener locationListener = new ILocationListener.Stub() {
        @Override
        public String getName() {
            // The listener is identified to the service by this process's pid.
            return String.valueOf(android.os.Process.myPid());
        }
        @Override
        public void onBestLocationUpdate(Location location) {
            // A best-location update refreshes both the current and the last system location
            // variables. The GPS variables are not touched here.
            updateLocationSysVar(location);
            updateLastLocationSysVar(location);
        }
        @Override
        public void onLastLocationUpdate(Location location) {
            lastLocation = location;
            // Only fixes from the GPS provider update the GPS variables. Every last-location
            // update, whatever its provider, still replaces lastLocation.
            if (location.getProvider().equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
                updateGpsSysVar(location);
            }
        }
    };
    /** Connection to location service providing data on performance and location. */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "BestLocationProvider Service connected");
            // Updates are requested as soon as the binder exists. Until then,
            // applyLocationProviderConfig is a no-op because binder is null.
            binder = ILocationProvider.Stub.asInterface(service);
            applyLocationProviderConfig();
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "BestLocationProvider Service disconnected");
            // Clearing the binder makes the satellite count fall back to 0 and isGpsRunning report
            // false until the service reconnects.
            binder = null;
        }
    };
    /** Altitude of the current gps location, only updated when GPS is enabled. */
    private String gpsAltitude = "?";
    /** Longitude of the current gps location, only updated when GPS is enabled. */
    private String gpsLongitude = "?";
    /** Latitude of the current gps location, only updated when GPS is enabled. */
    private String gpsLatitude = "?";
    /** Altitude of the current system location */
    private String locationAltitude = "?";
    /** Longitude of the current system location */
    private String locationLongitude = "?";
    /** Latitude of the current system location */
    private String locationLatitude = "?";
    /** Altitude of the last best location update. */
    private String lastSystemLocationAltitude = "?";
    /** Latitude of the last best location update. */
    private String lastSystemLocationLatitude = "?";
    /** Longitude of the last best location update. */
    private String lastSystemLocationLongitude = "?";
    /** Provider of the current gps location. */
    private String gpsProvider = "?";
    /** Provider of the last system location. */
    private String lastSystemLocationProvider = "?";
    /** Magnetic field strength at the current gps location in microtesla. */
    private String gpsMagVar = "?";
    /** General direction of the device. */
    private String gpsCompass = "?";
    /** Angular direction of the device. */
    private String gpsDirection = "?";
    /** Speed of the device in knots */
    private String gpsSpeedKnt = "?";
    /** Speed of the device in kilometers per hour. */
    private String gpsSpeedKph = "?";
    /** Speed of the device in miles per hour. */
    private String gpsSpeedMph = "?";
    /** The number of satellites in the fix. */
    private int gpsSatCountInFix = 0;
    /** Number of satellites in view. */
    private int gpsSatView = 0;
    /** Time of the most recent gps data in GMT */
    private String gpsTime = "?";
    /**
     * Estimation of the accuracy of the last position either from gps
     * or net or whatever, the system decided to use.
     */
    private String locationAccuracy = "?";
    /**
     * Estimation of the accuracy of the last gps position.
     */
    private String gpsAccuracy = "?";
    /**
     * Estimation of the accuracy of the last best location update.
     */
    private String lastSystemLocationAccuracy = "?";
    /** Provider for the primary location. */
    private String locationProvider = "?";

    /** Reference to the system's location manager. */
    private final LocationManager locationManager;

    /**
     * The location manager is fetched once here and reused for every provider-enabled check.
     */
    private LocationNamedVariableProvider(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Send configuration change to location provider. */
    private void applyLocationProviderConfig() {
        // Config changes made before the service connects are not lost. onServiceConnected sends
        // the current values once the binder arrives.
        if (null != binder) {
            try {
                binder.requestLocationUpdates(locationListener,
                        new LocationProviderConfigParcelable(isGpsAllowed(), gpsLocationRefreshRate,
                                gpsLocationRefreshMinimalDistanceChange, isNetworkAllowed(),
                                netLocationRefreshRate, netLocationRefreshMinimalDistanceChange));
            } catch (RemoteException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * Returns the singleton instance, creating and registering it on first use.
     * 
     * @return the provider instance
     */
    public static LocationNamedVariableProvider getInstance() {
        // The instance is created once from the application context and registered with the
        // application, so that release is called on it.
        if (INSTANCE == null) {
            INSTANCE = new LocationNamedVariableProvider(MclAndroidApplication.applicationContext);
            MclAndroidApplication.register(INSTANCE);
        }
        return INSTANCE;
    }

    /** Attempt to bind to service. */
    private boolean bindService(Context context) {
        // Without fine location permission, nothing is bound and the caller gets false, which
        // makes setGPS_ENABLE roll its flag back.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Intent i = new Intent();
            // The service is looked up in the client package when running in a client context, and
            // in the agent package otherwise.
            i.setPackage(Const.isClientContext() ? Const.getClientPackageName() : Const.getAgentPackageName());
            i.setAction("com.evdazo.android.bestlocationprovider");
            i.addCategory("com.evdazo.android.location");
            // The process id sent here matches the listener name returned by getName, so the
            // service can tell callers apart.
            i.putExtra("pid", android.os.Process.myPid());
            // The application context is used so that the binding is not tied to a shorter-lived
            // component.
            return context.getApplicationContext().bindService(i, connection, Context.BIND_AUTO_CREATE);
        }
        return false;
    }

    /**
     * Publish all the essential GPS and location information as system variables
     * for general Mcl consumption.
     */
    public void performRegistration() {
        MclEngineProxy.RegisterNamedVariable("GPS_VALID", this, "getGPS_VALID", null);
        MclEngineProxy.RegisterNamedVariable("GPS_DEVICE_STATE", this, "getGPS_DEVICE_STATE", null);
        MclEngineProxy.RegisterNamedVariable("GPS_SERVICE_STATE", this, "getGPS_SERVICE_STATE", null);
        // GPS_ENABLE is writable. Setting it binds or unbinds the location service.
        MclEngineProxy.RegisterNamedVariable("GPS_ENABLE", this, "getGPS_ENABLE", "setGPS_ENABLE");
        MclEngineProxy.RegisterNamedVariable("GPS_LONGITUDE", this, "getGPS_LONGITUDE", null);
        MclEngineProxy.RegisterNamedVariable("GPS_LATITUDE", this, "getGPS_LATITUDE", null);
        MclEngineProxy.RegisterNamedVariable("GPS_ALTITUDE", this, "getGPS_ALTITUDE", null);
        MclEngineProxy.RegisterNamedVariable("GPS_PROVIDER", this, "getGPS_PROVIDER", null);
        MclEngineProxy.RegisterNamedVariable("GPS_COMPASS", this, "getGPS_COMPASS", null);
        MclEngineProxy.RegisterNamedVariable("GPS_DIRECTION", this, "getGPS_DIRECTION", null);
        MclEngineProxy.RegisterNamedVariable("GPS_MAGVAR", this, "getGPS_MAGVAR", null);
        MclEngineProxy.RegisterNamedVariable("GPS_SPEED_Knt", this, "getGPS_SPEED_Knt", null);
        MclEngineProxy.RegisterNamedVariable("GPS_SPEED_Kph", this, "getGPS_SPEED_Kph", null);
        MclEngineProxy.RegisterNamedVariable("GPS_SPEED_Mph", this, "getGPS_SPEED_Mph", null);
        MclEngineProxy.RegisterNamedVariable("GPS_SATCOUNT", this, "getGPS_SATCOUNT", null);
        MclEngineProxy.RegisterNamedVariable("GPS_SATVIEW", this, "getGPS_SATVIEW", null);
        MclEngineProxy.RegisterNamedVariable("GPS_UTIME", this, "getGPS_UTIME", null);
        MclEngineProxy.RegisterNamedVariable("GPS_AGE", this, "getGPS_AGE", null);
        // GPS_MAXAGE and LOCATION_AGE_THRESHOLD both read and write locationAgeThreshold.
        MclEngineProxy.RegisterNamedVariable("GPS_MAXAGE", this, "getGPS_MAXAGE", "setGPS_MAXAGE");
        MclEngineProxy.RegisterNamedVariable("GPS_ACCURACY", this, "getGPS_ACCURACY", null);
        MclEngineProxy.RegisterNamedVariable("GPS_DATA", this, "getGPS_DATA", null);

        MclEngineProxy.RegisterNamedVariable("LOCATION_AGE_THRESHOLD", this,
                "getLOCATION_AGE_THRESHOLD", "setLOCATION_AGE_THRESHOLD");
        MclEngineProxy.RegisterNamedVariable("LOCATION_ACCURACY_THRESHOLD", this,
                "getLOCATION_ACCURACY_THRESHOLD", "setLOCATION_ACCURACY_THRESHOLD");
        MclEngineProxy.RegisterNamedVariable("LOCATION_NET_REFRESH_RATE", this,
                "getLOCATION_NET_REFRESH_RATE", "setLOCATION_NET_REFRESH_RATE");
        MclEngineProxy.RegisterNamedVariable("LOCATION_NET_MIN_DIST_CHANGE", this,
                "getLOCATION_NET_MIN_DIST_CHANGE", "setLOCATION_NET_MIN_DIST_CHANGE");
        MclEngineProxy.RegisterNamedVariable("LOCATION_GPS_REFRESH_RATE", this,
                "getLOCATION_GPS_REFRESH_RATE", "setLOCATION_GPS_REFRESH_RATE");
        MclEngineProxy.RegisterNamedVariable("LOCATION_GPS_MIN_DIST_CHANGE", this,
                "getLOCATION_GPS_MIN_DIST_CHANGE", "setLOCATION_GPS_MIN_DIST_CHANGE");
        MclEngineProxy.RegisterNamedVariable("LOCATION_ACCURACY", this, "getLOCATION_ACCURACY",
                null);
        MclEngineProxy.RegisterNamedVariable("LOCATION_PROVIDER", this, "getLOCATION_PROVIDER",
                null);
        MclEngineProxy.RegisterNamedVariable("LOCATION_SOURCES", this, "getLOCATION_SOURCES",
                "setLOCATION_SOURCES");
        MclEngineProxy.RegisterNamedVariable("LOCATION_LONGITUDE", this, "getLOCATION_LONGITUDE", null);
        MclEngineProxy.RegisterNamedVariable("LOCATION_LATITUDE", this, "getLOCATION_LATITUDE", null);
        MclEngineProxy.RegisterNamedVariable("LOCATION_ALTITUDE", this, "getLOCATION_ALTITUDE", null);
        // LOCATION_UTIME is served by the GPS time getter, so both variables always hold the same
        // value.
        MclEngineProxy.RegisterNamedVariable("LOCATION_UTIME", this, "getGPS_UTIME", null);

        MclEngineProxy.RegisterNamedVariable("LOCATION_LAST_LONGITUDE", this,
                "getLAST_LOCATION_LONGITUDE", null);
        MclEngineProxy.RegisterNamedVariable("LOCATION_LAST_LATITUDE", this,
                "getLAST_LOCATION_LATITUDE", null);
        MclEngineProxy.RegisterNamedVariable("LOCATION_LAST_ALTITUDE", this,
                "getLAST_LOCATION_ALTITUDE", null);
        MclEngineProxy.RegisterNamedVariable("LOCATION_LAST_ACCURACY", this,
                "getLAST_LOCATION_ACCURACY", null);
        MclEngineProxy.RegisterNamedVariable("LOCATION_LAST_PROVIDER", this,
                "getLAST_LOCATION_PROVIDER", null);
    }

    /**
     * Getter for MCL named variable GPS_VALID, indicates if GPS location is still too old or not.
     * 
     * @param v MclVariant
     * @return boolean
     */
    public boolean getGPS_VALID(MclVariant v) {
        // Without any GPS fix, the variant is left untouched and the call still reports success.
        if (null != lastGpsLocation) {
            v.Set((isTooOld(lastGpsLocation, locationAgeThreshold)) ? "N" : "Y");
        }
        return true;
    }

    /**
     * Getter for MCL named variable GPS_DEVICE_STATE.
     * 
     * @param v MclVariant
     * @return boolean
     */
    public boolean getGPS_DEVICE_STATE(MclVariant v) {
        v.Set((this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) ? "1" : "0");
        return true;
    }

    /**
     * Getter for MCL named variable GPS_SERVICE_STATE.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean getGPS_SERVICE_STATE(MclVariant v) {
        // The service state is reported identically to the device state.
        return getGPS_DEVICE_STATE(v);
    }

    public void setGpsLatitude(String gpsLatitude) {
        this.gpsLatitude = gpsLatitude;
    }

    public void setGpsLongitude(String gpsLongitude) {
        this.gpsLongitude = gpsLongitude;
    }

    public void setGpsAltitude(String gpsAltitude) {
        this.gpsAltitude = gpsAltitude;
    }

    public void setLocationAltitude(String locationAltitude) {
        this.locationAltitude = locationAltitude;
    }

    public void setLocationLongitude(String locationLongitude) {
        this.locationLongitude = locationLongitude;
    }

    public void setLocationLatitude(String locationLatitude) {
        this.locationLatitude = locationLatitude;
    }

    public void setLastSystemLocationAltitude(String lastSystemLocationAltitude) {
        this.lastSystemLocationAltitude = lastSystemLocationAltitude;
    }

    public void setLastSystemLocationLatitude(String lastSystemLocationLatitude) {
        this.lastSystemLocationLatitude = lastSystemLocationLatitude;
    }

    public void setLastSystemLocationLongitude(String lastSystemLocationLongitude) {
        this.lastSystemLocationLongitude = lastSystemLocationLongitude;
    }

    /**
     * Getter for MCL named variable GPS_LONGITUDE.
     * 
     * @param v v MclVariant
     * @return boolean return true or false
     */
    public boolean getGPS_LONGITUDE(MclVariant v) {
        v.Set(gpsLongitude);
        return true;
    }

    /**
     * Getter for MCL named variable GPS_LATITUDE.
     * 
     * @param v v MclVariant
     * @return boolean return true or false
     */
    public boolean getGPS_LATITUDE(MclVariant v) {
        v.Set(gpsLatitude);
        return true;
    }

    /**
     * Getter for MCL named variable GPS_DATA.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean getGPS_DATA(MclVariant v) {
        v.Set(getGpsData(lastGpsLocation));
        return true;
    }

    /**
     * generates a gps data string which is needed for different system variables.
     * 
     * @param location Location
     * @return String GPS data string
     */
    private String getGpsData(Location location) {
        // Builds a semicolon-separated record of 16 fields: validity, two empty fields, "?", the
        // GPS refresh rate, the UTC date, latitude, longitude, three speeds, bearing, compass
        // point, magnetic value, satellites in fix, and the satellite count from the service.
        // Missing values leave their fields empty, so the field positions stay fixed.
        StringBuilder sb = new StringBuilder();
        if (null == location) {
            // With no fix, the record is "N" followed by the same run of separators, so consumers
            // can still split it into the same positions.
            sb.append("N;;;?;;;;;;;;;;;;");
        } else {
            sb.append((isTooOld(location, locationAgeThreshold)) ? "N" : "Y").append(";;;?;");
            sb.append(getGpsLocationRefreshRate()).append(";");
            sb.append(getLastGpsLocationDate(location)).append(";");
            sb.append(GPS_POS_FORMAT.format(location.getLatitude())).append(";");
            sb.append(GPS_POS_FORMAT.format(location.getLongitude())).append(";");
            if (location.hasSpeed()) {
                // This converts meters per second to knots. For example, 10 m/s becomes "19.44".
                sb.append(GPS_SPEED_FORMAT.format((location.getSpeed() * 1.943844))).append(";");
                // This converts meters per second to kilometers per hour. For example, 10 m/s
                // becomes "36.00".
                sb.append(GPS_SPEED_FORMAT.format((location.getSpeed() * 3.6))).append(";");
                sb.append(GPS_SPEED_FORMAT.format((location.getSpeed() * 3.6 * 0.621371))).append(";");
            } else {
                sb.append(";;;");
            }
            if (location.hasBearing()) {
                sb.append(location.getBearing()).append(";");
                sb.append(bearToDirection(location.getBearing())).append(";");
            } else {
                sb.append(";;");
            }
            // A magnetic value that is still unknown leaves its field empty rather than writing
            // "?".
            sb.append((null == gpsMagVar || gpsMagVar.equals("?")) ? ";" : gpsMagVar + ";");
            // -1 is written when the fix has no extras or no satellites entry.
            sb.append(null != location.getExtras() ? location.getExtras().getInt("satellites", -1) : -1)
                    .append(";");
            sb.append(getSatelliteCount());
        }
        return sb.toString();
    }

    /**
     * Getter for MCL named variable GPS_ALTITUDE.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean getGPS_ALTITUDE(MclVariant v) {
        v.Set(gpsAltitude);
        return true;
    }

    /**
     * Getter for MCL named variable LOCATION_LONGITUDE.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean getLOCATION_LONGITUDE(MclVariant v) {
        v.Set(locationLongitude);
        return true;
    }

    /**
     * Getter for MCL named variable LOCATION_LATITUDE.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean getLOCATION_LATITUDE(MclVariant v) {
        v.Set(locationLatitude);
        return true;
    }

    /**
     * Getter for MCL named variable LOCATION_ALTITUDE.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean getLOCATION_ALTITUDE(MclVariant v) {
        v.Set(locationAltitude);
        return true;
    }

    /**
     * Getter for MCL named variable LOCATION_LAST_LONGITUDE.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean getLAST_LOCATION_LONGITUDE(MclVariant v) {
        v.Set(lastSystemLocationLongitude);
        return true;
    }

    /**
     * Getter for MCL named variable LOCATION_LAST_LATITUDE.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean getLAST_LOCATION_LATITUDE(MclVariant v) {
        v.Set(lastSystemLocationLatitude);
        return true;
    }

    /**
     * Getter for MCL named variable LOCATION_LAST_ALTITUDE.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean getLAST_LOCATION_ALTITUDE(MclVariant v) {
        v.Set(lastSystemLocationAltitude);
        return true;
    }

    /**
     * Getter for MCL named variable GPS_PROVIDER.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean getGPS_PROVIDER(MclVariant v) {
        v.Set(gpsProvider);
        return true;
    }

    /**
     * Getter for MCL named variable LOCATION_PROVIDER.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean getLOCATION_PROVIDER(MclVariant v) {
        v.Set(locationProvider);
        return true;
    }

    public void setLastSystemLocationProvider(String lastSystemLocationProvider) {
        this.lastSystemLocationProvider = lastSystemLocationProvider;
    }

    /**
     * Getter for MCL named variable LOCATION_LAST_PROVIDER.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean getLAST_LOCATION_PROVIDER(MclVariant v) {
        v.Set(lastSystemLocationProvider);
        return true;
    }

    public void setGpsDirection(String gpsDirection) {
        // "?" is ignored so that a stale or bearing-less update does not erase the last known
        // value.
        if ("?".equals(gpsDirection)) {
            return;
        }
        this.gpsDirection = gpsDirection;
    }

    public void setGpsCompass(String gpsCompass) {
        if ("?".equals(gpsCompass)) {
            return;
        }
        this.gpsCompass = gpsCompass;
    }

    public void setGpsMagVar(String gpsMagVar) {
        if ("?".equals(gpsMagVar)) {
            return;
        }
        this.gpsMagVar = gpsMagVar;
    }

    /**
     * Getter for MCL named variable GPS_COMPASS.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean getGPS_COMPASS(MclVariant v) {
        v.Set(gpsCompass);
        return true;
    }

    /**
     * Getter for MCL named variable GPS_DIRECTION.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean getGPS_DIRECTION(MclVariant v) {
        v.Set(gpsDirection);
        return true;
    }

    /**
     * Getter for MCL named variable GPS_MAGVAR.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean getGPS_MAGVAR(MclVariant v) {
        v.Set(gpsMagVar);
        return true;
    }

    public void setGpsTime(String gpsTime) {
        this.gpsTime = gpsTime;
    }

    public void setGpsSatView(int gpsSatView) {
        this.gpsSatView = gpsSatView;
    }

    public void setGpsSatCountInFix(int gpsSatCountInFix) {
        this.gpsSatCountInFix = gpsSatCountInFix;
    }

    public void setGpsSpeedMph(String gpsSpeedMph) {
        this.gpsSpeedMph = gpsSpeedMph;
    }

    public void setGpsSpeedKph(String gpsSpeedKph) {
        this.gpsSpeedKph = gpsSpeedKph;
    }

    public void setGpsSpeedKnt(String gpsSpeedKnt) {
        this.gpsSpeedKnt = gpsSpeedKnt;
    }

    public void setGpsProvider(String gpsProvider) {
        this.gpsProvider = gpsProvider;
    }

    /**
     * Getter for MCL named variable GPS_SPEED_Knt.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean getGPS_SPEED_Knt(MclVariant v) {
        v.Set(gpsSpeedKnt);
        return true;
    }

    /**
     * Getter for MCL named variable GPS_SPEED_Kph.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean getGPS_SPEED_Kph(MclVariant v) {
        v.Set(gpsSpeedKph);
        return true;
    }

    /**
     * Getter for MCL named variable GPS_SPEED_Mph.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean getGPS_SPEED_Mph(MclVariant v) {
        v.Set(gpsSpeedMph);
        return true;
    }

    /**
     * Getter for MCL named variable GPS_SATCOUNT.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean getGPS_SATCOUNT(MclVariant v) {
        v.Set(gpsSatCountInFix);
        return true;
    }

    /**
     * Getter for MCL named variable GPS_SATVIEW, returns number of sats in view.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean getGPS_SATVIEW(MclVariant v) {
        // When GPS is not running, "?" is reported instead of a possibly stale count.
        if (isGpsRunning()) {
            v.Set(gpsSatView);
        } else {
            v.Set("?");
        }
        return true;
    }

    /**
     * Getter for MCL named variable GPS_UTIME.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean getGPS_UTIME(MclVariant v) {
        v.Set(gpsTime);
        return true;
    }

    /**
     * Getter for MCL named variable GPS_AGE.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean getGPS_AGE(MclVariant v) {
        boolean res = false;
        long age = getLastGpsLocationAge(lastGpsLocation);
        try {
            // A negative age means there is no fix and is reported as "?".
            v.Set((age < 0) ? "?" : age + "");
            res = true;
        } catch (Exception e) {
            Log.e("MclDroidJava - GPS_AGE", e.getMessage(), e);
        }

        return res;
    }

    /**
     * Getter for MCL named variable LOCATION_AGE_THRESHOLD.
     * 
     * @return long
     */
    public long getLocationAgeThreshold() {
        return locationAgeThreshold;
    }

    /**
     * Getter for MCL named variable LOCATION_ACCURACY_THRESHOLD.
     * 
     * @return long
     */
    public long getLocationAccuracyThreshold() {
        return locationAccuracyThreshold;
    }

    /**
     * Getter for MCL named variable LOCATION_NET_REFRESH_RATE.
     * 
     * @return long
     */
    public long getNetLocationRefreshRate() {
        return netLocationRefreshRate;
    }

    /**
     * Getter for MCL named variable LOCATION_NET_MIN_DIST_CHANGE.
     * 
     * @return long
     */
    public long getNetLocationRefreshMinimalDistanceChange() {
        return netLocationRefreshMinimalDistanceChange;
    }

    /**
     * Getter for MCL named variable LOCATION_GPS_REFRESH_RATE.
     * 
     * @return long
     */
    public long getGPSLocationRefreshRate() {
        return gpsLocationRefreshRate;
    }

    /**
     * Getter for MCL named variable LOCATION_GPS_MIN_DIST_CHANGE.
     * 
     * @return long
     */
    public long getGPSLocationRefreshMinimalDistanceChange() {
        return gpsLocationRefreshMinimalDistanceChange;
    }

    /**
     * Setter for MCL named variable LOCATION_AGE_THRESHOLD, the threshold for the maximum age of a location fix.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean setLOCATION_AGE_THRESHOLD(MclVariant v) {
        // The fallback of 120000 ms matches the two-minute field default. GPS_MAXAGE writes the
        // same field, so either variable changes the threshold for both.
        locationAgeThreshold = NamedVariableProvider.safeGetAsLong(v,
                120000, "LOCATION_AGE_THRESHOLD");
        return true;
    }

    /**
     * Getter for MCL named variable LOCATION_AGE_THRESHOLD.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean getLOCATION_AGE_THRESHOLD(MclVariant v) {
        v.Set(locationAgeThreshold);
        return true;
    }

    /**
     * Setter for MCL named variable GPS_MAXAGE.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean setGPS_MAXAGE(MclVariant v) {
        // Unlike LOCATION_AGE_THRESHOLD, this reads the value directly, without a fallback.
        locationAgeThreshold = v.GetAsLong();
        return true;
    }

    /**
     * Getter for MCL named variable GPS_MAXAGE.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean getGPS_MAXAGE(MclVariant v) {
        v.Set(locationAgeThreshold);
        return true;
    }

    /**
     * Setter for MCL named variable LOCATION_ACCURACY_THRESHOLD.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean setLOCATION_ACCURACY_THRESHOLD(MclVariant v) {
        // The fallback of 200 matches the field's initial value.
        locationAccuracyThreshold = NamedVariableProvider.safeGetAsLong(v,
                200, "LOCATION_ACCURACY_THRESHOLD");
        return true;
    }

    /**
     * Getter for MCL named variable LOCATION_ACCURACY_THRESHOLD.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean getLOCATION_ACCURACY_THRESHOLD(MclVariant v) {
        v.Set(getLocationAccuracyThreshold());
        return true;
    }

    /**
     * Setter for MCL named variable LOCATION_NET_REFRESH_RATE, update frequency of network locations in milli sec.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean setLOCATION_NET_REFRESH_RATE(MclVariant v) {
        // Java evaluates the left operand with the old value before the assignment on the right
        // runs. So the config is pushed to the service only when the new rate differs from the old
        // one. The int cast truncates values beyond the int range. When the variant cannot be
        // read, the fallback is 60000 ms, not the 15000 ms field default.
        if (netLocationRefreshRate != (netLocationRefreshRate = (int) NamedVariableProvider.safeGetAsLong(
                v, 60000, "LOCATION_NET_REFRESH_RATE"))) {
            applyLocationProviderConfig();
        }
        return true;
    }

    /**
     * Getter for MCL named variable LOCATION_NET_REFRESH_RATE.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean getLOCATION_NET_REFRESH_RATE(MclVariant v) {
        v.Set(getNetLocationRefreshRate());
        return true;
    }

    /**
     * Setter for MCL named variable LOCATION_NET_MIN_DIST_CHANGE.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean setLOCATION_NET_MIN_DIST_CHANGE(MclVariant v) {
        // The old value is read before it is reassigned, so the service is reconfigured only on an
        // actual change. The fallback when the variant cannot be read is 10 m.
        if (netLocationRefreshMinimalDistanceChange != (netLocationRefreshMinimalDistanceChange = NamedVariableProvider.safeGetAsLong(
                v, 10, "LOCATION_NET_MIN_DIST_CHANGE"))) {
            applyLocationProviderConfig();
        }
        return true;
    }

    /**
     * Getter for MCL named variable LOCATION_NET_MIN_DIST_CHANGE.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean getLOCATION_NET_MIN_DIST_CHANGE(MclVariant v) {
        v.Set(getNetLocationRefreshMinimalDistanceChange());
        return true;
    }

    /**
     * Setter for MCL named variable LOCATION_GPS_REFRESH_RATE.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean setLOCATION_GPS_REFRESH_RATE(MclVariant v) {
        // As with the network rate, the comparison uses the value from before the assignment and
        // the int cast truncates. The fallback is 60000 ms.
        if (gpsLocationRefreshRate != (gpsLocationRefreshRate = (int) NamedVariableProvider.safeGetAsLong(v,
                60000, "LOCATION_GPS_REFRESH_RATE"))) {
            applyLocationProviderConfig();
        }
        return true;
    }

    /**
     * Getter for MCL named variable LOCATION_GPS_REFRESH_RATE.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean getLOCATION_GPS_REFRESH_RATE(MclVariant v) {
        v.Set(getGPSLocationRefreshRate());
        return true;
    }

    /**
     * Setter for MCL named variable LOCATION_GPS_MIN_DIST_CHANGE.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean setLOCATION_GPS_MIN_DIST_CHANGE(MclVariant v) {
        // The service is reconfigured only when the value changes. The fallback of 10 m differs
        // from the field's initial value of 0.
        if (gpsLocationRefreshMinimalDistanceChange != (gpsLocationRefreshMinimalDistanceChange = NamedVariableProvider.safeGetAsLong(v,
                10, "LOCATION_GPS_MIN_DIST_CHANGE"))) {
            applyLocationProviderConfig();
        }
        return true;
    }

    /**
     * Getter for MCL named variable LOCATION_GPS_MIN_DIST_CHANGE.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean getLOCATION_GPS_MIN_DIST_CHANGE(MclVariant v) {
        v.Set(getGPSLocationRefreshMinimalDistanceChange());
        return true;
    }

    public void setLocationAccuracy(String locationAccuracy) {
        this.locationAccuracy = locationAccuracy;
    }

    /**
     * Getter for MCL named variable LOCATION_ACCURACY.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean getLOCATION_ACCURACY(MclVariant v) {
        v.Set(locationAccuracy);
        return true;
    }

    public void setGpsAccuracy(String gpsAccuracy) {
        this.gpsAccuracy = gpsAccuracy;
    }

    /**
     * Getter for MCL named variable GPS_ACCURACY.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean getGPS_ACCURACY(MclVariant v) {
        v.Set(gpsAccuracy);
        return true;
    }

    public void setLastSystemLocationAccuracy(String lastSystemLocationAccuracy) {
        this.lastSystemLocationAccuracy = lastSystemLocationAccuracy;
    }

    /**
     * Getter for MCL named variable LOCATION_LAST_ACCURACY.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean getLAST_LOCATION_ACCURACY(MclVariant v) {
        v.Set(lastSystemLocationAccuracy);
        return true;
    }

    /**
     * Setter for MCL named variable LOCATION_SOURCES.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean setLOCATION_SOURCES(MclVariant v) {
        setLocationSources(v.GetAsIMclString());
        return true;
    }

    /**
     * Update location sources internal value. This will also propagate the configuration to the
     * service if network permission changed or gps is or was allowed.
     * 
     * @param locationSources the new sources
     */
    public void setLocationSources(String locationSources) {
        boolean was_allowed_network = isNetworkAllowed();
        boolean was_allowed_gps = isGpsAllowed();
        this.locationSources = locationSources;
        // The config is pushed when network permission flips, or whenever GPS was allowed before
        // or is allowed now. Only a change between two sources that both exclude GPS, with network
        // unchanged, skips the push.
        if ((isNetworkAllowed() != was_allowed_network) || (isGpsAllowed() || was_allowed_gps)) {
            applyLocationProviderConfig();
        }
    }

    /**
     * Getter for MCL named variable LOCATION_SOURCES.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean getLOCATION_SOURCES(MclVariant v) {
        v.Set(locationSources);
        return true;
    }

    public String getLocationSources() {
        return locationSources;
    }

    public void setLocationProvider(String locationProvider) {
        this.locationProvider = locationProvider;
    }

    public boolean isGpsAllowed() {
        // This is a case-insensitive substring match, so any sources string containing "gps"
        // enables GPS. Separators and order do not matter, and a null string disables both
        // sources.
        return (null != locationSources && locationSources.toLowerCase(Locale.US).contains(
                LocationManager.GPS_PROVIDER));
    }
    public boolean isNetworkAllowed() {
        return (null != locationSources && locationSources.toLowerCase(Locale.US).contains(
                LocationManager.NETWORK_PROVIDER));
    }

    public boolean isGpsEnabled() {
        return gpsEnabled;
    }

    public long getGpsLocationRefreshRate() {
        return gpsLocationRefreshRate;
    }

    /**
     * @param location the last gps location
     */
    public void setLastGpsLocation(Location location) {
        lastGpsLocation = location;
    }

    private boolean isGpsRunning() {
        // GPS counts as running only if the device has GPS hardware, the system GPS provider is
        // on, the service is bound, GPS_ENABLE is set, and the service reports its location
        // manager available. A remote failure is treated as not running.
        if (MclAndroidApplication.applicationContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            try {
                return (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && null != binder && gpsEnabled && binder.isLocationManagerAvailable());
            } catch (RemoteException ignored) {
            }
        }
        return false;
    }

    /**
     * Getter for MCL named variable GPS_ENABLE, returns wherether gps is enabled or not.
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean getGPS_ENABLE(MclVariant v) {
        v.Set(isGpsRunning() ? "Y" : "N");
        return true;
    }

    /**
     * Setter for MCL named variable GPS_ENABLE, enables or disables gps
     * 
     * @param v MclVariant
     * @return boolean return true or false
     */
    public boolean setGPS_ENABLE(MclVariant v) {
        boolean enabled = NamedVariableProvider.safeGetAsBool(v, false, "GPS_ENABLE");
        if (enabled) {
            // The service is bound only on the transition from off to on. Repeated enables while
            // already on do not bind again.
            boolean wasEnabled = gpsEnabled;
            gpsEnabled = true;
            if (!wasEnabled && !bindService(MclAndroidApplication.applicationContext)) {
                Log.e(TAG, "Could not bind to BestLocationProvider Service");
                // The flag is rolled back so that GPS_ENABLE does not report a state with no bound
                // service behind it.
                gpsEnabled = false;
                return false;
            }
        } else if (gpsEnabled) {
            gpsEnabled = false;
            // Only a bound service is unbound. The binder reference itself is cleared only by
            // onServiceDisconnected or release.
            MclAndroidApplication.applicationContext.unbindService(connection);
        }
        return true;
    }

    public static long getLastGpsLocationAge(Location location) {
        // -1 marks "no fix", which GPS_AGE shows as "?".
        long age = -1;
        if (location != null) {
            // This is measured on the monotonic elapsed-realtime clock, in nanoseconds converted
            // to milliseconds. Unlike isTooOld, it is unaffected by wall-clock changes. For
            // example, a difference of 3,500,000,000 ns gives 3500 ms.
            age = (SystemClock.elapsedRealtimeNanos() - location.getElapsedRealtimeNanos()) / 1000000;
        }
        return age;
    }

    /**
     * Utility method that checks if the given location is too old now.
     * 
     * @param location
     * @param threshold
     * @return true if the location is older than the threshold
     */
    public static boolean isTooOld(Location location, long threshold) {
        // This uses wall-clock fix time, so changes to the device clock shift the result. The
        // location must not be null. A location exactly at the threshold still counts as fresh.
        long time = location.getTime();
        return (System.currentTimeMillis() - time > threshold);
    }

    /**
     * Method to get full date of the last gps location, in the format yyyyMMddHHmmss.
     * 
     * @param location the input location
     * @return String
     */
    public static String getLastGpsLocationDate(Location location) {
        // This is formatted in UTC by the formatter configured in the static block. For example, a
        // fix taken at 14:05:09 UTC on a given day becomes that day's yyyyMMdd followed by
        // "140509".
        return location != null ? FULL_DATE_FORMAT.format(new Date(location.getTime())) : "?";
    }

    /**
     * If the location exists it returns the accuracy.
     * 
     * @param location the location
     * @return the accuracy or ? in case the location does not exist.
     */
    public static String getLastLocationAccuracy(Location location) {
        return (location != null) ? String.valueOf(location.getAccuracy())
                : "?";
    }

    /**
     * Updates the general location system var.
     * 
     * @param location the cached location
     */
    private void updateLocationSysVar(Location location) {
        // A null location counts as too old, so every field below falls back to "?" instead of
        // dereferencing null.
        boolean isTooOld = (null == location || isTooOld(location, locationAgeThreshold));
        // Accuracy is reported whenever a location exists, even if it is too old for the position
        // fields.
        setLocationAccuracy(getLastLocationAccuracy(location));
        setLocationLongitude((isTooOld) ? "?"
                : "" + String.format(Locale.US, "%.6f", location.getLongitude()));
        setLocationLatitude((isTooOld) ? "?"
                : "" + String.format(Locale.US, "%.6f", location.getLatitude()));
        setLocationAltitude((isTooOld) ? "?"
                : "" + String.format(Locale.US, "%.6f",
                        location.getAltitude()));
        setLocationProvider((isTooOld) ? "?" : location.getProvider());
    }

    /**
     * Updates the general gps system var.
     * 
     * @param location the last gps location
     */
    private void updateGpsSysVar(android.location.Location location) {
        boolean isTooOld = (null == location || isTooOld(location,
                locationAgeThreshold));
        setGpsAccuracy((isTooOld) ? "?" : location.getAccuracy() + "");
        setGpsLongitude((isTooOld) ? "?" : ""
                + String.format(Locale.US, "%.6f", location.getLongitude()));
        setGpsLatitude((isTooOld) ? "?" : ""
                + String.format(Locale.US, "%.6f", location.getLatitude()));
        setGpsAltitude((isTooOld) ? "?" : ""
                + String.format(Locale.US, "%.6f", location.getAltitude()));
        if (isTooOld) {
            // The setter ignores "?", so a stale fix leaves the previous magnetic value in place
            // rather than clearing it.
            setGpsMagVar("?");
        } else {
            // GeomagneticField reports strength in nanotesla, and dividing by 1000 gives
            // microtesla. For example, 48000 nT is stored as "48.0".
            setGpsMagVar("" + (new GeomagneticField((float) location.getLatitude(),
                    (float) location.getLongitude(), (float) location.getAltitude(),
                    location.getTime()).getFieldStrength() / 1000f));
        }
        // When the fix is stale or has no bearing, "?" is passed, which the setter ignores. The
        // last known direction therefore stays visible. The bearing is truncated to whole degrees,
        // so 87.9 becomes "87".
        setGpsDirection((isTooOld || !location.hasBearing()) ? "?"
                : ("" + (int) location.getBearing()));
        // As with direction, a stale fix or one without a bearing keeps the previous compass
        // point.
        setGpsCompass((isTooOld || !location.hasBearing()) ? "?"
                : bearToDirection(location.getBearing()));
        setGpsProvider((isTooOld) ? "?" : location.getProvider());
        setGpsSpeedKnt((isTooOld || !location.hasSpeed()) ? "?"
                : ("" + String.format(Locale.US, "%.2f",
                        (location.getSpeed() * 1.943844f))));
        setGpsSpeedKph((isTooOld || !location.hasSpeed()) ? "?"
                : ("" + String.format(Locale.US, "%.2f",
                        (location.getSpeed() * 3.6f))));
        setGpsSpeedMph((isTooOld || !location.hasSpeed()) ? "?"
                : ("" + String.format(Locale.US, "%.2f",
                        (location.getSpeed() * 3.6f * 0.621371f))));
        // The in-fix satellite count is only updated from a fresh fix carrying extras. Otherwise
        // the earlier count is kept, and a missing key yields 0.
        if (!isTooOld && null != location.getExtras()) {
            setGpsSatCountInFix(location.getExtras().getInt("satellites", 0));
        }
        // The in-view count is taken from the service on each fresh fix and reset to 0 when the
        // fix is stale.
        setGpsSatView((isTooOld) ? 0 : getSatelliteCount());
        // The time is set even for a stale fix, so GPS_UTIME still shows when the last fix was
        // taken. It is "?" only when there is no fix.
        setGpsTime(getLastGpsLocationDate(location));
        // This is stored last, and it is stored even when stale. GPS_VALID, GPS_AGE and GPS_DATA
        // work from this location rather than from the string fields.
        setLastGpsLocation(location);
    }

    /**
     * Updates the last system location vars.
     * 
     * @param location the last best location
     */
    private void updateLastLocationSysVar(android.location.Location location) {
        // The last-location variables ignore the age threshold. They show the most recent best
        // fix, however old, and are "?" only for null.
        setLastSystemLocationAccuracy(getLastLocationAccuracy(location));
        setLastSystemLocationLongitude((null == location) ? "?" : ""
                + String.format(Locale.US, "%.6f", location.getLongitude()));
        setLastSystemLocationLatitude((null == location) ? "?" : ""
                + String.format(Locale.US, "%.6f", location.getLatitude()));
        setLastSystemLocationAltitude((null == location) ? "?" : ""
                + String.format(Locale.US, "%.6f", location.getAltitude()));
        setLastSystemLocationProvider((null != location) ? location.getProvider()
                : "?");
    }

    /**
     * Maps a bearing in degrees to one of eight compass points, each the centre of a 45 degree
     * sector. Dividing by 45 and rounding gives 0 to 8. The table repeats "N" at index 8 so that
     * bearings near 360 wrap back to north. For example, 30 gives round(0.67) = 1, which is "NE".
     * And 350 gives round(7.78) = 8, which is "N". A bearing outside 0 to 360 would index past
     * the table.
     */
    static String bearToDirection(float bearing) {
        return dirs[Math.round(bearing / 45f)];
    }

    /**
     * Gets the current satellite count.
     * 
     * @return sat count
     */
    public int getSatelliteCount() {
        // Returns 0 when unbound or when the remote call fails, so callers never see an error.
        if (null != binder) {
            try {
                return binder.getSatCount();
            } catch (RemoteException e) {
                Log.e(TAG, "Failed to retrieve sat count", e);
            }
        }
        return 0;
    }


    @Override
    public void release() {
        // The listener is removed before the binder is dropped. Once binder is null, updates could
        // no longer be unregistered from this side.
        if (null != binder) {
            try {
                Log.d(TAG, "release location updates");
                binder.removeLocationUpdates(locationListener);
            } catch (RemoteException ignored) {
            }
            binder = null;
        }
    }

    public Location getLastLocation() {
        return lastLocation;
    }
}
