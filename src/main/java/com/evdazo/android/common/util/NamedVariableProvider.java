package com.evdazo.android.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclVariant;
import com.evdazo.android.MclAndroidApplication;
import com.evdazo.location.LocationNamedVariableProvider;

import java.util.Locale;

/**
 * Device and operator named variables of the engine: SYS_* (device identity), MCL_PLATFORM and
 * the operator's USR_NAME and USR_ID. Its location members hand on to
 * LocationNamedVariableProvider, which holds and registers the GPS_* and LOCATION_* variables.
 */
public class NamedVariableProvider {

	private static final String TAG = "MclDroidJava";
	/**
	 * Created lazily by getInstance, so init can supply the context before MCL_PLATFORM is built.
	 */
	private static NamedVariableProvider INSTANCE;
	/**
	 * The application context, not an activity, so this static field keeps no activity alive.
	 */
	private static Context context;

	public final String SYS_OS_TYPE = "Android";
	public final String MCL_PLATFORM;

	/**
	 * Volatile because the engine writes these through the setters while isLogged may read them
	 * from another thread. Empty means no operator.
	 */
	private volatile String userName = "";
	private volatile String userId = "";

	private NamedVariableProvider() {
		// Built once per instance. Changing the device name or settings later does not change it.
		MCL_PLATFORM = buildMCL_PLATFORM(context);
	}

	/**
	 * Call before the first getInstance to choose the context. A later call changes the context
	 * read by getDeviceUsn, getSysEsn and getSysOsVer, but not the instance.
	 */
	public static void init(Context ctx) {
		context = ctx.getApplicationContext();
	}

	/**
	 * Synchronized so two threads cannot each create an instance.
	 */
	public static synchronized NamedVariableProvider getInstance() {
		if (INSTANCE == null) {
			if (context == null) {
				context = MclAndroidApplication.getAppContext();
			}
			INSTANCE = new NamedVariableProvider();
		}
		return INSTANCE;
	}

	/**
	 * Getters and setters are given by method name as strings, so renaming a method needs its
	 * string changed too. A null setter leaves the variable read-only for scripts.
	 */
	public void performRegistration() {
		MclEngineProxy.RegisterNamedVariable("SYS_ID_NAME", this, "getSysIdName", null);
		MclEngineProxy.RegisterNamedVariable("SYS_ESN", this, "getSysEsnVariable", null);
		MclEngineProxy.RegisterNamedVariable("SYS_USN", this, "getSysUsnVariable", null);
		MclEngineProxy.RegisterNamedVariable("SYS_DEVICE_MODEL", this, "getSysDeviceModel", null);
		MclEngineProxy.RegisterNamedVariable("SYS_MANUFACTURER", this, "getSysManufacturer", null);
		MclEngineProxy.RegisterNamedVariable("SYS_OS_VER", this, "getSysOsVer", null);
		MclEngineProxy.RegisterNamedVariable("SYS_OS_TYPE", this, "getSysOsType", null);
		MclEngineProxy.RegisterNamedVariable("MCL_PLATFORM", this, "getMclPlatform", null);
		MclEngineProxy.RegisterNamedVariable("USR_NAME", this, "getUsrName", "setUsrName");
		MclEngineProxy.RegisterNamedVariable("USR_ID", this, "getUsrId", "setUsrId");
	}

	public boolean getSysIdName(MclVariant v) {
		return v.Set(getSYS_ID_NAME());
	}

	public boolean getSysEsnVariable(MclVariant v) {
		return v.Set(getSysEsn());
	}

	public boolean getSysUsnVariable(MclVariant v) {
		return v.Set(getDeviceUsn());
	}

	public boolean getSysDeviceModel(MclVariant v) {
		return v.Set(getSYS_DEVICE_MODEL());
	}

	public boolean getSysManufacturer(MclVariant v) {
		return v.Set(getSYS_MANUFACTURER());
	}

	public boolean getSysOsVer(MclVariant v) {
		// Read on every access, not cached.
		return v.Set(buildSYS_OS_VER(context));
	}

	public boolean getSysOsType(MclVariant v) {
		return v.Set(SYS_OS_TYPE);
	}

	public boolean getMclPlatform(MclVariant v) {
		return v.Set(MCL_PLATFORM);
	}

	public boolean getUsrName(MclVariant v) {
		return v.Set(userName);
	}

	public boolean setUsrName(MclVariant v) {
		// A non-empty USR_ID is what isLogged tests.
		userName = v.GetAsIMclString();
		return true;
	}

	public boolean getUsrId(MclVariant v) {
		return v.Set(userId);
	}

	public boolean setUsrId(MclVariant v) {
		userId = v.GetAsIMclString();
		return true;
	}

	/**
	 * @return the value of the operator variable USR_NAME or USR_ID.
	 */
	public String getOperatorVariableValue(String name) {
		// Reads through the engine, not the userName and userId fields directly.
		return MclEngineProxy.GetNamedVariable(name);
	}

	/**
	 * @return true while an operator is logged in (USR_ID is set).
	 */
	public static boolean isLogged() {
		// Does not create the instance, so before the first getInstance this is false.
		return INSTANCE != null && !INSTANCE.userId.isEmpty();
	}

	public String getDeviceName() {
		return getSYS_ID_NAME();
	}

	public String getDeviceUsn() {
		return buildSYS_USN(context);
	}

	public String getSysEsn() {
		return buildSYS_ESN(context);
	}

	public String getSYS_OEM_PLATFORM() {
		return Build.PRODUCT;
	}

	public String getProductBrand() {
		return Build.BRAND;
	}

	/**
	 * @return the device's name as set by the user, else its model.
	 */
	public static String getSYS_ID_NAME() {
		// Uses the application context, not the context field. DEVICE_NAME can be unset, in which
		// case the model stands in.
		String name = Settings.Global.getString(MclAndroidApplication.getAppContext().getContentResolver(), Settings.Global.DEVICE_NAME);
		return name != null ? name : Build.MODEL;
	}

	public static String getSYS_DEVICE_MODEL() {
		return Build.MODEL;
	}

	public static String getSYS_MANUFACTURER() {
		return Build.MANUFACTURER;
	}

	/**
	 * @return the device's serial number, or its Android id when the serial cannot be read.
	 */
	@SuppressLint("HardwareIds")
	public static String buildSYS_ESN(Context ctx) {
		try {
			// Throws SecurityException when the app lacks the permission to read the serial.
			String serial = Build.getSerial();
			// Build.UNKNOWN is treated the same as no serial.
			if (serial != null && !Build.UNKNOWN.equals(serial)) {
				return serial;
			}
		} catch (SecurityException e) {
			Log.d(TAG, "Serial number not readable: " + e.getMessage());
		}
		// This fallback is SYS_USN itself, so SYS_ESN and SYS_USN can be equal.
		return buildSYS_USN(ctx);
	}

	/**
	 * @return the device's Android id, unique per device and signing key.
	 */
	@SuppressLint("HardwareIds")
	public static String buildSYS_USN(Context ctx) {
		return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	public static String buildModel(Context ctx) {
		return Build.MODEL;
	}

	public static String makeSysManufacturer(Context ctx) {
		return Build.MANUFACTURER;
	}

	public static String buildSYS_OS_VER(Context ctx) {
		return Build.VERSION.RELEASE;
	}

	/**
	 * @return the platform code: the first three letters of the manufacturer and the model, upper
	 * case, e.g. MOT_MC67.
	 */
	public static String buildMCL_PLATFORM(Context ctx) {
		// Spaces are removed and Locale.ENGLISH is used so the device language cannot change the
		// letters. For example, "Zebra Technologies" with "TC 52" gives ZEB_TC52.
		String manufacturer = Build.MANUFACTURER.replace(" ", "").toUpperCase(Locale.ENGLISH);
		// A manufacturer shorter than three letters is kept whole, e.g. "LG" with "G 5" gives
		// LG_G5.
		return manufacturer.substring(0, Math.min(3, manufacturer.length())) + "_" + Build.MODEL.replace(" ", "").toUpperCase(Locale.ENGLISH);
	}

	/**
	 * Fetched on each call, so no reference to the location provider is kept here.
	 */
	private static LocationNamedVariableProvider location() {
		return LocationNamedVariableProvider.getInstance();
	}

	public long getLocationAgeThreshold() {
		return location().getLocationAgeThreshold();
	}

	public long getLocationAccuracyThreshold() {
		return location().getLocationAccuracyThreshold();
	}

	public long getNetLocationRefreshRate() {
		return location().getNetLocationRefreshRate();
	}

	public long getNetLocationRefreshMinimalDistanceChange() {
		return location().getNetLocationRefreshMinimalDistanceChange();
	}

	public long getGPSLocationRefreshRate() {
		return location().getGPSLocationRefreshRate();
	}

	public long getGPSLocationRefreshMinimalDistanceChange() {
		return location().getGPSLocationRefreshMinimalDistanceChange();
	}

	public String getLocationSources() {
		return location().getLocationSources();
	}

	public boolean isNetworkAllowed() {
		return location().isNetworkAllowed();
	}

	public boolean isGpsAllowed() {
		return location().isGpsAllowed();
	}

	public boolean isGpsEnabled() {
		return location().isGpsEnabled();
	}

	public void setLocationAccuracy(String value) {
		location().setLocationAccuracy(value);
	}

	public void setLocationLongitude(String value) {
		location().setLocationLongitude(value);
	}

	public void setLocationLatitude(String value) {
		location().setLocationLatitude(value);
	}

	public void setLocationAltitude(String value) {
		location().setLocationAltitude(value);
	}

	public void setLocationProvider(String value) {
		location().setLocationProvider(value);
	}

	public void setGpsAccuracy(String value) {
		location().setGpsAccuracy(value);
	}

	public void setGpsLongitude(String value) {
		location().setGpsLongitude(value);
	}

	public void setGpsLatitude(String value) {
		location().setGpsLatitude(value);
	}

	public void setGpsAltitude(String value) {
		location().setGpsAltitude(value);
	}

	public void setGpsMagVar(String value) {
		location().setGpsMagVar(value);
	}

	public void setGpsDirection(String value) {
		location().setGpsDirection(value);
	}

	public void setGpsCompass(String value) {
		location().setGpsCompass(value);
	}

	public void setGpsProvider(String value) {
		location().setGpsProvider(value);
	}

	public void setGpsSpeedKnt(String value) {
		location().setGpsSpeedKnt(value);
	}

	public void setGpsSpeedKph(String value) {
		location().setGpsSpeedKph(value);
	}

	public void setGpsSpeedMph(String value) {
		location().setGpsSpeedMph(value);
	}

	public void setGpsSatCountInFix(int value) {
		location().setGpsSatCountInFix(value);
	}

	public void setGpsSatView(int value) {
		location().setGpsSatView(value);
	}

	public void setGpsTime(String value) {
		location().setGpsTime(value);
	}

	/**
	 * Nothing to keep: GPS_AGE and GPS_VALID read the fix's time from the location that
	 * setLastGpsLocation hands on.
	 */
	public void setGpsTimeMillis(long millis) {
	}

	public void setLastGpsLocation(Location location) {
		location().setLastGpsLocation(location);
	}

	/**
	 * @return the variant as a number, or defaultValue (logged) when it holds no number.
	 */
	public static long safeGetAsLong(MclVariant value, long defaultValue, String varName) {
		try {
			// Trimmed so padding does not fail the parse. Decimals and values outside the long
			// range give the default.
			return Long.parseLong(value.GetAsIMclString().trim());
		} catch (NumberFormatException e) {
			// Logs the raw value, untrimmed.
			Log.w(TAG, varName + ": '" + value.GetAsIMclString() + "' is not a number, using " + defaultValue);
			return defaultValue;
		}
	}

	/**
	 * @return the variant as Y/N, 1/0 or true/false, or defaultValue (logged) for anything else.
	 */
	public static boolean safeGetAsBool(MclVariant value, boolean defaultValue, String varName) {
		// Only Y/N, 1/0 and TRUE/FALSE are accepted here. YES and NO give the default.
		String s = value.GetAsIMclString().trim().toUpperCase(Locale.ENGLISH);
		if (s.equals("Y") || s.equals("1") || s.equals("TRUE")) {
			return true;
		}
		if (s.equals("N") || s.equals("0") || s.equals("FALSE")) {
			return false;
		}
		Log.w(TAG, varName + ": '" + value.GetAsIMclString() + "' is not a boolean, using " + defaultValue);
		return defaultValue;
	}
}
