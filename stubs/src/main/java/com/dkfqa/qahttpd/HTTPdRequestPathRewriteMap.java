// Stand-in for the QAHTTPd web server library (not served by any registry): request path rewriting.
package com.dkfqa.qahttpd;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Rewrites a request path that matches an entry exactly.
 */
public class HTTPdRequestPathRewriteMap {

	private final ConcurrentHashMap<String, String> rewritePaths = new ConcurrentHashMap<String, String>();

	public void addRewritePath(String requestPath, String rewrittenPath) {
		rewritePaths.put(requestPath, rewrittenPath);
	}

	String rewrite(String requestPath) {
		return rewritePaths.getOrDefault(requestPath, requestPath);
	}
}
