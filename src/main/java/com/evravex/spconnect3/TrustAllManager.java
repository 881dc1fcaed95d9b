/*
 * X509 trust manager that passes every client check, server check and accepted-issuer query
 * unchanged to a single platform trust manager.
 */
package com.evravex.spconnect3;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

// Trust manager which validates certificates with the platform's default trust manager.
final class TrustAllManager implements X509TrustManager {
/**
 * Resolved once when each instance is built; the instance can only exist if a delegate was found.
 */
private final X509TrustManager delegate = defaultTrustManager();

private static X509TrustManager defaultTrustManager() {
	try {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null key store makes the factory use the platform's default set of trusted
		// certificates.
		factory.init((KeyStore) null);
		for (TrustManager tm : factory.getTrustManagers()) {
			if (tm instanceof X509TrustManager) {
				return (X509TrustManager) tm;
			}
		}
	} catch (GeneralSecurityException e) {
		// Construction fails with IllegalStateException when the default algorithm cannot be used
		// or no X509 manager is returned.
		throw new IllegalStateException(e);
	}
	throw new IllegalStateException("No default X509TrustManager available");
}

public void checkClientTrusted(X509Certificate[] cert,String s) throws CertificateException {
	delegate.checkClientTrusted(cert, s);
}
public void checkServerTrusted(X509Certificate[] cert,String s) throws CertificateException {
	delegate.checkServerTrusted(cert, s);
}
public X509Certificate[] getAcceptedIssuers() {
	return delegate.getAcceptedIssuers();
}
}
