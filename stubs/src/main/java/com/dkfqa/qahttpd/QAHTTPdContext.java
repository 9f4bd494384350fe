// Stand-in for the QAHTTPd web server library (not served by any registry): what the server shares with filters, weblets and processlets.
package com.dkfqa.qahttpd;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class QAHTTPdContext {

	private final QAHTTPdProperties properties;
	private final HTTPdHashMap hashMap = new HTTPdHashMap();
	/** Ids of the sessions started by HTTPdResponse.startAuthenticatedSession. */
	final Set<String> authenticatedSessionIds = ConcurrentHashMap.newKeySet();

	QAHTTPdContext(QAHTTPdProperties properties) {
		this.properties = properties;
	}

	public HTTPdHashMap getHashMap() {
		return hashMap;
	}

	public HTTPdLogAdapterInterface getLogAdapter() {
		return properties.getLogAdapter();
	}

	public QAHTTPdProperties getProperties() {
		return properties;
	}

	public void reportFailedAuthenticationAttempt(String remoteAddress, String userName) {
		getLogAdapter().message(HTTPdLogAdapterInterface.LOG_WARNING, "Failed authentication attempt from " + remoteAddress + (userName.isEmpty() ? "" : " for user " + userName));
	}

	public void reportAuthenticatedFormSubmit(String remoteAddress) {
		getLogAdapter().message(HTTPdLogAdapterInterface.LOG_DEBUG, "Form submitted from " + remoteAddress);
	}
}
