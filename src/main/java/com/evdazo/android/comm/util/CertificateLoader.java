/*
 * Builds an HTTP client connection registry whose HTTPS socket factory trusts both the platform's
 * default certificate authorities and every certificate found in .pem files in the MCL base
 * directory. allKeyStores scans that directory, and loadCert turns each file into its own
 * single-entry KeyStore. getMclRegistry passes those stores to AdditionalKeyStoresTrustManager and
 * builds a TLS SSLContext from it plus the key managers supplied by MclKeyStore. During a
 * handshake the trust manager tries each underlying X509 manager in turn and accepts the first
 * that succeeds.
 */
package com.evdazo.android.comm.util;

import android.os.Build;
import android.util.Log;

import com.evdazo.android.common.util.FileUtils;

import cz.msebera.android.httpclient.config.Registry;
import cz.msebera.android.httpclient.config.RegistryBuilder;
import cz.msebera.android.httpclient.conn.socket.ConnectionSocketFactory;
import cz.msebera.android.httpclient.conn.socket.LayeredConnectionSocketFactory;
import cz.msebera.android.httpclient.conn.socket.PlainConnectionSocketFactory;
import cz.msebera.android.httpclient.conn.ssl.SSLConnectionSocketFactory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Class that provides help loading custom key stores.
 */
public class CertificateLoader {


    /**
     * Trust manager that accepts certificates trusted by the default key store or by any of the additional key stores.
     */
    public static class AdditionalKeyStoresTrustManager implements X509TrustManager {

        /**
         * Order matters: the platform default managers come first, then those of each additional
         * store in the order given, and checkClientTrusted uses only index 0.
         */
        protected ArrayList<X509TrustManager> x509TrustManagers = new ArrayList<X509TrustManager>();


        /**
         * Any failure while creating or initialising a factory is rethrown as a RuntimeException;
         * with no additional stores, only the default trust managers are collected.
         */
        protected AdditionalKeyStoresTrustManager(KeyStore... additionalkeyStores) {
            final ArrayList<TrustManagerFactory> factories = new ArrayList<TrustManagerFactory>();

            try {
                // The default Trustmanager with default keystore
                final TrustManagerFactory original = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trust store.
                original.init((KeyStore) null);
                factories.add(original);

                for( KeyStore keyStore : additionalkeyStores) {
                    final TrustManagerFactory additionalCerts = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    additionalCerts.init(keyStore);
                    factories.add(additionalCerts);
                }

            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            /*
             * Iterate over the returned trustmanagers, and hold on
             * to any that are X509TrustManagers
             */
            for (TrustManagerFactory tmf : factories)
                for( TrustManager tm : tmf.getTrustManagers())
                    if (tm instanceof X509TrustManager)
                        x509TrustManagers.add( (X509TrustManager)tm );

            // The constructor fails rather than leave an empty list, so get(0) in
            // checkClientTrusted has an element to use.
            if( x509TrustManagers.size()==0 )
                throw new RuntimeException("Couldn't find any X509TrustManagers");

        }

        /**
         * Client chains are checked only against the default trust store, not against the
         * additional .pem certificates.
         */
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Delegate to first trust manager
            x509TrustManagers.get(0).checkClientTrusted(chain, authType);
        }

        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            /*
             * Loop over the trustmanagers until we find one that accepts our server
             */
            CertificateException ce = null;
            // For example, with three managers where the first two throw and the third accepts,
            // the method returns normally; if all three throw, the exception from the third is
            // rethrown.
            for( X509TrustManager tm : x509TrustManagers ) {
                try {
                    tm.checkServerTrusted(chain,authType);
                    return;
                } catch( CertificateException e ) {
                    ce = e;
                }
            }
            if( ce!=null )
                throw ce;
            // Only reached when the list is empty.
            throw new CertificateException("no x509TrustManagers");
        }

        /**
         * Issuers from all managers are concatenated in list order, so a CA present both in the
         * default store and in a .pem file appears twice.
         */
        public X509Certificate[] getAcceptedIssuers() {
            final ArrayList<X509Certificate> allIssuers = new ArrayList<X509Certificate>();
            for( X509TrustManager tm : x509TrustManagers )
                allIssuers.addAll(Arrays.asList(tm.getAcceptedIssuers()));
            return allIssuers.toArray(new X509Certificate[allIssuers.size()]);
        }
    }


    /**
     * Creates and returns a registry for connection socket factory. This registry will handle SSL based on the
     * MCL key stores. Including all the .pem files in the MCL directory.
     * @param tls12Only    True if TLSv1.2 only, false otherwise.
     * @return             Registry with SSL configuration.
     */
    public static Registry<ConnectionSocketFactory> getMclRegistry(boolean tls12Only) {
        // The MCL directory is read again on every call, so newly added .pem files take effect the
        // next time a registry is built.
        return getMclRegistry(allKeyStores(), tls12Only);
    }


    /**
     * Plain "http" is always registered. "https" is registered only if the SSLContext can be
     * created and initialised; otherwise the returned registry holds just "http".
     */
    public static Registry<ConnectionSocketFactory> getMclRegistry(final List<KeyStore> keyStores, boolean tls12Only) {

        final RegistryBuilder<ConnectionSocketFactory> registryBuilder = RegistryBuilder.create();
        registryBuilder.register("http", PlainConnectionSocketFactory.getSocketFactory());
        try {
            KeyManager[] keyManagers;
            TrustManager[] trustManagers;

            try {
                // If MclKeyStore cannot supply key managers, null is passed to init, which leaves
                // the choice of key managers to the provider's defaults.
                keyManagers = MclKeyStore.getInstance().configureKeyManagers();
            } catch ( RuntimeException e ){
                keyManagers = null;
            }

            try {
                // A RuntimeException from the trust manager constructor leads to null, and
                // SSLContext.init then uses the provider's default trust managers, so the .pem
                // certificates are not trusted.
                trustManagers = new TrustManager[]{new AdditionalKeyStoresTrustManager(keyStores.toArray(new KeyStore[keyStores.size()]))};
            } catch ( RuntimeException e ){
                trustManagers = null;
            }

            SSLContext cx = SSLContext.getInstance("TLS");
            cx.init(keyManagers, trustManagers, null);
            // With tls12Only, the socket factory is limited to TLSv1.2 and to the cipher list
            // chosen for the running API level; otherwise the library's default protocols and
            // ciphers are used.
            final LayeredConnectionSocketFactory f = tls12Only ?
                    new SSLConnectionSocketFactory(cx,new String[] {"TLSv1.2"},cipherSupportedOnAPI(Build.VERSION.SDK_INT),SSLConnectionSocketFactory.getDefaultHostnameVerifier()):
                    new SSLConnectionSocketFactory(cx, SSLConnectionSocketFactory.getDefaultHostnameVerifier());
            registryBuilder.register("https", f);
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            // The exception is only printed, and the method still returns a registry without
            // "https".
            e.printStackTrace();
        }
        return registryBuilder.build();
    }

    /**
     * API levels below 20 get the first list, and levels 20 through 22 get the second.
     */
    private static String[] cipherSupportedOnAPI(int apiLevel) {
        if(apiLevel < 20 ){
            return new String[]{
                    "SSL_DHE_DSS_WITH_3DES_EDE_CBC_SHA",
                    "SSL_DHE_RSA_WITH_3DES_EDE_CBC_SHA",
                    "SSL_RSA_WITH_3DES_EDE_CBC_SHA",
                    "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
                    "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
                    "TLS_RSA_WITH_AES_128_CBC_SHA",
                    "TLS_RSA_WITH_AES_256_CBC_SHA"
            };
        }
        else if(apiLevel >= 23) {
            throw new RuntimeException("Explicit active ciphers should be encoded here.");
        }
        else {
            return new String[] {
                    "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
                    "TLS_DHE_DSS_WITH_AES_256_CBC_SHA",
                    "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
                    "TLS_DHE_RSA_WITH_AES_128_GCM_SHA256",
                    "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
                    "TLS_DHE_RSA_WITH_AES_256_GCM_SHA384",
                    "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
                    "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
                    "TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA",
                    "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
                    "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA",
                    "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256",
                    "TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA",
                    "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384",
                    "TLS_EMPTY_RENEGOTIATION_INFO_SCSV",
                    "TLS_RSA_WITH_AES_128_CBC_SHA",
                    "TLS_RSA_WITH_AES_128_GCM_SHA256",
                    "TLS_RSA_WITH_AES_256_CBC_SHA",
                    "TLS_RSA_WITH_AES_256_GCM_SHA384"
            };
        }
    }


    /**
     * Method to get a list of all key stores in the MCL directory.
     * @return key stores loaded from the .pem files; files that fail to load are skipped.
     */
    public static List<KeyStore> allKeyStores() {
        // Files that fail to load are logged and skipped, so one bad file doesn't stop the rest
        // from loading.
        final ArrayList<KeyStore> all = new ArrayList<KeyStore>();
        final File base = FileUtils.getMclBaseDirectory();
        // The suffix check ignores case, so "CA.PEM" is included. listFiles returns null if the
        // directory is missing or unreadable, and the empty list is then returned.
        File[] keyFiles = base.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String filename)
            { return filename.toLowerCase(Locale.US).endsWith(".pem"); }
        } );
        if (keyFiles == null)
            return all;
        // Each file becomes a separate KeyStore, and the list order follows the order in which
        // listFiles returns the files.
        for (File file : keyFiles) {
            try {
                all.add(loadCert(file));
            } catch( IOException | KeyStoreException | CertificateException | NoSuchAlgorithmException e ) {
                Log.e("MclDroidJava","Failed to load " + file.getName(), e);
            }
        }
        return all;
    }


    /**
     * Reads one X.509 certificate from the file and wraps it in a new, otherwise empty KeyStore.
     */
    private static KeyStore loadCert(File file) throws IOException, KeyStoreException, CertificateException, NoSuchAlgorithmException {
        final InputStream in = new BufferedInputStream(new FileInputStream(file));
        final CertificateFactory cf = CertificateFactory.getInstance("X.509");

        final Certificate ca;
        try {
            // generateCertificate reads a single certificate from the stream, so in a .pem file
            // holding several certificates only the first is used.
            ca = cf.generateCertificate(in);
            System.out.println("ca=" + ((X509Certificate) ca).getSubjectDN());
        } finally {
            // The stream is closed in the finally block, so it is released even when parsing
            // throws.
            in.close();
        }

// Create a KeyStore containing our trusted CAs
        String keyStoreType = KeyStore.getDefaultType();
        KeyStore keyStore = KeyStore.getInstance(keyStoreType);
        // Loading with a null stream initialises an empty store; setCertificateEntry would throw
        // on a store that was never loaded.
        keyStore.load(null, null);
        // The fixed alias "ca" causes no clash because each certificate gets its own KeyStore.
        keyStore.setCertificateEntry("ca", ca);
        return keyStore;
    }
}
