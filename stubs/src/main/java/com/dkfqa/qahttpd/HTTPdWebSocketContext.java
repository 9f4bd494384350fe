// Stand-in for the QAHTTPd web server library (not served by any registry): one WebSocket connection, on NanoWSD.
package com.dkfqa.qahttpd;

import fi.iki.elonen.NanoWSD.WebSocket;

import java.io.IOException;

public class HTTPdWebSocketContext {

	private final HTTPdRequest httpdRequest;
	private final WebSocket webSocket;

	HTTPdWebSocketContext(HTTPdRequest httpdRequest, WebSocket webSocket) {
		this.httpdRequest = httpdRequest;
		this.webSocket = webSocket;
	}

	/**
	 * The upgrade request that opened the connection.
	 */
	public HTTPdRequest getHttpdRequest() {
		return httpdRequest;
	}

	public void sendTextFrame(String text) throws IOException {
		webSocket.send(text);
	}
}
