// Stand-in for the maker's tools library (not served by any registry): a plain (ws://) WebSocket client.
// Frames are encoded and decoded by NanoHTTPD's NanoWSD.WebSocketFrame.
package com.galnemex.tools.websocket;

import fi.iki.elonen.NanoWSD;
import fi.iki.elonen.NanoWSD.WebSocketFrame;
import fi.iki.elonen.NanoWSD.WebSocketFrame.OpCode;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Connects in counted steps: 1 host resolved, 2 TCP connected, 3 upgrade request sent, 4 response header
 * read, 5 status 101 checked, 6 accept key checked, 7 connected. Every received message, ping and pong is
 * handed to the listener from a reader thread; onClose follows once when the connection ends.
 */
public class WebSocketClient implements WebSocketClientContext {

	private static final int CONNECT_TIMEOUT_MILLIS = 10000;
	private static final SecureRandom secureRandom = new SecureRandom();

	private final String serverHost;
	private final int serverPort;
	private final String urlPath;
	private final WebSocketClientListenerInterface listener;
	private volatile int currentConnectStep = 0;
	private Socket socket = null;
	private OutputStream out = null;
	private Thread readerThread = null;

	public WebSocketClient(String serverHost, int serverPort, String urlPath, WebSocketClientListenerInterface listener) {
		this.serverHost = serverHost;
		this.serverPort = serverPort;
		this.urlPath = urlPath;
		this.listener = listener;
	}

	public int getCurrentConnectStep() {
		return currentConnectStep;
	}

	public void connect() throws IOException, InterruptedException, NoSuchAlgorithmException {
		InetAddress address = InetAddress.getByName(serverHost);
		currentConnectStep = 1;
		socket = new Socket();
		socket.connect(new InetSocketAddress(address, serverPort), CONNECT_TIMEOUT_MILLIS);
		currentConnectStep = 2;
		try {
			byte[] keyBytes = new byte[16];
			secureRandom.nextBytes(keyBytes);
			String key = Base64.getEncoder().encodeToString(keyBytes);
			out = socket.getOutputStream();
			out.write(("GET " + urlPath + " HTTP/1.1\r\nHost: " + serverHost + ":" + serverPort + "\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
					+ "Sec-WebSocket-Key: " + key + "\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			currentConnectStep = 3;
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String statusLine = readHeaderLine(in);
			String acceptKey = null;
			for (String line = readHeaderLine(in); !line.isEmpty(); line = readHeaderLine(in)) {
				if (line.toLowerCase().startsWith("sec-websocket-accept:")) {
					acceptKey = line.substring(line.indexOf(':') + 1).trim();
				}
			}
			currentConnectStep = 4;
			if (!statusLine.startsWith("HTTP/1.1 101")) {
				throw new IOException("WebSocket upgrade refused: " + statusLine);
			}
			currentConnectStep = 5;
			if (!NanoWSD.makeAcceptKey(key).equals(acceptKey)) {
				throw new IOException("Invalid Sec-WebSocket-Accept: " + acceptKey);
			}
			currentConnectStep = 6;
			readerThread = new Thread(() -> readFrames(in), "WebSocketClient-" + serverHost + ":" + serverPort);
			readerThread.setDaemon(true);
			currentConnectStep = 7;
		}
		catch (IOException | NoSuchAlgorithmException ex) {
			currentConnectStep = 0;
			socket.close();
			throw ex;
		}
		try {
			listener.onOpen(this);
		}
		catch (WebSocketClientListenerException ex) {
			// the listener has logged it
		}
		readerThread.start();
	}

	public void sendText(String text) throws IOException {
		sendFrame(OpCode.Text, text.getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public void sendPongFrame(byte[] data) throws IOException {
		sendFrame(OpCode.Pong, data);
	}

	/**
	 * Sends a close frame and waits up to the timeout for the server to close, then closes the socket.
	 */
	public void disconnect(long timeoutMillis) throws IOException, InterruptedException {
		if (currentConnectStep != 7) {
			return;
		}
		try {
			sendFrame(OpCode.Close, new byte[] { 0x03, (byte) 0xe8 }); // 1000: normal closure
			readerThread.join(timeoutMillis);
		}
		finally {
			socket.close();
			readerThread.join(timeoutMillis);
		}
	}

	private synchronized void sendFrame(OpCode opCode, byte[] payload) throws IOException {
		WebSocketFrame frame = new WebSocketFrame(opCode, true, payload);
		byte[] maskingKey = new byte[4];
		secureRandom.nextBytes(maskingKey);
		frame.setMaskingKey(maskingKey); // a client masks every frame
		frame.write(out);
		out.flush();
	}

	private void readFrames(InputStream in) {
		ByteArrayOutputStream fragments = new ByteArrayOutputStream();
		OpCode messageOpCode = null;
		try {
			while (true) {
				WebSocketFrame frame = WebSocketFrame.read(in);
				long receiveTimeMillis = System.currentTimeMillis();
				OpCode opCode = frame.getOpCode();
				if (opCode == OpCode.Close) {
					return;
				}
				try {
					if (opCode == OpCode.Ping) {
						listener.onPing(this, frame.getBinaryPayload(), receiveTimeMillis);
					}
					else if (opCode == OpCode.Pong) {
						listener.onPong(this, frame.getBinaryPayload(), receiveTimeMillis);
					}
					else {
						if (opCode != OpCode.Continuation) {
							messageOpCode = opCode;
							fragments.reset();
						}
						fragments.write(frame.getBinaryPayload());
						if (frame.isFin() && messageOpCode == OpCode.Text) {
							listener.onText(this, fragments.toString(StandardCharsets.UTF_8), receiveTimeMillis);
						}
						else if (frame.isFin()) {
							listener.onBinary(this, fragments.toByteArray(), receiveTimeMillis);
						}
					}
				}
				catch (WebSocketClientListenerException ex) {
					// the listener has logged it
				}
			}
		}
		catch (Exception ex) {
			if (!socket.isClosed()) {
				try {
					listener.onError(this, ex, null);
				}
				catch (Exception listenerEx) {
					// the listener has logged it
				}
			}
		}
		finally {
			currentConnectStep = 0;
			try {
				socket.close();
				listener.onClose(this);
			}
			catch (Exception ex) {
				// the listener has logged it
			}
		}
	}

	private static String readHeaderLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c = in.read(); c != '\n'; c = in.read()) {
			if (c < 0) {
				throw new IOException("Connection closed during WebSocket upgrade");
			}
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}
}
