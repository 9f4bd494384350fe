package com.galnemex.javascriptprocessor.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galnemex.javascriptprocessor.TestProcessor;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The public API at /api of the started program, with the auth token off.
 */
class ApiProcessletTest {

	private static TestProcessor.Ws api;

	@BeforeAll
	static void start() throws Exception {
		TestProcessor.start();
		api = TestProcessor.openWebSocket("/api?remoteUserId=7");
	}

	@Test
	void aboutEchoesTheCallAndReportsTheSettings() throws Exception {
		JsonObject about = api.call("{\"action\":\"getAboutJavaScriptProcessor\",\"requestId\":1,\"context\":\"ctx\"}");
		assertEquals("1.0.9", about.getString("productVersion", ""));
		assertEquals("18 Oct 2025", about.getString("productReleaseDate", ""));
		assertEquals(7, about.getLong("userId", 0));
		assertEquals(1, about.getLong("requestId", 0));
		assertEquals("ctx", about.getString("context", ""));
		JsonObject webSocketSettings = about.get("webSocketSettings").asObject();
		assertEquals(3600, webSocketSettings.getInt("maxWebSocketConnectTimeSeconds", 0));
		assertEquals(5000000, webSocketSettings.getLong("maxInboundWebSocketTrafficPerConnection", 0));
		assertEquals(700000, webSocketSettings.getLong("maxInboundWebSocketPayloadLengthPerFrame", 0));
		assertEquals(30, webSocketSettings.getInt("maxInboundWebSocketFramesPerIpTimeFrame", 0));
		assertEquals(900, webSocketSettings.getInt("maxInboundWebSocketFramesPerIpLimit", 0));
		JsonObject features = about.get("javaScriptProcessorFeatures").asObject();
		assertEquals(false, features.getBoolean("javaScriptHTTPClientEnabled", true));
		assertEquals(2, features.getInt("javaScriptHTTPClientMaxConcurrentInstances", 0));
		assertEquals(1000, features.getLong("javaScriptHTTPClientMaxStoredResponseContentSize", 0));
		assertEquals(2, features.getInt("javaScriptStartOsProcessesMaxInstances", 0));
	}
}
