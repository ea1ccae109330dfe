package com.evdazo.android.cloud;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.evdazo.MclEngineProxy;
import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.common.util.FileUtils;
import com.evdazo.android.common.util.MclProperties;
import com.evdazo.android.common.util.NamedVariableProvider;
import com.evdazo.intent.Const;
import com.evdazo.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class CloudUtils
{
    public static boolean isPaired()
    {
        if (MclAndroidApplication.isTargetMP13())
        {
            // Paired when enterprise.ini holds both an account and an API domain
            File f = new File(Const.getAdminScriptDirectory(), "enterprise.ini");
            if (!f.exists())
            {
                return false;
            }
            MclProperties ini;
            try
            {
                // A file that vanishes between exists() and opening counts as not paired.
                ini = new MclProperties(new FileInputStream(f));
            } catch (FileNotFoundException e)
            {
                return false;
            }
            return ini.get("ENTERPRISE", "AccountID") != null &&
                    ini.get("ENTERPRISE", "API_Domain") != null;
        }
        else if (MclEngineProxy.isInitialized())
        {
            // Off that target, pairing is read from the engine only after it is initialized; a
            // null or empty ADM_ACCOUNT counts as unpaired.
            String account = MclEngineProxy.GetNamedVariable("ADM_ACCOUNT");
            return account != null && !account.equals("");
        }
        else
        {
            return false;
        }
    }

    public static boolean isPairedMP4()
    {
        String account = MclEngineProxy.GetNamedVariable("ADM_ACCOUNT");
        return account != null && !account.isEmpty();
    }

    public static boolean isCloudEnabled()
    {
        return Const.isAgentContext();
    }

    public static boolean isPairingEnabled()
    {
        if (MclAndroidApplication.isTargetMP13())
        {
            // Mode "2" disables pairing. A missing Mode value leaves pairing enabled, because
            // "2".equals(null) is false.
            return !"2".equals(getEnterpriseIni().get("ENTERPRISE", "Mode"));
        }
        else
        {
            // The engine parameter defaults to true, so pairing is allowed unless
            // DESKTOP.PairingAllowed is set false.
            return MclEngineProxy.GetParameterService().GetAsBool("DESKTOP.PairingAllowed", true);
        }
    }

    public static String getCurrentAccountCode()
    {
        if (MclAndroidApplication.isTargetMP13())
        {
            return getCurrentAccountCode13();
        }
        else
        {
            if (MclEngineProxy.isInitialized())
            {
                return MclEngineProxy.GetNamedVariable("ADM_ACCOUNT");
            }
        }
        // Also returned when the engine is not yet initialized, so callers must handle null.
        return null;
    }

    public static void clearAccountData()
    {
        if (MclAndroidApplication.isTargetMP13())
        {
            clearAccountData13();
        }
        else
        {
            String url = MclEngineProxy.GetNamedVariable("ADM_DOMAIN");
            if (url != null)
            {
                if (url.toLowerCase().startsWith("http://"))
                {
                    url = url.substring(7);
                }
                if (url.toLowerCase().startsWith("https://"))
                {
                    url = url.substring(8);
                }
                MclEngineProxy.GetKeyChainService().DeleteKey("HTTP", url + ":Account");
                MclEngineProxy.GetKeyChainService().DeleteKey("HTTP", url);
            }
            // Unlike clearAccountData13, which rewrites enterprise.ini without its account keys,
            // this path deletes the whole file.
            File f = new File(Const.getAdminScriptDirectory(), "enterprise.ini");
            if (f.exists())
            {
                f.delete();
            }
        }
    }

    /**
     * Fallback hosts used when the MobilityPlatform parameters and ini files give no domain;
     * getLsDomain and getEnterpriseAdminDomain both end here.
     */
    public static String DEFAULT_ENTERPRISE_ADMIN_DOMAIN = "api-ls.cloud.example";
    public static String DEFAULT_ACCOUNT_DOMAIN = "api.cloud.example";

    public static String getLsDomain()
    {
        return MclEngineProxy.GetParameterService().Get("MobilityPlatform.LsDomain", DEFAULT_ENTERPRISE_ADMIN_DOMAIN);
    }

    /**
     * The alternate HTTPS ports of the cloud hosts, tried when the default port cannot be reached:
     * the comma-separated parameter MobilityPlatform.SecurePorts, none when it is not set.
     */
    public static int[] getSecurePortList()
    {
        // An unset parameter gives "", which splits to one empty entry, fails to parse and yields
        // an empty array.
        String[] values = MclEngineProxy.GetParameterService().Get("MobilityPlatform.SecurePorts", "").split(",");
        int[] ports = new int[values.length];
        int count = 0;
        for (String value : values)
        {
            try
            {
                ports[count] = Integer.parseInt(value.trim());
                count++;
            } catch (NumberFormatException e)
            {
                // an empty or wrong entry is skipped
            }
        }
        // Trims the unused slots: "443, x,8443" fills two of three slots and returns {443, 8443}.
        return java.util.Arrays.copyOf(ports, count);
    }


    public static String getCurrentAccountCode13()
    {
        return getEnterpriseIni().get("ENTERPRISE", "AccountID");
    }

    public static void clearAccountData13()
    {
        MclProperties ini = getEnterpriseIni();
        // The account id is removed first, and the domain is read before its own removal because
        // it names the keychain entries to delete.
        ini.remove("ENTERPRISE", "AccountID");
        String url = ini.get("ENTERPRISE", "API_Domain");
        if (url != null)
        {
            if (url.toLowerCase().startsWith("http://"))
            {
                url = url.substring(7);
            }
            if (url.toLowerCase().startsWith("https://"))
            {
                url = url.substring(8);
            }
            MclEngineProxy.GetKeyChainService().DeleteKey("HTTP", url + ":Account");
            MclEngineProxy.GetKeyChainService().DeleteKey("HTTP", url);
        }
        ini.remove("ENTERPRISE", "API_Domain");
        // Also blanks the engine variable SYS_MCL_ACCOUNT_ID alongside the ini keys.
        MclEngineProxy.SetNamedVariable("SYS_MCL_ACCOUNT_ID", "");

        try
        {
            // Overwrites the file (append false) in UTF-8 with what remains. A write failure is
            // only logged, leaving the keychain entries deleted but the ini unchanged.
            org.apache.commons.io.FileUtils.write(new File(Const.getAdminScriptDirectory(), "enterprise.ini"), ini.serialize(), "UTF-8", false);
        } catch (IOException e)
        {
            Log.e("MclDroidJava", "Fail to clear account data", e);
        }
    }


    private static MclProperties getEnterpriseIni()
    {
        // A missing or unopenable file gives an empty set rather than null, so callers can call
        // get directly.
        File f = new File(Const.getAdminScriptDirectory(), "enterprise.ini");
        if (!f.exists())
            return new MclProperties();
        try
        {
            return new MclProperties(new FileInputStream(f));
        } catch (FileNotFoundException e)
        {
            return new MclProperties();
        }
    }

    public static String getEnterpriseAdminDomain()
    {
        String accountDomain;
        try
        {
            // Lookup order is loader.ini in the MCL root directory, then enterprise.ini only when
            // loader.ini cannot be opened, then the LsDomain parameter. A loader.ini without the
            // key skips enterprise.ini and falls to the default below.
            MclProperties loader = new MclProperties(new FileInputStream(new File(FileUtils.getMCLRootDirectory(), "loader.ini")));
            accountDomain = loader.get("ENTERPRISE", "EnterpriseAdminDomain");
        } catch (FileNotFoundException e)
        {
            Log.d("MclDroidJava", "loader.ini not found.");
            MclProperties enterprise;
            try
            {
                enterprise = new MclProperties(new FileInputStream(new File(Const.getAdminScriptDirectory(), "enterprise.ini")));
            } catch (FileNotFoundException e1)
            {
                Log.d("MclDroidJava", "enterprise.ini not found.");
                enterprise = null;
            }
            if (enterprise == null)
            {
                Log.d("MclDroidJava", "Using default License Server address");
                accountDomain = com.evdazo.android.cloud.CloudUtils.getLsDomain();
            }
            else
            {
                accountDomain = enterprise.get("ENTERPRISE", "EnterpriseAdminDomain");
            }
        }

        if (accountDomain == null)
        {
            // An ini without EnterpriseAdminDomain gives the default address too
            accountDomain = getLsDomain();
        }
        if (accountDomain.toLowerCase(Locale.ENGLISH).startsWith("https://"))
        {
            accountDomain = accountDomain.substring(8);
        }
        else if (accountDomain.toLowerCase(Locale.ENGLISH).startsWith("http://"))
        {
            accountDomain = accountDomain.substring(7);
        }
        return accountDomain;
    }

    public static Map<String, String> deviceInfo()
    {
        Map<String, String> info = new HashMap<String, String>();
        // The account is only included when non-empty. getCurrentAccountCode is then called again
        // for the value, which on the MP13 target reads enterprise.ini a second time.
        if (!StringUtil.isEmpty(CloudUtils.getCurrentAccountCode()))
        {
            info.put("account", CloudUtils.getCurrentAccountCode());
        }
        // Values come from several providers and may be null, which HashMap stores as is.
        info.put("usn", NamedVariableProvider.getInstance().getDeviceUsn());
        info.put("esn", NamedVariableProvider.getInstance().getSysEsn());
        info.put("mdl", NamedVariableProvider.getSYS_DEVICE_MODEL());
        info.put("mfg", NamedVariableProvider.getSYS_MANUFACTURER());
        info.put("oem", NamedVariableProvider.getInstance().getSYS_OEM_PLATFORM());
        info.put("osver", MclEngineProxy.GetNamedVariable("SYS_OS_VER"));
        info.put("ostype", NamedVariableProvider.getInstance().SYS_OS_TYPE);
        info.put("name", NamedVariableProvider.getSYS_ID_NAME());
        info.put("desc", MclEngineProxy.GetNamedVariable("SYS_ID_DESC"));
        info.put("dtm", MclEngineProxy.GetNamedVariable("DATETIME_TIMESTAMP_UTC"));
        info.put("device_type", NamedVariableProvider.getInstance().MCL_PLATFORM);
        // Supported ABIs are flattened into one comma-separated string, e.g.
        // "arm64-v8a,armeabi-v7a".
        info.put("abis", TextUtils.join(",", Build.SUPPORTED_ABIS));
        info.put("brand", NamedVariableProvider.getInstance().getProductBrand());
        info.put("fingerprint", Build.FINGERPRINT);

        return info;
    }
}
