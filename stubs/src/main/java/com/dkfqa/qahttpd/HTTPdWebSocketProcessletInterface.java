// Stand-in for the QAHTTPd web server library (not served by any registry): a class serving WebSocket connections.
package com.dkfqa.qahttpd;

import com.dkfqa.qahttpd.websocket.Frame;

import java.io.IOException;

/**
 * One new instance per connection. onOpen runs first and refuses the connection by throwing; each received
 * message goes to processReceivedFrame; execute runs on its own thread while the connection is open and is
 * interrupted when it closes; then onClose.
 */
public interface HTTPdWebSocketProcessletInterface {

	void onOpen(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException, HTTPdWebSocketUnauthorizedAccessException;

	void processReceivedFrame(Frame receivedFrame, HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException;

	void execute(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException;

	void onClose(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException;
}
