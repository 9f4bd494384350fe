// Stand-in for the QAHTTPd web server library (not served by any registry): a filter run before each request.
package com.dkfqa.qahttpd;

/**
 * A new instance runs for each request. A filter that sets an abort response has that response sent
 * instead of serving the request.
 */
public abstract class HTTPdAbstractRequestFilter {

	private HTTPdResponse abortResponse = null;

	public abstract void filterRequest(HTTPdConnection connection, HTTPdRequest req, QAHTTPdContext httpdContext, String[] configurationArgs);

	public void setAbortRequest(HTTPdResponse abortResponse) {
		this.abortResponse = abortResponse;
	}

	HTTPdResponse getAbortResponse() {
		return abortResponse;
	}
}
