// Stand-in for the maker's tools library (not served by any registry): an HTTP client for scripts,
// holding only what the processor sets on it. Sending requests is not part of this stand-in.
package com.galnemex.tools.http;

import com.galnemex.tools.logging.NullLogAdapter;

public class HTTPClient {

	private final NullLogAdapter logAdapter;
	private final int numProcessingThreads;
	private int httpProcessingTimeout;
	private long maxStoredHTTPResponseContentLength;
	private volatile boolean closed = false;

	public HTTPClient(NullLogAdapter logAdapter, int numProcessingThreads) {
		this.logAdapter = logAdapter;
		this.numProcessingThreads = numProcessingThreads;
	}

	public void setHTTPProcessingTimeout(int httpProcessingTimeout) {
		this.httpProcessingTimeout = httpProcessingTimeout;
	}

	public void setMaxStoredHTTPResponseContentLength(long maxStoredHTTPResponseContentLength) {
		this.maxStoredHTTPResponseContentLength = maxStoredHTTPResponseContentLength;
	}

	/**
	 * Ends the client: it serves no more requests.
	 */
	public void closeAbort() {
		closed = true;
	}
}
