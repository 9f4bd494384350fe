/*
 * Tests the public WebSocket API of the started program over one connection opened as remote user
 * 7. They check the about call and what it echoes, the server certificate and the internal log.
 * They also check library upload into the user's file cache, the MD5 check of cached libraries,
 * and script runs with libraries, predefined constants and function calls. The last test covers
 * input refused before a run and a looping script stopped at its timeout. upload and md5Hex build
 * the upload call and the expected digests.
 */
package com.galnemex.javascriptprocessor.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galnemex.javascriptprocessor.TestProcessor;
import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.json.eclipsesource.JsonValue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLSocket;

import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The public API at /api of the started program, with the auth token off.
 */
class ApiProcessletTest {

	/**
	 * One connection for every test; since Ws pairs each call with the next queued message, the
	 * calls must not overlap.
	 */
	private static TestProcessor.Ws api;

	@BeforeAll
	static void start() throws Exception {
		TestProcessor.start();
		// remoteUserId=7 makes the program answer with userId 7 and keep this caller's uploads
		// under UserFileCache_7.
		api = TestProcessor.openWebSocket("/api?remoteUserId=7");
	}

	@Test
	void aboutEchoesTheCallAndReportsTheSettings() throws Exception {
		// requestId and context come back unchanged, which lets a client match answers to calls.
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
		// The default true makes a missing member fail the check rather than pass it; the numeric
		// checks use 0 the same way.
		assertEquals(false, features.getBoolean("javaScriptHTTPClientEnabled", true));
		assertEquals(2, features.getInt("javaScriptHTTPClientMaxConcurrentInstances", 0));
		assertEquals(1000, features.getLong("javaScriptHTTPClientMaxStoredResponseContentSize", 0));
		assertEquals(2, features.getInt("javaScriptStartOsProcessesMaxInstances", 0));
	}

	@Test
	void theServerCertificateIsSelfSignedWithDerKeyIdentifiers() throws Exception {
		X509Certificate cert;
		// The certificate is taken from the handshake alone; trustAll lets the self-signed chain
		// through.
		try (SSLSocket socket = (SSLSocket) TestProcessor.trustAll().getSocketFactory().createSocket("localhost", TestProcessor.port)) {
			cert = (X509Certificate) socket.getSession().getPeerCertificates()[0];
		}
		// Self-signed: the subject equals the issuer, and verify with the certificate's own public
		// key throws if it did not sign itself.
		assertEquals(cert.getSubjectX500Principal(), cert.getIssuerX500Principal());
		cert.verify(cert.getPublicKey());
		// getExtensionValue returns the DER OCTET STRING wrapper, which parseExtensionValue
		// removes before the identifier classes parse it; equal subject and authority key
		// identifiers show the issuer key is the certificate's own.
		byte[] subjectKeyId = SubjectKeyIdentifier.getInstance(JcaX509ExtensionUtils.parseExtensionValue(cert.getExtensionValue(Extension.subjectKeyIdentifier.getId())))
				.getKeyIdentifier();
		byte[] authorityKeyId = AuthorityKeyIdentifier.getInstance(JcaX509ExtensionUtils.parseExtensionValue(cert.getExtensionValue(Extension.authorityKeyIdentifier.getId())))
				.getKeyIdentifier();
		assertArrayEquals(subjectKeyId, authorityKeyId);
	}

	@Test
	void internalLogHoldsTheStartLines() throws Exception {
		JsonObject log = api.call("{\"action\":\"getInternalLog\",\"requestId\":2}");
		assertTrue(log.getInt("maxLogLinesCapacity", 0) > 0);
		// Looks for one line of the start banner anywhere in the log, since other lines come after
		// it.
		assertTrue(log.get("logLinesArray").asArray().values().stream().anyMatch(line -> line.asString().contains("JavaScript Processor Version 1.0.9")));
	}

	@Test
	void uploadStoresTheFilesInTheCallersCacheAndRefusesForbiddenNames() throws Exception {
		JsonObject answer = api.call(upload("up1.js", "var a = 1;", "up2.js", "var b = 2;"));
		assertFalse(answer.getBoolean("isError", true));
		// Uploads land in UsersFileCache/UserFileCache_<userId> below the data directory.
		Path cache = TestProcessor.dataDirectory.resolve("UsersFileCache").resolve("UserFileCache_7");
		assertEquals("var b = 2;", Files.readString(cache.resolve("up2.js")));
		JsonArray md5s = answer.get("cachedJavaScriptLibrariesArray").asArray();
		assertEquals(2, md5s.size());
		// The answer gives one MD5 per uploaded file, each checked against the hex MD5 of the
		// content sent under that name.
		for (JsonValue md5 : md5s) {
			assertEquals(md5Hex(md5.asObject().getString("libraryFileName", "").equals("up1.js") ? "var a = 1;" : "var b = 2;"), md5.asObject().getString("md5", ""));
		}

		// Joined to UserFileCache_7, "../x.js" would land in UsersFileCache/x.js; the last
		// assertion checks that nothing was written there.
		JsonObject refused = api.call(upload("../x.js", "var x;"));
		assertTrue(refused.getBoolean("isError", false));
		assertEquals("Library file name contains forbidden chars", refused.getString("genericErrorText", ""));
		assertFalse(Files.exists(TestProcessor.dataDirectory.resolve("UsersFileCache").resolve("x.js")));
	}

	@Test
	void verifyTellsWhichLibrariesAreCachedWithTheirMd5() throws Exception {
		api.call(upload("v.js", "var v;", "w.js", "var w;"));
		// All three entries carry the MD5 of v.js's content, so only v.js matches by name and
		// digest: w.js is cached with another digest and never.js is not cached at all.
		JsonObject answer = api.call("{\"action\":\"verifyCachedJavaScriptLibraries\",\"javaScriptLibrariesArray\":["
				+ "{\"libraryFileName\":\"v.js\",\"libraryFileMD5\":\"" + md5Hex("var v;") + "\"},"
				+ "{\"libraryFileName\":\"w.js\",\"libraryFileMD5\":\"" + md5Hex("var v;") + "\"},"
				+ "{\"libraryFileName\":\"never.js\",\"libraryFileMD5\":\"" + md5Hex("var v;") + "\"}]}");
		for (JsonValue library : answer.get("cachedJavaScriptLibrariesArray").asArray()) {
			// The entry's JSON text is the failure message, so it names the library that was
			// misreported.
			assertEquals(library.asObject().getString("libraryFileName", "").equals("v.js"), library.asObject().getBoolean("cached", false), library.toString());
		}
	}

	@Test
	void executeRunsLibrariesConstantsMainScriptAndFunctions() throws Exception {
		api.call(upload("add.js", "function add(a, b) { return a + b; }"));
		// The main script logs values from the library function add, the const arr and the object
		// obj, and it defines f1 and f2, which are called after it in array order.
		JsonObject answer = api.call(TestProcessor.execute("console.log('sum ' + add(1, 2) + ' ' + arr.length + ' ' + obj.name);"
				+ "function f1(s, n, b, ja, jo) { return {s: s, n: n * 2, b: !b, first: ja[0], k: jo.k}; }"
				+ "function f2() { return 'done'; }", "[\"add.js\"]",
				"[{\"javaScriptArrayConstName\":\"arr\",\"predefinedArray\":[1,2,3]}]",
				"[{\"javaScriptObjectConstName\":\"obj\",\"predefinedObject\":{\"name\":\"N\"}}]",
				"[{\"javaScriptFunctionName\":\"f1\",\"functionCallParameterArray\":["
						+ "{\"parameterType\":\"string\",\"parameterTextValue\":\"abc\"},"
						+ "{\"parameterType\":\"number\",\"parameterTextValue\":\"21\"},"
						+ "{\"parameterType\":\"boolean\",\"parameterTextValue\":\"false\"},"
						+ "{\"parameterType\":\"jsonArray\",\"parameterTextValue\":\"[\\\"a\\\",2]\"},"
						+ "{\"parameterType\":\"jsonObject\",\"parameterTextValue\":\"{\\\"k\\\":\\\"v\\\"}\"}]},"
						+ "{\"javaScriptFunctionName\":\"f2\",\"functionCallParameterArray\":[]}]", 0));
		assertTrue(answer.getBoolean("executionSuccessful", false), answer.toString());
		assertTrue(answer.toString().contains("\"logType\":\"ScriptOutput\",\"message\":\"sum 3 3 N\""), answer.toString());
		JsonArray results = answer.get("javaScriptFunctionResultsArray").asArray();
		JsonObject f1 = results.get(0).asObject().get("functionCallResult").asObject();
		assertEquals("object", f1.getString("dataType", ""));
		// Each parameter type traced: "abc" stays a string, "21" becomes 21 and doubles to 42,
		// "false" becomes false and is negated to true, the jsonArray text gives first "a" and the
		// jsonObject text gives k "v".
		assertEquals("{\"s\":\"abc\",\"n\":42,\"b\":true,\"first\":\"a\",\"k\":\"v\"}", f1.get("value").toString());
		assertEquals("{\"dataType\":\"string\",\"value\":\"done\"}", results.get(1).asObject().get("functionCallResult").toString());
	}

	@Test
	void executeRefusesBadInputBeforeRunningAndStopsAScriptAtItsTimeout() throws Exception {
		// Each case is one bad input with the exact error text expected: a library not in the
		// cache, a const name that is no JavaScript identifier, and "yes" given for a boolean
		// parameter.
		String[][] cases = {
				{ "[\"missing.js\"]", "[]", "[]", "Library file 'missing.js' not in cache" },
				{ "[]", "[{\"javaScriptArrayConstName\":\"bad-name\",\"predefinedArray\":[]}]", "[]", "Invalid JavaScript const name 'bad-name' in setPredefinedArraysArray" },
				{ "[]", "[]", "[{\"javaScriptFunctionName\":\"f\",\"functionCallParameterArray\":[{\"parameterType\":\"boolean\",\"parameterTextValue\":\"yes\"}]}]",
						"Invalid JavaScript function parameter for JavaScript function name 'f' : Invalid boolean parameter value 'yes'" } };
		for (String[] c : cases) {
			JsonObject answer = api.call(TestProcessor.execute("console.log('ran');", c[0], c[1], "[]", c[2], 0));
			assertTrue(answer.getBoolean("isError", false));
			assertEquals(c[3], answer.getString("genericErrorText", ""));
			// No executionLog means the call was refused before the script ran, so
			// console.log('ran') never ran.
			assertNull(answer.get("executionLog"));
		}

		long start = System.currentTimeMillis();
		// An endless loop with a 1000 ms limit must come back within 8 s, with executionSuccessful
		// false and the limit named in the answer.
		JsonObject timedOut = api.call(TestProcessor.execute("while (true) {}", "[]", "[]", "[]", "[]", 1000));
		assertTrue(System.currentTimeMillis() - start < 8000);
		assertFalse(timedOut.getBoolean("executionSuccessful", true));
		assertTrue(timedOut.toString().contains("max. execution time exceeded (1000 ms)"));
	}

	static String upload(String... namesAndContents) {
		StringBuilder files = new StringBuilder();
		for (int x = 0; x < namesAndContents.length; x += 2) {
			// Names are inserted without JSON escaping, so they must not contain quotes or
			// backslashes; contents go as Base64 and need none.
			files.append(x == 0 ? "" : ",").append("{\"libraryFileName\":\"").append(namesAndContents[x]).append("\",\"libraryFileContentB64\":\"")
					.append(TestProcessor.b64(namesAndContents[x + 1])).append("\"}");
		}
		return "{\"action\":\"uploadJavaScriptLibrariesToCache\",\"javaScriptLibrariesArray\":[" + files + "]}";
	}

	static String md5Hex(String text) throws Exception {
		// %032x pads the unsigned BigInteger to 32 hex digits, so a 16-byte digest starting with
		// byte 0x0a prints as "0a…" and not "a…".
		return String.format("%032x", new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))));
	}
}
