/*
 * Turns script instructions for file transfer, time, queues, databases and bridges into HTTP
 * requests against one host, using URL prefixes such as /file/, /host/, /database/ and /queue.
 * Each instruction builds a request and hands it to runHttpRequest. That method adds the device
 * headers and calls runCNHRequest, which picks a per-thread context for the scheme and host,
 * applies the configuration and a timeout deadline, runs the request on the single static client
 * and checks the status code. The caller then reads headers or a multipart body into script
 * variables, local files or system variables, and calls consumeResponse in a finally block.
 * consumeResponse releases the entity and clears currentContext. Failures surface as
 * RuntimeException or InstructionException, and downloaded files are written to ".part" files
 * first and renamed only after the whole body is read.
 */
package com.evdazo.android.comm.client;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;

import com.evdazo.MclEngineProxy;
import com.evdazo.MclEngineProxyHelper;
import com.evdazo.MclEnvironment;
import com.evdazo.MclFunctionParams;
import com.evdazo.MclLocationLock;
import com.evdazo.MclVariable;
import com.evdazo.android.comm.util.BuiltInMimeType;
import com.evdazo.android.comm.util.MclAndroidHttpClient2;
import com.evdazo.android.comm.util.MiscHttpUtils;
import com.evdazo.android.comm.util.RequestConfigurer;
import com.evdazo.android.comm.util.gzip.GzipCompressingEntity;
import com.evdazo.android.comm.util.multipart.MultipartParser;
import com.evdazo.android.common.util.InstructionException;
import com.evdazo.android.common.util.MclProjectContext;
import com.evdazo.android.common.util.NamedVariableProvider;
import com.evdazo.android.common.util.SmartCollection;
import com.evdazo.util.DateUtil;
import com.evdazo.util.StringUtil;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.auth.AuthProtocolState;
import cz.msebera.android.httpclient.auth.AuthState;
import cz.msebera.android.httpclient.client.config.RequestConfig;
import cz.msebera.android.httpclient.client.methods.HttpDelete;
import cz.msebera.android.httpclient.client.methods.HttpGet;
import cz.msebera.android.httpclient.client.methods.HttpHead;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.client.methods.HttpPut;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.client.protocol.HttpClientContext;
import cz.msebera.android.httpclient.client.utils.DateUtils;
import cz.msebera.android.httpclient.conn.ConnectTimeoutException;
import cz.msebera.android.httpclient.entity.ContentType;
import cz.msebera.android.httpclient.entity.InputStreamEntity;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.entity.mime.FormBodyPart;
import cz.msebera.android.httpclient.entity.mime.HttpMultipartMode;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.entity.mime.content.FileBody;
import cz.msebera.android.httpclient.message.BufferedHeader;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HTTP;
import cz.msebera.android.httpclient.protocol.HttpContext;
import cz.msebera.android.httpclient.util.CharArrayBuffer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

/**
 * Per-instance state is the host, the http/https choice, the request in flight and the current
 * context. The HTTP client and the per-thread contexts are static, so every instance shares them.
 */
public class CommClientHttp extends AbstractCommClient {
    private final static String TAG = "CommClientHttp";
    /**
     * Size limit in bytes (8192): getEntity gzip-compresses only files strictly larger than this
     * whose extension BuiltInMimeType accepts as compressible.
     */
    private static int HTTP_GZIPENCODING_THRESHOLD = 8*1024;



    /**
     * Placed between the scheme and the path in every URL that the build*Url methods and the
     * network connect/disconnect instructions produce.
     */
    private String host;
    private boolean secure = false;
    /**
     * Static, so abort calls from all instances and threads are serialized on one monitor.
     */
    private static final Object ABORTLOCK = new Object();

    /**
     * Leaves secure false, so URLs use plain http unless the three-argument constructor is used.
     */
    public CommClientHttp(String host, MclProjectContext projectContext) {

        this.host = host;

    }

    /**
     * @param host to use
     * @param isHttps if true, use https else http
     */
    public CommClientHttp(String host, MclProjectContext projectContext, boolean isHttps) {
        // Delegates first so host is set before the scheme flag is changed.
        this(host, projectContext);
        this.secure = isHttps;
    }

    ///// GETTING THE CLIENT
    private static final MclAndroidHttpClient2 delegate = new MclAndroidHttpClient2();


    /**
     * Closes the shared client, which affects every instance, not only this one.
     */
    public static void resetClient() {
        delegate.close();
    }

    /**
     * Reflects the shared delegate, so a connection opened through any instance makes this return
     * true.
     */
    public boolean wasConnected() {
        return delegate.hasClient();
    }


    /**
     * Reads the whole stream into memory as text decoded with the named encoding; an unknown
     * encoding name fails in the InputStreamReader constructor with an IOException subtype.
     */
    private static String toString(
            final InputStream input, final String encoding)
            throws IOException {
        final StringWriter sw = new StringWriter();
        copy(input, sw, encoding);
        return sw.toString();
    }

    /**
     * Wraps the byte stream in a decoding reader; neither the stream nor the writer is closed
     * here.
     */
    private static void copy(
            final InputStream input, final Writer output, final String encoding)
            throws IOException {
        final InputStreamReader in = new InputStreamReader(input, encoding);
        copy(in, output);
    }


    private static final int EOF = -1;
    private static final int DEFAULT_BUFFER_SIZE = 1024;

    /**
     * Copies in 1024-char chunks until read returns -1 and returns the number of chars copied, so
     * an empty input yields 0 and writes nothing.
     */
    private static int copy(final Reader input, final Writer output)
            throws IOException {
        final char[] buffer = new char[DEFAULT_BUFFER_SIZE];
        int count = 0;
        int n = 0;
        while (EOF != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }
    /**
     * Set by runCNHRequest just before execution and set back to null in its finally block; abort
     * reads it to cancel the call in flight.
     */
    private HttpRequestBase workingRequest;

    /**
     * Cancels whatever request runCNHRequest is executing at that moment. With no request in
     * flight, the NullPointerException is caught and only logged, so the call does nothing.
     */
    @Override
    public void abort() {

        // Ask the current request to be aborted
        Runnable toAbort = new Runnable() {
            @Override
            public void run() {
                // The runnable reads workingRequest only when it runs on the new thread, so it
                // aborts whatever request is current at that later moment.
                synchronized (ABORTLOCK) {
                    try {
                        workingRequest.abort();
                        Log.d("COMM aborting", "Abort working request DONE");
                    } catch (NullPointerException aEx) {
                        // The RuntimeException is never thrown; it only carries a stack trace into
                        // the log showing who called abort.
                        Log.d("COMM aborting", "Aborting, but there is no request.", new RuntimeException("Don't worry this is just for tracing"));
                    }
                }
            }
        };

        // On the main thread, the request is aborted from its own thread
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            new Thread(toAbort).start();
        } else {
            synchronized (ABORTLOCK) {
                try {
                    workingRequest.abort();
                    Log.d("COMM aborting", "Abort working request DONE");
                } catch (NullPointerException aEx) {
                    Log.d("COMM aborting", "Aborting, but there is no request.", new RuntimeException("Don't worry this is just for tracing"));
                }
            }

        }
    }

    /**
     * Uploads the local file named by parameter 0 with a PUT to /file/<target>, and the
     * Content-Append header asks the server to add the bytes to the remote file. A missing local
     * file makes getEntity throw InstructionException 10 before anything is sent.
     */
    @Override
    public void runAppend(String target, SmartCollection args) {
        File localFile = getFileFromParam(args.getMclFunctionParams(), 0);
        HttpPut request = new HttpPut(buildFileUrl(target));
        request.setEntity(getEntity(localFile));
        request.addHeader("Content-Append", "True");
        request.addHeader("Content-Type", "application/octet-stream");


        //Append data -> place the "Expect: 100-continue" header (optimistic approach) if the file is not empty
        if (localFile.length()>0) {
            request.addHeader("Expect", "100-continue");
        }


        // Any status outside 2xx is turned into an InstructionException inside runHttpRequest, so
        // reaching the next line means the server accepted the append.
        HttpResponse response = runHttpRequest(args.getMclEnvironment(), request, "HTTP APPEND");
        consumeResponse(response);
    }

    /**
     * Sends a DELETE to /file/<target>; only a 2xx status counts as success, and a 404 maps to
     * error id 41 in computeMclErrorId.
     */
    @Override
    public void runDelete(String target, SmartCollection args) {
        HttpDelete request = new HttpDelete(buildFileUrl(target));


        HttpResponse response = runHttpRequest(args.getMclEnvironment(), request, "HTTP DELETE");

        consumeResponse(response);
    }

    /**
     * Appends to the remote file whose location is given as text: parameter 0 is sent as the UTF-8
     * body with the x-application/uri content type instead of file bytes.
     */
    @Override
    public void runRappend(String target, SmartCollection args) {

        String textData = args.getString(0);


        HttpPut request = new HttpPut(buildFileUrl(target));
        //Text data
        try {
            StringEntity entity = new StringEntity(textData, StandardCharsets.UTF_8);
            request.setEntity(entity);

        } catch (UnsupportedCharsetException ex) {
            handleException("RAPPEND", "Encoding: " + ex.getMessage(), ex);
        }

        request.addHeader("Content-Append", "True");
        request.addHeader("Content-Type", "x-application/uri");


        HttpResponse response = runHttpRequest(args.getMclEnvironment(), request, "HTTP RAPPEND");

        consumeResponse(response);
    }

    /**
     * Asks the server to copy from the location in parameter 0 (sent as x-application/uri text) to
     * <target>. Post-Always is "True" only when parameter 1 is "overwrite", ignoring case.
     */
    @Override
    public void runRcopy(String target, SmartCollection args) {

        String textData = args.getString(0);


        HttpPost request = new HttpPost(buildFileUrl(target));
        //Text data
        try {
            StringEntity entity = new StringEntity(textData, StandardCharsets.UTF_8);
            request.setEntity(entity);

        } catch (UnsupportedCharsetException ex) {
            handleException("HTTP APPEND", "Encoding:" + ex.getMessage(), ex);
        }

        request.addHeader("Post-Always", isOverwrite(args) ? "True" : "False");
        request.addHeader("Content-Type", "x-application/uri");


        HttpResponse response = runHttpRequest(args.getMclEnvironment(), request, "HTTP RCOPY");

        consumeResponse(response);
    }


    /**
     * Downloads /file/<source> into the local file named by parameter 0 by way of "<local>.part".
     * For example, in resumable mode with a 1000-byte part file, the request carries "Range:
     * 1000-*" and the body is written to the part file. If the server's File-Size is 5000 and the
     * part file now has 5000 bytes, it is renamed over the target; with 3000 bytes it is kept for
     * a later call and no error is raised.
     */
    @Override
    public void runReceive(String source, SmartCollection args) {
        String urlParam = args.getString(0);

        HttpGet request = new HttpGet(buildFileUrl(source));


        File localFile = getLocalFile(urlParam);
        File localTmpFile = getTargetLocalFile(localFile.getAbsolutePath() + ".part");
        boolean resumable = isResumable(args);

        // The part file path is locked for the whole transfer so that another download to the same
        // target cannot write it at the same time.
        try (MclLocationLock lock = MclEngineProxy.GetFileService().LockedLocation(localTmpFile.getAbsolutePath())) {
            try {
                // Creates the parent directories, so a target in a directory that does not exist
                // yet can still be received.
                localTmpFile.getParentFile().mkdirs();
                // In resumable mode the server is asked only for the bytes after the part file.
                if (resumable && localTmpFile.length() > 0) {
                    request.addHeader("Range", localTmpFile.length() + "-*");
                }

                HttpResponse response = runHttpRequest(args.getMclEnvironment(), request, "HTTP RECEIVE");

                // An absent File-Size header becomes -1, which the size check treats as "accept
                // any length"; a non-numeric value throws NumberFormatException, and the part file
                // is then deleted unless resumable.
                String fileSizeStr = response.getFirstHeader("File-Size")==null ? "-1" : response.getFirstHeader("File-Size").getValue();
                long fileSize = Long.valueOf(fileSizeStr);
                try {
                    try (FileOutputStream fo = MclEngineProxyHelper.FileOutputStream(localTmpFile, resumable)) {
                        response.getEntity().writeTo(fo);
                    }
                } finally {
                    // Runs even when writing fails, so the entity is released and currentContext
                    // cleared before any error propagates.
                    consumeResponse(response);
                }


                long resultFileSize = localTmpFile.length();
                // A file counts as complete when its size matches the announced File-Size or when
                // the server sent no size at all.
                if (resultFileSize == fileSize || fileSize == -1) {
                    //RENAME part to TARGET file
                    try (MclLocationLock targetLock = MclEngineProxy.GetFileService().LockedLocation(localFile.getAbsolutePath(), true)) {
                        if (localFile.exists() && !localFile.delete()) {
                            throw new IOException("cannot delete " + localFile.getAbsolutePath());
                        }
                        if (!localTmpFile.renameTo(localFile)) {
                            throw new IOException("cannot rename " + localTmpFile.getAbsolutePath() + " into " + localFile.getAbsolutePath());
                        }

                        // Copies the server's Last-Modified onto the received file; an unparsable
                        // date or a file system that refuses the timestamp only logs a warning.
                        String conservedLastModifiedDate = response.getFirstHeader("Last-Modified") != null ? response.getFirstHeader("Last-Modified").getValue() : null;
                        if (conservedLastModifiedDate != null) {
                            Date lastModifiedDate = DateUtils.parseDate(conservedLastModifiedDate);
                            if (lastModifiedDate == null || !localFile.setLastModified(lastModifiedDate.getTime())) {
                                Log.w("CNX RECEIVE", "Cannot set file last modified date, device is probably not supporting it. Ignoring.");
                            }
                        }

                    } catch (IOException ioEx) {
                        // the part file is dropped even when resumable
                        resumable = false;
                        throw ioEx;
                    }
                } else {
                    // Too many bytes is always an error. Too few is an error only without resume;
                    // in resumable mode the shorter part file stays for the next attempt.
                    if (resultFileSize > fileSize) {
                        // the part file is dropped even when resumable
                        resumable = false;
                        throw new RuntimeException("File bigger than expected: " + resultFileSize + " bytes (expected: " + fileSize + " bytes)");
                    } else {
                        if (!resumable) {
                            throw new RuntimeException("File smaller than expected: " + resultFileSize + " bytes (expected: " + fileSize + " bytes)");
                        }
                    }
                }


            } catch (Exception ex) {
                // Cleans up the part file on any failure unless the transfer is resumable; the
                // rename and oversize branches clear resumable first, so they always delete it.
                if (!resumable) localTmpFile.delete();
                throw ex;
            }

        } catch (Exception e) {
            // Every failure, including the lock, I/O and size checks, leaves as a RuntimeException
            // whose message starts with "CNX RECEIVE:".
            handleException("CNX RECEIVE", e.getMessage(), e);
        }

    }

    /**
     * Renames the remote file by sending the new name from parameter 0 as a UTF-8
     * x-application/uri body in a PUT; Post-Always follows the "overwrite" flag in parameter 1.
     */
    @Override
    public void runRename(String nameParam, SmartCollection args) {

        String textData = args.getString(0);


        HttpPut request = new HttpPut(buildFileUrl(nameParam));
        //Text data
        try {
            StringEntity entity = new StringEntity(textData, StandardCharsets.UTF_8);
            request.setEntity(entity);

        } catch (UnsupportedCharsetException ex) {
            handleException("HTTP APPEND", "Encoding:" + ex.getMessage(), ex);
        }


        request.addHeader("Post-Always", isOverwrite(args) ? "True" : "False");
        request.addHeader("Content-Type", "x-application/uri");


        HttpResponse response = runHttpRequest(args.getMclEnvironment(), request, "HTTP RENAME");

        consumeResponse(response);
    }

    /**
     * Uploads a local file with a POST to /file/<target>, always with Post-Always True, plus the
     * file's size and modification time so the server can keep both. The local file comes from
     * parameter 0.
     */
    @Override
    public void runSend(String target, SmartCollection args) {
        File localFile = getFileFromParam(args.getMclFunctionParams(), 0);
        if (!localFile.exists()) {
            throw new InstructionException(10L, "Local file not found");
        }

        HttpPost request = new HttpPost(buildFileUrl(target));

        request.addHeader("Post-Always", "True");

        //The file is not empty: add "Expect: 100-continue" header
        if (localFile.length()>0) {
            request.addHeader("Expect", "100-continue");
        }

        // Sent separately from the entity length because a gzip-compressed entity from getEntity
        // has a different length on the wire.
        request.addHeader("File-Size", Long.toString(localFile.length()));
        if (localFile.lastModified() > 0) {
            // HttpClient's DateUtils formats in GMT, and fixGMT rewrites a trailing "+00:00" or
            // "+0:00" zone as "GMT". A file with timestamp 0 or less gets no Last-Modified header.
            request.addHeader("Last-Modified", fixGMT(DateUtils.formatDate(new Date(localFile.lastModified()), "EEE, dd MMM yyyy HH:mm:ss zzz")));
        }


        request.setEntity(getEntity(localFile));
        request.addHeader("Content-Type", "application/octet-stream");


        HttpResponse response =  runHttpRequest(args.getMclEnvironment(), request, "HTTP SEND");

        consumeResponse(response);

    }

    /**
     * Normalizes a zero offset suffix to GMT. For example "... 10:00:00 GMT+00:00" loses six chars
     * and already ends in GMT, giving "... 10:00:00 GMT", while "... 10:00:00 +0:00" loses five
     * chars and gains "GMT". Any other string is only trimmed.
     */
    private static String fixGMT(String input) {
        String result = input.trim();
        if (result.endsWith("+00:00")) {
            result = result.substring(0, result.length() - 6);
            if (!result.endsWith("GMT")) {
                result += "GMT";
            }
        } else if (result.endsWith("+0:00")) {
            result = result.substring(0, result.length() - 5);
            if (!result.endsWith("GMT")) {
                result += "GMT";
            }
        }
        return result;
    }

    /**
     * Queries remote file metadata with a HEAD to /file/<target>. Arguments come as name/variable
     * pairs, and the requested digest names go out in File-Digest. assignResponseToVars then
     * copies the matching response headers into the variables.
     */
    @Override
    public void runStatus(String target, SmartCollection args) {



        HttpHead request = new HttpHead(buildFileUrl(target));

        request.addHeader("File-Digest", buildFileDigestHeader(args));

        HttpResponse response = runHttpRequest(args.getMclEnvironment(), request, "HTTP STATUS");
        // The variables are filled before the response is consumed, and the finally block releases
        // it even if a variable assignment throws.
        try {
            assignResponseToVars(args, response);
        } finally {
            consumeResponse(response);
        }
    }

    /**
     * Appends a line of text to the remote file: all arguments are joined with "|" and followed by
     * CRLF by constructBufferParam. With no Content-Type header set, the StringEntity's own
     * text/plain UTF-8 type is what gets sent.
     */
    @Override
    public void runWrite(String target, SmartCollection args) {

        String textData = constructBufferParam(args);

        HttpPut request = new HttpPut(buildFileUrl(target));
        //Text data
        try {
            StringEntity entity = new StringEntity(textData, StandardCharsets.UTF_8);
            request.setEntity(entity);

        } catch (UnsupportedCharsetException ex) {
            handleException("HTTP WRITE", "Encoding: " + ex.getMessage(), ex);
        }

        request.addHeader("Content-Append", "True");



        HttpResponse response = runHttpRequest(args.getMclEnvironment(), request, "HTTP WRITE");

        consumeResponse(response);
    }

    /**
     * Checks reachability by sending a HEAD to the bare host root; any status outside 2xx or any
     * connection error makes runHttpRequest throw.
     */
    @Override
    public void runNetworkConnect(String askedTarget, SmartCollection args) {
        String urlRoot = (secure ? "https://" : "http://") + host;
        HttpHead request = new HttpHead(urlRoot);

        runHttpRequest(args.getMclEnvironment(), request, "CNC");

    }

    /**
     * Does nothing when the shared client has no connection. Otherwise it sends a HEAD with
     * "Connection: Close" and then closes the shared client for every instance.
     */
    @Override
    public void runNetworkDisconnect(String askedTarget, SmartCollection args) {
        if (wasConnected()) {
            String urlRoot = (secure ? "https://" : "http://") + host;
            HttpHead request = new HttpHead(urlRoot);
            request.addHeader("Connection", "Close");

            runHttpRequest(args.getMclEnvironment(), request, "CND");
            resetClient();
        }

    }

    /**
     * Stores the server time in variable parameter 0 as yyyyMMddHHmmss in the device's default
     * time zone; a null variable is skipped by safeSetValue.
     */
    @Override
    public void runGetTime(String askedTarget, SmartCollection args) {
        Date serverTime = requestTime(args.getMclEnvironment());
        String serverTimeStr = new SimpleDateFormat("yyyyMMddHHmmss").format(serverTime);
        safeSetValue(args.getMclFunctionParams().GetParamAsIMclVariable(0), serverTimeStr);
    }

    /**
     * Sets the device clock to the time the server returns; requestTime throws instead of
     * returning when the request or the parsing fails.
     */
    @Override
    public void runSyncTime(Context deviceContext, String target, SmartCollection args) {
        Date serverTime = requestTime(args.getMclEnvironment());
        DateUtil.SetDeviceDateTime(deviceContext, serverTime);
    }


    /**
     * Fetches the server clock from /host/time as plain text and parses it. A trailing " UTC", in
     * any case, selects UTC and is cut off; otherwise the device zone is used. After that, a
     * 23-char text such as dd/MM/yyyy HH:mm:ss.SSS uses four-digit years, and a 21-char one uses
     * two-digit years.
     */
    private Date requestTime(MclEnvironment environment) {
        String urlRoot = buildHostUrl("time");
        HttpGet request = new HttpGet(urlRoot);
        request.addHeader("Accept", "text/plain");

        HttpResponse response = runHttpRequest(environment, request, "GET/SYNC TIME");

        try {
            String dateStr = toString(response.getEntity().getContent(), StandardCharsets.UTF_8.toString());
            SimpleDateFormat formatter = null;
            TimeZone tz = null;
            // The date format is either dd/MM/yy HH:mm:ss.SSS or dd/MM/yyyy HH:mm:ss.SSS
            // followed by " UTC" in case of UTC date or nothing in other cases
            if (dateStr.toUpperCase(Locale.ENGLISH).endsWith(" UTC")) {
                tz = TimeZone.getTimeZone("UTC");
                dateStr = dateStr.substring(0, dateStr.length() - " UTC".length());
            } else {
                tz = TimeZone.getDefault();
            }
            if (dateStr.length() >= 23) {
                formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSS");
            } else {
                formatter = new SimpleDateFormat("dd/MM/yy HH:mm:ss.SSS");
            }
            formatter.setTimeZone(tz);
            return formatter.parse(dateStr);

        } catch (IOException aE) {
            handleException("GET/SYNC TIME", aE.getMessage(), aE);
        } catch (ParseException aPE) {
            handleException("GET/SYNC TIME", aPE.getMessage(), aPE);
        } finally {
            // Releases the response whether parsing succeeded or handleException threw.
            consumeResponse(response);
        }

        return null;
    }

    /**
     * Sends parameter 0 unchanged as the UTF-8 body of a POST to /host/time; no format check is
     * done on the device.
     */
    @Override
    public void runSetTime(String askedTarget, SmartCollection args) {
        String urlRoot = buildHostUrl("time");
        HttpPost request = new HttpPost(urlRoot);

        String serverTimeStr = args.getString(0);

        try {
            StringEntity entity = new StringEntity(serverTimeStr, StandardCharsets.UTF_8);
            request.setEntity(entity);

        } catch (UnsupportedCharsetException ex) {
            handleException("SET TIME", ex.getMessage(), ex);
        }

        HttpResponse response = runHttpRequest(args.getMclEnvironment(), request, "SET TIME");

        consumeResponse(response);

    }

    /**
     * Asks the server to start the job named by askedTarget, posting the arguments as JSON.
     * Arguments are read as name/value pairs, so [a, 1, b, 2] gives the map a→1, b→2. A trailing
     * unpaired argument is ignored, and a repeated name keeps its last value.
     */
    @Override
    public void runStartExecute(String askedTarget, SmartCollection args) {


        // Ensures the path ends in "/" before buildHostUrl encodes it.
        String urlRoot = buildHostUrl(askedTarget + (askedTarget.endsWith("/") ? "" : "/"));
        HttpPost request = new HttpPost(urlRoot);


        Map<String,String> obj = new HashMap<>();

        for (int i=0; i<args.size()-1; i+=2) {
            obj.put(args.getString(i),args.getString(i+1));
        }

        String jsonAsString = buildJson(obj);

        try {
            StringEntity entity = new StringEntity(jsonAsString, ContentType.APPLICATION_JSON);
            request.setEntity(entity);

        } catch (UnsupportedCharsetException ex) {
            handleException("START EXE", ex.getMessage(), ex);
        }

        HttpResponse response = runHttpRequest(args.getMclEnvironment(), request, "START EXE");

        consumeResponse(response);

    }

    /**
     * Uri.encode with "/" as an allowed char keeps path separators and percent-encodes the rest,
     * so "my job/" becomes "/host/my%20job/".
     */
    private String buildHostUrl(String afterHostPart) {
        return (secure ? "https://" : "http://") + host + "/host/" + Uri.encode(afterHostPart, "/");
    }



    /**
     * Database Communication Methods
     */
    @Override
    public void runSqlExecute(String target, SmartCollection args) {

        // Runs a stored database request and asks for a multipart/mixed reply; input variables go
        // in the body and the reply fills status and output variables.
        HttpPost request = new HttpPost(buildDatabaseUrl(target));
        request.addHeader("Accept", "multipart/mixed");

        buildDatabaseExecuteParams(request, args);

        HttpResponse response = runHttpRequest(args.getMclEnvironment(), request, "Database Execute");
        try {
            setDatabaseExecuteResponseVariables(response, args);
        } finally {
            consumeResponse(response);
        }


    }

    /**
     * Uploads one or more local files for database import; only status parts of the reply are
     * read.
     */
    @Override
    public void runSqlImport(String target, SmartCollection args) {

        HttpPost request = new HttpPost(buildDatabaseUrl(target));
        request.addHeader("Accept", "multipart/mixed");

        buildDatabaseImportParams(request, args);

        HttpResponse response = runHttpRequest(args.getMclEnvironment(), request, "Database Import");
        try {
            setDatabaseImportResponseVariables(response, args);
        } finally {
            consumeResponse(response);
        }

    }

    /**
     * Requests database export data; each non-status reply part is saved to the local file named
     * by the matching argument.
     */
    @Override
    public void runSqlExport(String target, SmartCollection args) {

        HttpPost request = new HttpPost(buildDatabaseUrl(target));
        request.addHeader("Accept", "multipart/mixed");

        buildDatabaseExportParams(request, args);

        HttpResponse response = runHttpRequest(args.getMclEnvironment(), request, "Database Export");
        try {
            setDatabaseExportResponseVariables(response, args);
        } finally {
            consumeResponse(response);
        }

    }

    /**
     * Always posts to /database/freeSQL/, while target is sent as the MCL-source header and the
     * SQL text as a header built by buildDatabaseCommandParams.
     */
    @Override
    public void runSqlCommand(String target, SmartCollection args) {

        HttpPost request = new HttpPost(buildDatabaseUrl("freeSQL/"));
        request.addHeader("Accept", "multipart/mixed");


        buildDatabaseCommandParams(request, target, args);

        HttpResponse response = runHttpRequest(args.getMclEnvironment(), request, "Database Command");
        try {
            setDatabaseCommandResponseVariables(response, args);
        } finally {
            consumeResponse(response);
        }

    }

    /**
     * Arguments start directly with name/value pairs up to the first empty name. With none, no
     * entity is set and the POST has no body; otherwise a single mixed part carries them as the
     * MCL-Variables field.
     */
    private void buildDatabaseExecuteParams(HttpPost request, SmartCollection args) {
        LinkedHashMap<String,String> dbParams = getDatabaseInputParams(args, 0);
        if (!dbParams.isEmpty()) {
            MultipartEntityBuilder builder = getMixedMultipartBuilder();
            FormBodyPart part = MixedPartBuilder.create().build();
            part.addField("MCL-Variables", buildJson(dbParams));
            builder.addPart(part);
            request.setEntity(builder.build());

        }
    }

    /**
     * Arguments repeat the group "file, name, value, ..., empty". For example, [f1, a, 1, "", f2]
     * gives a part for f1 with a→1, then a part for f2 with no variables. The index jumps by one
     * for the file, twice the pair count for the pairs, and the loop step then passes the empty
     * separator.
     */
    private void buildDatabaseImportParams(HttpPost request, SmartCollection args) {
        MultipartEntityBuilder builder = null;
        for (int i = 0; i < args.size(); i++) {
            if (builder == null) builder = getMixedMultipartBuilder();
            FormBodyPart part = null;
            StringBuffer contentType = new StringBuffer();
            // GetParamAsFilename also fills the buffer, which is then used as the charset of the
            // text/plain file part.
            String sourceFileName = args.getMclFunctionParams().GetParamAsFilename(i, true, "", contentType);

            if (sourceFileName.isEmpty()) {
                //Do not process the file if the filename is empty (skip and log error).
                Log.w("MclDroidJava", "Skipping Database import file parameter with value '" + args.getString(i) + "': cannot resolve full path.");
            } else {
                File sourceFile = new File(sourceFileName);

                if (sourceFile.exists()) {
                    part = MixedPartBuilder.create(new FileBody(sourceFile, ContentType.create("text/plain", contentType.toString()))).build();
                } else {
                    Log.w("MclDroidJava", "Skipping Database import file parameter with value '" + args.getString(i) + "': file with path '" + sourceFile.getPath() + "' doesn't exist.");
                }
            }

            //create an empty part if something went wrong with the file
            if (part == null) {
                part = MixedPartBuilder.create().build();
            }
            //continue retrieving parameters...
            i++;

            LinkedHashMap<String,String> dbParams = getDatabaseInputParams(args, i);
            //increase "i" count to the right number of looped parameters
            i += (dbParams.size() * 2);


            if (!dbParams.isEmpty()) {
                part.addField("MCL-Variables", buildJson(dbParams));
            }
            builder.addPart(part);
        }
        if (builder != null) {
            request.setEntity(builder.build());
        }
    }

    /**
     * Uses the same "file, pairs, empty" argument layout as import, but no file is uploaded. Each
     * group only sends the charset found for its file as Accept-Charset, plus its variables; the
     * paths are read again later by setDatabaseExportResponseVariables.
     */
    private void buildDatabaseExportParams(HttpPost request, SmartCollection args) {
        MultipartEntityBuilder builder = null;
        for (int i = 0; i < args.size(); i++) {
            if (builder == null) builder = getMixedMultipartBuilder();
            FormBodyPart part = MixedPartBuilder.create().build();
            StringBuffer charsetName = new StringBuffer();
            // Called only for the charset it writes into the buffer; the resolved filename is not
            // used here.
            args.getMclFunctionParams().GetParamAsFilename(i, true, "", charsetName);

            if (charsetName.length() > 0) {
                part.addField("Accept-Charset", charsetName.toString());
            }
            //continue retrieving parameters...
            i++;
            LinkedHashMap<String,String> dbParams = getDatabaseInputParams(args, i);
            //increase "i" count to the right number of looped parameters
            i += (dbParams.size() * 2);

            if (!dbParams.isEmpty()) {
                part.addField("MCL-Variables", buildJson(dbParams));
            }
            builder.addPart(part);
        }
        if (builder != null) {
            request.setEntity(builder.build());
        }
    }


    /**
     * Values without CR, LF or TAB pass through unchanged. Otherwise they are escaped and wrapped
     * in double quotes, so a value with a real newline between a and b becomes "a\nb" with a
     * literal backslash-n. The backslash has to be escaped first, or the backslashes added by the
     * later replacements would be doubled.
     */
    private String enquoteHeaderIfRequired(String aVal) {
        if (!aVal.contains("\r") && !aVal.contains("\n") && !aVal.contains("\t")) {
            return aVal;
        } else {
            aVal = aVal.replace("\\", "\\\\"); //must be done before the others!
            aVal = aVal.replace("\"", "\\\"");
            aVal = aVal.replace("\r", "\\r");
            aVal = aVal.replace("\n", "\\n");
            aVal = aVal.replace("\t", "\\t");
            return "\"" + aVal + "\"";
        }
    }

    /**
     * RFC6532 mode allows UTF-8 in part headers, and the "mixed" subtype makes the entity
     * multipart/mixed instead of the builder's default form-data.
     */
    private MultipartEntityBuilder getMixedMultipartBuilder() {
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.RFC6532);
        builder.setMimeSubtype("mixed");
        return builder;
    }

    /**
     * @return a pseudo "charset header" implementation that is able to decode the name with the defined charset.
     */
    private Header charsetHeader(String name, String value, final Charset charset) {
        //Construct a fake charset aware header implementation:
        String bufStr = name + ": " + value;
        byte[] bytes = bufStr.getBytes(charset);
        final CharArrayBuffer charArrayBuffer = new CharArrayBuffer(bytes.length);
        charArrayBuffer.append(bytes, 0, bytes.length);
        return new BufferedHeader(charArrayBuffer) {
            @Override
            public String getName() { //use getName as this method is invoked to put the value in the header map
                int nameEnd = 0;
                int nameStart = 0;
                char[] array = charArrayBuffer.buffer();
                // BufferedHeader locates the colon when it is built, and getValuePos points just
                // past it, so this is the colon index.
                final int colon = getValuePos() - 1;
                // trim leading space
                nameStart = 0;
                if (colon > nameStart) {

                    // skip white space
                    while ((nameStart < colon)
                            && HTTP.isWhitespace(array[nameStart])) {
                        nameStart++;
                    }
                }

                nameEnd = colon;
                // cut off trailing white space
                if (colon > nameStart) {
                    while ((nameEnd > nameStart)
                            && HTTP.isWhitespace(array[nameEnd - 1])) {
                        nameEnd--;
                    }
                }
                byte[] myBytes = new byte[nameEnd - nameStart];
                for (int i = nameStart, j = 0; i < nameEnd; ++i, ++j) {
                    // Masking with 0xFF restores the original byte from each char, which append
                    // had widened without sign.
                    myBytes[j] = (byte) (0x00FF & array[i]);
                }
                return new String(myBytes, charset);
            }
        };
    }

    /**
     * @return a pseudo "utf 8 charset header" implementation that is able to decode the name with utf8.
     */
    private Header utf8Header(String name, String value) {
        // Shorthand used for every MCL-* header that may carry non-ASCII text.
        return charsetHeader(name, value, StandardCharsets.UTF_8);
    }


    /**
     * Arguments are: SQL text at 0, then option name/value pairs up to an empty separator, then
     * variable pairs. For [sql, limit, 10, import_file, data.csv, "", v1, x], "limit" becomes
     * header MCL-limit, data.csv becomes the file part, and v1→x goes into MCL-Variables. The
     * index i follows the option pairs so i+1 is the argument holding each value.
     */
    private void buildDatabaseCommandParams(HttpPost request, String sourceName, SmartCollection args) {
        request.addHeader(utf8Header("MCL-source", sourceName));

        String textData = args.getString(0);
        // Quoted by enquoteHeaderIfRequired when the SQL has line breaks or tabs, which would
        // otherwise break the header line.
        request.addHeader(utf8Header("MCL-SQLCommand", enquoteHeaderIfRequired(textData)));
        int i=1;
        MultipartEntityBuilder builder = null;
        FormBodyPart part = null;
        Map<String,String> headers = new HashMap<String,String>();
        for (Map.Entry<String,String> kv : getDatabaseInputParams(args, i).entrySet()) {
            if (kv.getKey().equalsIgnoreCase("import_file")) {

                StringBuffer contentType = new StringBuffer();
                // Reads the filename from the argument itself, not from the map value, so the
                // engine resolves it as a path with a charset.
                String sourceFileName = args.getMclFunctionParams().GetParamAsFilename(i+1, true, "", contentType);

                if (sourceFileName.isEmpty()) {
                    //Do not process the file if the filename is empty (skip and log error).
                    Log.w("MclDroidJava", "Skipping Database command file parameter with value '" + kv.getValue() + "': cannot resolve full path.");
                } else {
                    File sourceFile = new File(sourceFileName);
                    if (sourceFile.exists()) {
                        if (builder == null) builder = getMixedMultipartBuilder();
                        part = MixedPartBuilder.create(new FileBody(sourceFile, ContentType.create("text/plain", contentType.toString()))).build();
                    } else {
                        Log.w("MclDroidJava", "Skipping Database command file parameter with value '" + kv.getValue() + "': file with path '" + sourceFile.getPath() + "' doesn't exist.");
                    }
                }
            } else if (kv.getKey().equalsIgnoreCase("export_file")) {
                StringBuffer charsetName = new StringBuffer();
                // Only the charset is kept; the export path is read again from the arguments by
                // setDatabaseCommandResponseVariables.
                args.getMclFunctionParams().GetParamAsFilename(i+1, true, "", charsetName);
                if (charsetName.length() > 0) {
                    headers.put("Accept-Charset", charsetName.toString());
                }
            } else {
                String headerValue = kv.getValue();
                request.addHeader(utf8Header("MCL-" + kv.getKey(), headerValue));
            }
            i+=2;
        }

        // i now points at the empty separator after the options, so i+1 is the first variable
        // pair.
        LinkedHashMap<String,String> dbParams = getDatabaseInputParams(args, i+1);
        // A body is built only when there are variables, an export charset or an import file;
        // otherwise the command goes out as headers only.
        if (!dbParams.isEmpty() || !headers.isEmpty()) {
            if (part == null) {
                if (builder == null) builder = getMixedMultipartBuilder();
                part = MixedPartBuilder.create().build();
            }

            if (!dbParams.isEmpty()) {
                part.addField("MCL-Variables", buildJson(dbParams));
            }
            for (Map.Entry<String,String> kv : headers.entrySet()) {
                part.addField(kv.getKey(), kv.getValue());
            }
        }
        if (builder != null &&  part != null) {
            builder.addPart(part);
            request.setEntity(builder.build());
        }
    }


    /**
     * Ignores a non-multipart reply. Output targets are the "#n" pairs after the first empty
     * argument, and "#1" maps to column 0 of the first row. With "#1 varA #3 varB" and row
     * "x|y|z", varA gets x and varB gets z, and y is dropped because no variable has key 1.
     */
    private void setDatabaseExecuteResponseVariables(HttpResponse response, SmartCollection args) {
        MultipartParser parser = new MultipartParser(response);
        if (!parser.isMultiPart()) {
            Log.d("MclDroidJava", "Response from Database execute request is not multipart. Skipping response parsing.");
            return;
        }

        // Scans name/value pairs from position 0 for the first empty name; with none it returns
        // the argument count and outParams ends up empty.
        int startInParam = findOutParamsStartIndex(args,0);
        int iParam = 0;
        SparseArray<MclVariable> outParams = getDatabaseOutputParams(args, startInParam);
        while(parser.next()) {
            if (isDbStatusPart(parser)) {
                parseDbStatusPart(parser, args);
            } else {
                if (outParams != null) {
                    try {
                        // Every output variable is reset with the no-argument Set before each
                        // result part, so columns the part does not supply do not keep old values.
                        for (int i = 0; i < outParams.size(); i++) {
                            MclVariable v = outParams.valueAt(i);
                            if (v != null) v.Set();
                        }
                        String partContent = readDatabasePartContent(parser);
                        List<List<String>> resultData = parseSqlResult(partContent, getLineSeparator(parser), getFieldSeparator(parser));
                        if (resultData.size() > 0) {
                            for (String colValue : resultData.get(0)) {
                                // iParam is not reset between parts, so columns of a later result
                                // part continue at the positions after the previous part's
                                // columns.
                                MclVariable v = outParams.get(iParam);
                                if (v != null) {
                                    v.Set(colValue);
                                }
                                iParam++;
                            }
                        }
                    } catch (IOException e) {
                        Log.w("MclDroidJava", "Parse database execute result: cannot read part content. Skipping", e);
                    }
                }
            }
        }
    }

    /**
     * A non-multipart reply is skipped; otherwise only status parts update system variables and
     * errors.
     */
    private void setDatabaseImportResponseVariables(HttpResponse response, SmartCollection args) {
        MultipartParser parser = new MultipartParser(response);
        if (!parser.isMultiPart()) {
            Log.d("MclDroidJava", "Response from Database export request is not multipart. Skipping response parsing.");
            return;
        }
        while(parser.next()) {
            if (isDbStatusPart(parser)) {
                parseDbStatusPart(parser, args);
            }
        }
    }

    /**
     * Maps each non-status reply part, in order, to the local file from the matching argument
     * group. Each is written to "<path>.part" and renamed over the target only after the whole
     * reply is read.
     */
    private void setDatabaseExportResponseVariables(HttpResponse response, SmartCollection args) {
        MultipartParser parser = new MultipartParser(response);
        if (!parser.isMultiPart()) {
            Log.d("MclDroidJava", "Response from Database import request is not multipart. Skipping response parsing.");
            return;
        }
        List<String> exportFilePaths = new ArrayList<>();
        // Walks the same "file, pairs, empty" layout as buildDatabaseExportParams. For [f1, a, 1,
        // "", f2] it records f1 and f2, and an unresolved name stores null to keep the list
        // aligned with the groups.
        for (int i = 0; i < args.size(); i++) {
            String localFileName = args.getMclFunctionParams().GetParamAsFilename(i, true, "");
            if (localFileName.isEmpty()) {
                exportFilePaths.add(null);
                //Do not process the file if the filename is empty (skip and log error).
                Log.w("MclDroidJava", "Skipping Database Export file parameter with value '" + args.getString(i) + "': cannot resolve full path.");
            } else {
                exportFilePaths.add(localFileName);
            }
            i++;
            //skip the parameter pairs up to the empty separator
            while (i < args.size() && !StringUtil.isEmpty(args.getString(i))) {
                i+=2;
            }
        }

        int filePart = 0;
        try {
            while (parser.next()) {
                if (isDbStatusPart(parser)) {
                    parseDbStatusPart(parser, args);
                } else if (exportFilePaths.size() > filePart && exportFilePaths.get(filePart) != null) {
                    File tmpFile = MclEngineProxyHelper.File(exportFilePaths.get(filePart) + ".part");
                    tmpFile.getParentFile().mkdirs();
                    try (FileOutputStream fo = MclEngineProxyHelper.FileOutputStream(tmpFile)) {
                        parser.readBodyData(fo);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                    filePart++;
                }
            }

            // Targets are replaced only after every part has been written, so a failing reply
            // leaves existing files untouched.
            for (String exportFilePath : exportFilePaths) {
                if (exportFilePath != null) {
                    File tmpFile = new File(exportFilePath + ".part");
                    File destFile = new File(exportFilePath);
                    if (destFile.exists()) {
                        if (!MclEngineProxyHelper.delete(destFile)) {
                            throw new RuntimeException("Cannot delete " + exportFilePath);
                        }
                    }
                    tmpFile.renameTo(destFile);
                }
            }
        } catch (RuntimeException ex) {
            //There were a problem: delete any file written
            for (String exportFilePath : exportFilePaths) {
                if (exportFilePath != null) new File(exportFilePath + ".part").delete();
            }
            throw ex;
        }
    }

    /**
     * A non-multipart reply is an error here, unlike the other database replies. Arguments are
     * scanned for export_file and for the output "#n" pairs after the second empty separator, then
     * each non-status part fills the output variables and, if an export path was given, replaces
     * that file.
     */
    private void setDatabaseCommandResponseVariables(HttpResponse response, SmartCollection args) {
        MultipartParser parser = new MultipartParser(response);
        if (!parser.isMultiPart()) {
            Log.d("MclDroidJava", "Response from Database import request is not multipart. Skipping response parsing.");
            handleException("MclNetDB response", "is not multipart", new RuntimeException("MclNetDB response is not multipart"));
        }
        String localFilePath = null;

        boolean inputFilePart = false;
        SparseArray<MclVariable> outParams = null;
        // For [sql, export_file, out.txt, "", v1, x, "", #1, r]: at 1 the export path comes from
        // 2; at 3 the first separator sets inputFilePart and steps back one, so the loop resumes
        // at 4 with v1. At 6 the second separator starts the output pairs at 7.
        for (int i=1; (i+1) < args.size(); i+=2) {
            if (StringUtil.isEmpty(args.getString(i))) {
                if (!inputFilePart) {
                    inputFilePart = true;
                    // The separator is a single value, so stepping back keeps the following pairs
                    // on even steps.
                    i--; //the separator is a single value
                } else {
                    outParams = getDatabaseOutputParams(args, i+1); //skip "empty" tag
                    break;
                }
            } else if (args.getString(i).equalsIgnoreCase("export_file")) {
                localFilePath = args.getMclFunctionParams().GetParamAsTargetFilename(i+1, "");
            }
        }


        int outParamIdx = 0;
        while(parser.next()) {
            if (isDbStatusPart(parser)) {
                parseDbStatusPart(parser, args);
            } else {
                File localTmpFile = null;
                try {

                    // The whole part is buffered in memory because the same bytes feed both the
                    // variables and the export file.
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    parser.readBodyData(stream);

                    if (outParams != null) {
                        for (int i = 0; i < outParams.size(); i++) {
                            MclVariable v = outParams.valueAt(i);
                            if (v != null) v.Set();
                        }
                        //read the variables if any
                        List<List<String>> resultData = parseSqlResult(stream.toString(getPartEncoding(parser)), getLineSeparator(parser), getFieldSeparator(parser));
                        if (resultData.size() > 0) {
                            for (String colValue : resultData.get(0)) {
                                MclVariable v = outParams.get(outParamIdx);
                                if (v != null) {
                                    v.Set(colValue);
                                }
                                outParamIdx++;
                            }
                        }
                    }
                    // Each non-status part is written to the same target, so when there are
                    // several, the last one is what remains.
                    if (localFilePath != null) {
                        localTmpFile = getTargetLocalFile(localFilePath + ".part");
                        localTmpFile.getParentFile().mkdirs();
                        try (FileOutputStream fo = MclEngineProxyHelper.FileOutputStream(localTmpFile)) {
                            fo.write(stream.toByteArray());
                        }
                        File targetFile = new File(localFilePath);

                        // An existing target that cannot be deleted is an error, and the part file
                        // is removed before handleException throws.
                        if (targetFile.exists()) {
                            if (!MclEngineProxyHelper.delete(targetFile)) {
                                localTmpFile.delete();
                                handleException("MclNetDB response", "File write issue", new RuntimeException("Target file " + targetFile.getAbsolutePath() + " on device and cannot be deleted to be replaced by new file content"));
                            }
                        }

                        localTmpFile.renameTo(targetFile);
                    }
                } catch (IOException e) {
                    // On a read or write failure the partial ".part" file is removed and the error
                    // is rethrown.
                    Log.w("MclDroidJava", "Parse database command result: cannot read part content. Skipping", e);
                    if (localTmpFile != null) {
                        localTmpFile.delete();
                    }
                    handleException("MclNetDB response", e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Matches a Content-Description value that ends in "status" in any case.
     */
    private boolean isDbStatusPart(MultipartParser parser) {
        MiscHttpUtils.HeaderContent contentDescription = parser.getPartHeaderContent("Content-Description");
        return contentDescription != null && contentDescription.getValue().toLowerCase(Locale.ENGLISH).endsWith("status");
    }

    /**
     * Copies the response count and affected-record count headers into system variables, then
     * reads MCL-DBStatus as "code;message". For "0;ok" the message "ok" is stored as a system
     * variable; for "12;bad" the environment error is set with "bad". With no semicolon, the whole
     * value serves as both code and message.
     */
    private void parseDbStatusPart(MultipartParser parser, SmartCollection args) {
        MiscHttpUtils.HeaderContent header = parser.getPartHeaderContent("MCL-DBResponseCount");
        if (header != null) {
            args.getMclEnvironment().SetSystemVariableValue(97L, header.getFullValue());
        }
        header = parser.getPartHeaderContent("MCL-DBRecordsAffected");
        if (header != null) {
            args.getMclEnvironment().SetSystemVariableValue(96L, header.getFullValue());
        }

        header = parser.getPartHeaderContent("MCL-DBStatus");
        if (header != null) {
            String fullVal = header.getFullValue().trim(); //0;"message"
            if (fullVal != null && fullVal.length() > 0) {
                String code = fullVal.indexOf(";") > -1 ? fullVal.substring(0, fullVal.indexOf(";")) : fullVal;
                String message = fullVal.substring(fullVal.indexOf(";") + 1).trim();
                if (code.equals("0")) {
                    args.getMclEnvironment().SetSystemVariableValue(98L, message);
                } else {
                    args.getMclEnvironment().SetError(50L, message);
                }
            }
        }
    }

    /**
     * Splits on the literal separators (Pattern.quote, so "|" is not a regex) and drops blank
     * lines. String.split also drops trailing empty fields, so "a|b||" gives [a, b].
     */
    private List<List<String>> parseSqlResult(String data, String lineSeparator, String fieldSeparator) {
        List<List<String>> result = new ArrayList<List<String>>();

        for (String line : data.split(Pattern.quote(lineSeparator))) {
            if (!StringUtil.isEmpty(line.trim())) {
                List<String> fields = Arrays.asList(line.split(Pattern.quote(fieldSeparator)));
                result.add(fields);
            }
        }
        return result;
    }

    /**
     * Uses the charset parameter of the part's Content-Type, defaulting to utf-8 when there is no
     * header or no charset.
     */
    private String getPartEncoding(MultipartParser parser) {
        MiscHttpUtils.HeaderContent contentType = parser.getPartHeaderContent("Content-Type");
        String encoding = "utf-8";
        if (contentType != null) {
            if (contentType.getSubElements().containsKey("charset")) {
                encoding = (String) contentType.getSubElements().get("charset");
            }
        }
        return encoding;
    }

    /**
     * Exactly "CR" selects \r and exactly "LF" selects \n; an absent header or any other value,
     * including lower case, gives CRLF.
     */
    private String getLineSeparator(MultipartParser parser) {
        MiscHttpUtils.HeaderContent rSep = parser.getPartHeaderContent("MCL-recordSeparator");
        if (rSep == null) {
            return (char)13 + "" + (char)10;
        }
        if (rSep.getValue().equals("CR")) {
            return (char)13 + "";
        } else if (rSep.getValue().equals("LF")) {
            return (char)10 + "";
        } else {
            return (char)13 + "" + (char)10;
        }
    }

    /**
     * The full header value is the separator, so multi-char separators work; without the header
     * "|" is used.
     */
    private String getFieldSeparator(MultipartParser parser) {
        MiscHttpUtils.HeaderContent fSep = parser.getPartHeaderContent("MCL-fieldSeparator");
        if (fSep != null) {
            return fSep.getFullValue();
        }
        return "|";
    }

    /**
     * Reads the whole part into memory before decoding it with the part's charset.
     */
    private String readDatabasePartContent(MultipartParser parser) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        parser.readBodyData(stream);
        return stream.toString(getPartEncoding(parser));
    }

    /**
     * Reads pairs from initPos until an empty name or until fewer than two values remain; [a, 1,
     * b, 2, "", c] from 0 gives a→1, b→2. A repeated name keeps its first position with the later
     * value.
     */
    private LinkedHashMap<String,String> getDatabaseInputParams(SmartCollection values, int initPos) {
        LinkedHashMap<String,String> result = new LinkedHashMap<String,String>();
        for (int i=initPos; (i+1) < values.size() && !StringUtil.isEmpty(values.getString(i)); i+=2) {
            result.put(values.getString(i), values.getString(i+1));
        }
        return result;
    }

    /**
     * Reads "#n" pairs with 1-based positions and stores them at n-1, so "#3" becomes key 2.
     * Entries without "#" or with a non-numeric number are logged and skipped.
     */
    private SparseArray<MclVariable> getDatabaseOutputParams(SmartCollection values, int initPos) {
        SparseArray<MclVariable> result = new SparseArray<>();
        for (int i=initPos; (i+1) < values.size() && !StringUtil.isEmpty(values.getString(i)); i+=2) {
            String pos = values.getString(i);
            if (!StringUtil.isEmpty(pos) && pos.charAt(0) == '#') {
                try {
                    int key = Integer.parseInt(pos.substring(1)) - 1;
                    result.put(key, values.getMclFunctionParams().GetParamAsIMclVariable(i + 1));
                } catch (NumberFormatException e) {
                    Log.w("MclDroidJava", "Parse database out params: invalid position '" + pos + "', not an integer. Skipping.");
                }
            } else {
                Log.w("MclDroidJava", "Parse database out params: invalid position '" + pos + "', not starting with '#'. Skipping.");
            }

        }
        return result;
    }

    /**
     * Steps by pairs from initPos and returns the index after the first empty name, or the
     * argument count if there is none.
     */
    private int findOutParamsStartIndex(SmartCollection values, int initPos) {
        for (int i=initPos; (i+1) < values.size(); i+=2) {
            if (StringUtil.isEmpty(values.getString(i))) {
                return i + 1;
            }
        }
        return values.size();
    }

    /**
     * Drops a single leading "/" so "/sales/q" becomes ".../database/sales/q"; the remaining
     * slashes are kept by Uri.encode.
     */
    private String buildDatabaseUrl(String afterDbPart) {
        if (afterDbPart.indexOf('/') == 0) {
            afterDbPart = afterDbPart.substring(1);//ignore "/" prefix
        }
        return (secure ? "https://" : "http://") + host + "/database/" + Uri.encode(afterDbPart, "/");
    }


    /**
     * Reads a message from a queue. Parameter 0 receives the ticket and the following variables
     * receive the "|"-separated fields of the body. A positive PIN timeout turns the GET into a
     * long poll that may return 304, meaning no message arrived in time.
     */
    @Override
    public void runQueueGet(String target, SmartCollection args) {

        HttpGet request;
        long pinTimeout = args.getMclEnvironment().GetPINTimeout();
        if (pinTimeout>0) {
            // runCNHRequest calls setConfig, so this override adds 10000 ms to the socket timeout.
            // The socket then stays open past the server-side wait, and the timeout deadline is
            // computed from the enlarged value.
            request = new HttpGet(buildQueueUrl(target)) {
                @Override
                public void setConfig(RequestConfig requestConfig) {
                    super.setConfig(RequestConfig.copy(requestConfig).setSocketTimeout(requestConfig.getSocketTimeout()+10000).build());
                }
            };

            request.addHeader("Queue-WaitClass", "message");
            request.addHeader("Queue-WaitTimeout", String.valueOf(pinTimeout));
        } else {
            request = new HttpGet(buildQueueUrl(target));
        }

        // Accepts 200 and 304 only; any other status makes checkResponse throw.
        HttpResponse response = runHttpRequest(args.getMclEnvironment(), request, "QUEUE GET", HttpStatus.SC_OK, 304);

        try {
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                //extract the body position :
                String bodyResult = null;
                try {
                    bodyResult = toString(response.getEntity().getContent(), "UTF-8");
                } catch (IOException e) {
                    handleException("QUEUE GET", e.getMessage(), e);
                }
                if (bodyResult != null) {
                    // With body "a|b|c" and two variables after the ticket, the first gets "a" and
                    // the last gets "b|c", because the last remaining variable takes the rest
                    // joined again with "|". split drops trailing empty fields.
                    String[] bodyValues = bodyResult.split("\\|");
                    int countOfParams = (int) args.getMclFunctionParams().Count() - 1; //Minus the Ticket
                    int pos = 0;
                    while (bodyValues.length > pos && countOfParams > 0) {
                        MclVariable varWhereToPut = args.getMclFunctionParams().GetParamAsIMclVariable(pos + 1); //+1 is to ignore the Queue Ticket output declaration
                        if (varWhereToPut != null) {
                            if (countOfParams==1) {
                                // Concatenate data if there are multiple results and only one variable to store the result.
                                StringBuilder toPut = new StringBuilder();
                                for (int i = pos; i < bodyValues.length; i++) {
                                    toPut = toPut.append(bodyValues[i]);
                                    if (i + 1 < bodyValues.length) toPut = toPut.append("|");
                                }
                                varWhereToPut.Set(toPut.toString());
                            } else {
                                varWhereToPut.Set(bodyValues[pos]);
                            }
                        } else {
                            Log.e("QUEUE TICKET", "Cannot assign data to variable (variable is null !!!)");
                        }
                        countOfParams--;
                        pos++;
                    }
                }
                extractQueueTicket(response, args);
            } else if (response!=null && response.getStatusLine().getStatusCode()==304) {
                // A 304 reply means the wait ended without a message, which is reported to the
                // environment as a PIN timeout.
                args.getMclEnvironment().OnPINTimeout();
            }
        } finally {
            consumeResponse(response);
        }
    }

    /**
     * Posts the arguments from index 2 onward joined with "|" as the message; the ticket returned
     * in Queue-Ticket is stored in parameter 0.
     */
    @Override
    public void runQueuePost(String target, SmartCollection args) {
        HttpPost request = new HttpPost(buildQueueUrl(target));

        String textData = getTextMessage(args, 2);

        //Text data
        try {
            StringEntity entity = new StringEntity(textData, StandardCharsets.UTF_8);
            request.setEntity(entity);

        } catch (UnsupportedCharsetException ex) {
            handleException("Encoding", ex.getMessage(), ex);
        }

        postToQueue(request, args);
    }

    /**
     * Same body and ticket handling as runQueuePost. With a positive PIN timeout it waits on the
     * "system" wait class and extends the socket timeout by 10000 ms in the same way as
     * runQueueGet.
     */
    @Override
    public void runQueueSend(String target, SmartCollection args) {
        HttpPost request;


        long pinTimeout = args.getMclEnvironment().GetPINTimeout();
        if (pinTimeout>0) {
            request = new HttpPost(buildQueueUrl(target)) {
                @Override
                public void setConfig(RequestConfig requestConfig) {
                    super.setConfig(RequestConfig.copy(requestConfig).setSocketTimeout(requestConfig.getSocketTimeout()+10000).build());
                }
            };
            request.addHeader("Queue-WaitClass", "system");
            request.addHeader("Queue-WaitTimeout", String.valueOf(pinTimeout));
        } else {
            request = new HttpPost(buildQueueUrl(target));
        }


        String textData = getTextMessage(args, 2);
        //Text data
        try {
            StringEntity entity = new StringEntity(textData, StandardCharsets.UTF_8);
            request.setEntity(entity);

        } catch (UnsupportedCharsetException ex) {
            handleException("Encoding", ex.getMessage(), ex);
        }


        postToQueue(request, args);
    }

    /**
     * Runs the prepared queue request, stores the ticket and always releases the response.
     */
    private void postToQueue(HttpPost request, SmartCollection args) {
        HttpResponse response = runHttpRequest(args.getMclEnvironment(), request, "QUEUE POST/SEND");
        try {
            extractQueueTicket(response, args);
        } finally {
            consumeResponse(response);
        }
    }

    /**
     * Writes the first Queue-Ticket header value into variable parameter 0, or only logs when that
     * parameter is not a variable.
     */
    private void extractQueueTicket(HttpResponse response, SmartCollection args) {
        MclVariable varWhereToPut = args.getMclFunctionParams().GetParamAsIMclVariable(0);
        if (varWhereToPut != null) {
            varWhereToPut.Set(response.getFirstHeader("Queue-Ticket").getValue());
        } else {
            Log.e("QUEUE TICKET", "Cannot assign ticket to variable (variable is null !!!)");
        }
    }

    @Override
    public void runQueueStatus(String askedTarget, SmartCollection args) {

        super.runQueueStatus(askedTarget, args);
    }

    @Override
    public void runQueueTransax(String askedTarget, SmartCollection args) {
        super.runQueueTransax(askedTarget, args);
    }

    /**
     * Joins arguments from firstValue on with "|": [t, x, a, b] from 2 gives "a|b", and fewer
     * arguments give "".
     */
    private String getTextMessage(SmartCollection args, int firstValue) {
        StringBuilder textData = new StringBuilder("");
        for (int i=firstValue; i<args.size(); i++) {
            if (i>firstValue) {
                textData.append("|");
            }
            textData.append(args.getString(i));
        }
        return textData.toString();
    }

    /**
     * A null or empty target gives "/queue"; otherwise a "/" is inserted when missing and the
     * target is encoded with slashes kept.
     */
    private String buildQueueUrl(String target) {
        return (secure ? "https://" : "http://") + host + "/queue" + (target == null || target.length() == 0 ? "" : (target.startsWith("/") ? "" : "/") + Uri.encode(target, "/"));
    }


    /**
     * Calls an external bridge service: input variables and attachments go out, then output
     * variables and reply files come back from the same response before it is released.
     */
    @Override
    public void runBridge(String bridgeName, String bridgePath, SmartCollection args) {
        HttpPost request = new HttpPost(buildBridgeUrl(bridgeName, bridgePath));
        request.addHeader("Accept", "multipart/mixed");

        buildBridgeRequestParams(request, args);

        HttpResponse response = runHttpRequest(args.getMclEnvironment(), request, "Bridge");
        try {
            setBridgeResponseVariables(response, args);
            writeBridgeResponseFiles(response, args);
        } finally {
            consumeResponse(response);
        }
    }

    /**
     * Argument 0 selects the parameter encoding, and only 'J' (JSON, also the default) is
     * accepted. The rest are triplets of type, name and value: 'A' attaches a local file, 'I' adds
     * an input variable, and 'E' and 'O' are skipped here; 'O' is handled by
     * setBridgeResponseVariables.
     */
    private void buildBridgeRequestParams(HttpPost request, SmartCollection args) {
        Character defaultMethod = 'J';
        if (Character.toUpperCase(args.safeGetChar(0, defaultMethod)) != 'J') {
            throw new UnsupportedOperationException("Bridge: method to send parameter '" + args.safeGetChar(0, defaultMethod) + "' not supported ! (Only [J]son supported)");
        }

        Map<String,String> variables = new HashMap<>();
        MultipartEntityBuilder builder = null;
        //parameters come as triplets: type, name, value
        for (int i = 1; (i + 2) <= args.size(); i += 3) {
            char paramType = args.getChar(i);
            switch (Character.toUpperCase(paramType)) {
                case 'A': {
                    // The value may be "path,description" or "path;description"; without a second
                    // field the description is the path itself.
                    String[] fileInfo = args.getString(i + 1).split(",|;");
                    String fileName = fileInfo.length >= 1 ? fileInfo[0] : null;
                    String description = fileInfo.length >= 2 ? fileInfo[1] : fileName;
                    if (fileName == null) {
                        Log.w("MclDroidJava", "Skipping Bridge 'A' parameter with value '" + args.getString(i + 1) + "': cannot resolve full path.");
                    } else {
                        File localFile = getLocalFile(fileInfo[0]);
                        if (localFile.exists()) {
                            if (builder == null) builder = getMixedMultipartBuilder();
                            MixedPartBuilder partBuilder = MixedPartBuilder.create(new FileBody(localFile));
                            partBuilder.setField("Content-Description", description);
                            partBuilder.setField("Content-Disposition", "attachment; filename=\"" + localFile.getName() + "\"");
                            builder.addPart(partBuilder.build());
                        } else {
                            Log.w("MclDroidJava", "Skipping Bridge 'A' parameter with value '" + args.getString(i + 1) + "': file with path '" + localFile.getPath() + "' doesn't exist.");
                        }
                    }
                    break;
                }
                case 'I':
                    variables.put(args.getString(i + 1), args.getString(i + 2));
                    break;
                case 'E':
                case 'O':
                    break;
                default:
                    Log.w("MclDroidJava", "Skipping Bridge parameter with type '" + paramType + "'. Unsupported !");
                    break;
            }
        }

        if (!variables.isEmpty()) {
            // Input variables travel as one JSON header, not in the body, so a request without
            // attachments has no entity.
            request.addHeader(utf8Header("MCL-Variables", buildJson(variables)));
        }
        if (builder != null) {
            request.setEntity(builder.build());
        }
    }

    /**
     * Merges every MCL-Variables header into one map with lower-cased keys, then sets the variable
     * of each 'O' triplet whose name matches ignoring case. Names missing from the reply leave
     * their variables unchanged.
     */
    private void setBridgeResponseVariables(HttpResponse response, SmartCollection args) {
        Map<String,String> variables = new HashMap<>();
        for (Header header : response.getHeaders("MCL-Variables")) {
            for (Map.Entry<String,String> kv : parseJsonMap(header.getValue()).entrySet()) {
                variables.put(kv.getKey().toLowerCase(Locale.ROOT), kv.getValue());
            }
        }

        for (int i = 1; (i + 2) < args.size(); i += 3) {
            if (Character.toUpperCase(args.getChar(i)) == 'O') {
                String name = args.getString(i + 1).toLowerCase(Locale.ROOT);
                if (variables.containsKey(name)) {
                    args.getMclFunctionParams().GetParamAsIMclVariable(i + 2).Set(variables.get(name));
                }
            }
        }
    }

    /**
     * Saves the reply parts into the directory of the first 'S' triplet, whose name slot holds the
     * variable for the file list and whose value slot holds the directory. Without an 'S' triplet
     * or a multipart body nothing is written.
     */
    private void writeBridgeResponseFiles(HttpResponse response, SmartCollection args) {
        MultipartParser parser = new MultipartParser(response);
        if (!parser.isMultiPart()) {
            return;
        }

        MclVariable filesVar = null;
        File targetDir = null;
        for (int i = 1; (i + 2) < args.size(); i += 3) {
            if (Character.toUpperCase(args.getChar(i)) == 'S') {
                filesVar = args.getMclFunctionParams().GetParamAsIMclVariable(i + 1);
                targetDir = MclEngineProxyHelper.File(args.getMclFunctionParams().GetParamAsFilename(i + 2, false, "<Default>"));
                targetDir.mkdirs();
                break;
            }
        }

        if (targetDir == null) {
            return;
        }

        int partIdx = 0;
        List<String> writtenFiles = new ArrayList<>();
        String filesDescription;
        try {
            filesDescription = "";
            while (parser.next()) {
                partIdx++;
                MiscHttpUtils.HeaderContent disposition = parser.getPartHeaderContent("Content-Disposition");
                String fileName = disposition != null && disposition.getValue().equalsIgnoreCase("attachment")
                        ? (String) disposition.getSubElements().get("filename") : null;
                if (fileName == null) {
                    // Parts without an attachment filename get numbered names from 1, so the third
                    // such part becomes partfile3.dat.
                    fileName = "partfile" + partIdx + ".dat";
                }
                MiscHttpUtils.HeaderContent description = parser.getPartHeaderContent("Content-Description");
                // Builds "name,description;" for each part, which is stored in the file list
                // variable only after every file has been renamed.
                filesDescription = filesDescription + fileName + "," + (description != null ? description.getValue() : "") + ";";
                String filePath = targetDir.getAbsolutePath() + File.separator + fileName;
                // Rejects names such as "../x" whose canonical path would land outside the target
                // directory.
                if (!isInsideDirectory(targetDir, filePath)) {
                    throw new RuntimeException("Invalid file name in bridge response: " + fileName);
                }
                writtenFiles.add(filePath);
                try (FileOutputStream fo = MclEngineProxyHelper.FileOutputStream(filePath + ".part")) {
                    parser.readBodyData(fo);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            // Renaming starts only after all parts are read, so earlier files are not replaced
            // when a later part fails.
            for (String filePath : writtenFiles) {
                if (filePath != null) {
                    File tmpFile = new File(filePath + ".part");
                    File destFile = new File(filePath);
                    if (destFile.exists() && !MclEngineProxyHelper.delete(destFile)) {
                        throw new RuntimeException("Cannot delete " + filePath);
                    }
                    tmpFile.renameTo(destFile);
                }
            }
        } catch (RuntimeException ex) {
            //There were a problem: delete any file written
            for (String filePath : writtenFiles) {
                if (filePath != null) new File(filePath + ".part").delete();
            }
            throw ex;
        }

        if (filesVar != null) {
            filesVar.Set(filesDescription);
        }
    }

    /**
     * Compares canonical paths and adds a trailing separator to the base so that a sibling like
     * "/data/out2/x" is not taken as inside "/data/out". Any IOException counts as outside.
     */
    private static boolean isInsideDirectory(File dir, String path) {
        try {
            String base = dir.getCanonicalPath();
            String canonical = new File(path).getCanonicalPath();
            return canonical.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The bridge name is encoded completely, so "a/b" becomes "a%2Fb", while slashes in the path
     * are kept and a missing leading "/" is added.
     */
    private String buildBridgeUrl(String bridgeName, String bridgePath) {
        return (secure ? "https://" : "http://") + host + "/" + Uri.encode(bridgeName)
                + (!StringUtil.isEmpty(bridgePath) ? (bridgePath.startsWith("/") ? "" : "/") + Uri.encode(bridgePath, "/") : "");
    }


    /**
     * Adds the device name and serial headers to every request; a maxRedirect of -1 leaves
     * redirect limits to the client. validCodes are passed on unchanged to checkResponse.
     */
    public HttpResponse runHttpRequest(MclEnvironment mclEnvironment, HttpRequestBase request, String instructionName, int... validCodes) {
        request.addHeader("MCL-DeviceName", NamedVariableProvider.getInstance().getDeviceName());
        request.addHeader("MCL-SSN", NamedVariableProvider.getInstance().getDeviceUsn());
        return runCNHRequest(mclEnvironment, request, -1L, instructionName, validCodes);
    }

    /**
     * Runs a request on the shared client in the caller's thread. A timeout becomes a PIN timeout
     * plus an error, an aborted request is an error, any other response must pass checkResponse,
     * and connection errors go through handleException.
     */
    public HttpResponse runCNHRequest(MclEnvironment mclEnvironment, HttpRequestBase request, long maxRedirect, String instructionName, int... validCodes) {
        HttpResponse response = null;
        try {
            // The key is scheme plus host without the port, so contexts, and the auth state they
            // hold, are reused per thread for each such pair.
            String contextKey = request.getURI().getScheme() + "://" + request.getURI().getHost();
            currentContext = getCurrentHttpContext(contextKey);
            // Exposes the script environment to code that reads the context while the request
            // runs.
            currentContext.setAttribute("theEnv",mclEnvironment);
            if (maxRedirect>=0) {
                currentContext.setAttribute("max-redirect", maxRedirect);
            } else {
                currentContext.removeAttribute("max-redirect");
            }


            // Published before execution so abort from another thread can reach the request.
            workingRequest = request;

            //Request Build
            request.setConfig(RequestConfigurer.configure(mclEnvironment));
            printRequest(request);

            boolean wasTimeout = false;

            // Stores the absolute deadline (now plus socket timeout). A zero timeout removes the
            // attribute so a deadline left from an earlier call on the same context does not
            // apply.
            int timeoutToApply = request.getConfig().getSocketTimeout();
            if (timeoutToApply > 0) {
                currentContext.setAttribute(mclTimeoutKey, System.currentTimeMillis() + timeoutToApply);
            } else {
                currentContext.removeAttribute(mclTimeoutKey);
            }

            try {
                response = delegate.execute(request, currentContext);
            } catch (ConnectTimeoutException|SocketTimeoutException e) {
                wasTimeout = true;
            }

            // Timeout is checked before abort, so a timed-out request is always reported as a
            // timeout and also triggers the environment's PIN timeout handling.
            if (wasTimeout) {
                mclEnvironment.OnPINTimeout();
                throw new RuntimeException(instructionName + ": Request to " + request.getURI() + " timed out.");
            } else if (request.isAborted()) {
                throw new RuntimeException(instructionName + ": Request to " + request.getURI() + " aborted.");
            } else {
                if (response != null) {
                    checkResponse(response, request.getURI(), validCodes);
                }
                return response;
            }

        } catch (IOException e) {
            handleException(instructionName, "Error while connecting to " + request.getURI(), e);
            return response;
        } finally {
            // Cleared in every outcome so a later abort cannot act on a request that has already
            // finished.
            workingRequest = null;
            Log.d("MclDroidJava-CNH", "finally releasing reference to workingRequest :\n" + request.getRequestLine() + "\nResponse is "+ (response!=null ? response.getStatusLine() : "null"));
        }
    }

    /**
     * Releases the entity so the connection can return to the shared client, and clears
     * currentContext even when that fails; an IOException is only printed.
     */
    private void consumeResponse(HttpResponse response) {
        try {
            if (response!=null && response.getEntity()!=null) {
                response.getEntity().consumeContent();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            currentContext = null;
        }
    }

    /**
     * Returns the first value of the named header, or an empty string when the header is absent.
     */
    private String safeGetHeader(HttpResponse response, String name) {
        Header[] headers = response.getHeaders(name);
        if (headers != null && headers.length > 0) {
            return headers[0].getValue();
        }
        return "";
    }

    /**
     * Lists every pair name except SIZE and DATE, comma-separated and matched case-sensitively:
     * [MD5, v1, SIZE, v2, SHA1, v3] gives "MD5,SHA1", and no names give "".
     */
    private String buildFileDigestHeader(SmartCollection args) {
        StringBuilder fileDigest = new StringBuilder("");
        for (int i = 0; (i + 1) < args.size(); i+= 2) {
            if (!args.getString(i).equals("SIZE") && !args.getString(i).equals("DATE")) {
                fileDigest.append(args.getString(i));
                fileDigest.append(",");
            }
        }
        if (fileDigest.length() == 0) {
            return "";
        } else {
            return fileDigest.toString().substring(0, fileDigest.toString().length() - 1);
        }
    }

    /**
     * SIZE takes File-Size, DATE takes Last-Modified as yyyyMMddHHmmss in the local zone, and any
     * other name X takes header File-X (MD5 reads File-MD5). Missing headers or an unparsable date
     * give an empty string.
     */
    private void assignResponseToVars(SmartCollection args, HttpResponse response) {
        for (int i = 0; (i + 1) < args.size(); i+= 2) {
            if (args.getString(i).equals("SIZE")) {
                String fileSize = safeGetHeader(response, "File-Size");
                safeSetValue(args.getMclFunctionParams().GetParamAsIMclVariable(i+1), fileSize);
            } else if (args.getString(i).equals("DATE")) {
                String fileDate = safeGetHeader(response, "Last-Modified");
                Date parsedDate = DateUtils.parseDate(fileDate);
                String fileEpochDate = parsedDate == null ? "" : new SimpleDateFormat("yyyyMMddHHmmss").format(parsedDate);
                safeSetValue(args.getMclFunctionParams().GetParamAsIMclVariable(i+1), fileEpochDate);
            } else {
                String hashValue = safeGetHeader(response, "File-" + args.getString(i));
                safeSetValue(args.getMclFunctionParams().GetParamAsIMclVariable(i+1), hashValue);
            }
        }
    }

    private void safeSetValue(MclVariable var, String value) {
        if (var != null) var.Set(value);
    }

    /**
     * Streams the file with its length declared. It is wrapped in gzip only when the extension is
     * accepted by BuiltInMimeType.isCompress and the file exceeds 8192 bytes, so a 10000-byte file
     * qualifies and one of exactly 8192 does not.
     */
    private HttpEntity getEntity(File localFile) {
        String contentExt = FilenameUtils.getExtension(localFile.getName());
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(localFile);
        } catch (FileNotFoundException e) {
            throw new InstructionException(10L, "Local file not found");
        }
        InputStreamEntity entity = new InputStreamEntity(fis, localFile.length());

        if (BuiltInMimeType.isCompress(contentExt) && localFile.length() > HTTP_GZIPENCODING_THRESHOLD) {
            return new GzipCompressingEntity(entity);
        } else {
            return entity;
        }
    }

    /**
     * Resolves a name or alias to a full path and returns a plain File.
     */
    private File getLocalFile(String name) {
        String fullname = MclEngineProxyHelper.resolvePathOrAlias(name);
        return new File(fullname);
    }

    /**
     * Resolves like getLocalFile but builds the File through MclEngineProxyHelper, which the
     * receive and export paths use for files they write.
     */
    private File getTargetLocalFile(String name) {
        String fullname = MclEngineProxyHelper.resolvePathOrAlias(name);
        return MclEngineProxyHelper.File(fullname);
    }

    /**
     * An unresolvable parameter yields File(""), which does not exist, so runSend reports "Local
     * file not found".
     */
    private File getFileFromParam(MclFunctionParams aParams, int aIndex) {
        String localFilePath = aParams.GetParamAsFilename(aIndex, true, "");
        return new File(localFilePath);
    }

    private File getTargetFileFromParam(MclFunctionParams aParams, int aIndex) {
        String localFilePath = aParams.GetParamAsTargetFilename(aIndex, "");
        return MclEngineProxyHelper.File(localFilePath);
    }

    /**
     * For ".\dir\\a b.txt", the leading "." is dropped and backslashes become "/", giving "/dir//a
     * b.txt". Doubled slashes are collapsed in one pass, giving "/dir/a b.txt". The leading "/" is
     * then stripped, and encoding gives "/file/dir/a%20b.txt".
     */
    private String buildFileUrl(String sourceFileName) {
        sourceFileName = sourceFileName
                .startsWith(".") ? sourceFileName.substring(1) : sourceFileName; //ignore if starts with "."
        sourceFileName = sourceFileName.replace("\\", "/").replace("//", "/"); //Path structure
        if (sourceFileName.startsWith("/")) sourceFileName = sourceFileName.substring(1); //ignore first "/"
        return (secure ? "https://" : "http://") + host + "/file/" + Uri.encode(sourceFileName, "/");
    }

    /**
     * Parameter 1 equal to "overwrite", ignoring case, turns on Post-Always for copy and rename.
     */
    private boolean isOverwrite(SmartCollection args) {
        return (args.size() > 1 && "overwrite".equalsIgnoreCase(args.getString(1)));
    }

    /**
     * Parameter 1 equal to "resumable", ignoring case, keeps a partial download and asks for the
     * rest with a Range header.
     */
    private boolean isResumable(SmartCollection args) {
        return (args.size() > 1 && "resumable".equalsIgnoreCase(args.getString(1)));
    }

    /**
     * [a, b] becomes "a|b\r\n", while no arguments give an empty string without the line break.
     */
    private String constructBufferParam(SmartCollection args) {
        StringBuilder textData = new StringBuilder("");
        for (int i = 0; i < args.size(); ++i) {
            if (i > 0) {
                textData.append("|");
            }
            textData.append(args.getString(i));
        }
        if (textData.length() > 0) {
            textData.append("\r\n");
        }
        return textData.toString();
    }


    /**
     * Never returns normally; it wraps the cause in a RuntimeException whose message is
     * "<instruction>:<message>".
     */
    private void handleException(String instructionName, String message, Throwable ex) {
        throw new RuntimeException(instructionName + ":" + message, ex);
    }

    /**
     * Logs the request line and every header with its value at debug level.
     */
    private void printRequest(HttpRequestBase request) {
        Log.d("MclDroidJava", "HttpRequest: " + request.getMethod() + "  -  " + request.getRequestLine());
        for (Header h : request.getAllHeaders()) {
            Log.d("MclDroidJava", "HttpRequest header:" + h.getName() + "=" + h.getValue());
        }
    }


    /**
     * Codes below 10 stand for a whole status class, so 2 accepts 200–299, while larger codes must
     * match exactly. No codes means any 2xx. On failure the response is released before the
     * InstructionException is raised with the id from computeMclErrorId.
     */
    private void checkResponse(HttpResponse response, URI target, int... validCodes) {
        String codeStr = response.getStatusLine().getStatusCode() + "";
        int codeNum = response.getStatusLine().getStatusCode();

        boolean ok;
        if (validCodes.length != 0) {
            ok = false;
            for (int c : validCodes) {
                if (c < 10) {
                    if (codeNum / 100 == c) {
                        ok = true;
                        break;
                    }
                } else {
                    if (codeNum == c) {
                        ok = true;
                        break;
                    }
                }
            }
        } else {
            ok = codeNum / 100 == 2;
        }
        if (!ok) {
            consumeResponse(response);
            Log.v("CommClientHttp", "SetError : " + computeMclErrorId(codeNum) + " : contacting " + target.toString() + " return code " + codeStr);
            throw new InstructionException(computeMclErrorId(codeNum), "contacting " + target.toString() + " return code " + codeStr);
        }
    }

    /**
     * Attribute name under which runCNHRequest stores the absolute timeout deadline in the HTTP
     * context.
     */
    private String mclTimeoutKey = "mcl.timeout.timestamp";
    /**
     * Context of the request in progress; set by runCNHRequest and cleared by consumeResponse or
     * resetContext.
     */
    private HttpContext currentContext;

    public void resetContext() {
        currentContext = null;
    }

    private static ThreadLocal<Map<String,HttpContext>> httpContexts = new ThreadLocal<>();
    /**
     * Creates the thread's map and the host's context on first use. A reused context whose target
     * auth state is FAILURE is reset, so the next request tries authentication again instead of
     * keeping the failed state.
     */
    private HttpContext getCurrentHttpContext(String key) {
        Map<String,HttpContext> ctxts = httpContexts.get();
        if (ctxts==null) {
            ctxts = new HashMap<>();
            httpContexts.set(ctxts);
        }
        HttpContext ctxt = ctxts.get(key);
        if (ctxt==null) {
            ctxt = new BasicHttpContext();
            ctxts.put(key,ctxt);
        } else {
            AuthState targetAuth = HttpClientContext.adapt(ctxt).getTargetAuthState();
            if (targetAuth != null && targetAuth.getState() == AuthProtocolState.FAILURE) {
                targetAuth.reset();
            }
        }
        return ctxt;
    }


    /**
     * 401 maps to 30 and 404 to 41; every other failing status maps to 40.
     */
    private long computeMclErrorId(int httpCode) {
        switch (httpCode) {
            case 401:return 30L;
            case 404: return 41L;
        }
        return 40L;
    }
}
