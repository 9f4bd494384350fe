// Stand-in for the QAHTTPd web server library (not served by any registry): objects shared by the server's classes.
package com.dkfqa.qahttpd;

import java.util.concurrent.ConcurrentHashMap;

public class HTTPdHashMap {

	private final ConcurrentHashMap<String, Object> objects = new ConcurrentHashMap<String, Object>();

	public Object getObject(String key) {
		return objects.get(key);
	}

	public void putObject(String key, Object object) {
		objects.put(key, object);
	}
}
