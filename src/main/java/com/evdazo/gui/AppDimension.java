package com.evdazo.gui;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.TextView;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclSourceInfo;
import com.evdazo.android.MclAndroidApplication;
import com.evdazo.remotescreen.ScreenshotUtils;

/**
 * Scales application coordinates, bitmaps and text sizes to the device screen.
 */
public class AppDimension {

	/*********************************************************** STATIC PART ******************************************************************/

	/** Default Value **/
	public static AppDimension DEFAULT = null;

	/** Devise real Portrayal Physical height */
	public static int realHeight;
	/** Devise real Portrayal Physical width */
	public static int realWidth;

	/** Devise real Width Calculated whatever the orientation is (Scaling for figuring out which side the one of 'Width') */
	public static int deviceWidth;
	/** Devise real Height Calculated whatever the orientation is (Scaling for figuring out which side the one of 'Height') */
	public static int deviceHeight;
	/** Devise real DPI (dot per inch) = how many pixel for 1 inch */
	public static int deviceDpi;

	/** Devise System Portrayal Physical height, with 'deviceOrientation' rotation. */
	public static int nativeSystemHeight;
	/** Devise System Portrayal Physical width, with 'deviceOrientation' rotation.  */
	public static int nativeSystemWidth;

	/** Direction which define if the PORTRAIT is the orientation of the phone. */
	public static boolean isNaturalPortrait = true;

	/** Devise Current orientation */
	public static String nativeSystemOrientation;
	/**
	 * Holds an ActivityInfo screen orientation constant; all scaling branches compare it to
	 * PORTRAIT and LANDSCAPE only.
	 */
	public static int deviceOrientation;

	/** Current display metrics **/
	public static DisplayMetrics displayMetrics;


	/** Set DPI informations based on the displayMetrics (default: ldpi/mdpi/hdpi/xhdpi/xxhdpi/xxxhdpi) */
	public static void setDeviceMetrics(DisplayMetrics pdisplayMetrics) {
		/** Set DPI information */
		displayMetrics = pdisplayMetrics;
		deviceDpi = pdisplayMetrics.densityDpi;

		/** Set Orientation information (the device's default until the engine is initialised) */
		String orientation = MclEngineProxy.GetParameterService() == null ? "X"
				: MclEngineProxy.GetParameterService().Get("Engine.NaturalOrientation","X").toUpperCase();
		switch (orientation.charAt(0)) {
			case 'L':
				isNaturalPortrait = false;
				break;
			case 'P':
				isNaturalPortrait = true;
				break;
			default :
				isNaturalPortrait = MclAndroidApplication.getDeviceDefaultOrientation() == Configuration.ORIENTATION_PORTRAIT;
				break;
		}

		/** Set the Size of the View in the same Orientation as the setting default orientation (isNaturaPortrait) **/
		realWidth = pdisplayMetrics.widthPixels;
		realHeight = pdisplayMetrics.heightPixels;

		// deviceWidth is always the shorter side and deviceHeight the longer, whatever the current
		// rotation.
		if (pdisplayMetrics.widthPixels > pdisplayMetrics.heightPixels) {
			// Keep the shortest side as the width
			deviceWidth = pdisplayMetrics.heightPixels;
			deviceHeight = pdisplayMetrics.widthPixels;
		} else {
			deviceWidth = pdisplayMetrics.widthPixels;
			deviceHeight =pdisplayMetrics.heightPixels;
		}

		ScreenshotUtils.lastKnownWidth = deviceWidth;
		ScreenshotUtils.lastKnownHeight = deviceHeight;

		nativeSystemWidth = deviceWidth;
		nativeSystemHeight = deviceHeight;

		/** Set the Application default dimension **/
		DEFAULT = new AppDimension(480, 800, 192);
	}

	public float getNaturalOrientationScalingFactor() {
		return (float)computedRatio.sameOrientationScalingFactor;
	}

	public static void changeOrientation(final Context context, final int newDeviceOrientation) {
		deviceOrientation = newDeviceOrientation;

		/** When the rotation narrow below to the former, you have to inverse the width  */
		if ( ( (newDeviceOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) && (nativeSystemWidth > nativeSystemHeight))
				|| ( (newDeviceOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) && (nativeSystemWidth < nativeSystemHeight))){

			int tmp = nativeSystemHeight;
			nativeSystemHeight = nativeSystemWidth;
			nativeSystemWidth = tmp;
		}

		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		int currentRotation = wm.getDefaultDisplay().getRotation();
		// Rotation codes map to compass letters N, W, S, E; an unlisted value leaves the previous
		// letter in place.
		switch ( currentRotation ) {
			case Surface.ROTATION_0: nativeSystemOrientation = "N"; break;
			case Surface.ROTATION_90: nativeSystemOrientation = "W"; break;
			case Surface.ROTATION_180: nativeSystemOrientation = "S"; break;
			case Surface.ROTATION_270: nativeSystemOrientation = "E"; break;
		}
	}

	private static boolean bothOrientationAvailable;

	/** Records whether both orientations are available */
	public static void forceReload(boolean bothOrientationAvailable) {
		// Only stores the flag; existing computed ratios are not recalculated.
		AppDimension.bothOrientationAvailable = bothOrientationAvailable;
	}

	/***********************************************************************************/

	private final int appWidth;
	private final int appHeight;
	private final int appDpi;

	private final ComputedRatio computedRatio;

	/**
	 * Conversion class gives a length Scale to DIP. The fact of the conversion
	 * is to scale a value from the mobile screen scale to the screen scale of
	 * the render device (MOB).
	 * @param dpi dpi (DoT per Inch).
	 * @param width pixel width.
	 * @param height pixel height.
	 */
	public AppDimension(long width, long height, long dpi) {
		this.appWidth = (int)width;
		this.appHeight = (int)height;
		this.appDpi = (int)dpi;

		// Ratios are computed once against the static device sizes at construction; later changes
		// to device metrics do not reach this instance.
		this.computedRatio = new ComputedRatio().reload();

	}

	/**
	 * Conversion class gives a length Scale to DIP. The fact of the conversion
	 * is to scale a value from the mobile screen scale to the screen scale of
	 * the render device (MOB).
	 * @param sourceInfo object holding relevant info
	 */
	public AppDimension(final MclSourceInfo sourceInfo) {
		this(sourceInfo.GetSourceWidth(), sourceInfo.GetSourceHeight(), sourceInfo.GetSourceDPI());
	}

	/**
	 * gets app width
	 * @return width in pixels
	 */
	public int getAppWidth() {
		return this.appWidth;
	}

	/**
	 * gets app height
	 * @return the height in pixels
	 */
	public int getAppHeight() {
		return this.appHeight;
	}

	/**
	 * gets app DPI
	 * @return DPI
	 */
	public int getAppDpi() {
		return this.appDpi;
	}

	public int getComputedMarginWidth() {
		return computedRatio.getMarginWidth();
	}

	public int getComputedMarginHeight() {
		return computedRatio.getMarginHeight();
	}

	public boolean isMainPortrait() {
		return this.computedRatio.isMainPortrait();
	}

	public boolean isAppPortrait() {
		return this.computedRatio.isAppPortrait();
	}

	/**
	 * This method calculate the value according to the current Natural
	 *   and the POI+PTR settings, whatever the original size of the image is.
	 * This permits to calculate whatever the current orientation is (If landscape, portait values are reversed)
	 * @param widthLandscape size in Landscape mode
	 * @param heightPortrait size in Pt (POR) + only to be used when landscape is natural and you are in a single orientation.
	 */
	public int getUnscaledValue(Integer widthLandscape, Integer heightPortrait) {
		/** Now i have ('XScale': the scale of X)
		 ** widthLandscape  = the Landscape Width.
		 ** heightLandscape = POR Height (heightPortrait) + vertical margin
		 **/

		/** A) Inverse POR and LANDSCAPE ?   IMPORTANT ! **/
		/** When you have a PORTRAIT, POI is set as LANDSCAPE so you have to inverse POI and POR **/
		if (! computedRatio.isMainPortrait()) {
			Integer swap = widthLandscape;
			widthLandscape = heightPortrait;
			heightPortrait = swap;
		}

		/** Use XScale and POR for X, YScale and POI for Y **/
		   if ( ( (deviceOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) && (widthLandscape != null))
				|| ( (deviceOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) && (heightPortrait != null) ) ) {
			return deviceOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? widthLandscape: heightPortrait;
		} else {
			return deviceOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? heightPortrait : widthLandscape;
		}
	}


	/**
	 * This method calculate the value according to the current Natural
	 *   and the POI+PTR settings, whatever the original size of the image is.
	 * This permits to calculate whatever the current orientation is (If landscape, portait values are reversed)
	 * @param widthLandscape size in Landscape mode
	 * @param heightPortrait size in Pt (POR) + only to be used when landscape is natural and you are in a single orientation.
	 */
	public int getScaledX(Integer widthLandscape, Integer heightPortrait) {
		return getScaledValue(widthLandscape, heightPortrait, true, false);
	}

	/**
	 * This method calculate the value according to the current Natural
	 *   and the POI+PTR settings, whatever the original size of the image is.
	 * This permits to calculate whatever the current orientation is (If landscape, portait values are reversed)
	 * @param widthLandscape size in Landscape mode
	 * @param heightPortrait size in Pt (POR) + only to be used when landscape is natural and you are in a single orientation.
	 */
	public int getScaledWidth(Integer widthLandscape, Integer heightPortrait) {
		return getScaledValue(widthLandscape, heightPortrait, false, false);
	}

	/**
	 * This method calculate the value according to the current Natural
	 *   and the POI+PTR settings, whatever the original size of the image is.
	 * This permits to calculate whatever the current orientation is (If landscape, portait values are reversed)
	 * @param widthLandscape size in Landscape mode
	 * @param heightPortrait size in Pt (POR) + only to be used when landscape is natural and you are in a single orientation.
	 */
	public int getScaledY(Integer widthLandscape, Integer heightPortrait) {
		return getScaledValue(widthLandscape, heightPortrait, true, true);
	}

	/**
	 * This method calculate the value according to the current Natural
	 *   and the POI+PTR settings, whatever the original size of the image is.
	 * This permits to calculate whatever the current orientation is (If landscape, portait values are reversed)
	 * @param widthLandscape size in Landscape mode
	 * @param heightPortrait size in Pt (POR) + only to be used when landscape is natural and you are in a single orientation.
	 */
	public int getScaledHeight(Integer widthLandscape, Integer heightPortrait) {
		return getScaledValue(widthLandscape, heightPortrait, false, true);
	}

	/**
	 * This method calculate the value according to the current Natural
	 *   and the POI+PTR settings, whatever the original size of the image is.
	 * This permits to calculate whatever the current orientation is (If landscape, portait values are reversed)
	 * @param widthLandscape size in Landscape mode
	 * @param heightPortrait size in Pt (POR) + only to be used when landscape is natural and you are in a single orientation.
	 * @param useMargins true to add half of the computed margin to the scaled value
	 * @param yAxis true for a vertical value, whose margin is the one along the screen's height
	 */
	private int getScaledValue(Integer widthLandscape, Integer heightPortrait, boolean useMargins, boolean yAxis) {
		/** Now i have ('XScale': the scale of X)
		 ** widthLandscape  = the Landscape Width.
		 ** heightLandscape = POR Height (heightPortrait) + vertical margin
		 **/

		int marginValue;

		/** A) Inverse POR and LANDSCAPE ?   IMPORTANT ! **/
		/** When you have a PTR, POI is set as LANDSCAPE so you have to inverse POI and POR **/
		if (! computedRatio.isMainPortrait()) {
			Integer swap = widthLandscape;
			widthLandscape = heightPortrait;
			heightPortrait = swap;
		}

        /** Use the scaled ratio and child margin for X OR Y regarding the POI and POR and which define the new X ant the new Y **/
		if ( ( (deviceOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) && (widthLandscape != null))
				|| ( (deviceOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) && (heightPortrait != null) ) ) {
			int oldValue = (deviceOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? widthLandscape : heightPortrait);

			// Negative values are passed through unscaled, letting callers keep sentinel values
			// such as -1.
			if (oldValue < 0) {
				return oldValue;
			} else {
				final double scaledRatio = computedRatio.sameOrientationScalingFactor;

				/* exception here : use the same orientation than the view ! */
				marginValue = ((deviceOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) == yAxis ?
						computedRatio.sameOrientationWidthMargin : computedRatio.sameOrientationHeightMargin) / 2;

				// Example: value 100 with factor 1.5 gives 150; with margins on and a width margin
				// of 60, 30 is added for 180.
				int newValue = (int) (oldValue * scaledRatio);

				return useMargins ? newValue + marginValue : newValue;
			}

		} else {
			// The value for the other orientation is scaled with the factor fitted to the rotated
			// device.
			int oldValue = (deviceOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? heightPortrait : widthLandscape);

			if (oldValue < 0) {
				return oldValue;
			} else {
				final double scaledRatio = computedRatio.otherOrientationScalingFactor;

				/* exception here : use the opposite orientation than the view ! */
				marginValue = ((deviceOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) == yAxis ?
						computedRatio.otherOrientationHeightMargin : computedRatio.otherOrientationWidthMargin) / 2;

				/** Same as for X, for POR and the margin of the ScaledX added Y Margins **/
				int newValue = (int) (oldValue * scaledRatio);

				return useMargins ? newValue + marginValue : newValue;
			}

		}

	}


    /**
     * Resize and scale with the current rotation the Bitmap according to a maxHeight. Usefull for caching preEdited layers
     * @param sourceBitmap: source bitmap
     * @param maxHeight maximum height of the image
     * @return the resized Bitmap
     *
     * @deprecated needs review + replace this method is not applicable anymore
     */
    @Deprecated
	public Bitmap scaleBitmapToScreenAndMaxHeight(Bitmap sourceBitmap, int maxHeight) {

        if (sourceBitmap == null) {
            return null;
        }

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap,
                Math.max(1, getScaledWidth(sourceBitmap.getWidth(), sourceBitmap.getWidth())),
                Math.max(1, getScaledHeight(sourceBitmap.getHeight(), sourceBitmap.getHeight())), true);

        if (scaledBitmap.getHeight() > maxHeight) {
            // Keeps the aspect ratio: width 300 height 600 with maxHeight 400 gives width 200.
            int scaleX = (int) ((float)maxHeight / (float)scaledBitmap.getHeight() * (float)scaledBitmap.getWidth());
            return Bitmap.createScaledBitmap(scaledBitmap, scaleX, maxHeight, true);
        }
        return scaledBitmap;

    }


    /**
     * Resize and scale with the current rotation the 9-patch Bitmap to optimize performances
     * @param sourceBitmap: source bitmap
     * @return the resized Bitmap
     *
     * @deprecated needs review
	 *  - avoid returning null + or;
	 *  - replace this method
     */
    @Deprecated
	public Bitmap scaleNinePatchToScreen(Bitmap sourceBitmap) {

        if (sourceBitmap == null) {
            return null;
        }

        // When you are call getWidth() or getHeight() on a 9-patch, it's the same to call XXX.getBitmap().getWidth()
        // So you must not call, it's scaling the image around the smallest square boundaries.
        // higher or less values just left the real height of the image.
        int height = getScaledHeight(sourceBitmap.getHeight(), sourceBitmap.getHeight());
        int width = getScaledWidth(sourceBitmap.getWidth(), sourceBitmap.getWidth());

        // We must avoid to generate too big background and overload the system's memory.
        if ( (height > 2048) || (width > 2048) ) {
            return sourceBitmap;
        }

        try {
            // Zero or negative sizes are raised to 1, since createScaledBitmap rejects
            // non-positive dimensions.
            return Bitmap.createScaledBitmap(sourceBitmap, (width <= 0 ? 1 : width), (height <= 0 ? 1 : height), true);
        } catch (OutOfMemoryError oome) {
            // Can be usefull when loading a NinePatch, but you are low on memory ...
            Log.e("AppDimension", "Not enough memory for loading NinePatch", oome);
        }

        // Reached only after an OutOfMemoryError, so null here means low memory.
        return null;
    }

	/**
	 * Resize and scale with the current rotation the Bitmap
	 * @param sourceBitmap: source bitmap
	 * @return the resized Bitmap
     *
     * @deprecated needs review
	 * - avoid returning null + or;
	 *  - replace this method
	 */
	@Deprecated
	public Bitmap scaleBitmapToScreen(Bitmap sourceBitmap) {

		if (sourceBitmap == null) {
			return null;
		}
		return Bitmap.createScaledBitmap(sourceBitmap, Math.max(1, getScaledWidth(sourceBitmap.getWidth(), sourceBitmap.getWidth())),
				Math.max(1, getScaledHeight(sourceBitmap.getHeight(), sourceBitmap.getHeight())), true
		);

	}

/************************************************************************************************************************************************************************************
 * 														FONTS SCALING 																															*
 ************************************************************************************************************************************************************************************/

	/**
	 *    Scales a value from the mobile screen scale to the screen scale of the render device.
	 */
	private float toAppPixels(int value) {
		// Points to pixels at the app density: 12 pt at 192 dpi gives 32 px.
		return (value * getAppDpi()) / 72f;
	}

	/**
	 * Method equivalent of an apply scale to a text size on a device.
	 * @param textSize the font text size in pt
	 * @return the text size in Pixels
	 */
	public float getPixelTextSize(int textSize) {
		return toAppPixels(textSize) * getScalingFactor();
	}


	/*
	 * Size of scaling factor associated with this object
	 * @return the scaling factor for this object.
	 */
	public float getScalingFactor() {
		// Any of these conditions, or both orientations being available, selects the
		// same-orientation factor.
		if ((AppDimension.deviceOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && isMainPortrait()) ||
				(AppDimension.deviceOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && !isMainPortrait()) ||
				(AppDimension.deviceOrientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE && isAppPortrait()) ||
				(AppDimension.deviceOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && !isAppPortrait()) ||
				bothOrientationAvailable){
			return (float)computedRatio.sameOrientationScalingFactor;
		} else {
			return (float)computedRatio.otherOrientationScalingFactor;
		}
	}

	@Deprecated
	public float getDIPTextSize(int textSize) {
		// Converts pixels to dp using the 160 dpi baseline: 64 px at 320 dpi gives 32 dp.
		return getPixelTextSize(textSize) * 160 / AppDimension.deviceDpi;
	}

	/**
	 * Applies the scaled text size, in pixels, to a text view.
	 * @param textSize the font text size in pt
	 * @param textView the view to update
	 */
	public void applyMclTextSize(int textSize, final TextView textView) {
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getPixelTextSize(textSize));
	}

	public int getPixelSize(int size) {
		// With the pixel unit applyDimension returns the value unchanged, so this only truncates
		// the pixel text size.
		return (int) TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_PX, getPixelTextSize(size), displayMetrics);
	}

	int getToolbarHeight() {
		// Example: 36 px at 192 dpi, so a 384 dpi device gives 72.
		return ( (36 * deviceDpi) / 192);
	}

	/**
	 * Scaling factors and margins computed for the app dimensions and the device dimensions
	 */
	private class ComputedRatio {
		private double sameOrientationScalingFactor;
		private int sameOrientationWidthMargin;
		private int sameOrientationHeightMargin;

		private double otherOrientationScalingFactor;
		private int otherOrientationWidthMargin;
		private int otherOrientationHeightMargin;

		private int appWidthWhenComputed;
		private int appHeightWhenComputed;
		private int appDpiWhenComputed;

		private double dpiFactor;

		public ComputedRatio() {
		}

		public int getMarginWidth() {
			return sameOrientationWidthMargin;
		}

		public int getMarginHeight(){
			return sameOrientationHeightMargin;
		}

		public ComputedRatio reload() {
			appWidthWhenComputed = getAppWidth();
			appHeightWhenComputed = getAppHeight();
			appDpiWhenComputed = getAppDpi();

			// centered scaling
			int minOfApp = (appWidthWhenComputed > appHeightWhenComputed ? appHeightWhenComputed: appWidthWhenComputed);
			int maxOfApp = (appWidthWhenComputed > appHeightWhenComputed ? appWidthWhenComputed: appHeightWhenComputed);

			sameOrientationScalingFactor = getFactor(minOfApp, maxOfApp, deviceWidth, deviceHeight);
			// Example: app 480x800 on device 1080x1920 gives factors 2.25 and 2.4; the smaller
			// 2.25 wins, width margin 0 and height margin 1920-1800 = 120.
			sameOrientationWidthMargin = deviceWidth-((int)(Math.round(sameOrientationScalingFactor*minOfApp)));
			sameOrientationHeightMargin = deviceHeight-((int)(Math.round(sameOrientationScalingFactor*maxOfApp)));

			// Same fit with device sides exchanged, used when the device is rotated away from the
			// app's layout.
			otherOrientationScalingFactor = getFactor(minOfApp, maxOfApp, deviceHeight, deviceWidth);
			otherOrientationWidthMargin = deviceHeight-((int)(Math.round(otherOrientationScalingFactor*minOfApp)));
			otherOrientationHeightMargin = deviceWidth-((int)(Math.round(otherOrientationScalingFactor*maxOfApp)));

			/** DPI scaling **/
			dpiFactor = ((double)getAppDpi() / (double) AppDimension.deviceDpi);

			return this;
		}

		public boolean isValid() {
			// True only while the app size and dpi match those used in the last reload.
			return appWidthWhenComputed == getAppWidth() && appHeightWhenComputed == getAppHeight() && appDpiWhenComputed == getAppDpi();
		}

		public boolean isMainPortrait() {
			return appWidthWhenComputed <= appHeightWhenComputed;
		}

		public boolean isAppPortrait() {
			return (appWidthWhenComputed > appHeightWhenComputed) && (MclAndroidApplication.getDeviceDefaultOrientation() == Configuration.ORIENTATION_LANDSCAPE);
		}


		private double getFactor(int minOfApp, int maxOfApp, int widthToUse, int heightToUse) {
			double xFactor = ((double)widthToUse / (double)minOfApp);
			double yFactor = ((double)heightToUse / (double)maxOfApp);

			// The smaller factor keeps the whole app on screen; a zero app side makes its factor
			// infinite so the other side decides.
			return (xFactor < yFactor? xFactor : yFactor);
		}

	}

}
