package com.galnemex.javascriptprocessor.product;

import java.security.SecureRandom;

public class Lib {

	private static final String RANDOM_STRING_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom secureRandom = new SecureRandom();

	private Lib() {
		// Static helper methods only
	}

	/**
	 * Random letters and digits, as used for the auth token and the keystore password.
	 */
	public static String generateRandomString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int x = 0; x < length; x++) {
			sb.append(RANDOM_STRING_CHARS.charAt(secureRandom.nextInt(RANDOM_STRING_CHARS.length())));
		}
		return sb.toString();
	}
}
