/*
 * Tests the auth token of /api. A program started with AuthTokenEnabled refuses WebSocket
 * connections that lack the exact token. ServerContext, built straight from properties, generates
 * a 14-character token and keeps it in authToken.dat across instances. It uses AuthTokenValue
 * instead when one is set.
 */
package com.galnemex.javascriptprocessor.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galnemex.javascriptprocessor.TestProcessor;
import com.galnemex.javascriptprocessor.internal.ServerContext;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * /api with AuthTokenEnabled: the token is generated and kept in authToken.dat.
 */
class AuthTokenTest {

	@Test
	void onlyTheRightTokenIsServed() throws Exception {
		TestProcessor.start("AuthTokenEnabled=true");
		// Reading the generated token from the data directory works only if this call started the
		// program, since start ignores its settings once the program runs.
		String token = Files.readString(TestProcessor.dataDirectory.resolve("authToken.dat"));

		assertThrows(Exception.class, () -> TestProcessor.openWebSocket("/api?remoteUserId=1"));
		assertThrows(Exception.class, () -> TestProcessor.openWebSocket("/api?remoteUserId=1&authToken=" + token + "x"));
		// Here the token and user id go as handshake headers, not as query parameters.
		TestProcessor.Ws api = TestProcessor.openWebSocket("/api", "authToken: " + token, "remoteUserId: 3");
		assertEquals(3, api.call("{\"action\":\"getAboutJavaScriptProcessor\"}").getLong("userId", 0));
	}

	@Test
	void aGeneratedTokenIsKeptAcrossRestartsAndAConfiguredOneReplacesIt() throws Exception {
		Path dataDirectory = Files.createTempDirectory("jsp-test").resolve("data");
		Properties properties = new Properties();
		properties.setProperty("InternalDataDirectory", dataDirectory.toString());
		properties.setProperty("AuthTokenEnabled", "true");

		String generated = new ServerContext(properties).getAuthTokenValue();
		assertEquals(14, generated.length());
		// A second ServerContext on the same data directory reads the kept token instead of making
		// a new one.
		assertEquals(generated, new ServerContext(properties).getAuthTokenValue());

		properties.setProperty("AuthTokenValue", "configured");
		assertEquals("configured", new ServerContext(properties).getAuthTokenValue());
		// The file written for the generated token is gone once a configured value takes over.
		assertFalse(Files.exists(dataDirectory.resolve("authToken.dat")));
	}
}
