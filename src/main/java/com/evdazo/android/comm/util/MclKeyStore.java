package com.evdazo.android.comm.util;

import android.util.Log;

import com.evdazo.MclEngineProxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

/**
 * The client certificates the device shows to servers that ask for one: a PKCS#12 store in
 * &lt;SYS&gt;keystore.p12, filled from .pem files that hold a private key (PKCS#8, "PRIVATE KEY")
 * and its certificate chain.
 */
public class MclKeyStore {

    /**
     * The store file and every key entry use this same empty password.
     */
    private static final char[] PASSWORD = new char[0];
    /**
     * Group 1 is the label and group 2 the Base64 body. The \1 back-reference makes END repeat the
     * BEGIN label, and the body may hold no '-'.
     */
    private static final Pattern PEM_BLOCK = Pattern.compile("-----BEGIN ([A-Z ]+)-----([^-]*)-----END \\1-----");

    private static MclKeyStore instance;

    public static synchronized MclKeyStore getInstance() {
        if (instance == null) {
            instance = new MclKeyStore();
        }
        return instance;
    }

    private File getFile() {
        return new File(MclEngineProxy.GetFileLocation("<SYS>keystore.p12"));
    }

    private KeyStore load() throws GeneralSecurityException, IOException {
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        final File file = getFile();
        // A missing or empty file gives a fresh empty store. A KeyStore must be loaded, here with
        // null, before it can be used.
        if (file.isFile() && file.length() > 0) {
            try (InputStream in = new FileInputStream(file)) {
                keyStore.load(in, PASSWORD);
            }
        } else {
            keyStore.load(null, PASSWORD);
        }
        return keyStore;
    }

    /**
     * @return the key managers of the stored client certificates, or null when there is none.
     */
    public synchronized KeyManager[] configureKeyManagers() {
        try {
            final KeyStore keyStore = load();
            // Null here rather than key managers over an empty store.
            if (keyStore.size() == 0) {
                return null;
            }
            final KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keyStore, PASSWORD);
            return factory.getKeyManagers();
        } catch (GeneralSecurityException | IOException e) {
            throw new RuntimeException("Cannot read the client key store", e);
        }
    }

    /**
     * Stores the key and certificate chain of a .pem file under the file's name.
     *
     * @return false when the file holds no key or no certificate.
     */
    public synchronized boolean installPem(File pemFile) {
        try {
            PrivateKey key = null;
            final List<Certificate> chain = new ArrayList<>();
            // PEM armour is ASCII text.
            final Matcher m = PEM_BLOCK.matcher(new String(Files.readAllBytes(pemFile.toPath()), StandardCharsets.US_ASCII));
            while (m.find()) {
                // The MIME decoder skips the line breaks inside the body.
                final byte[] der = Base64.getMimeDecoder().decode(m.group(2).trim());
                // Certificates are kept in file order and setKeyEntry takes the first as the key's
                // own. Labels other than these two, such as "RSA PRIVATE KEY", are skipped.
                if ("CERTIFICATE".equals(m.group(1))) {
                    chain.add(CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(der)));
                } else if ("PRIVATE KEY".equals(m.group(1))) {
                    // When a file holds several keys, the last one is kept.
                    key = readPkcs8(der);
                }
            }
            if (key == null || chain.isEmpty()) {
                Log.w("MclDroidJava", pemFile.getName() + " holds no private key with its certificate");
                return false;
            }
            final KeyStore keyStore = load();
            // The alias is the file name, so installing a file of the same name replaces its
            // entry. Other entries survive because the store was loaded first.
            keyStore.setKeyEntry(pemFile.getName(), key, PASSWORD, chain.toArray(new Certificate[0]));
            getFile().getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(getFile())) {
                keyStore.store(out, PASSWORD);
            }
            return true;
        } catch (GeneralSecurityException | IOException e) {
            throw new RuntimeException("Cannot install " + pemFile.getName(), e);
        }
    }

    private static PrivateKey readPkcs8(byte[] der) throws GeneralSecurityException {
        GeneralSecurityException failure = null;
        // RSA is tried first, then EC. When both fail, the EC exception is the one thrown.
        for (String algorithm : new String[]{"RSA", "EC"}) {
            try {
                return KeyFactory.getInstance(algorithm).generatePrivate(new PKCS8EncodedKeySpec(der));
            } catch (GeneralSecurityException e) {
                failure = e;
            }
        }
        throw failure;
    }
}
