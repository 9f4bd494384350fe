/*
 * Tests the browser side of the program, started with BrowserApiEnabled and the fixed auth token
 * browser-token. Before all tests it logs in once through LoginWeblet and keeps the name=value
 * part of the session cookie. get, post and weblet then send requests over one HttpClient, with or
 * without that cookie. The tests check the login redirect without a session and the pages with
 * their content types. They also check the BrowserApiWeblet actions with their field errors and
 * the BrowserApiProcesslet WebSocket.
 */
package com.galnemex.javascriptprocessor.browserapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galnemex.javascriptprocessor.TestProcessor;
import com.galnemex.javascriptprocessor.crypto.RSASignatureLib;
import com.galnemex.tools.json.eclipsesource.Json;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The browser side of the started program with BrowserApiEnabled and the auth token on: login, pages,
 * BrowserApiWeblet and BrowserApiProcesslet.
 */
class BrowserApiTest {

	/**
	 * The weblet takes its JSON actions by POST.
	 */
	private static final String WEBLET = "/com/galnemex/javascriptprocessor/browserapi/BrowserApiWeblet";
	private static String sessionCookie;
	private static HttpClient client;

	@BeforeAll
	static void startAndLogIn() throws Exception {
		TestProcessor.start("BrowserApiEnabled=true", "AuthTokenEnabled=true", "AuthTokenValue=browser-token");
		client = TestProcessor.httpClient();
		HttpResponse<String> login = post("/com/galnemex/javascriptprocessor/htdocs/LoginWeblet", "{\"authToken\":\"browser-token\"}", null);
		// Only the part before the first ';' is kept, the name=value pair a Cookie header sends
		// back; get() throws if the login set no cookie.
		sessionCookie = login.headers().firstValue("Set-Cookie").get().split(";")[0];
	}

	private static HttpResponse<String> get(String path, String cookie) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("https://localhost:" + TestProcessor.port + path));
		// A null cookie sends the request without a session.
		return client.send((cookie == null ? request : request.header("Cookie", cookie)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static HttpResponse<String> post(String path, String json, String cookie) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("https://localhost:" + TestProcessor.port + path))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json));
		return client.send((cookie == null ? request : request.header("Cookie", cookie)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static JsonObject weblet(String json) throws Exception {
		return Json.parse(post(WEBLET, json, sessionCookie).body()).asObject();
	}

	@Test
	void withoutASessionPagesAndTheBrowserApiRedirectToLogin() throws Exception {
		// Both a page GET and a weblet POST without a session get 307 to /login; HttpClient does
		// not follow redirects unless told to, so the 307 response itself is checked.
		for (HttpResponse<String> response : new HttpResponse[] { get("/", null), post(WEBLET, "{\"action\":\"generateKeyPair\"}", null) }) {
			assertEquals(307, response.statusCode());
			assertEquals("/login", response.headers().firstValue("Location").get());
		}
		// the redirected POST's unread body does not spoil the next request on the connection
		assertEquals(200, get("/login", null).statusCode());
		// Without the cookie, the processlet's WebSocket handshake is refused.
		assertThrows(Exception.class, () -> TestProcessor.openWebSocket("/com/galnemex/javascriptprocessor/browserapi/BrowserApiProcesslet"));
	}

	@Test
	void aWrongTokenIsRefusedAndTheRightOneGivesASessionForTheMainPage() throws Exception {
		HttpResponse<String> wrong = post("/com/galnemex/javascriptprocessor/htdocs/LoginWeblet", "{\"authToken\":\"wrong\"}", null);
		assertTrue(Json.parse(wrong.body()).asObject().getBoolean("isError", false));
		// A wrong token gives an error body and no session cookie.
		assertFalse(wrong.headers().firstValue("Set-Cookie").isPresent());

		HttpResponse<String> main = get("/", sessionCookie);
		assertEquals(200, main.statusCode());
		assertTrue(main.body().contains("href=\"/test-processor\""));
	}

	@Test
	void eachPageIsServedWithItsContentType() throws Exception {
		// The Content-Type header must equal the listed value exactly, so a charset parameter
		// would fail the check.
		Map<String, String> pages = Map.of("/login", "text/html", "/favicon.ico", "image/x-icon", "/test-processor", "text/html", "/internal-log", "text/html",
				"/about", "text/html", "/keypair", "text/html");
		for (Map.Entry<String, String> page : pages.entrySet()) {
			HttpResponse<String> response = get(page.getKey(), sessionCookie);
			assertEquals(200, response.statusCode(), page.getKey());
			assertEquals(page.getValue(), response.headers().firstValue("Content-Type").get(), page.getKey());
		}
	}

	@Test
	void getAllCurrentJavaThreadsListsTheThreads() throws Exception {
		// TestProcessor named the thread running main "main-under-test", so that name must appear
		// in the list.
		assertTrue(weblet("{\"action\":\"getAllCurrentJavaThreads\"}").get("threadListArray").asArray().values().stream()
				.anyMatch(thread -> thread.asObject().getString("threadName", "").equals("main-under-test")));
	}

	@Test
	void generateKeyPairGivesAMatchingPair() throws Exception {
		JsonObject keys = weblet("{\"action\":\"generateKeyPair\"}");
		// Signing with the returned private key and verifying with the returned public key shows
		// that the two keys belong together.
		String signature = RSASignatureLib.signData(keys.getString("privateEncodedKeyB64", ""), "data");
		assertTrue(RSASignatureLib.verifySignature(keys.getString("publicEncodedKeyB64", ""), "data", signature));
	}

	@Test
	void testJavaScriptProcessorRunsTheScriptAndCallsTheFunction() throws Exception {
		// The script reads the predefined cfg object and f calls twice from the uploaded lib.js:
		// with 21 and "ok", twice(21) is 42, so the result is the string "42 ok".
		JsonObject answer = weblet("{\"action\":\"testJavaScriptProcessor\",\"mainScriptExecutionCode\":\"console.log('hello ' + cfg.who); function f(n, s) { return twice(n) + ' ' + s; }\","
				+ "\"javaScriptLibraryFilesArray\":[{\"fileName\":\"lib.js\",\"fileDataB64\":\"" + TestProcessor.b64("function twice(x) { return 2 * x; }") + "\"}],"
				+ "\"predefinedJsonObjectVarName\":\"cfg\",\"predefinedJsonObjectDataString\":\"{\\\"who\\\":\\\"browser\\\"}\",\"callJavaScriptFunctionName\":\"f\","
				+ "\"callJavaScriptFunctionParameterArray\":[{\"parameterId\":1,\"parameterType\":\"number\",\"parameterTextValue\":\"21\"},"
				+ "{\"parameterId\":2,\"parameterType\":\"string\",\"parameterTextValue\":\"ok\"}]}");
		assertEquals("{\"dataType\":\"string\",\"value\":\"42 ok\"}", answer.get("javaScriptFunctionCallResult").toString());
		assertTrue(answer.get("executorConsoleLog").toString().contains("\"logType\":\"ScriptOutput\",\"message\":\"hello browser\""));
	}

	@Test
	void testJavaScriptProcessorFlagsEachBadField() throws Exception {
		// The var name has a space, "{x" does not parse as JSON, the function name starts with a
		// digit and parameter 2 gives abc as a number; only parameter 1 is valid.
		JsonObject answer = weblet("{\"action\":\"testJavaScriptProcessor\",\"mainScriptExecutionCode\":\"\",\"javaScriptLibraryFilesArray\":[],"
				+ "\"predefinedJsonObjectVarName\":\"bad name\",\"predefinedJsonObjectDataString\":\"{x\",\"callJavaScriptFunctionName\":\"1f\","
				+ "\"callJavaScriptFunctionParameterArray\":[{\"parameterId\":1,\"parameterType\":\"string\",\"parameterTextValue\":\"fine\"},"
				+ "{\"parameterId\":2,\"parameterType\":\"number\",\"parameterTextValue\":\"abc\"}]}");
		assertTrue(answer.getBoolean("isError", false));
		// Each bad field has its own boolean flag named after it, and parameters are named by
		// their parameterId: parameterId 2 gives javaScriptFunctionParameter_2_Error.
		for (String field : new String[] { "predefinedJsonObjectVarNameError", "predefinedJsonObjectDataStringError", "callJavaScriptFunctionNameError", "javaScriptFunctionParameter_2_Error" }) {
			assertTrue(answer.getBoolean(field, false), field);
		}
		// The default true makes a missing flag fail, so the valid parameter must be reported with
		// its flag set to false.
		assertFalse(answer.getBoolean("javaScriptFunctionParameter_1_Error", true));
		// No console log means nothing ran once a field was bad.
		assertFalse(answer.toString().contains("executorConsoleLog"));
	}

	@Test
	void theProcessletAnswersInternalLogAndAbout() throws Exception {
		// The session cookie goes as a header on the WebSocket handshake.
		TestProcessor.Ws processlet = TestProcessor.openWebSocket("/com/galnemex/javascriptprocessor/browserapi/BrowserApiProcesslet", "Cookie: " + sessionCookie);
		assertTrue(processlet.call("{\"action\":\"getInternalLog\"}").get("logLinesArray").asArray().values().stream()
				.anyMatch(line -> line.asString().contains("JavaScript Processor Version 1.0.9")));
		JsonObject about = processlet.call("{\"action\":\"getAboutRealLoadJavaScriptProcessor\"}");
		assertEquals("1.0.9", about.getString("productVersion", ""));
		// The properties file lines include BrowserApiEnabled=true, exactly as start stored it.
		assertTrue(about.get("javascriptProcessorPropertiesFileLinesArray").asArray().values().stream().anyMatch(line -> line.asString().equals("BrowserApiEnabled=true")));
	}
}
