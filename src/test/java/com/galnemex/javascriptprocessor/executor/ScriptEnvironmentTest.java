/*
 * Starts the whole program once through TestProcessor with OS processes, daemon processes, at most
 * three OS process instances and the HTTP client switched on. It then opens one web socket to /api
 * as remote user 11 and sends each test's script through run. Every test reads the returned JSON
 * answer: executionSuccessful and the console log lines. In those lines, script output carries the
 * prefix "ScriptOutput: " and errors and warnings carry their own prefixes. Some tests also start
 * local helpers, such as a plain socket, a fake DNS server or an echo web socket server, for the
 * script to reach.
 */
package com.galnemex.javascriptprocessor.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galnemex.javascriptprocessor.TestProcessor;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import fi.iki.elonen.NanoWSD;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * Each global of the scripts, through executeJavaScript on /api of the started program, with OS processes
 * (also as daemons) and the HTTP client enabled.
 */
class ScriptEnvironmentTest {

	/**
	 * The single /api web socket that every test's script goes through; it is set once in start.
	 */
	private static TestProcessor.Ws api;

	@BeforeAll
	static void start() throws Exception {
		// MaxInstances=3 lets the OS process test start three processes and see a fourth one
		// refused.
		TestProcessor.start("JavaScriptStartOsProcessesEnabled=true", "JavaScriptStartOsProcessesAsDaemonEnabled=true", "JavaScriptStartOsProcessesMaxInstances=3",
				"JavaScriptHTTPClientEnabled=true");
		// remoteUserId=11 selects the user temp folder UserTemp_11, which the OS process test
		// expects as the processes' working directory.
		api = TestProcessor.openWebSocket("/api?remoteUserId=11");
	}

	private static JsonObject run(String script) throws Exception {
		// Builds an execute request for the script, with empty arrays for the four list arguments
		// and 15000 as the last argument, and blocks until api.call returns the answer object.
		return api.call(TestProcessor.execute(script, "[]", "[]", "[]", "[]", 15000));
	}

	@Test
	void consoleLogAddsScriptOutput() throws Exception {
		JsonObject answer = run("console.log('line ' + (1 + 1));");
		assertTrue(answer.getBoolean("executionSuccessful", false));
		assertTrue(TestProcessor.consoleLog(answer).contains("ScriptOutput: line 2"));
	}

	@Test
	void libSleepsAndRefusesNegativeOrOverTwoHours() throws Exception {
		// Three sleeps: 300 ms must really pass; -1 throws inside the script, where catch turns it
		// into output; 7200001 ms, one more than two hours (7200000 ms), is not caught and ends
		// the run.
		JsonObject answer = run("var t = Date.now(); Lib.sleep(300); console.log('slept ' + (Date.now() - t >= 300));"
				+ "try { Lib.sleep(-1); } catch (e) { console.log('negative refused'); }"
				+ "Lib.sleep(7200001);");
		List<String> log = TestProcessor.consoleLog(answer);
		assertTrue(log.containsAll(Arrays.asList("ScriptOutput: slept true", "ScriptOutput: negative refused")), log.toString());
		// The uncaught over-limit sleep makes the whole execution unsuccessful, even though the
		// earlier lines ran and logged.
		assertFalse(answer.getBoolean("executionSuccessful", true));
		assertTrue(log.stream().anyMatch(line -> line.startsWith("Error: ") && line.contains("sleeping longer than 2 hours is not supported")), log.toString());
	}

	@Test
	void osProcessRunsInTheCallersTempFolderAndIsKilledWhenTheScriptEnds() throws Exception {
		// p runs a shell that prints "out", an environment variable, its working directory and a
		// stderr line, then exits 3. d is a daemon whose output goes to a log file. s sleeps 30 s,
		// so it is still running when the script ends. A fourth newInstance exceeds MaxInstances=3
		// and yields null.
		JsonObject answer = run("var p = OsProcess.newInstance(['/bin/sh', '-c', 'echo out; echo $V; pwd; echo err 1>&2; exit 3']);"
				+ "p.setenv('V', 'env-value'); p.setCollectStdout(); p.setCollectStderr(); p.start(); p.waitFor();"
				+ "console.log(p.exitCode() + '|' + p.getStdoutLines().join(',') + '|' + p.getStderrLines().join(','));"
				+ "var d = OsProcess.newInstance(['/bin/sh', '-c', 'echo daemon-out; echo daemon-err 1>&2']); d.setDaemon(true); d.start();"
				+ "var s = OsProcess.newInstance(['/bin/sleep', '30']); s.start(); console.log('pid ' + s.pid());"
				+ "console.log('fourth ' + OsProcess.newInstance(['/bin/true']));");
		List<String> log = TestProcessor.consoleLog(answer);
		// The expected working directory is the real path of the user's temp folder, as pwd
		// reports it.
		Path temp = TestProcessor.dataDirectory.resolve("UsersTemp").resolve("UserTemp_11").toRealPath();
		// Expected line traced: exit code 3, then the stdout lines out, env-value and the folder,
		// then the stderr line err, joined by '|' and ','.
		assertTrue(log.contains("ScriptOutput: 3|out,env-value," + temp + "|err"), log.toString());
		assertTrue(log.contains("ScriptOutput: fourth null"), log.toString());
		// Cuts off the prefix "ScriptOutput: pid " (14 plus 4 = 18 characters) to read the process
		// id that the script printed.
		long pid = Long.parseLong(log.stream().filter(line -> line.startsWith("ScriptOutput: pid ")).findFirst().get().substring(18));
		// s was never waited for, so when the script ends it is killed and a warning naming
		// OS-Process-<pid> is logged.
		assertTrue(log.contains("Warning: OS-Process-" + pid + " : Process killed after script execution"), log.toString());
		// Gives the kill time to take effect before asking the OS about the pid; a pid the OS no
		// longer knows counts as not alive.
		Thread.sleep(500);
		assertFalse(ProcessHandle.of(pid).map(ProcessHandle::isAlive).orElse(false));
		// The daemon's stdout and then its stderr are expected in a log file in the temp folder,
		// named OS-Process- plus the command path without slashes (/bin/sh gives binsh).
		assertEquals("daemon-out\ndaemon-err\n", Files.readString(temp.resolve("OS-Process-binsh.log")));
	}

	@Test
	void scriptsGetNoReflectionClassesWhileJavaLangIsVisible() throws Exception {
		// getClass on a Java object visible to scripts would reach java.lang.Class, so the script
		// must fail with a prohibited-access error instead of printing a name.
		JsonObject answer = run("console.log('name ' + HTTPClient.getClass().getName());");
		assertFalse(answer.getBoolean("executionSuccessful", true));
		List<String> log = TestProcessor.consoleLog(answer);
		assertTrue(log.stream().anyMatch(line -> line.contains("Access to Java class \"java.lang.Class\" is prohibited")), log.toString());
	}

	@Test
	void testTcpPortMeasuresAnOpenPortAndReportsAClosedOne() throws Exception {
		// Binding port 0 gets a free port from the OS; closing the socket right away leaves a port
		// that no socket of this test listens on.
		int closedPort;
		try (ServerSocket s = new ServerSocket(0)) {
			closedPort = s.getLocalPort();
		}
		// The program's own port is open, so the connect time is non-negative and no error is set;
		// the closed port gives a connect time of -1 and an error exception.
		JsonObject answer = run("var t = TestTcpPort.newInstance('127.0.0.1', " + TestProcessor.port + "); t.executeTest();"
				+ "console.log('open ' + (t.getTcpConnectTime() >= 0) + ' ' + t.getErrorException());"
				+ "var c = TestTcpPort.newInstance('127.0.0.1', " + closedPort + "); c.executeTest();"
				+ "console.log('closed ' + c.getTcpConnectTime() + ' ' + (c.getErrorException() != null));");
		assertTrue(TestProcessor.consoleLog(answer).containsAll(Arrays.asList("ScriptOutput: open true null", "ScriptOutput: closed -1 true")), answer.toString());
	}

	@Test
	void testSslPortReportsTheHandshakeAndThePeerChain() throws Exception {
		// A plain loopback socket that answers with an HTTP text line instead of a TLS handshake,
		// for the failing case.
		try (ServerSocket plain = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			// Accepts one connection, writes the text and closes it; an IOException, as when the
			// test closes the server socket, is ignored.
			Thread answerPlainText = new Thread(() -> {
				try (Socket s = plain.accept()) {
					s.getOutputStream().write("HTTP/1.0 400 Bad Request\r\n\r\n".getBytes());
				}
				catch (IOException ex) {
					// test ends
				}
			});
			answerPlainText.start();
			// Host name and IP address must both reach the program's TLS port with TLSv1.3, a
			// cipher suite and a first chain certificate whose subject common name is localhost.
			// Limiting to TLSv1.2 must yield that protocol, and the plain socket must give -1 and
			// an error.
			JsonObject answer = run("['localhost', '127.0.0.1'].forEach(function(host) {"
					+ "  var s = TestSslPort.newInstance(host, " + TestProcessor.port + "); s.executeTest();"
					+ "  console.log(host + ' ' + (s.getSslHandshakeTime() >= 0) + ' ' + s.getConnectionProtocol() + ' ' + (s.getConnectionCipherSuite() != null) + ' '"
					+ "    + s.getPeerCertificateChainArray(false).get(0).asObject().getString('subjectCommonName', '') + ' ' + s.getErrorException());"
					+ "});"
					+ "var l = TestSslPort.newInstance('localhost', " + TestProcessor.port + "); l.setLimitSSLVersion('TLSv1.2'); l.executeTest();"
					+ "console.log('limited ' + l.getConnectionProtocol());"
					+ "var p = TestSslPort.newInstance('127.0.0.1', " + plain.getLocalPort() + "); p.executeTest();"
					+ "console.log('plain ' + p.getSslHandshakeTime() + ' ' + (p.getErrorException() != null));");
			assertTrue(TestProcessor.consoleLog(answer).containsAll(Arrays.asList("ScriptOutput: localhost true TLSv1.3 true localhost null",
					"ScriptOutput: 127.0.0.1 true TLSv1.3 true localhost null", "ScriptOutput: limited TLSv1.2", "ScriptOutput: plain -1 true")), answer.toString());
		}
	}

	@Test
	void dnsLookupAsksTheGivenServerForAOrAaaaRecords() throws Exception {
		try (DatagramSocket responder = new DatagramSocket(new InetSocketAddress("127.0.0.1", 53));
				DatagramSocket silent = new DatagramSocket(new InetSocketAddress("127.0.0.2", 53))) {
			Thread answerQueries = new Thread(() -> {
				try {
					// Answers queries until try-with-resources closes the socket; receive then
					// throws and the loop ends.
					while (true) {
						DatagramPacket packet = new DatagramPacket(new byte[512], 512);
						responder.receive(packet);
						Message query = new Message(Arrays.copyOf(packet.getData(), packet.getLength()));
						Record question = query.getQuestion();
						// The response copies the query's ID and sets the QR flag, so the client
						// takes it as the answer to its question.
						Message response = new Message(query.getHeader().getID());
						response.getHeader().setFlag(Flags.QR);
						response.addRecord(question, Section.QUESTION);
						response.addRecord(question.getType() == Type.A ? new ARecord(question.getName(), DClass.IN, 60, InetAddress.getByName("10.1.2.3"))
								: new AAAARecord(question.getName(), DClass.IN, 60, InetAddress.getByName("fd00::5")), Section.ANSWER);
						byte[] wire = response.toWire();
						responder.send(new DatagramPacket(wire, wire.length, packet.getSocketAddress()));
					}
				}
				catch (IOException ex) {
					// responder closed
				}
			});
			answerQueries.start();
			JsonObject answer = run("['A', 'AAAA'].forEach(function(type) {"
					+ "  var d = DnsLookup.newInstance('127.0.0.1', type, 'host.test'); d.executeLookup();"
					+ "  console.log(type + ' ' + d.getResolvedIpAddresses().join(',') + ' ' + (d.getDnsQueryTime() >= 0) + ' ' + d.getErrorException());"
					+ "});"
					+ "try { DnsLookup.newInstance('127.0.0.1', 'MX', 'host.test'); } catch (e) { console.log('MX refused'); }"
					+ "var u = DnsLookup.newInstance('127.0.0.2', 'A', 'host.test'); u.setDnsQueryTimeoutMillis(500); u.executeLookup();"
					+ "console.log('unanswered ' + u.getResolvedIpAddresses().length + ' ' + (u.getErrorException() != null));");
			// The AAAA answer is printed in Java's uncompressed form, so fd00::5 appears as
			// fd00:0:0:0:0:0:0:5.
			assertTrue(TestProcessor.consoleLog(answer).containsAll(Arrays.asList("ScriptOutput: A 10.1.2.3 true null", "ScriptOutput: AAAA fd00:0:0:0:0:0:0:5 true null",
					"ScriptOutput: MX refused", "ScriptOutput: unanswered 0 true")), answer.toString());
		}
	}

	@Test
	void httpClientIsLimitedToItsMaxInstancesAndCloseFreesAPlace() throws Exception {
		// a uses the defaults and b passes 5000 and 1; with both open, a third newInstance gives
		// null. Closing a frees a place, so the next newInstance succeeds.
		JsonObject answer = run("var a = HTTPClient.newInstance(), b = HTTPClient.newInstance(5000, 1);"
				+ "console.log('third ' + HTTPClient.newInstance());"
				+ "HTTPClient.close(a); console.log('after close ' + (HTTPClient.newInstance() != null));"
				+ "var bytes = HTTPClient.decodeBase64ToByteArray('aGkgw7w=');"
				+ "console.log(bytes.length + ' ' + HTTPClient.encodeBase64(bytes) + ' ' + HTTPClient.decodeBase64ToString('aGkgw7w=') + ' ' + (HTTPClient.newHTTPRequestContent('x') != null));");
		List<String> log = TestProcessor.consoleLog(answer);
		assertTrue(log.containsAll(Arrays.asList("ScriptOutput: third null", "ScriptOutput: after close true", "ScriptOutput: 5 aGkgw7w= hi \u00fc true")), log.toString());
		// The refusal only logs an error naming the limit of 2 and returns null; the script keeps
		// running and prints the later lines.
		assertTrue(log.contains("Error: HTTPClient.newInstance() : The number of concurrent HTTP clients is limited to 2 on this JavaScript processor - function not applied"));
	}

	@Test
	void webSocketClientHandsTheConnectionsEventsToTheScript() throws Exception {
		// A local NanoWSD server on a free loopback port that answers each text message with "echo
		// " in front and ignores the other events.
		NanoWSD echo = new NanoWSD("127.0.0.1", 0) {
			@Override
			protected WebSocket openWebSocket(IHTTPSession handshake) {
				return new WebSocket(handshake) {
					@Override
					protected void onMessage(WebSocketFrame message) {
						try {
							send("echo " + message.getTextPayload());
						}
						catch (IOException ex) {
							// connection gone
						}
					}

					@Override
					protected void onOpen() {
					}

					@Override
					protected void onClose(WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
					}

					@Override
					protected void onPong(WebSocketFrame pong) {
					}

					@Override
					protected void onException(IOException exception) {
					}
				};
			}
		};
		// The 0 is the socket read timeout; true starts the server's threads as daemons, so they
		// do not keep the JVM alive.
		echo.start(0, true);
		try {
			// The script defines onWebSocketOpen, onWebSocketText and onWebSocketClose as globals
			// for the client to call on those events; Lib.sleep keeps the script running until the
			// echo arrives.
			JsonObject answer = run("function onWebSocketOpen() { console.log('open'); }"
					+ "function onWebSocketText(message) { console.log('text ' + message); }"
					+ "function onWebSocketClose() { console.log('close'); }"
					+ "var ws = WebSocketClient.newInstance('127.0.0.1', " + echo.getListeningPort() + ", '/echo'); ws.connect();"
					+ "ws.sendText('hello'); Lib.sleep(500); console.log('script end');");
			List<String> log = TestProcessor.consoleLog(answer);
			// The exact order is checked: open, the echoed text and the script's last line, with
			// close coming only after the script has ended.
			assertEquals(Arrays.asList("ScriptOutput: open", "ScriptOutput: text echo hello", "ScriptOutput: script end", "ScriptOutput: close"),
					log.stream().filter(line -> line.startsWith("ScriptOutput")).toList());
		}
		finally {
			// Stops the echo server even when the script or an assertion fails.
			echo.stop();
		}
	}
}
