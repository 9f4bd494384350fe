// Stand-in for the QAHTTPd web server library (not served by any registry): the header fields of a response.
package com.dkfqa.qahttpd;

import java.util.LinkedHashMap;
import java.util.Map;

public class HTTPdResponseHeader {

	private final LinkedHashMap<String, String> headerFields = new LinkedHashMap<String, String>();

	public void addHeaderField(String name, String value) {
		headerFields.put(name, value);
	}

	Map<String, String> getHeaderFields() {
		return headerFields;
	}
}
