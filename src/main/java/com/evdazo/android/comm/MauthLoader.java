/*
 * Finds .mauth authentication files in the engine's <PRF> and <SYS>prf directories and passes each
 * selected one to the manager for its auth type. init parses every found file as MclProperties and
 * filters by configuration name, which is the file name without .mauth, or all files when "*" is
 * passed. It then dispatches on auth_type in the auth section to OpenIDManager, SshConfigManager
 * or FtpConfigManager. Unreadable files and unknown types are logged and skipped.
 */
package com.evdazo.android.comm;

import android.content.Context;
import android.util.Log;

import com.evdazo.MclEngineProxy;
import com.evdazo.android.comm.ftp.FtpConfigManager;
import com.evdazo.android.comm.openid.OpenIDManager;
import com.evdazo.android.comm.ssh.SshConfigManager;
import com.evdazo.android.common.util.MclProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MauthLoader {

    public static final String PRF_FILE_EXTENSION = ".mauth";

    /**
     * Files are handled in scan order, <PRF> first, so a name present in both directories is
     * registered twice. For oauth20 the manager is given the File rather than the parsed
     * properties.
     */
    public static void init(Context context, String configName) {
        List<File> mauthFiles = scanPreferenceDirectories();

        //  Check each file.
        for (File mauthFile : mauthFiles) {
            MclProperties properties = null;

            //  Read the config
            try (FileInputStream fis = new FileInputStream(mauthFile)) {
                properties = new MclProperties(fis);
            } catch (IOException e) {
                e.printStackTrace();
            }

            //  Log and move to the next
            if (properties == null) {
                Log.e("MCLDJ-MauthLoader", "Invalid configuration file " + mauthFile.getName());
                continue;
            }

            //  Check if names match
            String localConfigName = mauthFile.getName().substring(0, mauthFile.getName().length() - PRF_FILE_EXTENSION.length());
            if (!"*".equals(configName) && !configName.equalsIgnoreCase(localConfigName)) {
                continue;
            }

            //  Check object type
            String authType = properties.get("auth", "auth_type");
            if ("oauth20".equals(authType)) {
                OpenIDManager.registerConfig(context, mauthFile);
            } else if ("ssh".equals(authType)) {
                SshConfigManager.registerConfig(localConfigName, properties);
            } else if ("ftp".equals(authType)) {
                FtpConfigManager.registerConfig(localConfigName, properties);
            } else {
                Log.e("MCLDJ-MauthLoader", "AuthType " + authType + " not supported");
            }
        }

    }

    /**
     * Keeps only direct children whose name ends in ".mauth", compared case-sensitively. A path
     * that is not a directory is skipped, and the list is empty if neither directory holds such
     * files.
     */
    private static List<File> scanPreferenceDirectories() {
        File[] dirFiles = new File[]{
                new File(MclEngineProxy.GetFileLocation("<PRF>")),
                new File(MclEngineProxy.GetFileLocation("<SYS>prf"))
        };
        List<File> resultFileList = new ArrayList<>();

        for (File dirFile : dirFiles) {
            if (dirFile.isDirectory()) {
                for (File file : dirFile.listFiles()) {
                    if (file.getName().endsWith(PRF_FILE_EXTENSION)) {
                        resultFileList.add(file);
                    }
                }
            }
        }

        return resultFileList;
    }
}
