// Stand-in for the QAHTTPd web server library (not served by any registry): log adapter forwarding to others.
package com.dkfqa.qahttpd;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Forwards every message to each added adapter. Its level is set on all of them.
 */
public class HTTPdCombinedLogAdapter implements HTTPdLogAdapterInterface {

	private final CopyOnWriteArrayList<HTTPdLogAdapterInterface> logAdapters = new CopyOnWriteArrayList<HTTPdLogAdapterInterface>();

	public void addLogAdapter(HTTPdLogAdapterInterface logAdapter) {
		logAdapters.add(logAdapter);
	}

	@Override
	public void setLogLevel(int logLevel) {
		for (HTTPdLogAdapterInterface logAdapter : logAdapters) {
			logAdapter.setLogLevel(logLevel);
		}
	}

	@Override
	public void message(int logLevel, String message) {
		message(logLevel, message, null);
	}

	@Override
	public void message(int logLevel, String message, Throwable throwable) {
		for (HTTPdLogAdapterInterface logAdapter : logAdapters) {
			logAdapter.message(logLevel, message, throwable);
		}
	}
}
