package com.evdazo.android.mcllauncher.configure.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConfigurationPayloadTest {

    @Test
    public void aPayloadTextGivesItsNameVersionAndFields() {
        // The first line is "NAME|version". Each field splits at its first '=', so the URL keeps
        // "?a=b". An empty name or a line without '=' is no field. "80x" is not a number, so the
        // default applies.
        ConfigurationPayload payload = new ConfigurationPayload(
                "SETUP|3\r\nACCOUNT=acme\r\nURL=https://mdm.example/?a=b\r\n=nameless\r\nno field\r\nPORT=80x\r\n");

        assertEquals("SETUP", payload.getFunctionName());
        assertEquals(3, payload.getFunctionVersion());
        assertEquals("acme", payload.getStringArg("ACCOUNT", null));
        assertEquals("https://mdm.example/?a=b", payload.getStringArg("URL", null));
        assertFalse(payload.hasConfig(""));
        assertFalse(payload.hasConfig("no field"));
        assertEquals(8080, payload.getIntArg("PORT", 8080));
        // With no '|', the version is -1.
        assertEquals(-1, new ConfigurationPayload("SETUP").getFunctionVersion());
    }

    @Test
    public void escapedFieldsKeepTheirSeparators() {
        // A lone '\r' also ends a line. Within a value, ';' separates parts, and "\;" and "\\"
        // stand for a literal ';' and '\'.
        ConfigurationPayload payload = new ConfigurationPayload("WIFI|1\rW=net\\;1;WPA;se\\\\cret;\r");

        assertEquals("net;1", payload.extractEscapedString("W", 0, null));
        assertEquals("WPA", payload.extractEscapedString("W", 1, null));
        assertEquals("se\\cret", payload.extractEscapedString("W", 2, null));
        assertEquals("none", payload.extractEscapedString("W", 3, "none"));
        // getStringArgAtIndex ignores escapes and cuts at the first ';'.
        assertEquals("net\\", payload.getStringArgAtIndex("W", 0, null));
        assertTrue(payload.hasConfig("W"));
    }
}
