package com.evdazo.android.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Build;
import android.provider.Settings;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclEngineProxyHelper;
import com.evdazo.android.MclAndroidApplication;
import com.evdazo.android.common.util.FileUtils;
import com.evdazo.android.common.util.NamedVariableProvider;
import com.evdazo.android.service.MclTerminalService;
import com.evdazo.intent.Const;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CloudUtilsTest {

    private Application app;
    private File root;
    private File adminScripts;

    @Before
    public void setUp() {
        MclEngineProxy.Reset();
        app = RuntimeEnvironment.getApplication();
        MclAndroidApplication.applicationContext = app;
        FileUtils.clearSavedLocation();
        root = FileUtils.getMCLRootDirectory();
        adminScripts = new File(root, "admin/scripts");
        Const.setAdminScriptDirectory(adminScripts);
    }

    private void startEngine() {
        assertTrue(MclEngineProxyHelper.Initialize(app, new MclTerminalService(app), app.getAssets(),
                root.getAbsolutePath(), FileUtils.getMCLInternalDirectory().getAbsolutePath(), 27045, true,
                NamedVariableProvider.buildMCL_PLATFORM(app), app));
    }

    private static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void theAccountCodeIsTheEnginesOnceItRuns() {
        MclEngineProxy.SetNamedVariable("ADM_ACCOUNT", "ACME");
        assertNull(CloudUtils.getCurrentAccountCode());
        assertFalse(CloudUtils.isPaired());

        startEngine();

        assertEquals("ACME", CloudUtils.getCurrentAccountCode());
        assertTrue(CloudUtils.isPaired());
        MclEngineProxy.SetNamedVariable("ADM_ACCOUNT", "");
        assertFalse(CloudUtils.isPaired());
    }

    @Test
    public void theAdminDomainComesFromLoaderIniElseEnterpriseIniElseTheParameter() throws Exception {
        startEngine();
        assertEquals(CloudUtils.DEFAULT_ENTERPRISE_ADMIN_DOMAIN, CloudUtils.getLsDomain());
        MclEngineProxy.GetParameterService().Set("MobilityPlatform.LsDomain", "ls.test");
        assertEquals("ls.test", CloudUtils.getEnterpriseAdminDomain());

        write(new File(adminScripts, "enterprise.ini"), "[ENTERPRISE]\nEnterpriseAdminDomain=http://enterprise.test\n");
        assertEquals("enterprise.test", CloudUtils.getEnterpriseAdminDomain());

        write(new File(root, "loader.ini"), "[ENTERPRISE]\nEnterpriseAdminDomain=https://loader.test\n");
        assertEquals("loader.test", CloudUtils.getEnterpriseAdminDomain());
    }

    @Test
    public void aLoaderIniWithoutAnAdminDomainGivesTheDefaultOne() throws Exception {
        startEngine();
        MclEngineProxy.GetParameterService().Set("MobilityPlatform.LsDomain", "ls.test");
        write(new File(root, "loader.ini"), "[REGISTRATION]\nStagingKey=K\n");

        assertEquals("ls.test", CloudUtils.getEnterpriseAdminDomain());
    }

    @Test
    public void thePairingDeviceInfoHoldsTheDeviceIdentityAndTheAccount() {
        startEngine();
        NamedVariableProvider.getInstance().performRegistration();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        MclEngineProxy.SetNamedVariable("SYS_ID_DESC", "Forklift 3");
        MclEngineProxy.SetNamedVariable("DATETIME_TIMESTAMP_UTC", "20240102030405");

        Map<String, String> info = CloudUtils.deviceInfo();
        assertFalse(info.containsKey("account"));

        MclEngineProxy.SetNamedVariable("ADM_ACCOUNT", "ACME");
        info = CloudUtils.deviceInfo();
        assertEquals("ACME", info.get("account"));
        assertEquals("a1b2c3", info.get("usn"));
        assertEquals(Build.MODEL, info.get("mdl"));
        assertEquals(Build.MANUFACTURER, info.get("mfg"));
        assertEquals(Build.VERSION.RELEASE, info.get("osver"));
        assertEquals("Android", info.get("ostype"));
        assertEquals("Forklift 3", info.get("desc"));
        assertEquals("20240102030405", info.get("dtm"));
        assertEquals(NamedVariableProvider.buildMCL_PLATFORM(app), info.get("device_type"));
        assertEquals(String.join(",", Build.SUPPORTED_ABIS), info.get("abis"));
        assertEquals(Build.FINGERPRINT, info.get("fingerprint"));
    }

    @Test
    public void clearingTheAccountDeletesItsKeysAndEnterpriseIni() throws Exception {
        startEngine();
        MclEngineProxy.SetNamedVariable("ADM_DOMAIN", "HTTPS://api.test");
        MclEngineProxy.GetKeyChainService().SetKey("HTTP", "api.test:Account", "acme");
        MclEngineProxy.GetKeyChainService().SetKey("HTTP", "api.test", "secret");
        MclEngineProxy.GetKeyChainService().SetKey("HTTP", "other.test", "kept");
        File enterprise = new File(adminScripts, "enterprise.ini");
        write(enterprise, "[ENTERPRISE]\nAccountID=ACME\n");

        CloudUtils.clearAccountData();

        assertNull(MclEngineProxy.GetKeyChainService().GetKey("HTTP", "api.test:Account"));
        assertNull(MclEngineProxy.GetKeyChainService().GetKey("HTTP", "api.test"));
        assertEquals("kept", MclEngineProxy.GetKeyChainService().GetKey("HTTP", "other.test"));
        assertFalse(enterprise.exists());
    }
}
