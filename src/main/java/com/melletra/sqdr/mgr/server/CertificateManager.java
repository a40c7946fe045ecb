/*
 * Manages trusted certificates in a Java keystore file: it adds one from PEM text, deletes one by
 * alias and lists those present. Each public method resolves the same file, the
 * javax.net.ssl.trustStore system property when set and not blank, otherwise a store in the user's
 * home folder. It then loads that file with a fixed password, or starts empty when the file is
 * missing. Changes are made in memory and the whole store is written back, so no state is kept
 * between calls and each call sees the file as the previous one left it.
 */
package com.melletra.sqdr.mgr.server;

import com.melletra.sqdr.mgr.client.CertificateInfo;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.Vector;

public class CertificateManager {

    /**
     * Lists the current entries, then adds the embedded certificate under a sample alias; any
     * failure is printed.
     */
    public static void main(String[] args) {
        // The header is joined to the body with no line break, the form that addCertificate
        // repairs before parsing.
        String cert = "-----BEGIN CERTIFICATE-----"
                + "MIICGDCCAYGgAwIBAgIETXZq0jANBgkqhkiG9w0BAQUFADBGMQswCQYDVQQGEwJVUzETMBEGA1UECBM"
                + "KQ2FsaWZvcm5pYTESMBAGA1UEChMJU3RhclF1ZXN0MQ4wDAYDVQQDEwVzaWV0ZTAeFw0xMTAzMDcxNzQzNDZ"
                + "aFw0zMTAzMDMxNzQzNDZaMEYxCzAJBgNVBAYTAlVTMRMwEQYDVQQIEwpDYWxpZm9ybmlhMRIwEAYDVQQKEwlT"
                + "dGFyUXVlc3QxDjAMBgNVBAMTBXNpZXRlMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCr0grquhRX9nP7"
                + "g1Mj4T9GcDDsToziN+9NlG/OHD9QDtqTDPU5eBTlair57TgOFBGk1McZ8FkCLhJEDp0gq5N1RYDejAI+aMJS"
                + "t1wxBp5UiUKvXO2CwFB6GOSGPhsDy5L9UbWC76WyQyVJ2H/RFArswtGTv+dFcxP6Wx1jemtygwIDAQABoxMwE"
                + "TAPBgNVHRMBAf8EBTADAQH/MA0GCSqGSIb3DQEBBQUAA4GBADoxFrfsWXfNzOxOhZ66LrjehVl3untsMer39"
                + "WmpKtL4qSW4lX34HXz6wHnUyHpi7aaKiOfpUlUNOR6IEX5eSk3K0rTe/2DFOC9yZFX/f6hVxL7dX5VvEUobq"
                + "fROCnlrQHDG4EI28Zgy1PzGs8NsHYq87wsW854+OPsjk66mLpxP-----END CERTIFICATE-----\n";
        String alias = "certhost.example";
        try {
        	getCertificates();
			addCertificate(alias, cert);
		} catch (KeyStoreException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    }

    /**
     * setCertificateEntry replaces an existing trusted certificate entry with the same alias, so
     * adding twice under one alias keeps only the newer certificate.
     */
    public static void addCertificate(String alias, String certAsString) throws IOException,
    		CertificateException, NoSuchAlgorithmException, KeyStoreException {
    	final String startTag = "-----BEGIN CERTIFICATE-----";
    	String keyStore = System.getProperty("javax.net.ssl.trustStore");
        File file = null;
    	if ( (keyStore != null) && (keyStore.trim().length() > 0) ) {
    		file = new File(keyStore);
    	} else {
            file = new File(System.getProperty("user.home"), "sqdrplus.store");
    	}
    	KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
    	// ks.load(null) gives an empty store; the later store call then creates the file.
    	if (file.exists()) {
	        try (FileInputStream readStream = new FileInputStream(file)) {
	            ks.load(readStream, "sqdrplus".toCharArray());
	        }
    	} else {
    		ks.load(null);
    	}
    	CertificateFactory cf = CertificateFactory.getInstance("X.509");
    	char next;
    	int length = startTag.length();
    	// Text pasted on one line lacks the break after the BEGIN tag; for example "-----BEGIN
    	// CERTIFICATE-----MIIC..." becomes the tag, a newline, then "MIIC...". Text that already
    	// breaks after the tag, or does not start with it, is passed on unchanged.
    	if (certAsString.startsWith(startTag) && (certAsString.length()>length) && ((next=certAsString.charAt(length))!='\n') && (next!='\r')) {
    		certAsString = startTag + "\n" + certAsString.substring(length);
    	}
    	// A parse failure throws CertificateException before the file is opened for writing, so
    	// the store on disk is left as it was.
    	Certificate cert = cf.generateCertificate( new ByteArrayInputStream(certAsString.getBytes("UTF-8")) );
    	ks.setCertificateEntry(alias, cert);
	    // Opening the stream truncates the file, and the full store, including the new entry, is
	    // written in its place.
	    FileOutputStream writeStream = new FileOutputStream(file);
	    ks.store( writeStream, "sqdrplus".toCharArray());
	    writeStream.close();
    }

    /**
     * Reads the store the same way as addCertificate, removes the alias and writes the whole store
     * back, which creates the file if it was missing.
     */
    public static void deleteCertificate(String alias) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException {
    	String keyStore = System.getProperty("javax.net.ssl.trustStore");
        File file = null;
    	if ( (keyStore != null) && (keyStore.trim().length() > 0) ) {
    		file = new File(keyStore);
    	} else {
            file = new File(System.getProperty("user.home"), "sqdrplus.store");
    	}
    	KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
    	if (file.exists()) {
	        try (FileInputStream readStream = new FileInputStream(file)) {
	            ks.load(readStream, "sqdrplus".toCharArray());
	        }
    	} else {
    		ks.load(null);
    	}
    	ks.deleteEntry(alias);
	    FileOutputStream writeStream = new FileOutputStream(file);
	    ks.store( writeStream, "sqdrplus".toCharArray());
	    writeStream.close();
    }

    /**
     * Returns an empty array when the store is missing or holds no trusted certificates.
     */
    public static CertificateInfo[] getCertificates() 
    	throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
    	
    	String keyStore = System.getProperty("javax.net.ssl.trustStore");
        File file = null;
    	if ( (keyStore != null) && (keyStore.trim().length() > 0) ) {
    		file = new File(keyStore);
    	} else {
            file = new File(System.getProperty("user.home"), "sqdrplus.store");
    	}
    	KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
    	if (file.exists()) {
	        try (FileInputStream readStream = new FileInputStream(file)) {
	            ks.load(readStream, "sqdrplus".toCharArray());
	        }
    	} else {
    		ks.load(null);
    	}
    	Vector<CertificateInfo> certificates = new Vector<CertificateInfo>();
    	Enumeration<String> aliases = ks.aliases();
    	while (aliases.hasMoreElements()) {
    		String alias = aliases.nextElement();
    		// Key entries are skipped; only trusted certificate entries are listed.
    		if (ks.isCertificateEntry(alias)) {
        		CertificateInfo ci = new CertificateInfo();
        		ci.setAlias(alias);
        		Certificate cert = ks.getCertificate(alias);
        		// The description is the certificate's full toString text.
        		ci.setDescription( cert.toString() );
        		certificates.add(ci);
    		}
    	}
    	return certificates.toArray(new CertificateInfo[0]);
    }
}
