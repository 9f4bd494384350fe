package com.galnemex.javascriptprocessor.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

/**
 * SHA256withRSA signatures over the UTF-8 bytes of a text, with keys as RSAKeyPair gives them: the private
 * key as PKCS#8, the public key as X.509, both Base64.
 */
public class RSASignatureLib {

	private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";

	private RSASignatureLib() {
		// Static helper methods only
	}

	public static String signData(String privateEncodedKeyB64, String data) throws GeneralSecurityException {
		Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
		signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateEncodedKeyB64))));
		signature.update(data.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	/**
	 * False for a signature that does not match the data and key, including one that is no valid Base64 or
	 * has the wrong length.
	 */
	public static boolean verifySignature(String publicEncodedKeyB64, String data, String signatureB64) throws GeneralSecurityException {
		Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
		signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicEncodedKeyB64))));
		signature.update(data.getBytes(StandardCharsets.UTF_8));
		try {
			return signature.verify(Base64.getDecoder().decode(signatureB64));
		}
		catch (SignatureException | IllegalArgumentException ex) {
			return false;
		}
	}
}
