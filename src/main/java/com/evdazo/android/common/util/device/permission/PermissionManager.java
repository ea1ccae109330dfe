package com.evdazo.android.common.util.device.permission;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.evdazo.MclEngineProxy;
import com.evdazo.android.common.util.AbstractAppManager;
import com.evdazo.android.common.util.IApplicationInfo;
import com.evdazo.android.common.util.MclProperties;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * This class manages the permissions required by this app based on information defined in _.inf
 * configuration file.
 */
public class PermissionManager {

    /**
     * Log tag for this class.
     */
    private static final String TAG = PermissionManager.class.getSimpleName();
    /**
     * Prefix joined to each parameter name, e.g. "Android.permission.camera".
     */
    private static final String SECTION_PARAMETER_SERVICE = "Android.permission.";
    private static final String SHARED_PREF_PERMISSION_MANAGER = "permission_manager";
    /**
     * Despite its wording, this key stores the names of permissions already requested, not
     * granted.
     */
    private static final String SHARED_PREF_KEY_ALREADY_REQUESTED_PERMISSIONS = "HAVE_PERMISSIONS_BEEN_REQUESTED";
    /**
     * Every request shares this code; onRequestPermissionResults ignores results carrying any
     * other code.
     */
    private static final int REQUEST_CODE = 101;

    /**
     * Lazily created without synchronisation, so getInstance() is meant to be called from a single
     * thread.
     */
    private static PermissionManager INSTANCE;

    /**
     * Maps a permission Uri to a Runnable or Lambda that gets executed when the permission has
     * been granted.
     */
    private final Map<String, Runnable> callbacks = new HashMap<>();

    private PermissionManager() {
    }

    public static PermissionManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new PermissionManager();
        }
        return INSTANCE;
    }

    /**
     * Call this method to request the permissions enabled by the parameter service.
     * <ul>
     *     <li>Convert {@code Android.permission.*)} to permission Uris.</li>
     *     <li>Request the permissions that have not been requested before.</li>
     *     <li>Store the permissions that have been requested.</li>
     * </ul>
     *
     * @param context context
     */
    public void requestRequiredPermissions(Activity context) {
        // Despite its name, this set holds permissions already asked for, read from shared
        // preferences; each one is requested at most once per install.
        Set<Permission> granted = getAlreadyRequestedPermissions(context);
        Set<String> permissionUris = new HashSet<>();
        for (Permission p : Permission.getAllPermissions()) {
            if (MclEngineProxy.GetParameterService().GetAsBool(SECTION_PARAMETER_SERVICE +
                    p.getMclParameterName(), false)) {
                // A permission is recorded as soon as it is asked for, whether or not the user
                // grants it.
                if (!granted.contains(p)) {
                    permissionUris.addAll(Arrays.asList(p.getPermissionUris()));
                    granted.add(p);
                }
            }
        }
        // Ask for all of them from the activity in one request: the system shows one at a time.
        if (!permissionUris.isEmpty()) {
            ActivityCompat.requestPermissions(context, permissionUris.toArray(new String[0]), REQUEST_CODE);
        }
        // Persists the updated set so later launches skip permissions already requested.
        setAlreadyRequestedPermissions(context, granted);
    }

    /**
     * Determine the set of permissions this app requires from {@code app}, request them ask the
     * user to grant those permissions, and then run {@code runnable} once all permissions have been
     * granted.
     *
     * @param app      The application
     * @param runnable The code that would be run on permission granted.
     */
    public void requestRequiredPermissionsAndRun(Activity activity, IApplicationInfo app, Runnable runnable) {
        Set<Permission> requiredPermissions = new HashSet<>();
        Set<Permission> requestedPermissions = new HashSet<>();

        MclProperties props = app.getMclProperties();

        // Determine the set of permissions the mcl app has requested in its manifest under the FEATURES section.
        Set<String> featureNames = props.getSectionKeys(SECTION_APPLICATION_MANIFEST);
        for (String featureName : featureNames) {
            if (props.get(SECTION_APPLICATION_MANIFEST, featureName).equalsIgnoreCase("Y")) {
                try {
                    if (FEATURE_VOICE.equalsIgnoreCase(featureName)) {
                        // The voice feature requires the MICROPHONE permission.
                        requestedPermissions.add(Permission.MICROPHONE);
                    } else if (FEATURE_SCANNER.equalsIgnoreCase(featureName)) {
                        // The scanner feature requires the CAMERA permission.
                        String packageName = activity.getPackageName();
                        // The scanner feature asks for CAMERA only when the package name contains
                        // ".gen".
                        if (packageName.contains(".gen")) {
                            requestedPermissions.add(Permission.CAMERA);
                        }
                    } else {
                        // Any other feature name must match a parameter name; unknown ones are
                        // logged and skipped.
                        Permission p = Permission.fromParameterName(featureName);
                        requestedPermissions.add(p);
                    }
                } catch (PermissionUnknownException ex) {
                    String message = String.format(
                            "Unknown parameter %s under %s section in _.inf", featureName,
                            SECTION_APPLICATION_MANIFEST);
                    Log.w(TAG, message);
                }
            }
        }

        // The set of required permissions is the union of the permissions enabled by the
        // parameter service and the permissions that the mcl app requests.
        for (Permission p : Permission.getAllPermissions()) {
            boolean requires = MclEngineProxy.GetParameterService().GetAsBool(SECTION_PARAMETER_SERVICE + p.getMclParameterName(), false);
            boolean requested = requestedPermissions.contains(p);
            if (requires || requested) {
                requiredPermissions.add(p);
            }
        }

        // Request required permissions and run callback.
        requestPermissionsAndRun(activity, requiredPermissions, runnable);
    }

    /**
     * Callback function to be executed when permission has been processed.
     *
     * @param requestCode  The request code passed in {@link ActivityCompat#requestPermissions(Activity, String[], int)}
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
     */
    public void onRequestPermissionResults(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE) {
            // Assumes grantResults is indexed in step with permissions.
            for (int i = 0; i < permissions.length; i++) {
                int result = grantResults[i];
                String permission = permissions[i];
                if (result == PackageManager.PERMISSION_DENIED) {
                    Log.e(TAG, String.format("Permission %s has been denied.", permission));
                } else if (result == PackageManager.PERMISSION_GRANTED) {
                    // A callback runs at most once, and is then removed.
                    if (callbacks.containsKey(permission)) {
                        Runnable r = callbacks.get(permission);
                        if (r != null) {
                            r.run();
                        }
                        callbacks.remove(permission);
                    }
                }
            }
        }
    }

    /**
     * Run a {@link Runnable runnable} only after {@code permission} is granted. If the
     * specified {@code permission} is already granted, the runnable is executed immediately.
     *
     * @param context    context
     * @param permission The permission Uri
     * @param runnable   The runnable to be executed
     */
    public void checkPermissionAndRun(Context context, String permission, Runnable runnable) {
        // A callback stored here only runs if a later request comes back with REQUEST_CODE.
        if (checkPermission(context, permission)) {
            runnable.run();
        } else {
            setOnPermissionGrantedCallback(permission, runnable);
        }
    }

    /**
     * Request permissions then run {@link Runnable Runnable} after all {@code permission} have been
     * granted.
     *
     * @param context     context
     * @param permissions The permissions to be requested
     * @param runnable    The runnable that gets executed when all {@code permission} have been
     *                    granted
     */
    public void requestPermissionsAndRun(Activity context, Set<Permission> permissions, Runnable runnable) {
        // An empty set passes the check, so the runnable runs at once.
        if (checkPermissions(context, permissions)) {
            runnable.run();
        } else {
            Set<String> permissionUris = new HashSet<>();
            for (Permission p : permissions) {
                permissionUris.addAll(Arrays.asList(p.getPermissionUris()));
            }

            // One callback is registered under every requested Uri; each rechecks the whole set,
            // so the runnable runs only once all are granted, and at most once even if several
            // grants arrive.
            ActivityCompat.requestPermissions(context, permissionUris.toArray(new String[0]), REQUEST_CODE);
            final boolean[] done = {false};
            for (String permissionUri : permissionUris) {
                setOnPermissionGrantedCallback(permissionUri, () -> {
                    if (!done[0] && checkPermissions(context, permissions)) {
                        done[0] = true;
                        runnable.run();
                    }
                });
            }
        }
    }

    /**
     * Check if {@code permission} has been granted by user.
     *
     * @param context    context
     * @param permission The permission requested
     * @return {@code true} if the permission has been granted by user
     */
    public static boolean checkPermission(Context context, String permission) {
        // True only for PERMISSION_GRANTED.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Check if all {@code permissions} have been granted by user
     *
     * @param context     context
     * @param permissions The set of permissions to be checked
     * @return {@code true} if all {@code permissions} have been granted by user
     */
    static boolean checkPermissions(Context context, Set<Permission> permissions) {
        // Stops at the first permission not granted; a Permission with no Uris on this API level
        // counts as granted.
        boolean ok = true;
        label:
        for (Permission p : permissions) {
            String[] perms = p.getPermissionUris();
            for (String perm : perms) {
                ok &= checkPermission(context, perm);
                if (!ok) {
                    break label;
                }
            }
        }

        return ok;
    }

    /**
     * Add a new callback to {@link #callbacks callbacks} map
     *
     * @param permission permission
     * @param runnable   runnable
     */
    private void setOnPermissionGrantedCallback(String permission, Runnable runnable) {
        // Replaces any callback already stored for the same permission.
        callbacks.put(permission, runnable);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    // Store/retrieve previously requested permissions.
    ///////////////////////////////////////////////////////////////////////////////////////////////

    /**
     * Get the permissions that were requested from {@link SharedPreferences}
     *
     * @param ctx context
     * @return The set of all requested permissions
     */
    private Set<Permission> getAlreadyRequestedPermissions(Context ctx) {
        Set<String> defaultValue = new HashSet<>();
        SharedPreferences sharedPref = ctx.getSharedPreferences(SHARED_PREF_PERMISSION_MANAGER, Context.MODE_PRIVATE);
        // Stored names are parameter names, converted back to Permission; unknown names are logged
        // and dropped.
        Set<String> granted = sharedPref.getStringSet(SHARED_PREF_KEY_ALREADY_REQUESTED_PERMISSIONS, defaultValue);

        Set<Permission> result = new HashSet<>();
        for (String parameterName : granted) {
            try {
                result.add(Permission.fromParameterName(parameterName));
            } catch (PermissionUnknownException ex) {
                Log.e(TAG, "Shared preference might be corrupted.");
            }
        }

        return result;
    }

    /**
     * Store a new set of permissions that have been requested in to {@link SharedPreferences}
     *
     * @param ctx              context
     * @param grantedToPersist set of permissions that have been requested
     */
    private void setAlreadyRequestedPermissions(Context ctx, Set<Permission> grantedToPersist) {
        SharedPreferences sharedPref = ctx.getSharedPreferences(SHARED_PREF_PERMISSION_MANAGER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();

        Set<String> permStrs = new HashSet<>();
        for (Permission p : grantedToPersist) {
            permStrs.add(p.getMclParameterName());
        }

        editor.putStringSet(SHARED_PREF_KEY_ALREADY_REQUESTED_PERMISSIONS, permStrs);
        // apply() writes asynchronously and reports no failure.
        editor.apply();
    }

    private static final String FEATURE_VOICE = "VOICE";
    private static final String FEATURE_SCANNER = "SCANNER";
    private static final String SECTION_APPLICATION_MANIFEST = "FEATURES";


    /*
     * This method grants all known permissions that are not yet granted to the caller application.
     *
     * @return true if all permissions are successfully granted.
     */
    public boolean selfGrantAllPermissions(Context context) {
        // Already granted permissions are skipped; the result is false if any single grant fails.
        boolean allPermissionsGranted = true;
        for (Permission p : Permission.getAllPermissions()) {
            for (String permissionUri : p.getPermissionUris()) {
                String packageName = context.getPackageName();
                if (!checkPermission(context, permissionUri)) {
                    boolean permissionGranted = AbstractAppManager.getManager().grantPermission(context, packageName, permissionUri);
                    allPermissionsGranted &= permissionGranted;
                    if (!permissionGranted) {
                        // Strips a prefix of SECTION_PARAMETER_SERVICE's length from the Uri; a
                        // Uri shorter than that throws StringIndexOutOfBoundsException.
                        Log.w(TAG, "Cannot self grant " + permissionUri.substring(SECTION_PARAMETER_SERVICE.length()));
                    }
                }
            }
        }

        return allPermissionsGranted;
    }
}
