/*
 * Signs a small JSON text with a fresh key pair's Base64 private key, then checks that only the
 * matching public key and the unchanged text verify it.
 */
package com.galnemex.javascriptprocessor.crypto;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RSASignatureLibTest {

	@Test
	void aSignatureVerifiesOnlyForItsDataAndKey() throws Exception {
		RSAKeyPair keyPair = new RSAKeyPair();
		String signatureB64 = RSASignatureLib.signData(keyPair.getPrivateEncodedKeyB64(), "{\"action\":\"x\"}");
		assertTrue(RSASignatureLib.verifySignature(keyPair.getPublicEncodedKeyB64(), "{\"action\":\"x\"}", signatureB64));
		assertFalse(RSASignatureLib.verifySignature(keyPair.getPublicEncodedKeyB64(), "{\"action\":\"y\"}", signatureB64));
		// A second new RSAKeyPair brings another key, so the same signature must fail against it,
		// just as it fails for changed data or an empty signature.
		assertFalse(RSASignatureLib.verifySignature(new RSAKeyPair().getPublicEncodedKeyB64(), "{\"action\":\"x\"}", signatureB64));
		assertFalse(RSASignatureLib.verifySignature(keyPair.getPublicEncodedKeyB64(), "{\"action\":\"x\"}", ""));
	}
}
