/*
 * Starts the program so that signed calls are required, giving it the public key of a fresh key
 * pair. It then sends one call signed with the private key and one whose signature no longer fits
 * its text.
 */
package com.galnemex.javascriptprocessor.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.galnemex.javascriptprocessor.TestProcessor;
import com.galnemex.javascriptprocessor.crypto.RSAKeyPair;
import com.galnemex.javascriptprocessor.crypto.RSASignatureLib;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * /api with SignedApiCallsRequired: each call carries signatureB64 over its JSON text without that member.
 */
class SignedApiCallsTest {

	@Test
	void aSignedCallIsServedAndAWronglySignedOneClosesTheConnection() throws Exception {
		RSAKeyPair keyPair = new RSAKeyPair();
		TestProcessor.start("SignedApiCallsRequired=true", "SignedApiCallsPublicKeyB64=" + keyPair.getPublicEncodedKeyB64());
		TestProcessor.Ws api = TestProcessor.openWebSocket("/api?remoteUserId=5");

		JsonObject call = new JsonObject().add("action", "getAboutJavaScriptProcessor").add("requestId", 1);
		// The signature covers call.toString() before signatureB64 is added, which is the text the
		// program checks.
		String signatureB64 = RSASignatureLib.signData(keyPair.getPrivateEncodedKeyB64(), call.toString());
		assertEquals(1, api.call(call.add("signatureB64", signatureB64).toString()).getLong("requestId", 0));

		// set changes requestId in the same object, which still holds the old signatureB64, so the
		// signature no longer fits the text; the program closes with 1008 and sends no answer.
		api.send(call.set("requestId", 2).toString());
		assertEquals(1008, api.closed.get(20, TimeUnit.SECONDS));
		assertNull(api.receive(1));
	}
}
