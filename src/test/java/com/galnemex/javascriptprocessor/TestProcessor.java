/*
 * Starts the program in-process and gives the tests client helpers on loopback. start picks a free
 * port and writes a settings file from /test.properties with that port, a temp data directory and
 * the caller's overrides. It points the javaScriptProcessorProperties system property at that
 * file, runs StartJavaScriptProcessor.main on a daemon thread and waits until the port accepts
 * connections. The public static port, dataDirectory and settingsFile are read by every test.
 * execute and b64 build API JSON, and Ws wraps a TLS WebSocket whose text messages are queued for
 * receive.
 */
package com.galnemex.javascriptprocessor;

import com.galnemex.javascriptprocessor.internal.StartJavaScriptProcessor;
import com.galnemex.tools.json.eclipsesource.Json;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.json.eclipsesource.JsonValue;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Starts the program through StartJavaScriptProcessor.main, once per test JVM, with a settings file
 * written to a temp folder, and talks to it as a client on loopback.
 */
public final class TestProcessor {

	public static int port;
	public static Path dataDirectory;
	public static Path settingsFile;

	private TestProcessor() {
	}

	/** Starts with the base settings changed by the given "Key=value" entries. */
	public static synchronized void start(String... settings) throws Exception {
		// settingsFile is set before the program is launched, so any later call returns here
		// whatever settings it passes, and the program keeps the settings of the first call.
		if (settingsFile != null) {
			return;
		}
		Path folder = Files.createTempDirectory("jsp-test");
		dataDirectory = folder.resolve("data");
		// Port 0 lets the system pick a free port; the socket is closed again so the program can
		// bind the same number.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Properties p = new Properties();
		p.load(TestProcessor.class.getResourceAsStream("/test.properties"));
		p.setProperty("HttpsPort", String.valueOf(port));
		p.setProperty("InternalDataDirectory", dataDirectory.toString());
		for (String setting : settings) {
			// The limit of 2 keeps any further '=' in the value:
			// "SignedApiCallsPublicKeyB64=abc==" gives key SignedApiCallsPublicKeyB64 and value
			// "abc==".
			String[] kv = setting.split("=", 2);
			p.setProperty(kv[0], kv[1]);
		}
		settingsFile = folder.resolve("test.properties");
		try (OutputStream out = new FileOutputStream(settingsFile.toFile())) {
			p.store(out, null);
		}
		// The program finds its settings through this system property, so it must be set before
		// main runs.
		System.setProperty("javaScriptProcessorProperties", settingsFile.toString());
		Thread main = new Thread(() -> StartJavaScriptProcessor.main(new String[0]), "main-under-test");
		// As a daemon, the running server does not keep the test JVM alive after the tests end.
		main.setDaemon(true);
		main.start();
		// Tries a plain TCP connect every 100 ms for up to 60 s; the first accepted connection
		// means the listener is up, and that socket is closed at once.
		long deadline = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			}
			catch (Exception ex) {
				if (System.currentTimeMillis() > deadline) {
					throw new IllegalStateException("processor did not start", ex);
				}
				Thread.sleep(100);
			}
		}
	}

	/** An executeJavaScript call; libraries, arrays, objects and functions are JSON array texts. */
	public static String execute(String mainScript, String libraries, String arrays, String objects, String functions, long timeoutMillis) {
		// The timeout goes in as a JSON number, and the four array texts are inserted unescaped,
		// so they must already be valid JSON. The script is sent as Base64 of its UTF-8 bytes, so
		// it needs no escaping.
		return "{\"action\":\"executeJavaScript\",\"processingTimeoutMillis\":" + timeoutMillis + ",\"mainExecutionScriptB64\":\"" + b64(mainScript)
				+ "\",\"useCachedJavaScriptLibraries\":" + libraries + ",\"setPredefinedArraysArray\":" + arrays + ",\"setPredefinedObjectsArray\":" + objects
				+ ",\"setCallJavaScriptFunctionsArray\":" + functions + "}";
	}

	/** The console log of an executeJavaScript answer, one "logType: message" entry a line. */
	public static List<String> consoleLog(JsonObject answer) {
		List<String> lines = new ArrayList<String>();
		// An answer without executionLog, such as a refused call, throws here, because get returns
		// null.
		for (JsonValue entry : answer.get("executionLog").asObject().get("consoleLogEntriesArray").asArray()) {
			lines.add(entry.asObject().getString("logType", "") + ": " + entry.asObject().getString("message", ""));
		}
		return lines;
	}

	public static String b64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The trust manager checks nothing, so the program's self-signed certificate passes the
	 * handshake; the null key managers mean no client certificate is offered.
	 */
	public static SSLContext trustAll() throws Exception {
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String s) {
			}

			public void checkServerTrusted(X509Certificate[] c, String s) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		return ctx;
	}

	public static HttpClient httpClient() throws Exception {
		return HttpClient.newBuilder().sslContext(trustAll()).build();
	}

	/** A TLS WebSocket to wss://localhost:port + pathAndQuery, with "name: value" headers. */
	public static Ws openWebSocket(String pathAndQuery, String... headers) throws Exception {
		return new Ws(pathAndQuery, headers);
	}

	/**
	 * Listener and client in one: text frames arrive on the HttpClient's threads through onText
	 * and reach the test thread through the blocking queue.
	 */
	public static final class Ws implements WebSocket.Listener {
		private final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<String>();
		/**
		 * Collects the fragments of one message; the message is queued only when the fragment with
		 * last=true arrives.
		 */
		private final StringBuilder partial = new StringBuilder();
		/**
		 * Completed with the close status code, or -1 after an error, so a test can wait for the
		 * server to close the connection.
		 */
		public final CompletableFuture<Integer> closed = new CompletableFuture<Integer>();
		private final WebSocket webSocket;

		private Ws(String pathAndQuery, String[] headers) throws Exception {
			WebSocket.Builder builder = httpClient().newWebSocketBuilder();
			for (String header : headers) {
				String[] kv = header.split(": ", 2);
				builder.header(kv[0], kv[1]);
			}
			// When the server refuses the handshake, the future fails and get throws, which is how
			// the tests see a refused connection.
			webSocket = builder.buildAsync(URI.create("wss://localhost:" + port + pathAndQuery), this).get(20, TimeUnit.SECONDS);
		}

		@Override
		public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
			partial.append(data);
			if (last) {
				received.add(partial.toString());
				partial.setLength(0);
			}
			// Asks for the next message; without this request the WebSocket delivers no further
			// messages.
			ws.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
			closed.complete(statusCode);
			return null;
		}

		@Override
		public void onError(WebSocket ws, Throwable error) {
			closed.complete(-1);
		}

		public void send(String text) throws Exception {
			webSocket.sendText(text, true).get(10, TimeUnit.SECONDS);
		}

		/** The next message received within the timeout, or null. */
		public JsonObject receive(long timeoutSeconds) throws Exception {
			String text = received.poll(timeoutSeconds, TimeUnit.SECONDS);
			return (text == null) ? null : Json.parse(text).asObject();
		}

		/**
		 * Pairs the call with whatever message is queued next, so an unread answer from an earlier
		 * call would be returned instead.
		 */
		public JsonObject call(String json) throws Exception {
			send(json);
			return receive(60);
		}
	}
}
