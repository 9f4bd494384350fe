// Stand-in for the QAHTTPd web server library (not served by any registry).
package com.dkfqa.qahttpd;

public class HTTPdWebSocketUnsupportedDataException extends Exception {

	public HTTPdWebSocketUnsupportedDataException(String message) {
		super(message);
	}
}
