package com.evdazo.android.comm.util;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.message.BasicHeaderValueParser;
import cz.msebera.android.httpclient.message.ParserCursor;
import cz.msebera.android.httpclient.util.CharArrayBuffer;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP helpers: URL encoding and header values with parameters.
 */
public class MiscHttpUtils {

    /**
     * RFC 3986 unreserved and reserved characters pass unchanged, so '?', '&' and '#' keep their
     * meaning. '%' is handled separately.
     */
    private static final String URI_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/?#[]@!$&'()*+,;=";

    /**
     * Percent-encodes, as UTF-8, every character that a URI cannot hold (a space, '|', a non-ASCII
     * letter...), keeping the ones it can and the escapes already made.
     */
    public static URI encodeUrl(String url) {
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < url.length(); i++) {
            final char c = url.charAt(i);
            // A '%' followed by two hex digits is kept as an escape, while a lone one is encoded:
            // "a%20b" stays, "100%" becomes "100%25".
            if (URI_CHARACTERS.indexOf(c) >= 0 || (c == '%' && isHexEscape(url, i))) {
                sb.append(c);
            } else {
                // A surrogate pair is encoded as one code point. For example, U+1F600 gives
                // %F0%9F%98%80, 'é' gives %C3%A9 and a space gives %20.
                final int end = Character.isHighSurrogate(c) && i + 1 < url.length() ? i + 2 : i + 1;
                for (byte b : url.substring(i, end).getBytes(StandardCharsets.UTF_8)) {
                    sb.append('%').append(String.format("%02X", b & 0xFF));
                }
                // Points at the last char consumed; the loop's i++ moves past it.
                i = end - 1;
            }
        }
        // Throws IllegalArgumentException if the result is still no valid URI.
        return URI.create(sb.toString());
    }

    private static boolean isHexEscape(String s, int i) {
        return i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0;
    }

    /**
     * A header value "value; name=param; ...": the value before the first ';' and its parameters,
     * by lower-case name.
     */
    public static class HeaderContent {
        private final String fullValue;
        private final String value;
        private final Map<String, String> subElements = new LinkedHashMap<>();

        public HeaderContent(String fullValue) {
            this.fullValue = fullValue;
            final int semicolon = fullValue.indexOf(';');
            value = (semicolon < 0 ? fullValue : fullValue.substring(0, semicolon)).trim();
            if (semicolon >= 0) {
                final CharArrayBuffer buffer = new CharArrayBuffer(fullValue.length());
                buffer.append(fullValue);
                final ParserCursor cursor = new ParserCursor(semicolon + 1, fullValue.length());
                for (NameValuePair pair : BasicHeaderValueParser.INSTANCE.parseParameters(buffer, cursor)) {
                    // Names are lower-cased and the parser unquotes values. A repeated name keeps
                    // its last value: "multipart/mixed; Boundary=\"xyz\"" gives value
                    // multipart/mixed and boundary xyz.
                    subElements.put(pair.getName().toLowerCase(Locale.ENGLISH), pair.getValue());
                }
            }
        }

        public String getValue() {
            return value;
        }

        public String getFullValue() {
            return fullValue;
        }

        /**
         * Keys and values are Strings.
         */
        public Map getSubElements() {
            return subElements;
        }
    }
}
