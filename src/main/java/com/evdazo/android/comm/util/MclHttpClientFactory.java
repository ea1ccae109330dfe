package com.evdazo.android.comm.util;

import android.util.Log;

import com.evdazo.android.comm.openid.OpenIDManager;
import com.evdazo.android.comm.util.auth.BearerAuthSchemeFactory;
import com.evdazo.intent.Const;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpEntityEnclosingRequest;
import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.HttpHost;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpRequestInterceptor;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.ProtocolException;
import cz.msebera.android.httpclient.auth.AuthSchemeProvider;
import cz.msebera.android.httpclient.client.CredentialsProvider;
import cz.msebera.android.httpclient.client.config.AuthSchemes;
import cz.msebera.android.httpclient.client.methods.HttpRequestBase;
import cz.msebera.android.httpclient.client.methods.HttpRequestWrapper;
import cz.msebera.android.httpclient.client.protocol.RequestAddCookies;
import cz.msebera.android.httpclient.client.protocol.RequestAuthCache;
import cz.msebera.android.httpclient.client.protocol.RequestClientConnControl;
import cz.msebera.android.httpclient.client.protocol.RequestDefaultHeaders;
import cz.msebera.android.httpclient.client.protocol.RequestExpectContinue;
import cz.msebera.android.httpclient.client.protocol.ResponseContentEncoding;
import cz.msebera.android.httpclient.client.protocol.ResponseProcessCookies;
import cz.msebera.android.httpclient.config.Registry;
import cz.msebera.android.httpclient.config.RegistryBuilder;
import cz.msebera.android.httpclient.config.SocketConfig;
import cz.msebera.android.httpclient.conn.socket.ConnectionSocketFactory;
import cz.msebera.android.httpclient.conn.socket.LayeredConnectionSocketFactory;
import cz.msebera.android.httpclient.entity.AbstractHttpEntity;
import cz.msebera.android.httpclient.impl.auth.BasicSchemeFactory;
import cz.msebera.android.httpclient.impl.auth.DigestSchemeFactory;
import cz.msebera.android.httpclient.impl.auth.NTLMSchemeFactory;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.DefaultHttpRequestRetryHandler;
import cz.msebera.android.httpclient.impl.client.DefaultRedirectStrategy;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.impl.conn.PoolingHttpClientConnectionManager;
import cz.msebera.android.httpclient.protocol.HttpContext;
import cz.msebera.android.httpclient.protocol.HttpProcessor;
import cz.msebera.android.httpclient.protocol.HttpProcessorBuilder;
import cz.msebera.android.httpclient.protocol.RequestContent;
import cz.msebera.android.httpclient.protocol.RequestTargetHost;
import cz.msebera.android.httpclient.protocol.RequestUserAgent;

import java.io.IOException;
import java.net.URI;
import java.util.List;

public class MclHttpClientFactory {

    /**
     * Each call builds a new connection pool and reloads the key stores; nothing is shared between
     * clients.
     */
    public static CloseableHttpClient makeFreshClient(final CredentialsProvider credsProvider){

        // 30 * 1000 = 30000 ms read timeout on every pooled socket.
        final SocketConfig socketConfig = SocketConfig.custom().setSoTimeout(30 * 1000).build();

        boolean shouldForceTLS12 = shouldForceTLS12();
        // When TLS 1.2 is not forced, the https factory comes only from this registry.
        final Registry<ConnectionSocketFactory> registry = CertificateLoader.getMclRegistry(shouldForceTLS12);
        final PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(registry);
        cm.setDefaultSocketConfig(socketConfig);


        final Registry<AuthSchemeProvider> authProviderRegistry = RegistryBuilder
                .<AuthSchemeProvider>create()
                .register(AuthSchemes.BASIC, new BasicSchemeFactory())
                .register(AuthSchemes.DIGEST, new DigestSchemeFactory())
                .register(AuthSchemes.NTLM, new NTLMSchemeFactory())
                .register("Bearer", new BearerAuthSchemeFactory())
                .build();

        HttpClientBuilder htb = HttpClientBuilder.create()
                .setConnectionManager(cm)
                .setRedirectStrategy(new MclRedirectStrategy())
                .setDefaultCredentialsProvider(credsProvider)
                .setDefaultAuthSchemeRegistry(authProviderRegistry)
                .setProxyAuthenticationStrategy(new MclProxyAuthenticationStrategy())
                .useSystemProperties()
                .setRoutePlanner(new MclProxyRoutePlanner(null))
                .setHttpProcessor(makeHttpProcessor())
                .setRetryHandler(new MclHttpRequestRetryHandler(3, false))
                ;
        if(shouldForceTLS12) {
            // The registry lookup is cast unchecked; if SSL setup failed, "https" is absent and
            // null is set here.
            htb.setSSLSocketFactory((LayeredConnectionSocketFactory) registry.lookup("https"));
        }
        return htb.build();
    }

    private static class MclRedirectStrategy extends DefaultRedirectStrategy {
        @Override
        public boolean isRedirected(HttpRequest request, HttpResponse response, HttpContext context) throws ProtocolException {
            // "max-redirect" must hold a Long or the cast throws ClassCastException. 0 stops
            // redirects, a negative value means unlimited, and a positive value is lowered by one
            // for each redirect that is followed: 2 allows two redirects, then stops.
            final Object attrob = context.getAttribute("max-redirect");
            if( attrob != null ){
                final long max = (Long)attrob;
                if(max == 0) return false;
                if(max < 0) return super.isRedirected(request, response, context);

                final boolean result = super.isRedirected(request, response, context);
                if(result)
                    context.setAttribute("max-redirect", max - 1);
                return result;
            }else
                return super.isRedirected(request, response, context);
        }
    }

    private static HttpProcessor makeHttpProcessor() {
        HttpProcessorBuilder htpb = HttpProcessorBuilder.create();
        // addFirst and addLast place these response interceptors at the two ends of the response
        // chain, whatever is added later.
        htpb.addFirst(new ServerAuthenticationResponseInterceptor());
        htpb.addLast(new NextNonceResponseInterceptor());

        // Request interceptors run in the order they are added; later ones see headers set by
        // earlier ones.
        htpb.addAll(
                new RequestDefaultHeaders(null),
                // Required protocol interceptors
                new RequestContent(),
                new RequestTargetHost(),
                // Recommended protocol interceptors
                new RequestClientConnControl(),
                new RequestUserAgent(Const.getUserAgent()),
                new RequestExpectContinue());


        htpb.add(new RequestAddCookies());
        // Runs before the cleanup, so an empty Accept-Encoding removed here is not replaced again
        // in the same pass.
        htpb.add(new MclRequestAcceptEncoding());
        htpb.add(new MclRequestHeaderCleanUp());
        // Preemptive for OAuth
        htpb.add(new PreemptiveOAuthSetter());
        htpb.add(new RequestAuthCache());
        htpb.add(new ResponseProcessCookies());


        // Response content decoding
        htpb.add(new ResponseContentEncoding());

        return htpb.build();
    }

    private static class MclRequestAcceptEncoding implements HttpRequestInterceptor {
        // ----- Fields
        /**
         * The locally stored accept-encoding strings to append to outgoing requests.
         */
        private final String acceptEncoding;

        // ---- Ctor
        /**
         * Constructs a MclRequestAcceptEncoding that will generate an Accept-Encoding header for outgoing HTTP requests that
         * have no Accept-Encoding header set.
         *
         * @param acceptEncodingSet
         *            the content-coding names to use in the header; or {@code null} to use "gzip, deflate".
         */
        public MclRequestAcceptEncoding(final List<String> acceptEncodingSet) {
            super();

            // An empty list is treated like null. Example: ["gzip","br"] becomes "gzip, br".
            if(acceptEncodingSet == null || acceptEncodingSet.isEmpty()){
                acceptEncoding = "gzip, deflate";
            } else {
                final StringBuilder sb = new StringBuilder();
                for(int index = 0; index < acceptEncodingSet.size(); ++index){
                    if(index > 0) sb.append(", ");
                    sb.append(acceptEncodingSet.get(index));
                }

                acceptEncoding = sb.toString();
            }
        }

        /**
         * Constructs a default MclRequestAcceptEncoding that will generate an Accept-Encoding header for outgoing HTTP requests that
         * have no Accept-Encoding header set.
         */
        public MclRequestAcceptEncoding() {
            this(null);
        }

        // ----- HttpRequestInterceptor Impl
        /**
         * Adds the Accept-Encoding header if the request has none, and removes the first one if it is empty.
         *
         * @param request
         *            the request of interest
         * @param context
         *            the HttpContext
         * @throws HttpException
         *             never
         * @throws IOException
         *             never
         */
        @Override
        public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {

            // An existing header is never overwritten. A blank value (empty or only whitespace)
            // opts the request out of Accept-Encoding, but only the first such header is examined.
            if(!request.containsHeader("Accept-Encoding")) {
                request.addHeader("Accept-Encoding", acceptEncoding);
            } else {
                final Header header = request.getFirstHeader("Accept-Encoding");
                if(header.getValue() == null || header.getValue().trim().length() == 0)
                    request.removeHeader(header);
            }
        }
    }

    private static class MclRequestHeaderCleanUp implements HttpRequestInterceptor {
        // ----- Ctor
        /**
         * The default constructor
         */
        public MclRequestHeaderCleanUp() {
            super();
        }

        // ----- HttpRequestInterceptor Impl
        /**
         * Cleans headers that are empty.
         *
         * @param request
         *            the request of interest
         * @param context
         *            The HttpContext
         * @throws HttpException
         *             never
         * @throws IOException
         *             never
         */
        @Override
        public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
            // Iterates over a copy taken before removal, so removing headers inside the loop is
            // allowed. Whitespace-only values are kept; only null or zero-length values are
            // removed.
            final Header[] all = request.getAllHeaders();
            for(Header header : all){
                if(header.getValue() == null || header.getValue().length() == 0){
                    request.removeHeader(header);
                    /* Empty content-type and post
                     */
                    if(header.getName().equalsIgnoreCase("content-type") && request instanceof HttpEntityEnclosingRequest){
                        // Clearing the entity's content type stops an empty Content-Type header
                        // from being regenerated from the entity later.
                        final HttpEntity entity = ((HttpEntityEnclosingRequest)request).getEntity();
                        if(entity instanceof AbstractHttpEntity){
                            ((AbstractHttpEntity)entity).setContentType((Header)null);
                        }
                    }
                }
            }
        }
    }

    /*
     * 	This interceptor is to be placed after RequestAddCookies but before RequestAuthCache
     */
    private static class PreemptiveOAuthSetter implements HttpRequestInterceptor {
        // ----- HttpRequestInterceptor Impl
        /**
         * If the request has no Authorization header, determines the target host and adds the authorization
         * provided by the OpenIDManager for that host, if any.
         *
         * @param request
         *            the request of interest
         * @param context
         *            the HttpContext
         * @throws HttpException
         *             never
         * @throws IOException
         *             never
         */
        @Override
        public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
            // Only wrapped requests are handled, because the target host comes from the wrapper;
            // an Authorization header that is already set always wins.
            if(request.getFirstHeader("Authorization") == null && request instanceof HttpRequestWrapper){
                final HttpRequestWrapper reqwrapper = (HttpRequestWrapper)request;
                String host = null;
                final HttpHost target = reqwrapper.getTarget();
                // The explicit target takes priority over the host in the original request's URI.
                if(target != null)
                    host = target.getHostName();
                else if(reqwrapper.getOriginal() instanceof HttpRequestBase){
                    final URI uri = ((HttpRequestBase)reqwrapper.getOriginal()).getURI();
                    if(uri != null)
                        host = uri.getHost();
                }
                if(host != null) {
                    // The header is added only if the callback runs and returns a non-null value;
                    // whether the callback runs synchronously depends on OpenIDManager.forHost.
                    OpenIDManager.forHost(host, new OpenIDManager.RunOnManager() {
                        @Override
                        public void run(OpenIDManager manager) {
                            final String authstr = manager.getAuthorization();
                            if (authstr!=null)
                                request.addHeader("Authorization", authstr);
                        }
                    });
                }

            }
        }
    }

    /**
     * Retry handler that gives up once the time stored in the "mcl.timeout.timestamp" context attribute has passed,
     * and otherwise follows the default strategy.
     */
    private static class MclHttpRequestRetryHandler extends DefaultHttpRequestRetryHandler {
        /**
         * Create the request retry handler
         *
         * @param retryCount
         *          how many times to retry; 0 means no retries
         * @param requestSentRetryEnabled
         *          true if it's OK to retry requests that have been sent
         */
        public MclHttpRequestRetryHandler(int retryCount, boolean requestSentRetryEnabled) {
            super(retryCount, requestSentRetryEnabled);
        }

        @Override
        public boolean retryRequest(IOException exception, int executionCount, HttpContext context){
            final Object timeout = context.getAttribute("mcl.timeout.timestamp");
            if(timeout != null) {
                // The attribute is read through toString, so a Long or a numeric String both work;
                // a non-numeric value throws NumberFormatException. The deadline is in epoch
                // milliseconds and is checked before the retry count.
                if(Long.valueOf(timeout.toString()) < System.currentTimeMillis()) {
                    Log.d("MCLDJ-RETRY", "give up... mcl timeout");
                    return false;
                }
            }

            final boolean isRetry =  super.retryRequest(exception, executionCount, context);
            Log.d("MCLDJ-RETRY", isRetry ? "default strategy says 'retry'" : "default strategy says 'give up'");
            return isRetry;
        }
    }

    /**
     * Makes a decision if TLS1.2 forced connection needs to be used.
     * @return              True if TLS1.2 must be used, otherwise False is returned.
     */
    private static boolean shouldForceTLS12() {
        // Always false, so the tls12Only branch and the cipher lists are never reached from
        // makeFreshClient.
        return false;
    }
}
