// Stand-in for the maker's tools library (not served by any registry): receives a WebSocket client's events.
package com.galnemex.tools.websocket;

import java.io.IOException;

public interface WebSocketClientListenerInterface {

	void onOpen(WebSocketClientContext clientContext) throws IOException, InterruptedException, WebSocketClientListenerException;

	void onText(WebSocketClientContext clientContext, String text, long receiveTimeMillis) throws IOException, InterruptedException, WebSocketClientListenerException;

	void onBinary(WebSocketClientContext clientContext, byte[] data, long receiveTimeMillis) throws IOException, InterruptedException, WebSocketClientListenerException;

	void onPing(WebSocketClientContext clientContext, byte[] data, long receiveTimeMillis) throws IOException, InterruptedException, WebSocketClientListenerException;

	void onPong(WebSocketClientContext clientContext, byte[] data, long receiveTimeMillis) throws IOException, InterruptedException, WebSocketClientListenerException;

	void onClose(WebSocketClientContext clientContext) throws IOException, InterruptedException, WebSocketClientListenerException;

	void onError(WebSocketClientContext clientContext, Throwable error, Frame frame) throws IOException, InterruptedException, WebSocketClientListenerException;
}
