// Stand-in for the maker's tools library (not served by any registry): the content of an HTTP request.
package com.galnemex.tools.http;

public class HTTPRequestContent {

	private final StringBuilder content = new StringBuilder();

	public void addContent(String text) {
		content.append(text);
	}
}
