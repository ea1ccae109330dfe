package com.evdazo.android.comm.util.multipart;

import com.evdazo.android.comm.util.MiscHttpUtils;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;

import org.apache.commons.fileupload.MultipartStream;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Walks the parts of a multipart response (multipart/mixed from the MCL server): next() moves to
 * the following part, whose headers and body can then be read.
 */
public class MultipartParser {

    private final HttpResponse response;
    private final byte[] boundary;
    private MultipartStream stream;
    private boolean started;
    private boolean bodyRead;
    private final Map<String, String> partHeaders = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public MultipartParser(HttpResponse response) {
        this.response = response;
        final Header contentType = response.getFirstHeader("Content-Type");
        String boundaryValue = null;
        // No Content-Type or no body leaves the boundary null, so isMultiPart is false.
        if (contentType != null && response.getEntity() != null) {
            final MiscHttpUtils.HeaderContent content = new MiscHttpUtils.HeaderContent(contentType.getValue());
            if (content.getValue().toLowerCase(Locale.ENGLISH).startsWith("multipart/")) {
                boundaryValue = (String) content.getSubElements().get("boundary");
            }
        }
        // An empty boundary also counts as not multipart. ISO-8859-1 keeps one byte per char.
        boundary = boundaryValue == null || boundaryValue.isEmpty() ? null : boundaryValue.getBytes(StandardCharsets.ISO_8859_1);
    }

    public boolean isMultiPart() {
        return boundary != null;
    }

    /**
     * Moves to the next part, skipping what is left of the current one.
     *
     * @return false when there is no further part.
     */
    public boolean next() {
        try {
            boolean hasPart;
            if (!started) {
                started = true;
                // Opened on the first next() rather than in the constructor, with a 4096-byte
                // buffer. The boundary must not be null, so call next() only when isMultiPart is
                // true.
                stream = new MultipartStream(response.getEntity().getContent(), boundary, 4096, null);
                stream.setHeaderEncoding("UTF-8");
                // Reads past the preamble; false when no boundary follows.
                hasPart = stream.skipPreamble();
            } else {
                // The stream only moves forward, so an unread body is skipped before the next
                // boundary.
                if (!bodyRead) {
                    stream.discardBodyData();
                }
                hasPart = stream.readBoundary();
            }
            // Cleared even at the end, so getPartHeaderContent then answers null.
            partHeaders.clear();
            if (hasPart) {
                // Lines with no colon, or with one at the start, are dropped. A repeated name
                // keeps its last value, and names match in any case.
                for (String line : stream.readHeaders().split("\r\n")) {
                    final int colon = line.indexOf(':');
                    if (colon > 0) {
                        partHeaders.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                    }
                }
                bodyRead = false;
            }
            return hasPart;
        } catch (IOException e) {
            throw new UncheckedIOException("Malformed multipart response", e);
        }
    }

    /**
     * @return the header of the current part, or null when it has none of that name.
     */
    public MiscHttpUtils.HeaderContent getPartHeaderContent(String name) {
        final String value = partHeaders.get(name);
        return value == null ? null : new MiscHttpUtils.HeaderContent(value);
    }

    /**
     * Copies the body of the current part.
     */
    public void readBodyData(OutputStream out) throws IOException {
        // Set before reading, so next() never tries to discard a body that was already read or
        // failed. Each body can be read once.
        bodyRead = true;
        stream.readBodyData(out);
    }
}
