// Stand-in for the QAHTTPd web server library (not served by any registry): TLS helper.
package com.dkfqa.qahttpd;

import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

public class HTTPdCryptoLib {

	private HTTPdCryptoLib() {
	}

	/**
	 * A server socket factory of an SSLContext for the protocol, serving the key of the key store.
	 */
	public static SSLServerSocketFactory getSSLServerSocketFactory(String protocol, KeyStore keyStore, String keyStorePassword) throws GeneralSecurityException {
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore, keyStorePassword.toCharArray());
		SSLContext sslContext = SSLContext.getInstance(protocol);
		sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
		return sslContext.getServerSocketFactory();
	}
}
