// Stand-in for the QAHTTPd web server library (not served by any registry): the response to a request.
package com.dkfqa.qahttpd;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;

public class HTTPdResponse {

	private static final SecureRandom secureRandom = new SecureRandom();

	private final QAHTTPdContext httpdContext;
	private int statusCode = 200;
	private String contentType = NanoHTTPD.MIME_HTML;
	private final HTTPdResponseHeader responseHeader = new HTTPdResponseHeader();
	private final StringBuilder content = new StringBuilder();

	public HTTPdResponse(HTTPdRequest req, HTTPdConnection connection, QAHTTPdContext httpdContext) {
		this.httpdContext = httpdContext;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public HTTPdResponseHeader getResponseHeader() {
		return responseHeader;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public void print(String text) {
		content.append(text);
	}

	/**
	 * Starts an authenticated session: this response sets the session cookie (named by
	 * setAuthenticatedSessionCookieName) with a new session id, which hasAuthenticatedSession accepts from then on.
	 */
	public void startAuthenticatedSession() {
		byte[] sessionIdBytes = new byte[24];
		secureRandom.nextBytes(sessionIdBytes);
		String sessionId = HexFormat.of().formatHex(sessionIdBytes);
		httpdContext.authenticatedSessionIds.add(sessionId);
		responseHeader.addHeaderField("Set-Cookie", httpdContext.getProperties().getAuthenticatedSessionCookieName() + "=" + sessionId + "; Path=/; Secure; HttpOnly; SameSite=Strict");
	}

	Response toResponse() {
		byte[] body = content.toString().getBytes(StandardCharsets.UTF_8);
		Response response = QAHTTPd.newResponse(statusCode, contentType, body);
		for (Map.Entry<String, String> headerField : responseHeader.getHeaderFields().entrySet()) {
			response.addHeader(headerField.getKey(), headerField.getValue());
		}
		return response;
	}
}
