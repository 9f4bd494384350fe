// Stand-in for the QAHTTPd web server library (not served by any registry).
package com.dkfqa.qahttpd;

public class HTTPdWebSocketUnauthorizedAccessException extends Exception {

	public HTTPdWebSocketUnauthorizedAccessException(String message) {
		super(message);
	}
}
