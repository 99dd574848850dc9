/*
 * Singleton X509TrustManager that delegates every check to the first X509 trust manager produced
 * by the default TrustManagerFactory over the keystore named by the javax.net.ssl.trustStore
 * system property. reload rebuilds that delegate from the file, so later checks use the reloaded
 * store.
 */
package com.me.opmanager.itomee.fw;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class EEOPMTrustManager implements X509TrustManager {

	/**
	 * getInstance leaves this null when construction throws, for example when the trustStore
	 * property is unset or the file cannot be read, so callers can get null and the next call
	 * retries.
	 */
	private static EEOPMTrustManager instance = null;
	private X509TrustManager trustManager;

	private EEOPMTrustManager() throws Exception {
		reload();
	}

	public synchronized static EEOPMTrustManager getInstance() {
		if (instance == null) {
			try {
				instance = new EEOPMTrustManager();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return instance;
	}

	/**
	 * A null trustStorePassword loads the keystore without an integrity check. If the factory
	 * yields no X509TrustManager, the previous delegate is kept, which on first load is null.
	 */
	public synchronized void reload() throws Exception {
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		KeyStore opmTruststore  = KeyStore.getInstance(KeyStore.getDefaultType());
		String password = System.getProperty("javax.net.ssl.trustStorePassword");
		try (FileInputStream fis = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			opmTruststore.load(fis, password == null ? null : password.toCharArray());
		}
		trustManagerFactory.init(opmTruststore);

		for (TrustManager tm : trustManagerFactory.getTrustManagers()) {
			if (!(tm instanceof X509TrustManager)) {
				continue;
			}
			trustManager = (X509TrustManager)tm;

			break;
		}
	}

	/**
	 * Checks are not synchronized; they read whichever delegate the latest reload set.
	 */
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		trustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {		
		trustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return trustManager.getAcceptedIssuers();
	}
}
