package com.evdazo.android.comm.client;

import cz.msebera.android.httpclient.entity.mime.FormBodyPart;
import cz.msebera.android.httpclient.entity.mime.FormBodyPartBuilder;
import cz.msebera.android.httpclient.entity.mime.Header;
import cz.msebera.android.httpclient.entity.mime.MIME;
import cz.msebera.android.httpclient.entity.mime.MinimalField;
import cz.msebera.android.httpclient.entity.mime.content.ByteArrayBody;
import cz.msebera.android.httpclient.entity.mime.content.ContentBody;

import java.lang.reflect.Field;

/**
 * Builds a multipart part whose headers are not forced to the form-data defaults.
 */
class MixedPartBuilder {

    private final FormBodyPartBuilder formBodyPartBuilder;

    private MixedPartBuilder(FormBodyPartBuilder formBodyPartBuilder) {
        this.formBodyPartBuilder = formBodyPartBuilder;
        // empty placeholder fields: they are dropped again in build() unless given a value via setField()
        formBodyPartBuilder.addField(MIME.CONTENT_DISPOSITION, "");
        formBodyPartBuilder.addField(MIME.CONTENT_TRANSFER_ENC, "");
    }

    public static MixedPartBuilder create(ContentBody contentBody) {
        FormBodyPartBuilder formBodyPartBuilder = FormBodyPartBuilder.create("not blank", contentBody);
        return new MixedPartBuilder(formBodyPartBuilder);
    }

    public static MixedPartBuilder create() {
        ByteArrayBody contentBody = new ByteArrayBody(new byte[]{}, null);
        FormBodyPartBuilder formBodyPartBuilder = FormBodyPartBuilder.create("not blank", contentBody);
        // empty placeholder for the content type as well
        formBodyPartBuilder.addField(MIME.CONTENT_TYPE, "");
        return new MixedPartBuilder(formBodyPartBuilder);
    }

    public MixedPartBuilder setField(String name, String value) {
        formBodyPartBuilder.setField(name, value);
        return this;
    }

    public FormBodyPart build() {
        FormBodyPart formBodyPart = formBodyPartBuilder.build();
        // but now we can have some fields of value "" in header
        // we need to clean FormBodyPart header of fields with value ""
        try {
            // FormBodyPart cannot remove header fields, so its private "header" is swapped through
            // reflection. If that fails, the part keeps the empty placeholders.
            Field headerField = formBodyPart.getClass().getDeclaredField("header");
            headerField.setAccessible(true);
            try {
                Header oldHeader = (Header) headerField.get(formBodyPart);
                Header newHeader = new Header();
                for (MinimalField field : oldHeader) {
                    if (!field.getBody().isEmpty()) {
                        newHeader.addField(field);
                    }
                }
                headerField.set(formBodyPart, newHeader);
            } catch (IllegalAccessException | IllegalArgumentException e) {
                // header is left unchanged
            }
        } catch (NoSuchFieldException ex) {
            // header is left unchanged
        }
        return formBodyPart;
    }
}
