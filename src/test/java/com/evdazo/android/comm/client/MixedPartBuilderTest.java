package com.evdazo.android.comm.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cz.msebera.android.httpclient.entity.mime.FormBodyPart;
import cz.msebera.android.httpclient.entity.mime.MIME;

import org.junit.Test;

/**
 * How MixedPartBuilder treats header fields that are given no value.
 */
public class MixedPartBuilderTest {

    @Test
    public void placeholderFieldsWithoutValueAreDropped() {
        // Only the content type is set, so disposition and transfer encoding must be absent from
        // the header, not present and empty.
        FormBodyPart part = MixedPartBuilder.create()
                .setField(MIME.CONTENT_TYPE, "text/plain")
                .build();

        assertEquals("text/plain", part.getHeader().getField(MIME.CONTENT_TYPE).getBody());
        assertNull(part.getHeader().getField(MIME.CONTENT_DISPOSITION));
        assertNull(part.getHeader().getField(MIME.CONTENT_TRANSFER_ENC));
    }
}
