/*
 * Builds an IApplicationInfo from a resource folder by opening the first descriptor file in
 * INF_FILE_NAMES that exists, parsing it as MclProperties and picking web, external or standard
 * app info from its APP_EXEC section. Returns null when the folder or both descriptors are
 * missing, and always closes the stream it opened.
 */
package com.evdazo.android.common.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

import org.apache.commons.io.IOUtils;

/**
 * Builder for IApplicationInfo.
 */
public class ApplicationInfoFactory {
    enum APP_TYPE {
        MCL,
        EXTERNAL,
        WEB
    }

    /* Order is significant. */
    public static final String[] INF_FILE_NAMES = {
            "_.inf",
            "Application.inf"
    };

    /**
     * Instantiate application description.
     * @param resourceDir base folder containing resources (_.inf)
     * @return IApplicationInfo based on file
     */
    public static IApplicationInfo build(final File resourceDir) {

        if (!resourceDir.exists()) {
            return null;
        }

        FileInputStream infStream = null;
        String infFileName = null;
        boolean backupInf = false;

        // Names are tried in order and the first that opens wins; backupInf is set when the winner
        // is not the first name. Example: only Application.inf present, f = 1, so backupInf is
        // true.
        for (int f = 0; f < INF_FILE_NAMES.length; f++) {
            infFileName = INF_FILE_NAMES[f];
            try {
                infStream = new FileInputStream(new File(resourceDir, infFileName));

                if (f > 0) {
                    /* Not checking INF_FILE_NAMES.length == 2 since there probably won't be more.
                    */
                    backupInf = true;
                }
                break;
            } catch (FileNotFoundException e) {
                continue;
            }
        }

        // Reached when no name could be opened.
        if (infStream == null) {
            return null;
        }

        try {
            final MclProperties appProperties = new MclProperties(infStream);
            final APP_TYPE appType = determineAppType(appProperties);

            switch (appType) {
                case WEB:
                    return new WebApplicationInfo(appProperties, resourceDir);
                case EXTERNAL:
                    IApplicationInfo appInfo = new ExternalApplicationInfo(appProperties, resourceDir);
                    // A missing external app is only logged; its info is still returned.
                    if (!appInfo.applicationExists()) {
                        Log.e("MclDroidJava", "External app not installed");
                    }
                    return appInfo;
                case MCL:
                default:
                    // Only standard apps receive the descriptor name and the backupInf flag.
                    return new ApplicationInfo(appProperties, resourceDir, infFileName, backupInf);
            }
        } finally {
            // Runs after the chosen constructor has returned, on every path including exceptions.
            IOUtils.closeQuietly(infStream);
        }
    }

    /**
     * Determines app type based on _.inf contents.
     */
    private static APP_TYPE determineAppType(final MclProperties rawAppProperties) {

        /* Web app. */
        if (rawAppProperties.get("APP_EXEC", "Url") != null) {
            // A Url entry wins over Action: Url plus Action=EXE yields WEB. Action is then
            // compared ignoring case.
            return APP_TYPE.WEB;
        } else if ("EXE".equalsIgnoreCase(rawAppProperties.get("APP_EXEC", "Action"))) {
            /* External app. */
            return APP_TYPE.EXTERNAL;
        } else if ("Run".equalsIgnoreCase(rawAppProperties.get("APP_EXEC", "Action"))) {
            /* Standard MCL app. */
            return APP_TYPE.MCL;
        }

        // A missing or unknown Action falls back to a standard app, with a warning.
        Log.w("MclDroidJava", "Unexpected application descriptor (assuming mclApp). APP_EXEC.Action is :" +
                rawAppProperties.get("APP_EXEC", "Action"));
        return APP_TYPE.MCL;
    }
}
