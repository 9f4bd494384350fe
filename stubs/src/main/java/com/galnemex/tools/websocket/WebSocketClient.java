// Stand-in for the maker's tools library (not served by any registry): a WebSocket client.
package com.galnemex.tools.websocket;

import java.io.IOException;

public class WebSocketClient {

	private final String serverHost;
	private final int serverPort;
	private final String urlPath;
	private final WebSocketClientListenerInterface listener;
	private volatile int currentConnectStep = 0;

	public WebSocketClient(String serverHost, int serverPort, String urlPath, WebSocketClientListenerInterface listener) {
		this.serverHost = serverHost;
		this.serverPort = serverPort;
		this.urlPath = urlPath;
		this.listener = listener;
	}

	public int getCurrentConnectStep() {
		return currentConnectStep;
	}

	public void disconnect(long timeoutMillis) throws IOException {
		currentConnectStep = 0;
	}
}
