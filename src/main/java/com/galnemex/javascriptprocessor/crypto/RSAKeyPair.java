/*
 * Generates a fresh 2048-bit RSA key pair on construction and keeps only Base64 text of its two
 * encodings: the public key as X.509 SubjectPublicKeyInfo and the private key as PKCS#8. The
 * getters hand out these strings. main shows the intended use: the strings go straight into
 * RSASignatureLib to sign and then verify a message.
 */
package com.galnemex.javascriptprocessor.crypto;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public class RSAKeyPair {
	private static final int RSA_KEYPAIR_LENGTH = 2048;

	private final String publicEncodedKeyB64;
	private final String privateEncodedKeyB64;

	public RSAKeyPair() throws NoSuchAlgorithmException {
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(RSA_KEYPAIR_LENGTH);
		KeyPair keyPair = kpg.generateKeyPair();

		RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();
		PrivateKey privateKey = keyPair.getPrivate();

		// Guards against a provider that ignores the requested size. The modulus bit length is the
		// key size, so a correct key gives exactly 2048.
		if (publicKey.getModulus().bitLength() != RSA_KEYPAIR_LENGTH)
			throw new SecurityException("Invalid length of generated RSA keypair. Expected = " + RSA_KEYPAIR_LENGTH + " bits, generated = " + publicKey.getModulus().bitLength() + " bits");

		// JCA encodes RSA public keys in X.509 format, so the spec wraps those same bytes.
		// Decoding the Base64 and passing it to X509EncodedKeySpec with a KeyFactory restores the
		// key.
		X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(publicKey.getEncoded());
		byte[] publicEncodedKey = x509EncodedKeySpec.getEncoded();
		publicEncodedKeyB64 = Base64.getEncoder().encodeToString(publicEncodedKey);

		PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(privateKey.getEncoded());
		byte[] privateEncodedKey = pkcs8EncodedKeySpec.getEncoded();
		privateEncodedKeyB64 = Base64.getEncoder().encodeToString(privateEncodedKey);
	}

	public String getPublicEncodedKeyB64() {
		return publicEncodedKeyB64;
	}

	public String getPrivateEncodedKeyB64() {
		return privateEncodedKeyB64;
	}

	/**
	 * Round trip demo: prints both keys, signs a fixed string with the private key text, checks it
	 * with the public key text and prints whether verification succeeded.
	 */
	public static void main(String[] args) {
		try {
			RSAKeyPair rsaKeyPair = new RSAKeyPair();
			String publicEncodedKeyB64 = rsaKeyPair.getPublicEncodedKeyB64();
			String privateEncodedKeyB64 = rsaKeyPair.getPrivateEncodedKeyB64();

			System.out.println("publicEncodedKeyB64 = " + publicEncodedKeyB64);
			System.out.println("privateEncodedKeyB64 = " + privateEncodedKeyB64);

			String data = "Hello World of Signatures";
			String signatureB64 = RSASignatureLib.signData(privateEncodedKeyB64, data);
			boolean signatureValid = RSASignatureLib.verifySignature(publicEncodedKeyB64, data, signatureB64);
			System.out.println("signatureValid = " + signatureValid);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
