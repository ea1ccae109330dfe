/*
 * Maps each configuration parameter name to an Android permission group and a minimum API level.
 * The static tables list individual permission names by group, and getAllPermissionByGroups merges
 * the tables that fit the running SDK and inverts them into group-to-names sets. getPermissionUris
 * uses those sets for one constant, and PermissionManager requests or checks the names it gets.
 * Group metadata is looked up lazily from the PackageManager and cached on each constant. That
 * metadata supplies label and icon resources, and the description for groups without a local
 * string.
 */
package com.evdazo.android.common.util.device.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.os.Build;
import android.util.Log;

import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.common.util.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public enum Permission {
    /**
     * The third argument is compared with Build.VERSION.SDK_INT in getAllPermissions. For example,
     * NOTIFICATIONS (33) is left out on an API 32 device.
     */
    CAMERA("camera", "android.permission-group.CAMERA", 17),

    EXTERNAL_STORAGE("ext_storage", "android.permission-group.STORAGE", 4),
    PHONE("phone", "android.permission-group.PHONE", 23),
    BLUETOOTH("bluetooth", "android.permission-group.NEARBY_DEVICES", 31),

    MICROPHONE("microphone", "android.permission-group.MICROPHONE", 17),
    NOTIFICATIONS("notifications", "android.permission-group.NOTIFICATIONS", 33),
    GPS("gps", "android.permission-group.LOCATION", 1);

    private static final String TAG = Permission.class.getSimpleName();

    /**
     * Keys are permission names and values are group names, filled by an instance initializer.
     * This table and PERMISSIONS_ANDROID_M are merged without any version check.
     */
    private static final Map<String, String> PERMISSIONS_ALL =
            new HashMap<String, String>() {{
                put(Manifest.permission.ACCESS_COARSE_LOCATION, "android.permission-group.LOCATION");
                put(Manifest.permission.ACCESS_FINE_LOCATION, "android.permission-group.LOCATION");
                put(Manifest.permission.CAMERA, "android.permission-group.CAMERA");
                put(Manifest.permission.RECORD_AUDIO, "android.permission-group.MICROPHONE");
            }};

    private static final Map<String, String> PERMISSIONS_ANDROID_M =
            new HashMap<String, String>() {{
                put(Manifest.permission.READ_PHONE_STATE, "android.permission-group.PHONE");
                put(Manifest.permission.CALL_PHONE, "android.permission-group.PHONE");
            }};

    /**
     * Merged only when SDK_INT is at least Build.VERSION_CODES.S (31), so BLUETOOTH has no
     * permission names on older devices.
     */
    private static final Map<String, String> PERMISSIONS_ANDROID_12 =
            new HashMap<String, String>() {{
                put(Manifest.permission.BLUETOOTH_ADVERTISE, "android.permission-group.NEARBY_DEVICES");
                put(Manifest.permission.BLUETOOTH_CONNECT, "android.permission-group.NEARBY_DEVICES");
                put(Manifest.permission.BLUETOOTH_SCAN, "android.permission-group.NEARBY_DEVICES");
            }};

    /**
     * This initializer runs when the enum class first loads and calls getPackageName on the
     * application context, so that context must already be set. A package name containing "client"
     * leaves this table empty, and NOTIFICATIONS then maps to no permission names.
     */
    private static final Map<String, String> PERMISSIONS_ANDROID_13 =
            new HashMap<String, String>() {{
                Context context = MclAndroidApplication.getAppContext();
                String packageName = context.getPackageName();
                if(!packageName.contains("client"))
                    put(Manifest.permission.POST_NOTIFICATIONS, "android.permission-group.NOTIFICATIONS");
            }};

    /**
     * Matched case-insensitively by fromParameterName and stored by PermissionManager in shared
     * preferences, so renaming a value breaks lookups of stored names.
     */
    private final String mclParameterName;
    private final String permissionGroupUri;
    private final int minApiLvl;

    /**
     * This is to avoid redundant calls to {@link PackageManager#getPermissionGroupInfo(String, int)}
     */
    private PermissionGroupInfo permissionGroupInfo = null;

    Permission(String mclParameterName, String permissionGroupUri, int minApiLvl) {
        this.mclParameterName = mclParameterName;
        this.permissionGroupUri = permissionGroupUri;
        this.minApiLvl = minApiLvl;
    }

    public String getMclParameterName() {
        return mclParameterName;
    }

    /**
     * Scans the constants in declaration order and matches without regard to case, so "GPS" and
     * "gps" both return GPS. A null or unmatched name is logged and then raised as
     * PermissionUnknownException.
     */
    static Permission fromParameterName(String parameterName) throws PermissionUnknownException {
        for (Permission p : Permission.values()) {
            if (p.mclParameterName.equalsIgnoreCase(parameterName)) {
                return p;
            }
        }

        String message = String.format("Unknown permission %s", parameterName);
        Log.e(TAG, message);
        throw new PermissionUnknownException(message);
    }

    /**
     * The first call stores the result in this constant's field, and later calls reuse it from any
     * Context. A group unknown to the device turns into an unchecked RuntimeException.
     */
    private PermissionGroupInfo getPermissionGroupInfo(Context context) {
        if (permissionGroupInfo == null) {
            PackageManager pm = context.getApplicationContext().getPackageManager();
            try {
                permissionGroupInfo = pm.getPermissionGroupInfo(permissionGroupUri, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException ex) {
                String message = String.format("Unknown permission group \"%s\"", permissionGroupUri);
                Log.wtf(TAG, message, ex);
                throw new RuntimeException(message);
            }
        }

        return permissionGroupInfo;
    }

    /**
     * Six groups get a local string resource. Only BLUETOOTH's group reaches the default branch,
     * which queries the cached group info and uses the not-found string when that description is
     * null.
     */
    public String getDescription(Context context) {
        switch (permissionGroupUri) {
            case "android.permission-group.PHONE":
                return context.getString(R.string.permission_description_phone);
            case "android.permission-group.NOTIFICATIONS":
                return context.getString(R.string.permission_description_notifications);
            case "android.permission-group.CAMERA":
                return context.getString(R.string.permission_description_camera);
            case "android.permission-group.LOCATION":
                return context.getString(R.string.permission_description_location);
            case "android.permission-group.STORAGE":
                return context.getString(R.string.permission_description_storage);
            case "android.permission-group.MICROPHONE":
                return context.getString(R.string.permission_description_microphone);
            default:
                CharSequence description = getPermissionGroupInfo(context).loadDescription(context.getPackageManager());
                if (description != null) {
                    return description.toString();
                } else {
                    return context.getString(R.string.permission_description_not_found);
                }
        }
    }

    /**
     * Goes through getPermissionGroupInfo, so it can throw the same RuntimeException when the
     * group is missing.
     */
    public int getLabelRes(Context context) {
        return getPermissionGroupInfo(context).labelRes;
    }

    public int getIconRes(Context context) {
        return getPermissionGroupInfo(context).icon;
    }

    public boolean isGranted(Context context) {
        return PermissionManager.checkPermissions(context, Collections.singleton(this));
    }

    /**
     * Rebuilds the whole group map on each call. A group with no entries returns an empty array,
     * as happens for EXTERNAL_STORAGE, whose group appears in no table.
     */
    public String[] getPermissionUris() {
        Map<String, Set<String>> permissionByGroups = getAllPermissionByGroups();
        Set<String> permissionUris = permissionByGroups.get(permissionGroupUri);
        if (permissionUris == null) {
            return new String[0];
        } else {
            return permissionUris.toArray(new String[0]);
        }
    }

    /**
     * Returns a new list in declaration order. On API 30, for example, BLUETOOTH (31) and
     * NOTIFICATIONS (33) are excluded.
     */
    public static Collection<Permission> getAllPermissions() {
        Collection<Permission> permissions = new ArrayList<>();
        for (Permission p : Permission.values()) {
            if (Build.VERSION.SDK_INT >= p.minApiLvl) {
                permissions.add(p);
            }
        }

        return permissions;
    }

    /**
     * Merges the tables that apply to the running SDK into one name-to-group map, then inverts it.
     * For example, the two location entries become {LOCATION: {COARSE, FINE}}. Later putAll calls
     * would overwrite equal keys, but the tables share none.
     */
    static Map<String, Set<String>> getAllPermissionByGroups() {
        Map<String, Set<String>> allPermissionsByGroups = new HashMap<>();
        Map<String, String> permissions = new HashMap<>(PERMISSIONS_ALL);
        permissions.putAll(PERMISSIONS_ANDROID_M);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions.putAll(PERMISSIONS_ANDROID_12);
        }
        if (Build.VERSION.SDK_INT >= 33) // API 33/Android 13
        {
            permissions.putAll(PERMISSIONS_ANDROID_13);
        }

        for (Map.Entry<String, String> entry : permissions.entrySet()) {
            String permission = entry.getKey();
            String permissionGroup = entry.getValue();
            // The first name seen for a group creates its set, and later names are added to that
            // set.
            if (allPermissionsByGroups.containsKey(permissionGroup)) {
                Set<String> permissionNames = allPermissionsByGroups.get(permissionGroup);
                if (permissionNames != null) {
                    permissionNames.add(permission);
                }
            } else {
                Set<String> permissionNames = new HashSet<>();
                permissionNames.add(permission);
                allPermissionsByGroups.put(permissionGroup, permissionNames);
            }
        }

        return allPermissionsByGroups;
    }
}
