package com.evdazo.android.comm.util.gzip;

import cz.msebera.android.httpclient.HttpEntity;

/**
 * A request body sent gzip-compressed, with Content-Encoding gzip (the HTTP library's entity).
 */
public class GzipCompressingEntity extends cz.msebera.android.httpclient.client.entity.GzipCompressingEntity {

    public GzipCompressingEntity(HttpEntity entity) {
        // The body is compressed while it is written, so its length is unknown (-1) and it is sent
        // chunked.
        super(entity);
    }
}
