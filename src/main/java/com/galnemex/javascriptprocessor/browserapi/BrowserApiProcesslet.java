/*
 * Serves a WebSocket endpoint that answers JSON text frames carrying an "action" field with JSON
 * replies. onOpen fetches the logger and ServerContext from the server's hash map and, when auth
 * tokens are enabled, refuses sockets without an authenticated session. processReceivedFrame
 * parses each text frame and runs the matching action method. That method builds a JsonApiResponse
 * and puts it on jsonOutputQueue instead of writing to the socket. execute drains that queue and
 * sends each object as a text frame, so replies reach the client only while execute is running.
 */
package com.galnemex.javascriptprocessor.browserapi;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.dkfqa.qahttpd.HTTPdWebSocketContext;
import com.dkfqa.qahttpd.HTTPdWebSocketProcessletInterface;
import com.dkfqa.qahttpd.HTTPdWebSocketUnauthorizedAccessException;
import com.dkfqa.qahttpd.HTTPdWebSocketUnsupportedDataException;
import com.dkfqa.qahttpd.QAHTTPdContext;
import com.dkfqa.qahttpd.websocket.Frame;
import com.galnemex.javascriptprocessor.apilib.JsonApiResponse;
import com.galnemex.javascriptprocessor.internal.ProductSettings;
import com.galnemex.javascriptprocessor.internal.ServerContext;
import com.galnemex.tools.json.eclipsesource.Json;
import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.commons.io.FileUtils;

public class BrowserApiProcesslet implements HTTPdWebSocketProcessletInterface {
	
	/**
	 * Set in onOpen and used by processReceivedFrame for logging, so onOpen must run before any
	 * frame is processed.
	 */
	private HTTPdLogAdapterInterface log = null;
	/**
	 * Read for the auth-token switch in onOpen and by getInternalLog for the memory log.
	 */
	private volatile ServerContext serverContext = null;
	
	/**
	 * Action methods add at the head with putFirst and execute removes from the tail with
	 * takeLast, so replies go out oldest first. For requests A then B the deque is [B, A], and A
	 * is sent first.
	 */
	private volatile LinkedBlockingDeque<JsonObject> jsonOutputQueue = new LinkedBlockingDeque<JsonObject>();
	
	
    
	public BrowserApiProcesslet() {
		
	}

	@Override
	public void onOpen(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException {
		this.log = httpdContext.getLogAdapter();
		this.serverContext = (ServerContext) httpdContext.getHashMap().getObject("ServerContext");
		
		// When the session is missing, the failed attempt is reported for the remote address and
		// onOpen ends by throwing IOException.
		if (serverContext.isAuthTokenEnabled()) {
			if (!webSocketContext.getHttpdRequest().getRequestHeader().hasAuthenticatedSession()) {
				httpdContext.reportFailedAuthenticationAttempt(webSocketContext.getHttpdRequest().getRemoteAddress(), "");
				log.message(8, "Unauthorized access to " + this.getClass().getSimpleName());
				throw new IOException("Authenticated Session Required");
			}
		}
	}
	
	
	@Override
	public void processReceivedFrame(Frame receivedFrame, HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException {
		switch (receivedFrame.getOpcode()) {
		case 2 : // Binary Data
			throw new HTTPdWebSocketUnsupportedDataException("Binary data not supported by " + this.getClass().getSimpleName());
			
		case 1 : // Text Data
			// Fragmented messages are not reassembled, so one text frame must carry the whole JSON
			// document or it is rejected.
			if (!receivedFrame.isFin()) {
				throw new HTTPdWebSocketUnsupportedDataException("FIN bit not set in received frame");
			}
			
			JsonObject inputObject = null;
			String action = null;
			
			// Any parse failure is logged and reported as unsupported data, including valid JSON
			// that is not an object. A missing action becomes "".
			try {
				inputObject = Json.parse(new String(receivedFrame.getPayload(), StandardCharsets.UTF_8)).asObject();
				action = inputObject.getString("action", "");
			} catch (Exception ex) {
				String message = "Malformed input data in " + this.getClass().getSimpleName();
				log.message(8, message);
				throw new HTTPdWebSocketUnsupportedDataException(message);
			}
			
			// The default branch's exception is also caught below. An unknown action therefore
			// reaches the caller like any other action failure: as an IOException naming the
			// action and carrying the original cause.
			try {
				switch (action) {
				case "getInternalLog" :
					this.getInternalLog();
					break;
				case "getAboutRealLoadJavaScriptProcessor" :
					this.getAboutRealLoadJavaScriptProcessor();
					break;
					
				default :
					throw new HTTPdWebSocketUnsupportedDataException("Unsupported action '" + action + "' received in " + this.getClass().getSimpleName());				
				}
			} catch (Exception ex) {
				throw new IOException("Processing of action '" + action + "' failed", ex);
			}
			
			break;
			
		case 8 : // Close Connection
			break;
			
		case 9 : // Ping
			break;
			
		case 10 : // Pong
			break;
			
		default :
			// Ignore unknown OPCodes
			break;
		}
	}

	@Override
	public void execute(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException, InterruptedException, HTTPdWebSocketUnsupportedDataException, HTTPdWebSocketUnauthorizedAccessException {
		// Blocks in takeLast until a reply is queued. An interrupt while waiting throws
		// InterruptedException out of the loop; otherwise the flag check ends it.
		while (!Thread.currentThread().isInterrupted()) {
			JsonObject jsonObject = jsonOutputQueue.takeLast();
			webSocketContext.sendTextFrame(jsonObject.toString());
		}
	}

	@Override
	public void onClose(HTTPdWebSocketContext webSocketContext, QAHTTPdContext httpdContext) throws IOException {

	}

	
	
	
	/**
	 * Replies with the server time in milliseconds, the JVM default time zone ID, the memory log's
	 * line capacity and a copy of every line it holds.
	 */
	private void getInternalLog() throws InterruptedException {
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("action", "getInternalLog");
		jsonApiResponse.addPayload("timestamp", System.currentTimeMillis());
		jsonApiResponse.addPayload("logTimeZone", Calendar.getInstance().getTimeZone().getID());
		jsonApiResponse.addPayload("maxLogLinesCapacity", this.serverContext.getMemoryLogAdapter().getMaxMemoryLinesCapacity());

		
		JsonArray logLinesArray = new JsonArray();
		for (String logLine : this.serverContext.getMemoryLogAdapter().getLog()) {
			logLinesArray.add(logLine);
		}
		
		jsonApiResponse.addPayload("logLinesArray", logLinesArray);
		
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}
	
	
	/**
	 * Replies with product version and release date, plus each raw line of the file named by the
	 * javaScriptProcessorProperties system property. A read failure is wrapped by
	 * processReceivedFrame.
	 */
	private void getAboutRealLoadJavaScriptProcessor() throws InterruptedException, IOException {
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		jsonApiResponse.addPayload("action", "getAboutRealLoadJavaScriptProcessor");
		jsonApiResponse.addPayload("productVersion", ProductSettings.PRODUCT_VERSION);
		jsonApiResponse.addPayload("productReleaseDate", ProductSettings.PRODUCT_RELEASE_DATE);
		
		String propertiesFile = System.getProperty("javaScriptProcessorProperties");
		
		List<String> javascriptProcessorPropertiesFileLinesList = FileUtils.readLines(new File(propertiesFile), StandardCharsets.UTF_8);
		
		JsonArray javascriptProcessorPropertiesFileLinesArray = new JsonArray();
	    for (String line : javascriptProcessorPropertiesFileLinesList) {
	    	javascriptProcessorPropertiesFileLinesArray.add(line);
	    }		
		jsonApiResponse.addPayload("javascriptProcessorPropertiesFileLinesArray", javascriptProcessorPropertiesFileLinesArray);
		
		jsonOutputQueue.putFirst(jsonApiResponse.toJson());
	}



}
