// Stand-in for the QAHTTPd web server library (not served by any registry): the header of a request.
package com.dkfqa.qahttpd;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;

import java.util.List;
import java.util.Locale;

public class HTTPdRequestHeader {

	private final IHTTPSession session;
	private final QAHTTPdContext httpdContext;

	HTTPdRequestHeader(IHTTPSession session, QAHTTPdContext httpdContext) {
		this.session = session;
		this.httpdContext = httpdContext;
	}

	/**
	 * The first value of a query parameter, or null.
	 */
	public String getQueryParam(String name) {
		List<String> values = session.getParameters().get(name);
		return (values == null || values.isEmpty()) ? null : values.get(0);
	}

	/**
	 * A header field's value (the name in any case), or null.
	 */
	public String getHeaderField(String name) {
		return session.getHeaders().get(name.toLowerCase(Locale.ROOT));
	}

	/**
	 * True when the request carries the authenticated session cookie with a session id this server created.
	 */
	public boolean hasAuthenticatedSession() {
		String sessionId = session.getCookies().read(httpdContext.getProperties().getAuthenticatedSessionCookieName());
		return (sessionId != null) && httpdContext.authenticatedSessionIds.contains(sessionId);
	}
}
