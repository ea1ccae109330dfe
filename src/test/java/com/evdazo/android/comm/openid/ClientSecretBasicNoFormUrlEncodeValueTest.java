package com.evdazo.android.comm.openid;

import static org.junit.Assert.assertEquals;

import android.util.Base64;

import net.openid.appauth.ClientSecretBasic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClientSecretBasicNoFormUrlEncodeValueTest {

    @Test
    public void basicHeaderCarriesTheIdAndSecretWithoutFormEncoding() {
        ClientSecretBasicNoFormUrlEncodeValue auth =
                new ClientSecretBasicNoFormUrlEncodeValue(new ClientSecretBasic("a+b:c"));

        String header = auth.getRequestHeaders("my id").get("Authorization");

        // The secret's '+' and ':' and the space in the id must reach the header as they are,
        // without being form-encoded.
        assertEquals("Basic " + Base64.encodeToString("my id:a+b:c".getBytes(), Base64.NO_WRAP), header);
    }
}
