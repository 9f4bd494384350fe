// Stand-in for the QAHTTPd web server library (not served by any registry): the response to a request.
package com.dkfqa.qahttpd;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HTTPdResponse {

	private int statusCode = 200;
	private String contentType = NanoHTTPD.MIME_HTML;
	private final HTTPdResponseHeader responseHeader = new HTTPdResponseHeader();
	private final StringBuilder content = new StringBuilder();

	public HTTPdResponse(HTTPdRequest req, HTTPdConnection connection, QAHTTPdContext httpdContext) {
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

	Response toResponse() {
		byte[] body = content.toString().getBytes(StandardCharsets.UTF_8);
		Response response = QAHTTPd.newResponse(statusCode, contentType, body);
		for (Map.Entry<String, String> headerField : responseHeader.getHeaderFields().entrySet()) {
			response.addHeader(headerField.getKey(), headerField.getValue());
		}
		return response;
	}
}
