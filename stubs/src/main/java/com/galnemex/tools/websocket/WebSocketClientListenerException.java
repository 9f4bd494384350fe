// Stand-in for the maker's tools library (not served by any registry).
package com.galnemex.tools.websocket;

public class WebSocketClientListenerException extends Exception {

	public WebSocketClientListenerException(String message) {
		super(message);
	}
}
