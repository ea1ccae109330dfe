/*
 * Reads an application's descriptor, an MclProperties held with the app's directory, and turns it
 * into feature flags, an ordered component list and launcher icons. Simple accessors pass
 * section/key reads and writes straight to the properties. Icons are resolved from size-suffixed
 * file variants in the app directory, decoded with optional downsampling, and given greyed
 * "disabled" copies. All four bitmaps are built together and cached on the instance.
 */
package com.evdazo.android.common.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.evdazo.gui.AppDimension;
import com.evdazo.gui.UIUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.TreeMap;

public abstract class AbstractApplicationInfo implements IApplicationInfo {
    private final File appDir;
    private final MclProperties mclProperties;
    protected boolean isOldFormat;
    private final boolean isSystemApp;
    private Bitmap iconBitmap_L = null;
    private Bitmap iconBitmap = null;
    private Bitmap disabledIcon_L = null;
    private Bitmap disabledIcon = null;

    protected AbstractApplicationInfo(final MclProperties properies, final File appDir, final boolean isOldFormat) {
        this.mclProperties = properies;
        this.appDir = appDir;
        this.isOldFormat = isOldFormat;
        // Any absolute path containing "sysapps" anywhere, not only as a whole directory name,
        // marks the app as a system app; this is fixed at construction.
        this.isSystemApp=appDir.getAbsolutePath().indexOf("sysapps")>-1;
    }

    @Override
    public MclProperties getMclProperties() {
        return mclProperties;
    }

    @Override
    public boolean hasFeature(final String featureName) {
        final String hasFeature=mclProperties.get("FEATURES",featureName);
        // Case-insensitive prefix test, so "Y", "yes" and "y1" all enable the feature; a missing
        // key or any other value gives false.
        if (hasFeature!=null&&hasFeature.toUpperCase().startsWith("Y")) {
            return true;
        } else {
            return false;
        }
    }

    public final File getAppDir() {
        return appDir;
    }

    public String get(final String section_name, final String key) {
        return mclProperties.get(section_name, key);
    }

    @Override
    public boolean isSystemApp() {
        return isSystemApp;
    }

    public Set<String> getSectionKeys(final String section_name) {
        return mclProperties.getSectionKeys(section_name);
    }

    public String serialize() {
        return mclProperties.serialize();
    }

    public void put(final String section_name, final String key, final String value) {
        mclProperties.put(section_name, key, value);
    }

    @Override
    public String getApplicationTargetPath() {
        return get("PARAMETERS", "Path");
    }

    public boolean remove(final String section_name, final String key) {
        return mclProperties.remove(section_name, key);
    }

    /**
     * Get the list of the components (PDK and PDP) for the application.
     *
     * @return The list of PDK and PDP
     */
    @Override
    public LinkedHashMap<String, String> getPdkComponents() {
        // A missing COMPONENTS section gives null, not an empty map, so callers must tell "no
        // section" apart from "no valid entries".
        final Set<String> columns =  getSectionKeys("COMPONENTS");
        if (columns == null)
            return null;

        // The TreeMap orders entries by the numeric key, so "2" comes before "10", which a string
        // sort would reverse; "total" is skipped because it is not an entry.
        final TreeMap<Integer, String> map = new TreeMap<Integer, String>();

        for (String key : columns) {
            if (key.equalsIgnoreCase("total"))
                continue;
            try {
                int intKey = Integer.valueOf(key);
                // Keys such as "1" and "01" parse to the same integer, so only one of their values
                // is kept.
                map.put(intKey, get("COMPONENTS", key));
            } catch (NumberFormatException e) {
                Log.w("MclDroidJava",
                    "Invalid key in COMPONENTS section: "
                        + key
                        + ". Must be an integer. Ignoring.", e);
            }
        }

        final LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
        for (String component : map.values()) {
            // The value is split at its first '|': "com.x.pdk|3.2" gives package "com.x.pdk" and
            // minimum version "3.2". A value with no '|' or nothing after it is skipped.
            int sep = component.indexOf('|');
            if (sep > -1 && (sep + 1) < component.length()) {
                String pkg = component.substring(0, sep);
                String minVersion = component.substring(sep + 1);
                // If a package repeats, the later entry's version replaces the earlier one, but
                // the LinkedHashMap keeps the key at its first position.
                result.put(pkg, minVersion);
            } else {
                Log.w("MclDroidJava",
                    "Invalid value in COMPONENTS section: "
                        + component
                        + ". Must contain a '|' with at least 1 following character. Ignoring.");
            }
        }
        return result;
    }

    /**
     * Same parsing as the instance method, applied to properties that are not wrapped in an
     * application info.
     */
    public static LinkedHashMap<String, String> getPdkComponents(final MclProperties p) {
        Set<String> columns = p.getSectionKeys("COMPONENTS");
        if (columns == null)
            return null;

        final TreeMap<Integer, String> map = new TreeMap<Integer, String>();

        for (String key : columns) {
            if (key.equalsIgnoreCase("total"))
                continue;
            try {
                int intKey = Integer.valueOf(key);
                map.put(intKey, p.get("COMPONENTS", key));
            } catch (NumberFormatException e) {
                Log.w("MclDroidJava",
                    "Invalid key in COMPONENTS section: "
                        + key
                        + ". Must be an integer. Ignoring.", e);
            }
        }

        final LinkedHashMap<String, String> result = new LinkedHashMap<String, String>();
        for (String component : map.values()) {
            int sep = component.indexOf('|');
            if (sep > -1 && (sep + 1) < component.length()) {
                String pkg = component.substring(0, sep);
                String minVersion = component.substring(sep + 1);
                result.put(pkg, minVersion);
            } else {
                Log.w("MclDroidJava",
                    "Invalid value in COMPONENTS section: "
                        + component
                        + ". Must contain a '|' with at least 1 following character. Ignoring.");
            }
        }
        return result;
    }

    public String getIconFileName() {
        // Old-format descriptors keep the icon under INFO; newer ones under APP_EXEC.
        return get((isOldFormat?"INFO":"APP_EXEC"), "Icon");
    }

    public String getIconFileName_L() {
        final String iconFilename=getIconFileName();
        // "_L" is inserted before the last dot: "icon.png" becomes "icon_L.png", and a name with
        // no dot is returned unchanged. The icon name must not be null here.
        final String iconFilenameL=iconFilename.lastIndexOf(".")>-1?iconFilename.substring(0, iconFilename.lastIndexOf("."))
                              +"_L"+iconFilename.substring(iconFilename.lastIndexOf(".")):iconFilename;
        return iconFilenameL;
    }


    @Override
    public Bitmap getIcon(final int requestedSize) {
        if(getIconFileName()==null) return null;

        // The first call builds all four bitmaps at its requestedSize; later calls return the
        // cache whatever size they ask for. If either bitmap failed to load, the cache stays
        // incomplete and every call decodes again.
        if (iconBitmap == null || iconBitmap_L == null) {
            final Bitmap[] bitmaps=buildIconBitmaps(requestedSize,getAppDir(),getIconFileName(),getIconFileName_L());
            iconBitmap=bitmaps[0];iconBitmap_L=bitmaps[1];disabledIcon=bitmaps[2];disabledIcon_L=bitmaps[3];
        }
        // NamedVariableProvider.isLogged() selects which cached variant is returned; both come
        // from the same build.
        if(NamedVariableProvider.isLogged()) return iconBitmap_L;
        return iconBitmap;
    }

    @Override
    public Bitmap getIconDisabled(final int requestedSize) {
        if(getIconFileName()==null) return null;

        // Uses the same rebuild rule as getIcon, but tests the greyed pair, so either method fills
        // the cache for the other.
        if (disabledIcon == null || disabledIcon_L == null ) {
            final Bitmap[] bitmaps=buildIconBitmaps(requestedSize,getAppDir(),getIconFileName(),getIconFileName_L());
            iconBitmap=bitmaps[0];iconBitmap_L=bitmaps[1];disabledIcon=bitmaps[2];disabledIcon_L=bitmaps[3];
        }
        if(NamedVariableProvider.isLogged()) return disabledIcon_L;
        return disabledIcon;
    }

    protected static Bitmap processIconBitmap(final File iconFile, final int requestedSize) {
        Bitmap  bm_512 = null;
        FileInputStream fis1=null;
        FileInputStream fis2=null;

        try {
            // Two streams are opened on the same file because the bounds-only decode consumes
            // fis1, and the real decode needs to start again from the beginning.
            fis1=new FileInputStream(iconFile);
            fis2=new FileInputStream(iconFile);

            // A size of zero or less skips sampling and decodes the full image from fis1, leaving
            // fis2 unread.
            if (requestedSize>0) {
                // First decode with inJustDecodeBounds=true to check dimensions
                final BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(fis1, null, options);

                // Calculate inSampleSize
                options.inSampleSize = FileUtils.calculateInSampleSize(options, requestedSize);

                // Decode bitmap with inSampleSize set
                options.inJustDecodeBounds = false;
                bm_512 = BitmapFactory.decodeStream(fis2, null, options);
            } else {
                bm_512 = BitmapFactory.decodeStream(fis1);
            }
        } catch (FileNotFoundException e1) {
            // A missing file gives null, and the callers then move on to their next candidate
            // file; a file that exists but cannot be decoded also gives null, from decodeStream.
            return null; // KO : file not found !
        }

        try {
            // Close failures are ignored because the bitmap is already decoded at this point.
            if (fis1!=null) fis1.close();
        } catch (IOException e) {
            // does nothing.
        }
        try {
            if (fis2!=null) fis2.close();
        } catch (IOException e) {
            // does nothing.
        }

        return bm_512;
    }

    protected static Bitmap[] buildIconBitmaps(final int requestedSize,final File appDir,final String iconFilename,final String iconFilename_L) {
        // Slots follow the order listed below; a slot stays null when no candidate file decodes.
        final Bitmap[] result=new Bitmap[4];

        // 0 - iconBitmap
        // 1 - iconBitmap_L
        // 2 - disabledIcon
        // 3 - disabledIcon_L

        final String iconFilename128 = (iconFilename != null && iconFilename.length() > 0
            && iconFilename.lastIndexOf(".") > 0 ? iconFilename.substring(0,
            iconFilename.lastIndexOf("."))
            + "_128"
            + iconFilename.substring(iconFilename.lastIndexOf("."))
            : iconFilename);
        // The suffix goes before the last dot only when that dot is past index 0: "icon.png" gives
        // "icon_512.png", while ".png" or "icon" are used unchanged.
        final String iconFilename512 = (iconFilename != null && iconFilename.length() > 0
            && iconFilename.lastIndexOf(".") > 0 ? iconFilename.substring(0,
            iconFilename.lastIndexOf("."))
            + "_512"
            + iconFilename.substring(iconFilename.lastIndexOf("."))
            : iconFilename);

        File iconFile = new File(appDir, iconFilename);
        File iconFile128 = new File(appDir, iconFilename128);
        File iconFile512 = new File(appDir, iconFilename512);

        result[0]= null;
        // The 512 variant is tried only on screens at least 720 pixels wide; otherwise the order
        // is 128 and then the base file.
        if(AppDimension.deviceWidth>=720 && iconFile512.exists()) {
            // Try to process 512 first
            result[0] = processIconBitmap(iconFile512, requestedSize);
        }

        if (result[0] == null && iconFile128.exists()) {
            // Otherwise, try to process 128
            result[0] = processIconBitmap(iconFile128, requestedSize);
        }

        if (result[0] == null) {
            // Otherwise, if the previous failed or due to retro-compatibility
            result[0] = processIconBitmap(iconFile, requestedSize);
        }

        if (result[0] != null) {
            // The disabled icon is a greyed copy of whichever file won, so it always matches the
            // enabled one.
            result[2] = UIUtil.greyIt(result[0]);
        } else {
            result[2] = null;
            Log.w("MCL", "Error : no icon to load");
        }

        // Icon_L loading
        final String iconFilenameL128 = (iconFilename_L != null && iconFilename_L.length() > 0
                && iconFilename_L.lastIndexOf(".") > 0 ? iconFilename_L.substring(0, iconFilename_L.lastIndexOf("."))
                + "_128" + iconFilename_L.substring(iconFilename_L.lastIndexOf(".")) : iconFilename_L);
        // For "icon.png" the _L candidates are tried in order: "icon_L_128.png", "icon_L.png",
        // "icon_128.png" and then "icon.png". There is no 512 step for _L.
        File iconFileL = new File(appDir, iconFilename_L);
        File iconFileL128 = new File(appDir, iconFilenameL128);

        result[1] = null;

        // try to load _128 version of _L
        if (iconFileL128.exists()) {
            result[1] = processIconBitmap(iconFileL128, requestedSize);
        }

        // try to load _L version
        if (iconFileL.exists() && result[1] == null) {
            result[1] = processIconBitmap(iconFileL, requestedSize);
        }

        // try to load _128 version of the normal icon
        if (iconFile128.exists() && result[1] == null) {
            result[1] = processIconBitmap(iconFile128, requestedSize);
        }

        // otherwise try to load original version
        if (result[1] == null) {
            // The base file is tried last without an exists() check; a missing file just gives
            // null.
            result[1] = processIconBitmap(iconFile, requestedSize);
        }

        if (result[1] != null) {
            result[3] = UIUtil.greyIt(result[1]);
        } else {
            result[3] = null;
            // A missing _L icon is logged as an error, while a missing normal icon is only a
            // warning.
            Log.e("MCL", "Error : no icon _L to load");
        }

        return result;
    }

}
