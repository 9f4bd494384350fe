// Stand-in for the QAHTTPd web server library (not served by any registry): one HTTP request, on a NanoHTTPD session.
package com.dkfqa.qahttpd;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;

import java.io.IOException;

public class HTTPdRequest {

	private final IHTTPSession session;
	private final String path;
	private final HTTPdRequestHeader requestHeader;
	private byte[] content = null;

	HTTPdRequest(IHTTPSession session, String path, QAHTTPdContext httpdContext) {
		this.session = session;
		this.path = path;
		this.requestHeader = new HTTPdRequestHeader(session, httpdContext);
	}

	/**
	 * The request path, after rewriting.
	 */
	public String getPath() {
		return path;
	}

	String getMethod() {
		return session.getMethod().name();
	}

	public HTTPdRequestHeader getRequestHeader() {
		return requestHeader;
	}

	public String getRemoteAddress() {
		return session.getRemoteIpAddress();
	}

	/**
	 * The media type of the content, without parameters such as the charset; null without content type.
	 */
	public String getContentType() {
		String contentType = requestHeader.getHeaderField("Content-Type");
		return (contentType == null) ? null : contentType.split(";")[0].trim();
	}

	/**
	 * The request body, as many bytes as its Content-Length gives.
	 */
	public synchronized byte[] getContent() throws IOException {
		if (content == null) {
			String contentLength = requestHeader.getHeaderField("Content-Length");
			content = session.getInputStream().readNBytes((contentLength == null) ? 0 : Integer.parseInt(contentLength.trim()));
		}
		return content;
	}
}
