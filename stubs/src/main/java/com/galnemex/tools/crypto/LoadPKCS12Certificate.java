// Stand-in for the maker's tools library (not served by any registry): a PKCS#12 client certificate.
package com.galnemex.tools.crypto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;

public class LoadPKCS12Certificate {

	private final KeyStore keyStore;
	private final char[] password;

	public LoadPKCS12Certificate(byte[] pkcs12Content, String password) throws GeneralSecurityException, IOException {
		this.password = password.toCharArray();
		this.keyStore = KeyStore.getInstance("PKCS12");
		this.keyStore.load(new ByteArrayInputStream(pkcs12Content), this.password);
	}

	public boolean containsPrivateKey() throws GeneralSecurityException {
		for (String alias : Collections.list(keyStore.aliases())) {
			if (keyStore.isKeyEntry(alias)) {
				return true;
			}
		}
		return false;
	}

	public KeyManager[] getKeyManagers() throws GeneralSecurityException {
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore, password);
		return keyManagerFactory.getKeyManagers();
	}
}
