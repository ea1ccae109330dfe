package com.evdazo.android.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.evdazo.MclEngineProxy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MclPropertiesTest {

    private Locale locale;

    @Before
    public void setUp() {
        MclEngineProxy.Reset();
        locale = Locale.getDefault();
    }

    @After
    public void tearDown() {
        Locale.setDefault(locale);
    }

    @Test
    public void sectionsAreFoundUnderATurkishLocale() {
        // Turkish casing maps "I" to dotless "ı", so section and key lookups that fold case by the
        // default locale would miss "ENTERPRISE".
        Locale.setDefault(new Locale("tr", "TR"));
        MclProperties ini = new MclProperties(new ByteArrayInputStream(
                "[ENTERPRISE]\nAccountID=A1\nAPI_Domain=api.test\n".getBytes(StandardCharsets.UTF_8)));

        assertEquals("A1", ini.get("ENTERPRISE", "AccountID"));
        ini.remove("ENTERPRISE", "AccountID");
        assertNull(ini.get("ENTERPRISE", "AccountID"));
        // A mixed-case section name still finds the section. With AccountID removed, API_Domain is
        // its only value left.
        assertEquals("api.test", ini.getSection("Enterprise").values().iterator().next());
    }
}
