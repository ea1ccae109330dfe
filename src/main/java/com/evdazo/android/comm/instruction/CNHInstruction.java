/*
 * Reads the settings for one HTTP call from the script's function parameters when the object is
 * built, then `execute` sends the call and stores the result. Parameter slots are: 2 method, 3
 * media type, 4 header text, 5 input kind, 6 input, 7 status variable, 8 header variable, 9 output
 * kind and 10 output target. `buildRequest` picks the request class, `fillBody` attaches the body
 * and `headersFromString` parses the header text. `execute` calls `startComm` before sending and
 * always calls `endComm` and `resetContext` afterwards. `handleResponse` copies the status,
 * headers and body into script variables or a file.
 */
package com.evdazo.android.comm.instruction;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.evdazo.MclEngineProxyHelper;
import com.evdazo.MclEnvironment;
import com.evdazo.MclRawData;
import com.evdazo.MclRawDataMutable;
import com.evdazo.MclVariable;
import com.evdazo.android.comm.client.CommClientHttp;
import com.evdazo.android.comm.util.MiscHttpUtils;
import com.evdazo.android.comm.util.gzip.GzipCompressingEntity;
import com.evdazo.android.common.util.MclContext;
import com.evdazo.android.common.util.SmartCollection;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntityEnclosingRequest;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.StatusLine;
import cz.msebera.android.httpclient.client.methods.HttpDelete;
import cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpHead;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpPut;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.client.methods.HttpTrace;
import cz.msebera.android.httpclient.entity.BasicHttpEntity;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.FileEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Each object holds one parsed call, so `execute` reads only fields set in the constructor plus
 * the inherited `url` and `protocol`.
 */
public class CNHInstruction extends AbstractNetCommInstruction {

    // INPUT VARIABLES
    private String method;
    /**
     * Sent as Content-Type when there is a body, or as the default Accept value when there is
     * none.
     */
    private String mediaType;
    /**
     * Raw header text in "Name: value" lines separated by carriage returns, parsed later by
     * `headersFromString`.
     */
    private String headers;
    /**
     * Stays 0 when slot 6 holds raw data or slot 5 is empty; otherwise it is the upper-cased code
     * from slot 5.
     */
    private char inputType;
    /**
     * When set, raw bytes take precedence over `inputType` and `input` in `fillBody`.
     */
    private MclRawData inputRaw;
    /**
     * Holds the text body for kind 'S' or the file path for kind 'F'.
     */
    private String input;


    // OUTPUT VARIABLES
    private char outputType;
    /**
     * Set only for output kind 'V'; it receives text or raw bytes depending on the response
     * Content-Type.
     */
    private MclVariable outputVariable;
    /**
     * File path for output kind 'F'; it stays null for other kinds.
     */
    private String output;
    /**
     * Receives the status line and every header as CRLF-terminated text, or stays null if slot 8
     * is empty.
     */
    private MclVariable responseHeaders;
    /**
     * Receives the numeric status code when slot 7 is given.
     */
    private MclVariable responseCode;

    public CNHInstruction(SmartCollection smartCollection, Context context) {
        super(smartCollection, context);

        this.method = smartCollection.safeGetString(2, 0, "GET");

        // The check is against the exact string "GET", so the alias "0" gets "text/plain" here
        // even though `buildRequest` treats it as GET.
        this.mediaType = smartCollection.getMclFunctionParams().GetParamAsIMclString(3, "GET".equals(method) ? "*/*" : "text/plain");
        this.headers = smartCollection.getMclFunctionParams().GetParamAsIMclString(4, "");
        this.inputRaw = smartCollection.getMclFunctionParams().GetParamAsIMclRawData(6);
        // Raw data in slot 6 wins, so slot 5 is only read when slot 6 does not hold raw data.
        if(this.inputRaw == null && !smartCollection.getMclFunctionParams().IsEmpty(5)) {
            // Upper-casing makes 's' and 'f' work too; the '?' fallback matches neither branch, so
            // no body is sent.
            this.inputType = Character.toUpperCase(smartCollection.getMclFunctionParams().GetParamAsByte(5, '?'));

            if (this.inputType == 'S') {
                this.input = smartCollection.getMclFunctionParams().GetParamAsIMclString(6, "");
            } else if (this.inputType == 'F') {
                // The file is checked here rather than at send time, so a bad input path fails
                // while the instruction is being built.
                this.input = smartCollection.getMclFunctionParams().GetParamAsFilename(6, true, "");
                if (this.input.isEmpty()) {
                    throw new RuntimeException("input file is not a valid path");
                }
                File inputFile = new File(this.input);
                if (!inputFile.exists() || !inputFile.canRead()) {
                    throw new RuntimeException("input file don't exists or cannot be read");
                }
            }
        }

        this.responseCode = smartCollection.getMclFunctionParams().GetParamAsIMclVariable(7);
        this.responseHeaders = smartCollection.getMclFunctionParams().GetParamAsIMclVariable(8);
        if (!smartCollection.getMclFunctionParams().IsEmpty(9)) {
            // 'V' writes to a variable and 'F' to a file; any other code leaves the body to be
            // read and discarded.
            this.outputType = Character.toUpperCase(smartCollection.getMclFunctionParams().GetParamAsByte(9, '?'));
            if (this.outputType == 'V') {
                this.outputVariable = smartCollection.getMclFunctionParams().GetParamAsIMclVariable(10);
            } else if (this.outputType == 'F') {
                // Unlike the input file, the output file is not required to exist yet;
                // `handleResponse` creates it.
                this.output = smartCollection.getMclFunctionParams().GetParamAsFilename(10, true, "");
                if (this.output.isEmpty()) {
                    throw new RuntimeException("output file is not a valid path");
                }
            }
        }

    }


    @Override
    public void execute(Context ctx, MclEnvironment env) {
        Log.i("MclDroidJava CNH", "original url:" + this.url);

        // `URI.create` rejects strings with illegal characters, so that case falls back to
        // `MiscHttpUtils.encodeUrl` on the same text.
        URI uri = null;
        try {
            uri = URI.create(this.url);
        } catch (IllegalArgumentException e) {
            uri = MiscHttpUtils.encodeUrl(this.url);
        }

        logMe();

        CommClientHttp client = null;
        HttpResponse response = null;
        HttpRequestBase request = null;
        // This check comes before any network state is touched, so `endComm` is never reached with
        // a null environment.
        if (env == null) {
            throw new NullPointerException("MclEnvironment cannot be null");
        }
        client = new CommClientHttp(null, MclContext.getContext());
        // CONNECT would otherwise reach the generic branch of `buildRequest`, so it is rejected
        // here first.
        if (this.method.equals("CONNECT")) {
            throw new UnsupportedOperationException();
        }

        request = buildRequest(this.method, uri, this.headers, this.mediaType, this.inputRaw, this.inputType, this.input, this.outputType);

        try {
            // `startComm` runs inside the try block, so the finally block's `endComm` pairs with
            // it even when sending fails.
            this.startComm(client, env);

            // Read by name, not by slot, with -1 as the default when the parameter is absent.
            final long max_redirect = this.smartCollection.getMclFunctionParams().GetParamAsLong("max_redirect", -1);

            response = client.runCNHRequest(env, request, max_redirect, "CNH", new int[] {1, 2, 3, 4, 5});

            // Nothing is stored for a null or aborted response, so the output variables keep their
            // previous values.
            if (response != null && !request.isAborted()) {
                PowerManager pm = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running while the body streams to a variable
                // or file; the finally block releases it even if writing fails.
                PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CommPlugin:WakeLock");
                wl.acquire();
                try {
                    handleResponse(response);
                } finally {
                    wl.release();
                }
            }
        } catch (IOException e) {
            Log.e("MclDroidJava CNH", "Error while processing response from " + this.url + " " + captureRootCause(e), e);
            // Any failure resets the shared client before rethrowing; I/O errors are wrapped with
            // the full cause chain in the message.
            CommClientHttp.resetClient();
            throw new RuntimeException("Failed to process input/output file. " + captureRootCause(e), e);
        } catch (RuntimeException re) {
            Log.e("MclDroidJava CNH", "Error with " + this.url + ". " + captureRootCause(re), re);
            CommClientHttp.resetClient();
            throw re;
        } finally {
            this.endComm(env);
            client.resetContext();
            // Consuming the leftover entity lets the connection be released even when handling
            // stopped partway through.
            if(response != null && response.getEntity() != null) {
                try {
                    response.getEntity().consumeContent();
                } catch (IOException e) {
                    Log.e("MclDroidJava CNH", "Error while release connection", e);
                }
            }
        }
    }

    /**
     * Builds one string from the whole cause chain; for a RuntimeException("a") wrapping an
     * IOException("b") it returns " caused by (class java.lang.RuntimeException)a caused by (class
     * java.io.IOException)b".
     */
    private String captureRootCause(Throwable e) {
        String ret = " caused by (" + e.getClass() + ")" + e.getMessage();
        while (e.getCause() != null) {
            e = e.getCause();
            ret += " caused by (" + e.getClass() + ")" + e.getMessage();
        }
        return ret;
    }


    /**
     * Status and headers are stored before the body, so they are set even if reading the body
     * throws.
     */
    private void handleResponse(HttpResponse response) throws IOException {
        String str = null;
        if (this.responseCode != null) {
            Log.i("MclDroidJava CNH", "response code:" + response.getStatusLine().getStatusCode());
            this.responseCode.Set(response.getStatusLine().getStatusCode());
        }

        if (this.responseHeaders != null) {
            String strHeaders = headersToString(response.getStatusLine(), response.getAllHeaders());
            this.responseHeaders.Set(strHeaders);
        }
        if (response.getEntity() != null) {
            boolean processed = false;

            // The body is fully buffered in memory before being converted.
            if (this.outputType == 'V' && this.outputVariable != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                response.getEntity().writeTo(bos);
                Header typeHeader = response.getFirstHeader("Content-Type");
                // Only an exact Content-Type of "application/octet-stream" (any case) gives raw
                // bytes, so a value with parameters after it is decoded as text.
                if (typeHeader != null && typeHeader.getValue().equalsIgnoreCase("application/octet-stream")) {
                    MclRawDataMutable rawData = MclRawDataMutable.Create();
                    rawData.Append(bos.toByteArray());
                    this.outputVariable.Set(rawData);
                    Log.i("MclDroidJava CNH", "response body: binary<" + bos.size() + " bytes>");
                } else {
                    String encoding = "UTF-8";
                    // The charset is taken from the Content-Type parameter and falls back to
                    // UTF-8.
                    Object enc = typeHeader == null ? null : new MiscHttpUtils.HeaderContent(typeHeader.getValue()).getSubElements().get("charset");
                    // For "text/html; charset=ISO-8859-1" the body is decoded as ISO-8859-1; an
                    // empty charset value keeps UTF-8.
                    if (enc != null && enc.toString().length() > 0) {
                        encoding = enc.toString();
                    }
                    str = bos.toString(encoding);
                    this.outputVariable.Set(str);
                    Log.i("MclDroidJava CNH", "response body:" + str);
                }
                processed = true;
            } else if (this.outputType == 'F' && this.output.length() > 0) {
                File f = MclEngineProxyHelper.File(this.output);
                // Missing parent directories are created before the file itself, and an existing
                // file is overwritten by the stream below.
                if (!f.exists()) {
                    f.getParentFile().mkdirs();
                    boolean created = f.createNewFile();
                    if(!created) {
                        throw new RuntimeException("Cannot create file "+f.getAbsolutePath()+" to store response from "+this.url);
                    }
                }
                try(final FileOutputStream fos = MclEngineProxyHelper.FileOutputStream(f)) {
                    response.getEntity().writeTo(fos);
                }
                processed = true;
                Log.i("MclDroidJava CNH", "response body written to file " + f.getAbsolutePath());
            }
            // With no usable output target the body is still read fully and thrown away.
            if (!processed) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                response.getEntity().writeTo(bos);
            }
        }
    }

    /**
     * Builds a request without sending it; user headers are applied after the defaults, so they
     * can override Content-Type set from `mediaType`.
     */
    public static HttpRequestBase buildRequest(
            String method,
            URI uri,
            String headers,
            String mediaType,
            MclRawData inputRaw,
            char inputType,
            String input,
            char outputType
    ) {
        HttpRequestBase result = null;
        boolean isMultipartData = false;

        // Any header named Content-Type, in any letter case, that contains "multipart" marks the
        // body as multipart; otherwise `mediaType` is checked the same way.
        Map<String, String> headersMap = headersFromString(headers);
        if (headersMap != null && headersMap.size() > 0) {
            Set<String> keys = headersMap.keySet();
            for (String key : keys) {
                if (key.equalsIgnoreCase("Content-Type")) {
                    isMultipartData = (headersMap.get(key) != null && headersMap.get(key).toLowerCase().indexOf("multipart") > -1);
                }
            }
        }
        if (!isMultipartData && mediaType != null && mediaType.length() > 0) {
            isMultipartData = (mediaType.toLowerCase().indexOf("multipart") > -1);
        }

        // "0" is accepted as another name for GET.
        if (method.equals("GET")
                || method.equals("0")) {
            // A GET that carries input uses `HttpGetWithBody` so an entity can be attached; plain
            // GETs use the library class.
            if(inputRaw != null || 'S' == inputType || 'F' == inputType) {
                result = new HttpGetWithBody(uri);
                fillBody((HttpEntityEnclosingRequestBase) result, inputRaw, inputType, input, isMultipartData);
            } else {
                result = new HttpGet(uri);
            }
        } else if (method.equals("POST")) {
            result = new HttpPost(uri);
            fillBody((HttpEntityEnclosingRequestBase) result, inputRaw, inputType, input, isMultipartData);
        } else if (method.equals("HEAD")) {
            result = new HttpHead(uri);
        } else if (method.equals("PUT")) {
            result = new HttpPut(uri);
            fillBody((HttpEntityEnclosingRequestBase) result, inputRaw, inputType, input, isMultipartData);
        } else if (method.equals("DELETE")) {
            result = new HttpDelete(uri);
        } else if (method.equals("TRACE")) {
            result = new HttpTrace(uri);
        } else {
            // Any other method name becomes an entity-enclosing request whose request line carries
            // that name unchanged, with any body attached.
            result = new HttpEntityEnclosingRequestBase() {
                @Override
                public String getMethod() {
                    return method;
                }
            };
            result.setURI(uri);
            fillBody((HttpEntityEnclosingRequestBase) result, inputRaw, inputType, input, isMultipartData);
        }
        // Content-Type is set whenever input exists, even for HEAD or DELETE, where no body was
        // attached.
        if (inputRaw != null || input != null) {
            result.setHeader("Content-Type", mediaType);
        }

        if (headersMap != null && headersMap.size() > 0) {
            Set<String> keys = headersMap.keySet();
            for (String key : keys) {
                result.setHeader(key, headersMap.get(key));
            }
        }
        if (!result.containsHeader("Accept") && outputType != 0) {
            // default Accept header
            if (inputRaw != null || input != null) {
                result.setHeader("Accept", "*/*");
            } else {
                result.setHeader("Accept", mediaType);
            }
        }

        boolean containsGzip = false;
        // Only a user-supplied Content-Encoding of gzip gets here; the body is then wrapped so it
        // is compressed as it is written.
        Header[] headers2 = result.getHeaders("Content-Encoding");
        if (headers2 != null && headers2.length > 0) {
            for (Header h : headers2) {
                if (h.getValue().equalsIgnoreCase("gzip")) {
                    containsGzip = true;
                }
            }

            if (containsGzip && (result instanceof HttpEntityEnclosingRequest)) {
                HttpEntityEnclosingRequest requestGz = (HttpEntityEnclosingRequest) result;
                if (requestGz.getEntity() != null) {
                    requestGz.setEntity(new GzipCompressingEntity(requestGz.getEntity()));
                }
            }
        }

        return result;
    }


    /**
     * Raw bytes and files are sent as application/octet-stream, while text is encoded as UTF-8.
     */
    private static void fillBody(HttpEntityEnclosingRequestBase request, MclRawData inputRaw, char inputType, String inputValue, boolean isMultipart) {
        if (inputRaw != null) {
            byte[] bbuf = inputRaw.Get();
            ContentType ct = ContentType.APPLICATION_OCTET_STREAM;
            request.setEntity(new ByteArrayEntity(bbuf, ct));
        } else if (inputType == 'S') {
            try {
                // The multipart entity gets no content type of its own, so the boundary comes only
                // from the request's Content-Type header.
                if (isMultipart) {
                    BasicHttpEntity multipart = new BasicHttpEntity();
                    byte[] bytes = inputValue.getBytes("UTF-8");
                    multipart.setContentLength(bytes.length);
                    multipart.setContent(new ByteArrayInputStream(bytes));
                    request.setEntity(multipart);
                } else {
                    StringEntity sent = new StringEntity(inputValue, "UTF-8");
                    request.setEntity(sent);
                }
            } catch (UnsupportedEncodingException e) {
                throw new RuntimeException("Encoding", e);
            }
        } else if (inputType == 'F') {
            File f = new File(inputValue);    // inputValue holds the full file path in this case
            // A missing file is only logged, so the request goes out with no body.
            if (f.exists()) {
                FileEntity fe = new FileEntity(f, ContentType.APPLICATION_OCTET_STREAM);
                request.setEntity(fe);
            } else {
                Log.e("MclDroidJava CNH", "File " + f.getAbsolutePath() + " not found.");
            }
        }
    }

    /**
     * A GET request that can carry an entity; the library's plain GET class cannot.
     */
    private static class HttpGetWithBody extends HttpEntityEnclosingRequestBase {
        /**
         * The HTTP method name given in the request line.
         */
        public final static String METHOD_NAME = "GET";

        public HttpGetWithBody() {
            super();
        }

        public HttpGetWithBody(final URI uri) {
            super();
            setURI(uri);
        }

        /**
         * @throws IllegalArgumentException if the uri is invalid.
         */
        public HttpGetWithBody(final String uri) {
            super();
            setURI(URI.create(uri));
        }

        @Override
        public String getMethod() {
            return METHOD_NAME;
        }
    }

    private void logMe(){
        Log.i("MclDroidJava CNH", "Protocol:" + this.protocol);
        Log.i("MclDroidJava CNH", "url:" + this.url);
    }

    /**
     * For example, a 200 response with a single header gives "HTTP/1.1 200 OK\r\nContent-Type:
     * text/plain\r\n".
     */
    private String headersToString(StatusLine line, Header[] headers) {
        StringBuilder strb = new StringBuilder();
        if (line != null) {
            strb.append(line.toString()).append("\r\n");
        }
        for (Header header : headers) {
            strb.append(header.getName()).append(": ").append(header.getValue()).append("\r\n");
        }
        return strb.toString();
    }

    /**
     * Returns null for null or blank text, and later lines override earlier lines with the same
     * name.
     */
    public static Map<String, String> headersFromString(String headers_text) {
        if (headers_text == null || headers_text.trim().length() == 0) {
            return null;
        }

        Map<String, String> result = new HashMap<String, String>();

        // Splitting on '\r' alone leaves the '\n' of a CRLF at the front of the next name, and
        // `removeQuotes` trims it off.
        String[] lines = headers_text.split("\\r");
        if (lines != null && lines.length > 0) {
            int count = lines.length;


            for (int i = 0; i < count; ++i) {
                String line = lines[i];
                // A line is skipped unless, trimmed, it has more than two characters and a colon
                // after its first character.
                if (line.trim().length() > 2 && line.indexOf(":") > 0) {
                    // A colon as the last character yields the untrimmed name with an empty value.
                    if (line.indexOf(":") < line.length() - 1) {
                        String[] pair = new String[]{
                                line.substring(0, line.indexOf(":")),
                                line.substring(line.indexOf(":") + 1)
                        };

                        Header header = new BasicHeader(removeQuotes(pair[0]), removeQuotes(pair[1]));
                        // Any case of "Expect: 100-continue" is stored under the fixed key
                        // "Expect" with the value "100-Continue".
                        if (header.getName().trim().toLowerCase(Locale.ENGLISH).equals("expect") && header.getValue().trim().toLowerCase(Locale.ENGLISH).equals("100-continue")) {
                            result.put("Expect", "100-Continue");
                        } else {
                            result.put(header.getName(), header.getValue());
                        }
                    } else {
                        result.put(line.substring(0, line.indexOf(":")), "");
                    }
                }
            }
        }


        return result;
    }

    /**
     * Quotes are stripped only if the untrimmed value starts and ends with them, so " \"b\"" keeps
     * its quotes and becomes "\"b\"" after the trim.
     */
    private static String removeQuotes(String value) {
        if (value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        value = value.trim();
        return value;
    }

}
