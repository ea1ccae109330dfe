/*
 * Resolves where the program keeps its data on the device, decodes images with alias, EXIF,
 * cropping and subsampling transforms, and copies files, streams and assets. The base directory is
 * worked out once by getMclBaseDirectory, from shared preferences or from the app's storage, and
 * held in a static field. Each subdirectory getter builds on that directory and rewrites ".engine"
 * to ".agent" in the path when the package name contains ".engine". Bitmap loaders resolve a file
 * through getBitmapFile, decode it with BitmapFactory, and may fall back to an asset of the same
 * name. They keep results in three static HashMaps keyed by lower-cased path or asset name. Every
 * file copy ends in doCopyFile, which compares lengths after writing.
 */
package com.evdazo.android.common.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclEngineProxyHelper;
import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.rpc.IBackgroundEngineProvider;
import com.evdazo.gui.AppDimension;
import com.evdazo.gui.ImageDisplayType;
import com.evdazo.intent.Const;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();

    /**
     * Subdirectory names created under the base directory by getMclAppsDirectory,
     * getMclSysAppsDirectory and getMCLInstallDirectory.
     */
    public static final String MCL_APP_DIR = "apps";
    public static final String MCL_SYS_APP_DIR = "sysapps";
    public static final String MCL_INSTALL_DIR = "install";

    /**
     * Every getMCLInternal*Directory getter passes this same name, so the shared, SD, music, video
     * and pictures getters all resolve to one folder. On SDK levels above Q,
     * getMCLExternalSharedDirectory returns that folder too.
     */
    public static final String MCL_INTERNAL_SHARED_DIR = "shared";

    /**
     * Filled on the first successful getMclBaseDirectory call and reused after that.
     * clearSavedLocation resets this field, _mclAppDir and _mclInstallDir, but not _mclSysAppDir.
     */
    private static File _mclBaseDirectory;
    private static File _mclAppDir;
    private static File _mclInstallDir;
    private static File _mclSysAppDir;

    /**
     * Lazily filled by the internal directory getters and never reset by clearSavedLocation, so
     * they keep pointing under the old base directory after it changes.
     */
    private static File _mclSharedDir;
    private static File _mclSdDir;
    private static File _mclMusicDir;
    private static File _mclVideoDir;
    private static File _mclPicturesDir;

    /**
     * Read by getAppDirectory to choose between the sysapps and apps directories, which also
     * decides where getApplicationFile and getBitmapFile look when the engine is not started.
     */
    public static boolean IS_SYSTEM_APP_RUNNING;

    /* When set, the mcl base directory is taken from the app's internal storage
     * instead of the external files directory.
     * */
    public static boolean USE_INTERNAL_STORAGE_FOR_APP_DATA;

    /**
     * Get the (read-only) file corresponding to <code>appName</code> and <code>fileName</code>.  When the engine is running
     * the location is resolved by the engine.  Otherwise the file returned is the app directory with the fileName appended.
     *
     * @param appName the name of the app (remember to use folderName and not <code>appname.apk</code>.
     * @param fileName the name of the file
     *
     * @return a File based on the <code>appName</code> and <code>fileName</code> passed in.
     */
    public static File getApplicationFile(final String appName, final String fileName) {
        // In the engine branch only fileName goes to the engine, so appName has no effect on the
        // result.
        if (MclEngineProxyHelper.getInstance().isStarted()) {
            return new File(MclEngineProxy.GetFileLocation(fileName));
        } else {
            return new File(getAppDirectory(appName), fileName);
        }
    }

    /**
     * Moves data from a base path containing "engine" to its "agent" counterpart. Top-level plain
     * files are copied when they are missing or older at the destination. From the subdirectories,
     * only filebox/inbox and admin/scripts/enterprise.ini are carried over, and any other
     * directory is skipped. getMclBaseDirectory is the only caller.
     */
    private static void copyDataFromEngineToAgent(String engineBasePath, String agentBasePath) {
        File engineMclFile = new File(engineBasePath);
        File agentMclFile = new File(agentBasePath);

        // listFiles returns null when the path is not a readable directory, so a missing or
        // non-directory engine path copies nothing.
        if (engineMclFile.exists() && engineMclFile.listFiles() != null && engineMclFile.listFiles().length > 0) {
            for (File fileOrDir : engineMclFile.listFiles()) {
                if (fileOrDir.isDirectory()) {
                    if (fileOrDir.getName().equals("filebox")) {
                        Log.d("MclDroidJava-MclRoot", "restore filebox content");
                        copyFileboxContent(fileOrDir, new File(agentMclFile, "filebox"));
                    }

                    if (fileOrDir.getName().equals("admin")){
                        File src = new File(fileOrDir, "scripts");
                        File dist = new File(new File(agentMclFile, "admin"), "scripts");
                        copyEnterpriseIni(src, dist);
                    }
                } else {
                    File distAgentFile = new File(agentMclFile , fileOrDir.getName());
                    // Equal timestamps are skipped. The copy keeps the source date, so running the
                    // migration a second time finds equal times and copies nothing again.
                    if (!distAgentFile.exists() || distAgentFile.lastModified() < fileOrDir.lastModified()){
                        try {
                            // The target directory must exist first, because doCopyFile opens a
                            // FileOutputStream that cannot create missing parent directories.
                            agentMclFile.mkdirs();
                            FileUtils.copyFileToDirectory(fileOrDir, agentMclFile, true);
                        } catch (IOException e) {
                            // A failed file is only logged, and the loop goes on with the next
                            // entry.
                            Log.e("MclDroidJava", "error on recovery for file " + fileOrDir.getName());
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies enterprise.ini from src to dist when the source exists and the destination is absent
     * or older. A missing source returns at once without creating dist.
     */
    private static void copyEnterpriseIni(final File src, final File dist){

        File enterpriseFile = new File(src, "enterprise.ini");
        if(!enterpriseFile.exists()){
            return;
        }
        File distIniFile = new File(dist, "enterprise.ini");
        /**
         * copy only when the source enterprise.ini is newer
         */
        if(!distIniFile.exists() || enterpriseFile.lastModified() > distIniFile.lastModified()){
            try {
                dist.mkdirs();
                FileUtils.copyFileToDirectory(enterpriseFile, dist, true);
            } catch (IOException e) {
                Log.e("MclDroidJava", "error on recovery for file enterprise.ini" );
            }
        }
    }

    /**
     * Copies only the inbox subfolder of the old filebox. Nothing happens unless src lists entries
     * and inbox exists with at least one entry.
     */
    private static void copyFileboxContent(File src, File dist) {
        if (src.listFiles() != null && src.listFiles().length > 0) {
            File oldFileboxInbox = new File(src, "inbox");
            if (!oldFileboxInbox.exists()) {
                return;
            }

            File[] appsUnderOldInbox = oldFileboxInbox.listFiles();
            if (appsUnderOldInbox == null || appsUnderOldInbox.length == 0) {
                return;
            }

            File fileboxInbox = new File(dist, "inbox");
            try {
                // The name is fully qualified because this class is also called FileUtils.
                // copyDirectory merges into the destination, keeps file dates, and overwrites
                // same-named files.
                org.apache.commons.io.FileUtils.copyDirectory(oldFileboxInbox, fileboxInbox, true);
            } catch (IOException e) {
                Log.e("MclDroidJava", "error on recovery for filebox/inbox" );
            }
        }
    }

    /**
     * Returns the root of the base Mcl directory.
     *
     * @return File pointing to the base mcl directory
     */
    public static File getMclBaseDirectory() {
        // Once cached, later preference changes are ignored until clearSavedLocation clears the
        // field.
        if (_mclBaseDirectory != null) return _mclBaseDirectory;

        String baseDir = getMclBaseDirectoryPathFromPrefs();

        // String.replace changes every occurrence, so a stored "/data/com.example.engine/files"
        // becomes "/data/com.example.agent/files". The new path is stored so that the next launch
        // sees no "engine" and skips the migration.
        if (baseDir != null && baseDir.contains("engine")) {
            //copy mcl folder content from product.engine to product.agent
            copyDataFromEngineToAgent(baseDir, baseDir.replace("engine", "agent"));
            baseDir = baseDir.replace("engine", "agent");
            storeMclBaseDirectoryToPrefs(baseDir);
        }

        File mclBaseDir;
        // With no stored path, the directory comes from Context.getDir("files") or from
        // getExternalFilesDir(null). The second can return null when shared storage is
        // unavailable.
        if (baseDir == null) {
            if (USE_INTERNAL_STORAGE_FOR_APP_DATA) {
                mclBaseDir = MclAndroidApplication.getAppContext().getDir("files", Context.MODE_PRIVATE);
                Log.d("MclDroidJava-MclRoot", "<MCL> is on internal storage :" + mclBaseDir.getAbsolutePath());
            } else {
                Log.d("MclDroidJava-MclRoot", "<MCL> is on external files dir :" + MclAndroidApplication.getAppContext().getExternalFilesDir(null));
                mclBaseDir = MclAndroidApplication.getAppContext().getExternalFilesDir(null);
            }

            // The path is persisted only when a directory was obtained. A null result leaves the
            // preference untouched, so the next call tries again.
            if (mclBaseDir != null) {
                String mclBaseDirPathStr = mclBaseDir.getAbsolutePath();
                // Only the copy written to preferences has "engine" replaced. The File cached
                // below keeps the original path for this run, and the rewritten path takes effect
                // from the next launch.
                if (mclBaseDirPathStr.indexOf("engine") > -1) {
                    mclBaseDirPathStr = mclBaseDirPathStr.replace("engine", "agent");
                }

                if (!mclBaseDirPathStr.contains(".engine.")) {
                    storeMclBaseDirectoryToPrefs(mclBaseDirPathStr);
                }
            }
            // If mclBaseDir was null, the cache stays null and the next call runs the whole
            // resolution again.
            _mclBaseDirectory = mclBaseDir;
        } else {
            // The returned File is discarded. These calls are kept only for the platform side
            // effect of creating the app's own files directory when it is absent, while the stored
            // path is used as the base.
            if (USE_INTERNAL_STORAGE_FOR_APP_DATA) {
                MclAndroidApplication.getAppContext().getDir("files", Context.MODE_PRIVATE);
            } else {
                MclAndroidApplication.getAppContext().getExternalFilesDir(null);
            }
            _mclBaseDirectory = new File(baseDir);
        }

        return _mclBaseDirectory;
    }

    /**
     * Forces the next getMclBaseDirectory call to resolve the location again from scratch. commit
     * writes synchronously and returns whether the removal was stored.
     */
    public static boolean clearSavedLocation() {
        _mclBaseDirectory = null;
        _mclAppDir = null;
        _mclInstallDir = null;
        SharedPreferences sharedPreferences = MclSharedPreferences.getMclSharedPreferences();
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.remove("mcl.base.directory");
        return edit.commit();
    }

    /**
     * Returns null when the key is absent. Callers treat null as "not yet chosen" and fall back to
     * the app's own storage.
     */
    public static String getMclBaseDirectoryPathFromPrefs() {
        SharedPreferences sharedPref = MclSharedPreferences.getMclSharedPreferences();
        String mclBaseDirectoryFromPrefs = null;
        if (!sharedPref.contains("mcl.base.directory")) {
            Log.d("MclDroidJava-MclRoot", "mcl.base.directory not in shared prefs");
        } else {
            mclBaseDirectoryFromPrefs = sharedPref.getString("mcl.base.directory", null);
            Log.d("MclDroidJava-MclRoot", "mclBaseDirectoryFromPrefs = " + mclBaseDirectoryFromPrefs);
        }
        return mclBaseDirectoryFromPrefs;
    }

    /**
     * Uses commit rather than apply, so the value is on disk when the method returns true.
     */
    public static boolean storeMclBaseDirectoryToPrefs(String mclBaseDirPathStr) {
        SharedPreferences sharedPref = MclSharedPreferences.getMclSharedPreferences();
        SharedPreferences.Editor edit = sharedPref.edit();
        edit.putString("mcl.base.directory", mclBaseDirPathStr);
        return edit.commit();
    }

    /**
     * Returns the directory relative containing apps
     */
    public static File getMclAppsDirectory() {
        // The exists check means a deleted apps folder is rebuilt on the next call.
        // getMCLInstallDirectory, by contrast, checks only for null.
        if (_mclAppDir == null || !_mclAppDir.exists()) {
            File newFile = new File(getMclBaseDirectory(), MCL_APP_DIR);
            // The rewrite applies to the whole path, so ".../com.example.engine/files/apps"
            // becomes ".../com.example.agent/files/apps".
            if(MclAndroidApplication.getAppContext().getPackageName().contains(".engine")){
                newFile = new File(newFile.getPath().replace(".engine", ".agent"));
            }

            if (!newFile.exists()) {
                newFile.mkdirs();
            }
            // When mkdirs fails the error is only logged, and the missing folder is cached and
            // returned anyway. The exists check at the top makes the next call try to create it
            // again.
            if (!newFile.exists()) {
                handleSDCardNotAvailable();
            }
            _mclAppDir = newFile;
        }

        return _mclAppDir;
    }

    /**
     * Returns the directory relative containing system apps
     */
    public static File getMclSysAppsDirectory() {
        // Same resolution as getMclAppsDirectory, but for the sysapps folder and its own cache
        // field.
        if (_mclSysAppDir == null || !_mclSysAppDir.exists()) {
            File newFile = new File(getMclBaseDirectory(), MCL_SYS_APP_DIR);
            if(MclAndroidApplication.getAppContext().getPackageName().contains(".engine")){
                newFile = new File(newFile.getPath().replace(".engine", ".agent"));
            }

            if (!newFile.exists()) {
                newFile.mkdirs();
            }
            if (!newFile.exists()) {
                handleSDCardNotAvailable();
            }
            _mclSysAppDir = newFile;
        }

        return _mclSysAppDir;
    }

    // method to handle when SD Card not available
    private static void handleSDCardNotAvailable() {
        // for now just log an error
        Log.e("MclDroidJava", "SDCard not available.", new RuntimeException("trace me"));
    }

    // kills the running processes with the given process name
    private static void killApp(String app) {
        // Every running process whose name equals app exactly is killed, so several matching
        // entries all receive killProcess.
        ActivityManager activityManager = (ActivityManager) MclAndroidApplication.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();
        for (int i = 0; i < procList.size(); i++) {
            if (procList.get(i).processName.equals(app)) {
                android.os.Process.killProcess(procList.get(i).pid);
            }
        }
    }

    /**
     * Returns the directory relative to the MCL content.
     */
    public static File getMCLRootDirectory() {
        // Neither caches nor creates anything. It returns the base directory with the ".engine" to
        // ".agent" rewrite applied on each call.
        File mclRootDirectory = getMclBaseDirectory();
        if (mclRootDirectory == null) {
            handleSDCardNotAvailable();
        }

        if(MclAndroidApplication.getAppContext().getPackageName().contains(".engine")){
            mclRootDirectory = new File(mclRootDirectory.getPath().replace(".engine", ".agent"));
        }

        return mclRootDirectory;
    }

    public static File getMCLInternalDirectory() {
        // Always returns Context.getDir("files"), ignoring the stored preference and
        // USE_INTERNAL_STORAGE_FOR_APP_DATA. The private overload with a subDir argument resolves
        // under the base directory instead.
        File mclInternalDirectory = MclAndroidApplication.getAppContext().getDir("files", Context.MODE_PRIVATE);
        if(MclAndroidApplication.getAppContext().getPackageName().contains(".engine")){
            mclInternalDirectory = new File(mclInternalDirectory.getPath().replace(".engine", ".agent"));
        }

        return mclInternalDirectory;
    }

    /**
     * Returns the directory relative to the external SD Card.
     */
    public static File getSDRootDirectory() {
        // The folder is not created here. Callers must check for it or create it.
        return new File(getMclBaseDirectory(), "sdroot_migrated");
    }

    public static File getSDDirectoryForMCL() {
        // getExternalFilesDirs has one entry per storage volume, and an entry can be null when
        // that volume is unavailable. The first non-null volume that is both physical and
        // removable wins. The result is null when only emulated or built-in storage exists.
        File[] files = MclAndroidApplication.getAppContext().getExternalFilesDirs(null);
        for (File f : files) {
            if (f != null && !Environment.isExternalStorageEmulated(f) && Environment.isExternalStorageRemovable(f)) {
                if(MclAndroidApplication.getAppContext().getPackageName().contains(".engine")){
                    f = new File(f.getPath().replace(".engine", ".agent"));
                }
                return f;
            }
        }
        return null;
    }

    /**
     * Returns the MCL install directory.
     */
    public static File getMCLInstallDirectory() {
        // Only a null check is made, so a folder deleted after the first call stays cached and is
        // not recreated.
        if (_mclInstallDir == null) {
            File newFile = new File(getMclBaseDirectory(), MCL_INSTALL_DIR);
            if(MclAndroidApplication.getAppContext().getPackageName().contains(".engine")){
                newFile = new File(newFile.getPath().replace(".engine", ".agent"));
            }

            if (!newFile.exists()) {
                newFile.mkdirs();
            }
            if (!newFile.exists()) {
                handleSDCardNotAvailable();
            }
            _mclInstallDir = newFile;
        }

        return _mclInstallDir;
    }

    public static File getMCLExternalSharedDirectory() {
        // Above Q (that is, from API 30), the result is the "shared" folder under the base
        // directory. Older versions get the public external storage root.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            return FileUtils.getMCLInternalDirectory(MCL_INTERNAL_SHARED_DIR);
        } else {
            return Environment.getExternalStorageDirectory();
        }
    }

    /**
     * Returns the MCL shared directory.
     */
    public static File getMCLInternalSharedDirectory() {
        // Each of these five getters caches its own field, but all of them resolve to the same
        // "shared" folder through getMCLInternalDirectory.
        if (_mclSharedDir == null) {
            _mclSharedDir = getMCLInternalDirectory(MCL_INTERNAL_SHARED_DIR);
        }
        return _mclSharedDir;
    }

    /**
     * Returns the MCL sdcard directory.
     */
    public static File getMCLInternalSDDirectory() {
        if (_mclSdDir == null) {
            _mclSdDir = getMCLInternalDirectory(MCL_INTERNAL_SHARED_DIR);
        }
        return _mclSdDir;
    }

    /**
     * Returns the MCL music directory.
     */
    public static File getMCLInternalMusicDirectory() {
        if (_mclMusicDir == null) {
            _mclMusicDir = getMCLInternalDirectory(MCL_INTERNAL_SHARED_DIR);
        }
        return _mclMusicDir;
    }

    public static File getMCLInternalVideoDirectory() {
        if (_mclVideoDir == null) {
            _mclVideoDir = getMCLInternalDirectory(MCL_INTERNAL_SHARED_DIR);
        }
        return _mclVideoDir;
    }

    public static File getMCLInternalPicturesDirectory() {
        if (_mclPicturesDir == null) {
            _mclPicturesDir = getMCLInternalDirectory(MCL_INTERNAL_SHARED_DIR);
        }
        return _mclPicturesDir;
    }

    /**
     * Creates the subfolder when it is missing and only logs if that fails, returning the File
     * either way. No caching happens here; the public wrappers cache the result.
     */
    private static File getMCLInternalDirectory(String subDir) {
        File mclInternalDir = new File(getMclBaseDirectory(), subDir);
        if(MclAndroidApplication.getAppContext().getPackageName().contains(".engine")){
            mclInternalDir = new File(mclInternalDir.getPath().replace(".engine", ".agent"));
        }

        if (!mclInternalDir.exists()) {
            mclInternalDir.mkdirs();
        }
        if (!mclInternalDir.exists()) {
            handleSDCardNotAvailable();
        }
        return mclInternalDir;
    }

    /**
     * Returns the directory relative to the application directory from which the app data is sourced.
     *
     * @param appName the name of the app for which the directory is desired.  This parameter should not have .apk on the suffix.
     * @return the app directory under the system apps or apps directory
     */
    public static File getAppDirectory(String appName) {
        // A File object is built without checking whether the app folder exists.
        return new File(IS_SYSTEM_APP_RUNNING ? getMclSysAppsDirectory() : getMclAppsDirectory(), appName);
    }

    /**
     * Returns the absolute path of the app directory.
     *
     * @param appName the name of the app for which the directory is desired.  This parameter should not have any .apk suffix.
     * @return absolute path
     */
    public static String getAppDirectoryPath(String appName) {
        String appPath = null;
        try {
            // getCanonicalPath resolves "." and ".." segments and symbolic links. Its IOException
            // is rethrown unchecked, so callers get a RuntimeException instead of a checked one.
            appPath = getAppDirectory(appName).getCanonicalPath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return appPath;
    }

    /**
     * Returns the absolute path of the MCL font directory.
     *
     * @return absolute path
     */
    public static String getMclFontDirectoryPath() {
        String appPath = null;
        try {
            appPath = getMCLRootDirectory().getCanonicalPath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // "/fonts" is appended as text. The directory is neither checked nor created.
        return appPath + "/fonts";
    }

    /**
     * Returns the absolute path of the MCL temp directory.
     *
     * @return absolute path
     */
    public static String getMclTmpDirectoryPath() {
        String appPath = null;
        try {
            appPath = getMCLRootDirectory().getCanonicalPath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // As with the font path, "/tmp" is only appended and not created.
        return appPath + "/tmp";
    }

    /**
     * Returns the absolute path of the app font directory.
     *
     * @param appName the name of the app for which the directory is desired.  This parameter should not have any .apk suffix.
     * @return absolute path
     */
    public static String getAppFontDirectoryPath(final String appName) {
        String fontPath = null;
        try {
            fontPath = getAppDirectory(appName).getCanonicalPath();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        // The fonts path sits under the app directory returned by getAppDirectory, so it follows
        // IS_SYSTEM_APP_RUNNING as well.
        return fontPath + "/fonts";
    }

    /**
     * Recursively deletes a directory and all files below it.
     *
     * @param f
     */
    public static void deleteFolderOrFile(File f) {
        // Deletes depth first, because File.delete fails on a non-empty directory. Failures are
        // logged, not thrown, so a child that cannot be removed also leaves its parent in place,
        // with a second log line.
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File subF : children) {
                    if (subF.isDirectory()) {
                        deleteFolderOrFile(subF);
                    } else {
                        safeDelete(subF);
                    }
                }
            }
            // The directory itself goes last, after all its children have been removed.
            safeDelete(f);
        } else {
            safeDelete(f);
        }
    }

    /**
     * Turns the boolean result of File.delete into a log entry. Callers never learn whether the
     * deletion worked.
     */
    private static void safeDelete(File f) {
        if (!f.delete()) {
            Log.e(TAG, "Fail to delete " + f.getAbsolutePath());
        }
    }

    /**
     * Deletes all the directories listed that are underneath <code>parent</code> parent directory.
     *
     * @param parent
     * @param deleteDirNames
     */
    public static void deleteDirectoriesInDir(File parent, List<String> deleteDirNames) {
        // Each name is resolved relative to parent. Names that don't exist are skipped without any
        // message.
        for (String deleteDirName : deleteDirNames) {
            File thisFile = new File(parent, deleteDirName);
            if (thisFile.exists()) {
                deleteFolderOrFile(thisFile);
            }
        }
    }

    /**
     * Holds bitmaps decoded by the app-file loaders before the alias or EXIF matrix is applied,
     * keyed by lower-cased absolute path. Locale.ENGLISH keeps the lower-casing independent of the
     * device language. Entries leave only through removeFromCache.
     */
    private static final Map<String, Bitmap> appBitmapCache = new HashMap<String, Bitmap>();

    /**
     * The key is built through getBitmapFile, as in getAppBitmap, so backslash paths match. Alias
     * names are not resolved here, so callers must pass the real file name used when the bitmap
     * was cached.
     */
    public static void removeFromCache(String appName, String filename) {
        File appFile = getBitmapFile(appName, filename);
        appBitmapCache.remove(appFile.getAbsolutePath().toLowerCase(Locale.ENGLISH));
    }

    /**
     * Get the bitmap from the application without caching.  This should be used in cases where it doesn't make sense
     * to cache the item.
     *
     * @param appName
     * @param imageName
     * @return Returns the bitmap, or null if it cannot be loaded.
     * @see #getAppBitmap(java.lang.String, java.lang.String, boolean)
     */
    public static Bitmap getAppBitmapNoCache(String appName, String imageName) {
        return getAppBitmap(appName, imageName, false);
    }

    /**
     * Get the bitmap from the application with caching.  This caches the bitmap so use sparingly.
     *
     * @param appName
     * @param imageName
     * @return Returns the bitmap from {@link #getAppBitmap(String, String, boolean)} with the flag <code>useCache</code> set to true.
     * @see #getAppBitmap(java.lang.String, java.lang.String, boolean)
     */
    public static Bitmap getAppBitmap(String appName, String imageName) {
        return getAppBitmap(appName, imageName, true);
    }

    /**
     * With inJustDecodeBounds only the header is read and no pixels are allocated. The result is
     * {width, height}, and both are -1 when the file cannot be decoded.
     */
    private static int[] getImageSize(String path) {
        int[] result = new int[2];
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        result[0] = options.outWidth;
        result[1] = options.outHeight;
        return result;
    }

    /**
     * Reads only the header. The result is null when the format is not recognised or the file
     * cannot be read.
     */
    private static String getImageMimeType(String path){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options.outMimeType;
    }

    /**
     * Builds a transform from the properties of a picture alias. "rotateflip" holds "angle;flip",
     * for example "90;H", while "rotate" and "flip" set the parts separately. A later property
     * overrides an earlier one. A non-numeric angle throws NumberFormatException, and a
     * "rotateflip" value without ';' throws ArrayIndexOutOfBoundsException.
     */
    private static Matrix getMatrixFromAliasName(String imageName){
        Matrix matrix = new Matrix();

        int rotate = 0;
        String flip = "N";

        PictureAlias alias = PictureAliasManager.getInstance().findAlias(imageName);
        if (alias != null) {
            Iterator<PictureAlias.PictureProperties> iterator = alias.getPropertyList().iterator();
            while (iterator.hasNext()) {
                PictureAlias.PictureProperties pp = iterator.next();
                if (pp.getProperty().toLowerCase().equals("rotateflip")) {
                    String parts[] = pp.getValue().split(";");
                    rotate = Integer.parseInt(parts[0]);
                    flip = parts[1];
                } else if (pp.getProperty().toLowerCase().equals("rotate")) {
                    rotate = Integer.parseInt(pp.getValue());
                } else if (pp.getProperty().toLowerCase().equals("flip")) {
                    flip = pp.getValue();
                }
            }
        }

        // Rotation is post-concatenated before the flip, so the image is rotated first and then
        // mirrored. With rotate 90 and flip "h", the matrix turns the image 90 degrees and then
        // negates x.
        if (rotate != 0) {
            matrix.postRotate(rotate);
        }

        // Flip values other than N, H, V, HV or VH are ignored, leaving only the rotation.
        flip = flip.toUpperCase();
        if (!flip.equals("N")) {
            if (flip.equals("H")) {
                matrix.postScale(-1, 1);
            } else if (flip.equals("V")) {
                matrix.postScale(1, -1);
            } else if (flip.equals("HV") || flip.equals("VH")) {
                matrix.postScale(-1, -1);
            }
        }
        return matrix;
    }

    /**
     * Returns null when no alias matches. The name passed on to the file lookup is then null.
     */
    private static String getFilenameFromAlias(String imageName){
        PictureAlias alias = PictureAliasManager.getInstance().findAlias(imageName);
        return alias == null? null: alias.getFilePath();
    }

    /**
     * Decodes an app image sized for a display area. A null appName loads an asset, and an alias
     * name supplies both the real file and a matrix. EXIF orientation is post-concatenated onto
     * that matrix. When the image exceeds the display area, displayType selects subsampling or
     * cropping. The result is passed through screenSize, and the matrix is applied last.
     */
    public static Bitmap getAppBitmap(String appName, String imageName, ImageDisplayType displayType, int displayWidth, int displayHeight, final AppDimension screenSize) {
        int imageOrientation = 0;
        InputStream is = null;
        Matrix matrix = new Matrix();

        // Read on each call, defaulting to true when the parameter is not set.
        boolean honorExifOrientation = MclEngineProxy.GetParameterService().GetAsBool("Engine.InterpretExifOrientation", true);

        if (appName == null) {
            return getAssetBitmap(imageName, true);
        }

        // An alias name gives the matrix and the real file name, which the file is looked up by.
        if(imageName.startsWith("<")&& imageName.endsWith(">")){
            // The matrix must be taken before imageName is overwritten, because
            // getMatrixFromAliasName looks the alias up by the name still in angle brackets.
            matrix = getMatrixFromAliasName(imageName);
            imageName = getFilenameFromAlias(imageName);
        }

        File imageFile = null;
        String imageFilePath;
        try {
            // Any exception thrown while resolving the file is logged and turns into a null
            // result.
            imageFile = getBitmapFile(appName, imageName);
            imageFilePath = imageFile.getAbsolutePath();
        } catch (Exception e) {
            Log.e(TAG, "", e);
            return null;
        }

        // The orientation tag is a numeric string, usually 1 to 8. A missing tag or a read failure
        // leaves imageOrientation at 0, and no case below matches it.
        if (honorExifOrientation) {
            try {
                ExifInterface exif = new ExifInterface(imageFile);
                String orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);

                if (orientation != null) {
                    try {
                        imageOrientation = Integer.parseInt(orientation);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, "", e);
                    }
                }
            } catch (IOException e) {
                Log.e(TAG, "Could not read EXIF metadata", e);
            }
        }

        // Each correction is post-concatenated after any alias transform. An alias "rotate" of 90
        // combined with EXIF ROTATE_90 therefore gives a total turn of 180 degrees. TRANSPOSE
        // mirrors and then rotates by 270, and TRANSVERSE mirrors and then rotates by 90.
        switch (imageOrientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-1, 1);
                break;

            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postScale(1, -1);
                break;

            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;

            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.postScale(-1, 1);
                matrix.postRotate(270);
                break;

            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.postScale(-1, 1);
                matrix.postRotate(90);
                break;
        }

        Bitmap tempResult = null;
        try {
            // An unreadable file gives -1 for both sizes. The size test then fails, and the else
            // branch opens the file directly.
            int[] imageSize = getImageSize(imageFilePath);
            int imageWidth = imageSize[0];
            int imageHeight = imageSize[1];

            // Any dimension over the display size selects a display-type strategy, except NINE,
            // which always decodes in full. The F and T strategies divide by displayWidth and
            // displayHeight, so both must be non-zero whenever this branch is taken.
            if (((imageWidth > displayWidth) || (imageHeight > displayHeight)) && (displayType != ImageDisplayType.NINE)) {
                if (displayType == ImageDisplayType.F) {
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    options.outHeight = displayHeight;
                    options.outWidth = displayWidth;
                    // For a 4000x3000 image in a 1000x1000 area, max(3000/1000, 4000/1000) gives
                    // 4, and BitmapFactory decodes at 1000x750.
                    options.inSampleSize = Math.max(imageHeight / displayHeight, imageWidth / displayWidth);

                    tempResult = BitmapFactory.decodeFile(imageFilePath, options);
                } else if (displayType == ImageDisplayType.S) {
                    final BitmapFactory.Options options = new BitmapFactory.Options();

                    // Fits the whole image inside the area. For 4000x3000 into 1000x1000 the
                    // scales are 0.333 and 0.25, so the minimum is 0.25 and inSampleSize is 4. For
                    // 1500x1000 the minimum is 0.667, 1/0.667 truncates to 1, and the image is
                    // decoded in full before screen scaling.
                    float scaleHeight = (float) displayHeight / imageHeight;
                    float scaleWidth = (float) displayWidth / imageWidth;

                    float minimumScale = Math.min(scaleHeight, scaleWidth);

                    options.outHeight = (int) (imageHeight * minimumScale); //TODO use a util function?
                    options.outWidth = (int) (imageWidth * minimumScale);
                    options.inSampleSize = (int) (1 / minimumScale);

                    tempResult = BitmapFactory.decodeFile(imageFilePath, options);
                } else if (displayType == ImageDisplayType.C || displayType == ImageDisplayType.ONE) {
                    // Only JPEG and PNG files are cropped, centered for C and from the top-left
                    // for ONE. Other formats are decoded whole.
                    String mimeType = getImageMimeType(imageFilePath);
                    if(("image/jpeg".equals(mimeType) || "image/png".equals(mimeType))
                            && (displayWidth < imageWidth || displayHeight < imageHeight)) {
                        tempResult = getCroppedBitmap(displayWidth, displayHeight, imageWidth, imageHeight, imageFilePath, displayType == ImageDisplayType.C);
                    }else{
                        tempResult = BitmapFactory.decodeFile(imageFilePath);
                    }

                } else if (displayType == ImageDisplayType.T) {
                    try {
                        // A centered crop first. If the region decoder throws IOException, the
                        // image falls back to the same subsampled full decode as F.
                        tempResult = getCroppedBitmap(displayWidth, displayHeight, imageWidth, imageHeight, imageFilePath, true);
                    } catch (IOException e1) {
                        Log.e("MCL", "Couldn't decode centered BMP");
                        //simply show original image
                        final BitmapFactory.Options options = new BitmapFactory.Options();
                        options.outHeight = displayHeight;
                        options.outWidth = displayWidth;
                        options.inSampleSize = Math.max(imageHeight / displayHeight, imageWidth / displayWidth);

                        tempResult = BitmapFactory.decodeFile(imageFilePath, options);
                    }
                }

                // Every strategy ends here. A display type not handled above leaves tempResult
                // null before this call.
                tempResult = screenSize.scaleBitmapToScreen(tempResult);
            } else {
                is = new FileInputStream(imageFile);
                // buildBitmap closes the stream, so is needs no separate close.
                tempResult = screenSize.scaleBitmapToScreen(buildBitmap(is));
            }
        } catch (FileNotFoundException fne) {
            // Only the FileInputStream in the else branch can throw FileNotFoundException, because
            // decodeFile returns null instead of throwing. A missing file therefore reaches this
            // point through the -1 sizes, and then tries an asset with the same name, using the
            // asset cache.
            Bitmap b = getAssetBitmap(imageName, true);

            if (b != null) {
                tempResult = b;
            } else {
                Log.i("MclDroidJava", "Bitmap not found : " + imageName);
                return null;
            }
        } catch (IOException e) {
            // Reached from a failed crop in the C or ONE path, where nothing was decoded, so the
            // result is null.
            if (tempResult == null) {
                Log.i("MclDroidJava", "Error while loading bitmap : " + imageName, e);
                return null;
            }
        }

        if (tempResult == null) {
            return null;
        }

        // Applies the combined alias and EXIF matrix to the whole bitmap. createBitmap places the
        // transformed result at the origin, so negative scales and rotations need no extra
        // translation.
        return Bitmap.createBitmap(tempResult, 0, 0, tempResult.getWidth(), tempResult.getHeight(), matrix,false);
    }

    /**
     * Decodes the image, subsampling it when it is larger than the scaled screen size,
     * otherwise scaling the decoded bitmap to the screen.
     * @param appName app folder
     * @param imageName the name of the image
     * @param screenSize screen size
     * @return scaled bitmap or null
     */
    public static Bitmap scaleBitmapToScreen(String appName, String imageName, final AppDimension screenSize) {
        // Two passes over the file: the first reads only the bounds, and the second decodes. When
        // the image is larger than the size requested by screenSize in both dimensions, it is
        // subsampled by a power of two and returned without further scaling. Otherwise it is
        // decoded in full and scaled by screenSize.
        Bitmap bitmap;
        File imageFile = getBitmapFile(appName, imageName);
        if(imageFile != null && imageFile.exists()) {
            try {
                BitmapFactory.Options bmfOptions = new BitmapFactory.Options();
                //Decode image size
                bmfOptions.inJustDecodeBounds = true;

                BitmapFactory.Options scaledOptions = null;

                // A stream can be decoded only once, so the bounds pass closes its stream and the
                // pixel pass opens a new one.
                FileInputStream inputStream = new FileInputStream(imageFile);
                try {
                    BitmapFactory.decodeStream(inputStream, null, bmfOptions);
                } finally {
                    inputStream.close();
                }

                int requestedWidth = screenSize.getScaledWidth(bmfOptions.outWidth, bmfOptions.outWidth);
                int requestedHeight = screenSize.getScaledHeight(bmfOptions.outHeight, bmfOptions.outHeight);

                if (requestedWidth < bmfOptions.outWidth && requestedHeight < bmfOptions.outHeight) {
                    int inSampleSize = 1;
                    scaledOptions = new BitmapFactory.Options();
                    // Doubles the sample size while half the current subsampled size still covers
                    // the request. For 4000x3000 with a request of 1000x750, the loop goes 1 to 2
                    // to 4 and stops, because 4000/4/2 = 500 is below 1000, so the decode is
                    // 1000x750.
                    while(bmfOptions.outWidth / inSampleSize / 2 >= requestedWidth
                        && bmfOptions.outHeight / inSampleSize / 2 >= requestedHeight){
                        inSampleSize *= 2;
                    }
                    scaledOptions.inSampleSize = inSampleSize;
                } else if (requestedWidth > bmfOptions.outWidth) {
                    int outHeight = bmfOptions.outHeight;
                }

                inputStream = new FileInputStream(imageFile);
                try {
                    bitmap = BitmapFactory.decodeStream(inputStream, null, scaledOptions);
                    if(scaledOptions != null){
                        // The return happens inside try, and finally still closes the stream
                        // before the method exits.
                        return bitmap;
                    }
                } finally {
                    inputStream.close();
                }

                bitmap = screenSize.scaleBitmapToScreen(bitmap);

                return bitmap;
            } catch (Exception ex) {
                Log.e("MclDroidJava", "Cannot extract picture !",ex);
                return null;
            }
        }

        Log.e("MclDroidJava", "Bitmap not found. appName=" + appName + " filename=" + imageName);
        return null;
    }

    /**
     * Decodes only a rectangle of the file through BitmapRegionDecoder. center=true takes a window
     * of display size from the middle, and center=false takes it from the top-left corner. A
     * dimension that already fits keeps its full range.
     */
    private static Bitmap getCroppedBitmap(int displayWidth, int displayHeight, int imageWidth, int imageHeight, String imageFilePath, boolean center) throws IOException {
        int startX = 0, stopX = imageWidth, startY = 0, stopY = imageHeight;

        if(center) {
            if (displayWidth < imageWidth) {
                // For a 1200x900 image and an 800x600 display, this gives startX 200, stopX 1000,
                // startY 150 and stopY 750, an 800x600 region. When the difference is odd, as with
                // width 1201, the region is one pixel wider than the display.
                startX = (imageWidth - displayWidth) / 2;
                stopX = imageWidth - startX;
            }
            if (displayHeight < imageHeight) {
                startY = (imageHeight - displayHeight) / 2;
                stopY = imageHeight - startY;
            }
        }else{
            if(displayWidth < stopX){
                stopX = displayWidth;
            }

            if(displayHeight < stopY){
                stopY = displayHeight;
            }
        }

        // Throws IOException for formats the region decoder cannot read. The T path catches this,
        // while the C and ONE paths return null.
        BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(imageFilePath, false);

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.outHeight = stopY - startY;
        options.outWidth = stopX - startX;
        // Callers reach this only when the image is larger in some dimension, so one of the
        // integer quotients is 0. BitmapFactory treats any value of 1 or less as 1, so the region
        // is decoded at full resolution.
        options.inSampleSize = Math.min(displayHeight/imageHeight, displayWidth/imageWidth);

        return decoder.decodeRegion(new Rect(startX, startY, stopX, stopY), options);
    }

    public static Bitmap getAppBitmap(String appName, String imageName, boolean useCache) {
        // Zero sizes select the full, unsampled decode in the overload below.
        return getAppBitmap(appName, imageName, useCache, 0, 0);
    }

    /**
     * Resolves an alias before checking appName, so assets can be aliased too. The cache key is
     * only the lower-cased path and ignores the display size: a bitmap first decoded with
     * subsampling is returned for later calls of any size, and the reverse also holds.
     */
    public static Bitmap getAppBitmap(String appName, String imageName, boolean useCache, int displayWidth, int displayHeight) {
        Bitmap tempResult = null;
        Matrix matrix = new Matrix();

        // Checks for picture aliases written as <name>.
        if(imageName.startsWith("<")&& imageName.endsWith(">")){
            matrix = getMatrixFromAliasName(imageName);
            imageName = getFilenameFromAlias(imageName);
        }

        if (appName == null) {
            return getAssetBitmap(imageName, useCache);
        }

        if (imageName == null) {
            Log.i("MclDroidJava", "Bitmap not found : filename == null");
            return null;
        }

        File imageFile = getBitmapFile(appName, imageName);
        String imageFilePath = imageFile.getAbsolutePath();

        if (useCache) {
            tempResult = appBitmapCache.get(imageFilePath.toLowerCase(Locale.ENGLISH));
        }

        if (tempResult == null) {
            try {
                // Both sizes must be positive to pick the two-pass decode, which samples the image
                // down to roughly the display size.
                if(displayHeight > 0 && displayWidth > 0) {
                    tempResult = buildBitmap(new FileInputStream(imageFile), displayWidth, displayHeight);
                }else {
                    tempResult = buildBitmap(new FileInputStream(imageFile));
                }
                if (tempResult != null) {
                    if (useCache) {
                        appBitmapCache.put(imageFilePath.toLowerCase(Locale.ENGLISH), tempResult);
                    }
                }
            } catch (FileNotFoundException fne) {
                // FileInputStream throws before any decode happens, so a missing file falls back
                // to an asset with the same name. That lookup uses the asset cache under the same
                // useCache flag.
                Bitmap b = getAssetBitmap(imageName, useCache);
                if (b != null) {
                    tempResult = b;
                } else {
                    Log.i("MclDroidJava", "Bitmap not found : " + imageName);
                    return null;
                }
            }
        }

        // A file that exists but cannot be decoded gives null here, and nothing is cached for it.
        if (tempResult == null) {
            return null;
        }

        // The cached bitmap stays untransformed, and each call builds a new transformed bitmap
        // from it. Different aliases of one file can therefore share a cache entry.
        return Bitmap.createBitmap(tempResult, 0, 0, tempResult.getWidth(), tempResult.getHeight(), matrix,false);
    }



    /**
     * No alias or EXIF handling is done, and the cached instance itself is returned, so all
     * callers share one Bitmap object.
     */
    public static Bitmap getAppBitmap(File file, boolean useCache) {
        Bitmap tempResult = null;

        if (useCache) {
            tempResult = appBitmapCache.get(file.getAbsolutePath().toLowerCase(Locale.ENGLISH));
        }

        if (tempResult == null) {
            try {
                tempResult = buildBitmap(new FileInputStream(file));
                if (tempResult != null) {
                    if (useCache) {
                        appBitmapCache.put(file.getAbsolutePath().toLowerCase(Locale.ENGLISH), tempResult);
                    }
                }
            } catch (FileNotFoundException fne) {
                Log.i("MclDroidJava", "Bitmap not found : " + file.getPath());
                return null;
            }
        }

        return tempResult;
    }

    /**
     * Kept apart from appBitmapCache because its entries are already scaled to the screen. The key
     * is only the path, so a changed screenSize still returns the bitmap scaled for the first one.
     */
    private static final Map<String, Bitmap> scaledAppBitmapCache = new HashMap<String, Bitmap>();

    public static Bitmap getAppBitmapScaled(File file, boolean useCache, final AppDimension screenSize) {
        Bitmap tempResult = null;

        if (useCache) {
            tempResult = scaledAppBitmapCache.get(file.getAbsolutePath().toLowerCase(Locale.ENGLISH));
        }

        if (tempResult == null) {
            try {
                // buildBitmap closes the stream. A decode failure passes null to
                // screenSize.scaleBitmapToScreen.
                tempResult = screenSize.scaleBitmapToScreen(buildBitmap(new FileInputStream(file)));

                if (tempResult != null) {
                    if (useCache) {
                        scaledAppBitmapCache.put(file.getAbsolutePath().toLowerCase(Locale.ENGLISH), tempResult);
                    }
                }
            } catch (FileNotFoundException fne) {
                Log.i("MclDroidJava", "Bitmap not found : " + file.getPath());
                return null;
            }
        }

        return tempResult;
    }

    /**
     * Asset bitmaps keyed by lower-cased asset name. Entries are never removed.
     */
    private static final Map<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();

    public static Bitmap getAssetBitmap(String imageName) {
        return getAssetBitmap(imageName, true);
    }

    /**
     * AssetManager.open matches names with their exact case, while the cache key is lower-cased.
     * After "Logo.png" is loaded, a request for "logo.png" is served from the cache. A missing
     * asset returns null instead of throwing.
     */
    public static Bitmap getAssetBitmap(String imageName, boolean useCache) {
        if (imageName == null) {
            return null;
        }
        Bitmap bmap = null;
        if (useCache) {
            bmap = bitmapCache.get(imageName.toLowerCase(Locale.ENGLISH));
        }
        if (bmap == null) {
            try {
                InputStream is = MclAndroidApplication.getAppContext().getAssets().open(imageName);

                bmap = buildBitmap(is);

                if (bmap != null) {
                    if (useCache) {
                        bitmapCache.put(imageName.toLowerCase(Locale.ENGLISH), bmap);
                    }
                }

            } catch (IOException e) {
                // asset not found
                return null;
            }
        }

        return bmap;
    }



    /**
     * Before the engine starts, a leading ".\" is dropped and backslashes become slashes, so the
     * text .\images\a.png turns into images/a.png. The regex "\\\\" matches a single backslash.
     * Once the engine is started, the name goes to it unchanged.
     */
    public static File getBitmapFile(String appName, String imageName) {
        if (! MclEngineProxyHelper.getInstance().isStarted()) {
            if (imageName.startsWith(".\\")) {
                imageName = imageName.substring(2);
            }
            imageName = imageName.replaceAll("\\\\", "/");
        }

        return FileUtils.getApplicationFile(appName, imageName);
    }

    /**
     * Build a bitmap from an InputStream
     *
     * @param input an image stream
     * @return a bitmap decoded from the image stream
     */
    public static Bitmap buildBitmap(InputStream input) {
        // The stream is always closed, even when decoding throws. BitmapFactory returns null for
        // data it cannot decode.
        try {
            return BitmapFactory.decodeStream(input);
        } finally {
            IOUtils.closeQuietly(input);
        }
    }

    /**
     * Build a bitmap from an InputStream, attempting to use displayWidth and displayHeight to prevent OutOfMemory
     *
     * @param input an image stream
     * @param displayWidth bitmap width target
     * @param displayHeight bitmap height target
     * @return a bitmap decoded from the image stream
     */
    public static Bitmap buildBitmap(InputStream input, int displayWidth, int displayHeight) {
        // The whole stream is buffered in memory, because an input stream can be decoded only once
        // and this method needs a bounds pass and a pixel pass. A 2 MiB read buffer is allocated
        // on every call. Any Exception is logged and gives null, but Errors such as
        // OutOfMemoryError are not caught and propagate.
        try {
            // Read bytes with the correct size
            ByteArrayOutputStream baos = null;

            byte[] buffer = new byte[1024 * 1024 * 2];
            baos = new ByteArrayOutputStream();

            int readBytes = -1;

            while ((readBytes = input.read(buffer)) != -1) {
                baos.write(buffer, 0, readBytes);
            }

            // Create the images bitmap by reading the image bytes into the
            // ByteInputStream
            byte[] imageBytes = baos.toByteArray();
            ByteArrayInputStream firstBais = new ByteArrayInputStream(imageBytes);
            ByteArrayInputStream secondBais = new ByteArrayInputStream(imageBytes);

            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(firstBais, null, options);

            // The bounds pass filled outWidth and outHeight, which calculateInSampleSize reads. If
            // that pass failed they are -1, and the sample size stays 1.
            options.inSampleSize = calculateInSampleSize(options, displayWidth, displayHeight);

            // Now that we've got the optimum sample size, load the image by
            // Stream again
            options.inJustDecodeBounds = false;

            return BitmapFactory.decodeStream(secondBais, null, options);
        } catch (Exception e) {
            Log.e("MCL", e.toString());
            return null;
        } finally {
            IOUtils.closeQuietly(input);
        }
    }

    /**
     * Returns the largest power of two that still leaves both halved dimensions above the target.
     * For 4000x3000 into 1000x1000, the halves are 2000x1500. At 1, both exceed 1000, so the value
     * becomes 2. At 2, 1000 is not greater than 1000, so the loop stops at 2 and the decode is
     * 2000x1500. An image already within the target gives 1.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int displayWidth, int displayHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > displayHeight || width > displayWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > displayHeight && (halfWidth / inSampleSize) > displayWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * A square target: width and height both set to size.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int size) {
        return calculateInSampleSize(options, size, size);
    }

    /**
     * Always opens the file under getAppDirectory, with no engine lookup, unlike
     * getApplicationFile. The result is null when the file is missing. Otherwise the caller owns
     * the stream and must close it.
     */
    public static InputStream getApplicationFileStream(String appName, String fileName) {
        InputStream stream = null;
        try {
            stream = new FileInputStream(new File(getAppDirectory(appName), fileName));
        } catch (FileNotFoundException ex) {
            stream = null;
            // file not found
        }
        return stream;
    }

    /**
     * Copies an asset file or a whole asset folder recursively. A name that lists no children is
     * treated as a file, so a name that does not exist fails at open, and that IOException is
     * rethrown unchecked. An existing destination file is overwritten.
     */
    public static void copyAsset(String assetName, File toFile) {
        try {
            AssetManager assetMgr = MclAndroidApplication.getAppContext().getAssets();
            String[] children = assetMgr.list(assetName);
            if (children.length == 0) {
                // copying an individual file
                InputStream asset = assetMgr.open(assetName);
                try {
                    toFile.getParentFile().mkdirs();
                    org.apache.commons.io.FileUtils.copyInputStreamToFile(asset, toFile);
                } finally {
                    IOUtils.closeQuietly(asset);
                }
            } else {
                // copying a directory
                toFile.mkdirs();

                for(String childName : children) {
                    File destFile = new File(toFile, childName);
                    // Asset paths always use "/" as the separator, whatever the separator of the
                    // destination File.
                    copyAsset(assetName + "/" + childName, destFile);
                }
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads input stream from <code>file</code> and returns as a string with the encoding <code>charset</code>.
     *
     * @param file
     * @param charset
     * @return
     * @throws IOException
     */
    public static String stringFromFile(File file, String charset)
            throws IOException {
        // Returns an empty string for a null or missing file, whereas bytesFromFile returns null
        // in that case. The whole file is held in memory before being decoded with the named
        // charset. An unknown charset name throws UnsupportedEncodingException, which is an
        // IOException.
        String result = "";
        if (file == null || !file.exists()) {
            return result;
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            FileInputStream is = new FileInputStream(file);
            IOUtils.copy(is, baos);
            baos.flush();
            is.close();
            result = baos.toString(charset);
        }
        return result;
    }

    public static byte[] bytesFromFile(File file)
            throws IOException {
        // Returns null for a null or missing file, so callers must tell null apart from an empty
        // array.
        byte[] result = null;
        if (file == null || !file.exists()) {
            return result;
        } else {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            FileInputStream is = new FileInputStream(file);
            IOUtils.copy(is, baos);
            baos.flush();
            is.close();
            result = baos.toByteArray();
        }
        return result;
    }

    /**
     * Keeps the source file name. destDir must already exist or its parent must allow the write,
     * because no directories are created here. An existing non-directory at destDir throws
     * IllegalArgumentException.
     */
    public static File copyFileToDirectory(final File source, final File destDir, final boolean preserveFileDate)
            throws IOException {
        if (destDir == null) {
            throw new NullPointerException("Destination must not be null");
        }
        if (destDir.exists() && destDir.isDirectory() == false) {
            throw new IllegalArgumentException("Destination '" + destDir + "' is not a directory");
        }
        final File destFile = new File(destDir, source.getName());
        return doCopyFile(source, destFile, preserveFileDate);
    }

    /**
     * Same checks as the overload above, but the copy is written under newName.
     */
    public static File copyFileToDirectory(final File source, final File destDir, String newName, final boolean preserveFileDate)
            throws IOException {
        if (destDir == null) {
            throw new NullPointerException("Destination must not be null");
        }
        if (destDir.exists() && destDir.isDirectory() == false) {
            throw new IllegalArgumentException("Destination '" + destDir + "' is not a directory");
        }
        final File destFile = new File(destDir, newName);
        return doCopyFile(source, destFile, preserveFileDate);
    }

    public static File copyFileToFile(final File srcFile, final File destFile, final boolean preserveFileDate)
            throws IOException {
        // Rejects only a null destination. A destination that is an existing directory is rejected
        // later, in copyStreamToFile.
        if (destFile == null) {
            throw new NullPointerException("Destination must not be null");
        }
        return doCopyFile(srcFile, destFile, preserveFileDate);
    }

    /**
     * Overwrites destFile and then compares lengths, so a short copy surfaces as IOException. The
     * date is copied only after that check passes, and the boolean result of setLastModified is
     * not checked.
     */
    private static File doCopyFile(final File srcFile, final File destFile, final boolean preserveFileDate)
            throws IOException {
        FileInputStream fis = new FileInputStream(srcFile);
        try {
            copyStreamToFile(fis, destFile);
        } finally {
            IOUtils.closeQuietly(fis);
        }
        if (srcFile.length() != destFile.length()) {
            throw new IOException("Failed to copy full contents from '" +
                    srcFile + "' to '" + destFile + "'");
        }
        if (preserveFileDate) {
            destFile.setLastModified(srcFile.lastModified());
        }
        return destFile;
    }

    /**
     * Only the output stream is closed here. The caller keeps ownership of input and must close
     * it.
     */
    public static File copyStreamToFile(final InputStream input, final File destFile)
            throws IOException {
        if (destFile.exists() && destFile.isDirectory()) {
            throw new IOException("Destination '" + destFile + "' exists but is a directory");
        }
        FileOutputStream fos = new FileOutputStream(destFile);
        try {
            IOUtils.copy(input, fos);
        } finally {
            IOUtils.closeQuietly(fos);
        }
        return destFile;
    }

    /**
     * Copies the file into the public directory under the same name, replacing any file already
     * there. It then grants read, write and execute to all users, since the second argument false
     * means "not owner only". If the copy fails, the original path is returned.
     */
    public static String getPublicReadableLocation(String filePath) {
        File mercuryFile = new File(filePath);
        File copiedFile = null;
        try {
            copiedFile = FileUtils.copyFileToDirectory(mercuryFile, getPublicReadableDir(), true);
            // allow write, read and execute for everyone
            copiedFile.setWritable(true,false);
            copiedFile.setReadable(true,false);
            copiedFile.setExecutable(true,false);
        } catch (IOException e) {
            Log.e("MclDroidJava", "Fail to copy file to external storage", e);
        }
        return copiedFile != null ? copiedFile.getAbsolutePath() : filePath;
    }

    public static File getPublicReadableDir() {
        // The public Downloads folder is used unless it does not exist and /enterprise/usr exists
        // as a directory.
        File publicReadableDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File enterpriseUserDir = new File("/enterprise/usr");
        if (!publicReadableDir.exists() && enterpriseUserDir.exists() && enterpriseUserDir.isDirectory()) {
            publicReadableDir = enterpriseUserDir;
        }
        return publicReadableDir;
    }

    /**
     * Turns a path into a Uri another app can open. Paths and file: URIs become content URIs, from
     * the background engine in an engine context or from FileProvider otherwise. Any other string,
     * such as content: or http:, is parsed as it is. A RemoteException from the engine ends at the
     * final null.
     */
    public static Uri getSharableUri(String filePath){
        if(filePath == null){
            return null;
        }

        if(filePath.toLowerCase().startsWith("file:/") || filePath.startsWith("/")) {
            if (filePath.toLowerCase().startsWith("file://")){
                filePath = filePath.substring(7);
            }
            if (filePath.toLowerCase().startsWith("file:/")){
                filePath = filePath.substring(5);
            }

            if(Const.isEngineContext()){
                try {
                    return IBackgroundEngineProvider.getIBackgroundEngine(MclAndroidApplication.getAppContext()).getSharableUri(filePath);
                } catch (RemoteException ex) {
                    Log.e("MCLDJ", "Fail to share file", ex);
                }
            }else{
                File file = new File(filePath);
                // The authority is the package name plus ".provider". FileProvider throws
                // IllegalArgumentException for a file outside the paths its configuration allows.
                return FileProvider.getUriForFile(MclAndroidApplication.getAppContext()
                        , MclAndroidApplication.getAppContext().getPackageName() + ".provider", file);
            }
        }else{
            return Uri.parse(filePath);
        }
        return null;
    }
}
