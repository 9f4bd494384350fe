/*
 * Hands out HTTP clients to scripts under two server settings, an on/off switch and a cap on
 * concurrent clients. Every live client is tracked in a set so it can be closed singly or all at
 * once. The set size is what the cap counts, so a client frees its slot only through close or
 * closeAbortAllClients. The static helpers build request content, turn a PKCS#12 client
 * certificate into key managers and convert Base64.
 */
package com.galnemex.javascriptprocessor.executor;

import com.galnemex.javascriptprocessor.internal.ServerContext;
import com.galnemex.tools.crypto.LoadPKCS12Certificate;
import com.galnemex.tools.http.HTTPClient;
import com.galnemex.tools.http.HTTPRequestContent;
import com.galnemex.tools.logging.NullLogAdapter;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;

import javax.net.ssl.KeyManager;

public class HTTPClientWrapper {
	private final ServerContext serverContext;
	private final ExecutorConsoleLog executorConsoleLog;
	/**
	 * Holds the live clients and is guarded by its own lock, because close and
	 * closeAbortAllClients are not synchronized on the wrapper.
	 */
	private final HashSet<HTTPClient> httpClientsSet = new HashSet<>();
	
	
	public HTTPClientWrapper(ServerContext serverContext, ExecutorConsoleLog executorConsoleLog) {
		this.serverContext = serverContext;
		this.executorConsoleLog = executorConsoleLog;
	}
	
	
	/**
	 * Returns null and logs an error to the script console when clients are disabled or the cap is
	 * reached, so callers must check for null. Defaults are 2 processing threads and a 30000 ms
	 * processing timeout. Synchronized, so that no other newInstance call comes between the cap
	 * check and the add.
	 */
	public synchronized HTTPClient newInstance() {
		if (!serverContext.isJavaScriptHTTPClientEnabled()) {
			executorConsoleLog.addLogEntry(ExecutorConsoleLogEntry.LOG_TYPE_ERROR, "HTTPClient.newInstance() : The execution of HTTP clients is disabled on this JavaScript processor - function not applied");
			return null;
		} 
		
		synchronized (httpClientsSet) {
			if (httpClientsSet.size() >= serverContext.getJavaScriptHTTPClientMaxConcurrentInstances()) {
				executorConsoleLog.addLogEntry(ExecutorConsoleLogEntry.LOG_TYPE_ERROR, "HTTPClient.newInstance() : The number of concurrent HTTP clients is limited to " + serverContext.getJavaScriptHTTPClientMaxConcurrentInstances() + " on this JavaScript processor - function not applied");
				return null;
			}
		}

		NullLogAdapter logAdapter = new NullLogAdapter();
		logAdapter.init(null);
		HTTPClient httpClient = new HTTPClient(logAdapter, 2);
		httpClient.setHTTPProcessingTimeout(30000);
		// In both overloads, the stored response size limit comes from the server context.
		httpClient.setMaxStoredHTTPResponseContentLength(serverContext.getJavaScriptHTTPClientMaxStoredResponseContentSize());

		synchronized (httpClientsSet) {
			httpClientsSet.add(httpClient);
		}
		
		return httpClient;
	}
	
	
	/**
	 * Runs the same checks and registration as newInstance(), but with the caller's timeout and
	 * thread count, which are passed on unchecked.
	 */
	public synchronized HTTPClient newInstance(int processingTimeout, int numProcessingThreads) {
		if (!serverContext.isJavaScriptHTTPClientEnabled()) {
			executorConsoleLog.addLogEntry(ExecutorConsoleLogEntry.LOG_TYPE_ERROR, "HTTPClient.newInstance() : The execution of HTTP clients is disabled on this JavaScript processor - function not applied");
			return null;
		} 
		
		synchronized (httpClientsSet) {
			if (httpClientsSet.size() >= serverContext.getJavaScriptHTTPClientMaxConcurrentInstances()) {
				executorConsoleLog.addLogEntry(ExecutorConsoleLogEntry.LOG_TYPE_ERROR, "HTTPClient.newInstance() : The number of concurrent HTTP clients is limited to " + serverContext.getJavaScriptHTTPClientMaxConcurrentInstances() + " on this JavaScript processor - function not applied");
				return null;
			}
		}

		NullLogAdapter logAdapter = new NullLogAdapter();
		logAdapter.init(null);
		HTTPClient httpClient = new HTTPClient(logAdapter, numProcessingThreads);
		httpClient.setHTTPProcessingTimeout(processingTimeout);
		httpClient.setMaxStoredHTTPResponseContentLength(serverContext.getJavaScriptHTTPClientMaxStoredResponseContentSize());

		synchronized (httpClientsSet) {
			httpClientsSet.add(httpClient);
		}
		
		return httpClient;
	}
	
	
	/**
	 * Both arguments are Base64: the first decodes to the PKCS#12 file bytes, the second to the
	 * password text, read as UTF-8. A malformed Base64 string makes the decoder throw
	 * IllegalArgumentException before any certificate loading starts.
	 */
	public static KeyManager[] getClientAuthKeyManagers(String clientCertificateContentB64, String clientCertificatePasswordB64) throws Exception {
		String clientCertificatePassword = new String(Base64.getDecoder().decode(clientCertificatePasswordB64), StandardCharsets.UTF_8);
		LoadPKCS12Certificate loadPKCS12Certificate = new LoadPKCS12Certificate(Base64.getDecoder().decode(clientCertificateContentB64), clientCertificatePassword);
		return loadPKCS12Certificate.getKeyManagers();
	}

	
	public static HTTPRequestContent newHTTPRequestContent() {
		return new HTTPRequestContent();
	}
	
	
	public static HTTPRequestContent newHTTPRequestContent(String content) {
		HTTPRequestContent requestContent = new HTTPRequestContent();
		requestContent.addContent(content);
		return requestContent;
	}
	
	
	public static String encodeBase64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
	
	
	/**
	 * Decodes as UTF-8, so byte sequences that are not valid UTF-8 become replacement characters
	 * instead of causing a failure.
	 */
	public static String decodeBase64ToString(String encodedString) {
		byte[] decodedBytes = Base64.getDecoder().decode(encodedString);
		return new String(decodedBytes, StandardCharsets.UTF_8);
	}
	
	
	public static byte[] decodeBase64ToByteArray(String encodedString) {
		return Base64.getDecoder().decode(encodedString);
	}
	
	
	/**
	 * Aborts the client and removes it from the set, freeing its slot. A null argument, as
	 * newInstance returns when it refuses, is ignored.
	 */
	public void close(HTTPClient httpClient) {
		if (httpClient == null)
			return;
		
		synchronized (httpClientsSet) {
			httpClient.closeAbort();
			httpClientsSet.remove(httpClient);
		}
	}
	
	
	/**
	 * Aborts every tracked client and empties the set, so the full cap is available again.
	 */
	public void closeAbortAllClients() {
		synchronized (httpClientsSet) {
			for (HTTPClient httpClient : httpClientsSet) {
				httpClient.closeAbort();
			}
			httpClientsSet.clear();
		}		
	}
}
