/*
 * Serves one WebSocket connection of a JavaScript processing API: onOpen optionally checks an auth
 * token and records the caller's user id, processReceivedFrame parses each text frame as a JSON
 * request (optionally RSA-signature checked) and dispatches on its "action" field, and execute
 * runs a send loop. Every action handler, and the ExecuteJavaScriptThread started for script
 * execution, writes its JSON response into one shared deque that execute drains, so replies are
 * sent from a single loop regardless of which thread produced them. onOpen must run before the
 * other callbacks because it sets the log adapter and server context they use. The library-cache
 * actions read and write files in a per-user cache directory under a per-user lock.
 */
package com.galnemex.javascriptprocessor.api;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.dkfqa.qahttpd.HTTPdRequest;
import com.dkfqa.qahttpd.HTTPdWebSocketContext;
import com.dkfqa.qahttpd.HTTPdWebSocketProcessletInterface;
import com.dkfqa.qahttpd.HTTPdWebSocketUnauthorizedAccessException;
import com.dkfqa.qahttpd.HTTPdWebSocketUnsupportedDataException;
import com.dkfqa.qahttpd.QAHTTPdContext;
import com.dkfqa.qahttpd.websocket.Frame;
import com.galnemex.javascriptprocessor.apilib.JsonApiResponse;
import com.galnemex.javascriptprocessor.crypto.RSASignatureLib;
import com.galnemex.javascriptprocessor.internal.InternalDataLib;
import com.galnemex.javascriptprocessor.internal.ProductSettings;
import com.galnemex.javascriptprocessor.internal.ServerContext;
import com.galnemex.javascriptprocessor.product.VerifyBasicInput;
import com.galnemex.tools.json.eclipsesource.Json;
import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.json.eclipsesource.JsonValue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;

/**
 * One instance per connection; the fields below hold that connection's state and are read from the
 * receiving thread, the execute loop and worker threads, hence the volatile fields.
 */
public class ApiProcesslet implements HTTPdWebSocketProcessletInterface {

	private HTTPdLogAdapterInterface log = null;
	private volatile ServerContext serverContext = null;
	/**
	 * Stays -1 when the client sends no remoteUserId, and that value is then used as-is for
	 * response "userId" fields and for locating the user file cache directory.
	 */
	private volatile long remoteUserId = -1; // = not yet set
	/**
	 * Producers insert with putFirst and execute removes with takeLast, so the deque behaves as a
	 * FIFO: the oldest queued response is sent first.
	 */
	private volatile LinkedBlockingDeque<JsonObject> jsonOutputQueue = new LinkedBlockingDeque<JsonObject>();



	/**
	 * Rejects the connection by throwing HTTPdWebSocketUnauthorizedAccessException; a non-numeric
	 * remoteUserId makes Long.parseLong throw NumberFormatException out of this method.
	 */
	@SuppressWarnings("resource")
	@Override
	public void onOpen(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException, HTTPdWebSocketUnauthorizedAccessException {
		this.log = httpdContext.getLogAdapter();
		// The ServerContext is looked up in the httpd's shared hash map under the key
		// "ServerContext" and cast; every later callback dereferences it.
		this.serverContext = (ServerContext) httpdContext.getHashMap().getObject("ServerContext");

		HTTPdRequest httpdRequest = webSocketContext.getHttpdRequest();

		// Check for valid authentication token, if configured
		if (this.serverContext.isAuthTokenEnabled()) {
			// The query parameter takes precedence; the header field is consulted only when the
			// query parameter is absent.
			String authToken = httpdRequest.getRequestHeader().getQueryParam("authToken");
			if (authToken == null) {
				authToken = httpdRequest.getRequestHeader().getHeaderField("authToken");
				if (authToken == null) {
					String message = "No authToken received in " + this.getClass().getSimpleName() + " onOpen";
					// Each rejection is reported with the client's remote address before throwing,
					// for both a missing and a wrong token.
					httpdContext.reportFailedAuthenticationAttempt(httpdRequest.getRemoteAddress(), "");
					throw new HTTPdWebSocketUnauthorizedAccessException(message);
				}
			}
			// compareTo gives an exact, case-sensitive comparison; any nonzero result means
			// mismatch.
			if (authToken.compareTo(this.serverContext.getAuthTokenValue()) != 0) {
				String message = "Invalid authToken received in " + this.getClass().getSimpleName() + " onOpen";
				httpdContext.reportFailedAuthenticationAttempt(httpdRequest.getRemoteAddress(), "");
				throw new HTTPdWebSocketUnauthorizedAccessException(message);
			}
		}

		// Retrieve remote user ID
		String remoteUserIdParam = httpdRequest.getRequestHeader().getQueryParam("remoteUserId");
		// Same precedence as the token: query parameter first, then header, otherwise the id keeps
		// its initial -1.
		if (remoteUserIdParam != null) {
			this.remoteUserId = Long.parseLong(remoteUserIdParam);
		}
		else {
			remoteUserIdParam = httpdRequest.getRequestHeader().getHeaderField("remoteUserId");
			if (remoteUserIdParam != null) {
				this.remoteUserId = Long.parseLong(remoteUserIdParam);
			}
		}

	}



	@Override
	public void processReceivedFrame(Frame receivedFrame, HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException {

		// Opcode 1 is text, 2 is binary; all others, including continuation frames, fall to the
		// default branch and are ignored.
		switch (receivedFrame.getOpcode()) {

		case 1: // Text frame
			// Only single-frame text messages are accepted; a text frame starting a fragmented
			// message is rejected.
			if (receivedFrame.isFin() == false) {
				throw new HTTPdWebSocketUnsupportedDataException("FIN bit not set in received frame");
			}
			else {
				JsonObject inputObject;
				String action;
				// Parse to JsonValue and extract parameters
				try {
					// Payload is decoded as UTF-8 and must be a JSON object; asObject throws
					// otherwise.
					inputObject = Json.parse(new String(receivedFrame.getPayload(), StandardCharsets.UTF_8)).asObject();
					// A missing action yields "", which later reaches the unsupported-action
					// branch.
					action = inputObject.getString("action", "");

					// Check for API call signature, if configured
					if (this.serverContext.isSignedApiCallsRequired()) {

						// The signature member is removed before verification, so the signed text
						// is inputObject.toString() of the remaining members; the client must sign
						// exactly that serialization.
						String signatureB64 = inputObject.getString("signatureB64","");
						this.log.message(4, "API call signatureB64 = " + signatureB64);

						// Now remove signature parameter from input object
						inputObject.remove("signatureB64");

						boolean signatureValid = RSASignatureLib.verifySignature(this.serverContext.getSignedApiCallsPublicKeyB64(), inputObject.toString(), signatureB64);
						this.log.message(4, "API call signature valid = " + signatureValid);
						if (signatureValid == false) {
							throw new HTTPdWebSocketUnauthorizedAccessException("API call signature invalid");
						}
					}
				}
				catch (Exception ex) {
					// Every exception thrown in the try block, including the invalid-signature
					// exception, leaves here as HTTPdWebSocketUnsupportedDataException.
					String message = "Malformed input data in " + this.getClass().getSimpleName();
					this.log.message(8, message, ex);
					throw new HTTPdWebSocketUnsupportedDataException(message);
				}

				// Invoke respective action
				try {
					// Each handler queues its own response; any exception it throws, and the
					// unsupported-action exception from the default branch, is wrapped into an
					// IOException naming the action.
					switch (action) {
						case "getAboutJavaScriptProcessor":		getAboutJavaScriptProcessor(inputObject, httpdContext);	break;
						case "getInternalLog":					getInternalLog(inputObject);							break;
						case "verifyCachedJavaScriptLibraries":	verifyCachedJavaScriptLibraries(inputObject);			break;
						case "uploadJavaScriptLibrariesToCache":uploadJavaScriptLibrariesToCache(inputObject);			break;
						case "executeJavaScript":				executeJavaScript(inputObject);							break;
						default:
							throw new HTTPdWebSocketUnsupportedDataException("Unsupported action '" + action + "' received in " + this.getClass().getSimpleName());

					}
				}
				catch(Exception ex) {
					throw new IOException("Processing of action '" + action + "' failed", ex);
				}
			}
			break;

		case 2: // Binary frame
			// Binary frames end processing with an exception instead of being ignored.
			throw new HTTPdWebSocketUnsupportedDataException("Binary data not supported by " + this.getClass().getSimpleName());

		default:
			break; // Just ignore, unimportant opcode
		}

	}

	

	/**
	 * Sends queued responses until the thread is interrupted; an interrupt while blocked in
	 * takeLast surfaces as InterruptedException from this method.
	 */
	@Override
	public void execute(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException {

		// Read results of asynchronous action processing from output queue, if available
		while(!Thread.currentThread().isInterrupted()) {

			// Blocks until a response is available; with producers inserting at the head, this
			// tail element is the oldest pending response.
			JsonObject jsonObject = this.jsonOutputQueue.takeLast(); // Retrieve last element of output queue (blocking)

			// Send queue element to client via WebSocket connection
			webSocketContext.sendTextFrame(jsonObject.toString());
		}

	}



	@Override
	public void onClose(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException {
		// Nothing to do here
	}










	// Action handling

	private void getAboutJavaScriptProcessor(JsonObject inputObject, QAHTTPdContext httpdContext) throws InterruptedException {

		// 1. Read parameters from input object
		long requestId = inputObject.getLong("requestId", -1);
		// requestId defaults to -1 and context to "" when absent; both are echoed unchanged in the
		// response.
		String context = inputObject.getString("context", "");



		// 2. Construction response JsonObject
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("action", "getAboutJavaScriptProcessor");
		// Reports -1 when no remoteUserId was given in onOpen.
		jsonApiResponse.addPayload("userId", this.remoteUserId);
		jsonApiResponse.addPayload("requestId", requestId);
		jsonApiResponse.addPayload("context", context);

		jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());
		jsonApiResponse.addPayload("productVersion", ProductSettings.PRODUCT_VERSION);
		jsonApiResponse.addPayload("productReleaseDate", ProductSettings.PRODUCT_RELEASE_DATE);

		JsonObject webSocketSettings = new JsonObject();
		// These values come from the httpd's configured properties, not from the server context.
		webSocketSettings.set("maxWebSocketConnectTimeSeconds", httpdContext.getProperties().getMaxWebSocketConnectTimeSeconds());
		webSocketSettings.set("maxInboundWebSocketTrafficPerConnection", httpdContext.getProperties().getSecurityMaxInboundWebSocketTrafficPerConnection());
		webSocketSettings.set("maxInboundWebSocketPayloadLengthPerFrame", httpdContext.getProperties().getSecurityMaxInboundWebSocketPayloadLengthPerFrame());
		webSocketSettings.set("maxInboundWebSocketFramesPerIpTimeFrame", httpdContext.getProperties().getSecurityMaxInboundWebSocketFramesPerIpTimeFrame());
		webSocketSettings.set("maxInboundWebSocketFramesPerIpLimit", httpdContext.getProperties().getSecurityMaxInboundWebSocketFramesPerIpLimit());
		jsonApiResponse.addPayload("webSocketSettings", webSocketSettings);

		JsonObject javaScriptProcessorFeatures = new JsonObject();
		// Feature switches and limits are copied from the server context as they stand at the time
		// of the call.
		javaScriptProcessorFeatures.add("javaScriptHTTPClientEnabled", this.serverContext.isJavaScriptHTTPClientEnabled());
		javaScriptProcessorFeatures.add("javaScriptHTTPClientMaxConcurrentInstances", this.serverContext.getJavaScriptHTTPClientMaxConcurrentInstances());
		javaScriptProcessorFeatures.add("javaScriptHTTPClientMaxStoredResponseContentSize", this.serverContext.getJavaScriptHTTPClientMaxStoredResponseContentSize());
		javaScriptProcessorFeatures.add("javaScriptStartOsProcessesEnabled", this.serverContext.isJavaScriptStartOsProcessesEnabled());
		javaScriptProcessorFeatures.add("javaScriptStartOsProcessesMaxInstances", this.serverContext.getJavaScriptStartOsProcessesMaxInstances());
		javaScriptProcessorFeatures.add("javaScriptStartOsProcessesAsDaemonEnabled", this.serverContext.isJavaScriptStartOsProcessesAsDaemonEnabled());
		jsonApiResponse.addPayload("javaScriptProcessorFeatures", javaScriptProcessorFeatures);



		// 3. Add JsonObject to main JsonObject queue (as first element, taken last by execute)
		this.jsonOutputQueue.putFirst(jsonApiResponse.toJson());

	}



	/**
	 * Unlike the other handlers, this response carries no userId field.
	 */
	private void getInternalLog(JsonObject inputObject) throws InterruptedException {

		// 1. Read parameters from input object
		long requestId = inputObject.getLong("requestId", -1);
		String context = inputObject.getString("context", "");



		// 2. Construction response JsonObject
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("action", "getInternalLog");
		jsonApiResponse.addPayload("requestId", requestId);
		jsonApiResponse.addPayload("context", context);

		jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());
		// The reported zone is the JVM default time zone.
		jsonApiResponse.addPayload("logTimeZone", Calendar.getInstance().getTimeZone().getID());

		// Capacity and lines both come from the in-memory log adapter of the server context.
		jsonApiResponse.addPayload("maxLogLinesCapacity", this.serverContext.getMemoryLogAdapter().getMaxMemoryLinesCapacity());

		JsonArray logLinesArray = new JsonArray();
		// Each line is copied in the order getLog returns it.
		for (String logLine : this.serverContext.getMemoryLogAdapter().getLog()) {
			logLinesArray.add(logLine);
		}
		jsonApiResponse.addPayload("logLinesArray", logLinesArray);




		// 3. Add JsonObject to main JsonObject queue (as first element, taken last by execute)
		this.jsonOutputQueue.putFirst(jsonApiResponse.toJson());

	}



	/**
	 * Reports, for each requested library file, whether the user's cache holds a file whose MD5
	 * matches the one the client supplied.
	 */
	private void verifyCachedJavaScriptLibraries(JsonObject inputObject) throws InterruptedException, IOException {

		// 1. Read parameters from input object
		long requestId = inputObject.getLong("requestId", -1);
		String context = inputObject.getString("context", "");
		// A value that is not an array makes asArray throw, which the dispatcher reports as a
		// failed action.
		JsonArray javaScriptLibrariesArray = inputObject.get("javaScriptLibrariesArray").asArray();
		HashMap<String, String> javaScriptLibrariesMap = new HashMap<String, String>();
		for (JsonValue jsonValue : javaScriptLibrariesArray) {
			JsonObject o = jsonValue.asObject();
			String libraryFileName = o.getString("libraryFileName", "");
			String libraryFileMD5 = o.getString("libraryFileMD5", "");
			// Entries with the same libraryFileName collapse to the last one, and a missing name
			// becomes the key "".
			javaScriptLibrariesMap.put(libraryFileName, libraryFileMD5);
		}



		// 2. Construction response JsonObject
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("action", "verifyCachedJavaScriptLibraries");
		jsonApiResponse.addPayload("userId", this.remoteUserId);
		jsonApiResponse.addPayload("requestId", requestId);
		jsonApiResponse.addPayload("context", context);
		
		// All names are validated before any file is read; the first invalid name queues an error
		// response that carries the echo fields but no result array.
		for (String libraryFileName : javaScriptLibrariesMap.keySet()) {
			if (VerifyBasicInput.verifyFileOrDirectoryName(libraryFileName) == false) { // Not allowed
				jsonApiResponse.setGenericErrorText("Library file name contains forbidden chars");
				// Insert into output queue (as first element, no matter if during processing from another thread)
				this.jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				return; // Nothing more to do here
			}
		}

		File userFileCacheDirectory = InternalDataLib.getUserFileCacheDirectory(this.serverContext.getJavaScriptProcessorProperties(), this.remoteUserId);
		JsonArray cachedJavaScriptLibrariesArray = new JsonArray();
		// Verification and upload for the same user id hold this lock object, so their file reads
		// and writes do not interleave with each other.
		synchronized (InternalDataLib.getUserFileCacheDirectorySynchObject(this.remoteUserId)) {

			// HashMap iteration order is unspecified, so the result array may not follow the
			// request order.
			for (Map.Entry<String, String> entry : javaScriptLibrariesMap.entrySet()) {
				String libraryFileName = entry.getKey();
				String libraryFileMD5 = entry.getValue();
				boolean fileInCache = false;
				String md5 = "";

				// The path is the user cache directory joined with the name that passed the check
				// above.
				File libraryFile = new File(userFileCacheDirectory.getPath() + File.separator + libraryFileName);
				if (libraryFile.exists()) {
					byte[] fileContent = FileUtils.readFileToByteArray(libraryFile);
					md5 = DigestUtils.md5Hex(fileContent);
					// Example: a missing file gives cached=false and md5=""; an existing file
					// gives cached=true only when the supplied hash equals md5Hex's lowercase hex
					// exactly, so an uppercase hash reports false.
					fileInCache = (libraryFileMD5.compareTo(md5) == 0);
				}
				
				JsonObject o = new JsonObject();
				o.add("libraryFileName",libraryFileName);
				o.add("cached", fileInCache);
				o.add("md5", md5);
				cachedJavaScriptLibrariesArray.add(o);
			}
		}
		jsonApiResponse.addPayload("cachedJavaScriptLibrariesArray", cachedJavaScriptLibrariesArray);



		// 3. Add JsonObject to main JsonObject queue (as first element, taken last by execute)
		this.jsonOutputQueue.putFirst(jsonApiResponse.toJson());

	}



	/**
	 * Writes each supplied Base64 file into the user's cache directory and reports the MD5 of what
	 * was stored.
	 */
	private void uploadJavaScriptLibrariesToCache(JsonObject inputObject) throws InterruptedException, IOException {

		// 1. Read parameters from input object
		long requestId = inputObject.getLong("requestId", -1);
		String context = inputObject.getString("context", "");
		JsonArray javaScriptLibrariesArray = inputObject.get("javaScriptLibrariesArray").asArray();
		HashMap<String, String> javaScriptLibrariesMap = new HashMap<String, String>();
		for (JsonValue jsonValue : javaScriptLibrariesArray) {
			JsonObject o = jsonValue.asObject();
			String libraryFileName = o.getString("libraryFileName", "");
			String libraryFileContentB64 = o.getString("libraryFileContentB64", "");
			// Duplicate names keep only the last content; a missing content becomes "", which
			// decodes to an empty file.
			javaScriptLibrariesMap.put(libraryFileName, libraryFileContentB64);
		}



		// 2. Construction response JsonObject
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("action", "uploadJavaScriptLibrariesToCache");
		jsonApiResponse.addPayload("userId", this.remoteUserId);
		jsonApiResponse.addPayload("requestId", requestId);
		jsonApiResponse.addPayload("context", context);
		
		// Names are checked before any write, so an invalid name leaves the cache untouched.
		for (String libraryFileName : javaScriptLibrariesMap.keySet()) {
			if (VerifyBasicInput.verifyFileOrDirectoryName(libraryFileName) == false) { // Not allowed
				jsonApiResponse.setGenericErrorText("Library file name contains forbidden chars");
				// Insert into output queue (as first element, no matter if during processing from another thread)
				this.jsonOutputQueue.putFirst(jsonApiResponse.toJson());
				return; // Nothing more to do here
			}
		}

		File userFileCacheDirectory = InternalDataLib.getUserFileCacheDirectory(this.serverContext.getJavaScriptProcessorProperties(), this.remoteUserId);
		JsonArray cachedJavaScriptLibrariesArray = new JsonArray();
		// Same per-user lock as verifyCachedJavaScriptLibraries, so a verification never reads a
		// half-written file from this method.
		synchronized (InternalDataLib.getUserFileCacheDirectorySynchObject(this.remoteUserId)) {
			for (Map.Entry<String, String> entry : javaScriptLibrariesMap.entrySet()) {
				String libraryFileName = entry.getKey();
				String libraryFileContentB64 = entry.getValue();
				File libraryFile = new File(userFileCacheDirectory.getPath() + File.separator + libraryFileName);

				// Actually store library file to user cache
				byte[] fileContent = Base64.getDecoder().decode(libraryFileContentB64);
				// Invalid Base64 throws IllegalArgumentException from the decode, ending the loop
				// with earlier files already written and no response queued; writeByteArrayToFile
				// replaces any existing file of that name.
				FileUtils.writeByteArrayToFile(libraryFile, fileContent);

				// The hash is taken over the decoded bytes, the same way
				// verifyCachedJavaScriptLibraries hashes the stored file, so the two results can
				// be compared directly.
				String md5 = DigestUtils.md5Hex(fileContent);

				JsonObject o = new JsonObject();
				o.add("libraryFileName",libraryFileName);
				o.add("md5", md5);
				cachedJavaScriptLibrariesArray.add(o);
			}
		}
		jsonApiResponse.addPayload("cachedJavaScriptLibrariesArray", cachedJavaScriptLibrariesArray);



		// 3. Add JsonObject to main JsonObject queue (as first element, taken last by execute)
		this.jsonOutputQueue.putFirst(jsonApiResponse.toJson());

	}



	/**
	 * Returns at once without queuing anything; the started thread shares this connection's queue,
	 * so its result may be sent after replies to requests that arrived later.
	 */
	private void executeJavaScript(JsonObject inputObject) {
		// This may take some while, so do asynchronous processing using new thread

		// 1. Init and start ExecuteJavaScriptThread processing. It will itself insert a JsonObject with
		// result into the jsonOutputQueue, when finished.
		ExecuteJavaScriptThread executeJavaScriptThread = new ExecuteJavaScriptThread(this.serverContext, this.remoteUserId, inputObject, this.jsonOutputQueue);
		// The worker's name is the receiving thread's name with a suffix, which ties its log
		// output to this connection's thread.
		executeJavaScriptThread.setName(Thread.currentThread().getName() + "-ExecuteJavaScript");
		executeJavaScriptThread.start();
	}



}
