/*
 * Handles POST requests whose JSON body names an "action" and answers with a JSON object built by
 * JsonApiResponse. execute takes the ServerContext and logger from the server context and checks
 * the content type and, when auth tokens are enabled, the session. It then parses the body and
 * prints the result of one of three action methods. One action lists the JVM's threads, one
 * validates submitted scripts and runs them through a Rhino executor, and one creates an RSA key
 * pair. An exception escaping any step ends as status 400 with no JSON printed.
 */
package com.galnemex.javascriptprocessor.browserapi;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.dkfqa.qahttpd.HTTPdRequest;
import com.dkfqa.qahttpd.HTTPdResponse;
import com.dkfqa.qahttpd.HTTPdWebletInterface;
import com.dkfqa.qahttpd.QAHTTPdContext;
import com.galnemex.javascriptprocessor.apilib.JsonApiResponse;
import com.galnemex.javascriptprocessor.crypto.RSAKeyPair;
import com.galnemex.javascriptprocessor.executor.JavaScriptFunctionCallContext;
import com.galnemex.javascriptprocessor.executor.JavaScriptFunctionCallParameter;
import com.galnemex.javascriptprocessor.executor.JavaScriptFunctionCallResult;
import com.galnemex.javascriptprocessor.executor.PredefinedJsonObject;
import com.galnemex.javascriptprocessor.executor.RhinoExecutorThread;
import com.galnemex.javascriptprocessor.executor.RhinoExecutorThreadWrapper;
import com.galnemex.javascriptprocessor.internal.ServerContext;
import com.galnemex.javascriptprocessor.product.VerifyBasicInput;
import com.galnemex.tools.json.eclipsesource.Json;
import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.json.eclipsesource.JsonValue;
import com.galnemex.tools.json.eclipsesource.ParseException;
import com.galnemex.tools.lib.KeyValuePair;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;

public class BrowserApiWeblet implements HTTPdWebletInterface {
	
	/**
	 * Refreshed from the server context on each request before any action method reads it.
	 */
	private ServerContext serverContext = null;
	private HTTPdLogAdapterInterface log = null;

	
	@Override
	public String[] getAllowedHTTPRequestMethods() {
		return new String[] {"POST"};
	}
	
	
	@Override
	public void execute(HTTPdRequest req, HTTPdResponse res, QAHTTPdContext httpdContext) throws IOException {
		this.serverContext = (ServerContext) httpdContext.getHashMap().getObject("ServerContext");
		this.log = httpdContext.getLogAdapter();
		
		try {
			// Reported for every request, before the content type or the session is checked.
			httpdContext.reportAuthenticatedFormSubmit(req.getRemoteAddress());
			
			String requestContentType = req.getContentType();
			
			// The whole header is compared, ignoring case. A header such as "application/json;
			// charset=utf-8" fails this check and yields status 400.
			if (requestContentType == null || !requestContentType.equalsIgnoreCase("application/json")) {
				throw new IOException("Invalid request content type received in " + this.getClass().getSimpleName());
			}
			

			if (serverContext.isAuthTokenEnabled()) {
				if (!req.getRequestHeader().hasAuthenticatedSession()) {
					httpdContext.reportFailedAuthenticationAttempt(req.getRemoteAddress(), "");
					log.message(8, "Unauthorized access to " + this.getClass().getSimpleName());	
					throw new IOException("Authenticated Session Required");
				}
			}
			
			
			res.setContentType("application/json");
			
			JsonObject inputObject = null;
			
			try {
				// A body that parses but is not a JSON object throws outside this ParseException
				// catch and still ends in the 400 handler below.
				inputObject = Json.parse(new String(req.getContent(), StandardCharsets.UTF_8)).asObject();
			} catch (ParseException pe) {
				throw new IOException("Malformed JSON input data received", pe);
			}

			
			// A missing action gives "", which falls to the default branch.
			String action = inputObject.getString("action", "");

			switch (action) {
			case "getAllCurrentJavaThreads" :
				res.print(this.getAllCurrentJavaThreads(inputObject).toString());
				break;
			case "testJavaScriptProcessor" :
				res.print(this.testJavaScriptProcessor(inputObject).toString());
				break;
			case "generateKeyPair" :
				res.print(this.generateKeyPair(inputObject).toString());
				break;
				
			// An unknown action is only logged: nothing is printed and the status is not set to
			// 400.
			default : 
				log.message(7, "Invalid action received in " + this.getClass().getSimpleName());
			}

		} catch (Exception ex) {
			log.message(9, "Error in " + this.getClass().getSimpleName(), ex);
			res.setStatusCode(400);
		}		
	}

	
	
	/**
	 * Lists every thread in the Thread.getAllStackTraces snapshot with its ID, class name, name
	 * and liveness.
	 */
	private JsonObject getAllCurrentJavaThreads(JsonObject inputObject) {
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		
		// Attempt to cause garbage collection
		System.gc();
        System.runFinalization();
        
        // The one-second pause after the collection request delays the snapshot. An interrupt only
        // cuts the pause short.
        try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {}
		
		
		JsonArray threadListArray = new JsonArray();
		
        for (Thread t : Thread.getAllStackTraces().keySet()) {
        	JsonObject o = new JsonObject();
        	
        	o.add("threadId", t.getId());
        	o.add("threadClassName", t.getClass().getName());
        	o.add("threadName", t.getName());
        	o.add("isAlive", t.isAlive());
            
            threadListArray.add(o);
        }
		
        jsonApiResponse.addPayload("threadListArray", threadListArray);
		
		return jsonApiResponse.toJson();
	}
	
	

	private JsonObject testJavaScriptProcessor(JsonObject inputObject) throws InterruptedException {
		// Both arrays are required. When a key is missing, get returns null and the resulting
		// exception ends in execute's 400 answer.
		JsonArray javaScriptLibraryFilesArray = inputObject.get("javaScriptLibraryFilesArray").asArray();
		String mainScriptExecutionCode = inputObject.getString("mainScriptExecutionCode", "");
		String predefinedJsonObjectVarName = inputObject.getString("predefinedJsonObjectVarName", "").trim();
		String predefinedJsonObjectDataString = inputObject.getString("predefinedJsonObjectDataString", "").trim();
		String callJavaScriptFunctionName = inputObject.getString("callJavaScriptFunctionName", "").trim();
		JsonArray callJavaScriptFunctionParameterArray = inputObject.get("callJavaScriptFunctionParameterArray").asArray();

		// The six names given here are the ones later passed to setErrorFieldError for the
		// matching bad input.
		JsonApiResponse jsonApiResponse = new JsonApiResponse("predefinedJsonObjectVarNameError", "predefinedJsonObjectDataStringError", "callJavaScriptFunctionNameError", 
			"javaScriptFunctionParameter_1_Error", "javaScriptFunctionParameter_2_Error", "javaScriptFunctionParameter_3_Error");

		
		ArrayList<KeyValuePair<String, String>> javaScriptLibrariesList = new ArrayList<KeyValuePair<String, String>>();
		// Each library arrives as a file name with Base64-encoded UTF-8 source. An invalid Base64
		// string throws and ends in the 400 answer rather than a field error.
		for (JsonValue jsonValue : javaScriptLibraryFilesArray) {
			JsonObject o = jsonValue.asObject();
				
			String fileName = o.getString("fileName", "");
			String fileDataB64 = o.getString("fileDataB64", "");
					
			KeyValuePair<String, String> keyValuePair = new KeyValuePair<String, String>(fileName,  new String(Base64.getDecoder().decode(fileDataB64), StandardCharsets.UTF_8));
			javaScriptLibrariesList.add(keyValuePair);
		}
		
		
		// Verify 
		if (predefinedJsonObjectVarName.length() > 0) {
			if (!VerifyBasicInput.verifyJavaScriptVariableName(predefinedJsonObjectVarName)) {
				jsonApiResponse.setErrorFieldError("predefinedJsonObjectVarNameError");
			}
			
			try {
				Json.parse(predefinedJsonObjectDataString).asObject();
			} catch (Exception ex) {
				jsonApiResponse.setErrorFieldError("predefinedJsonObjectDataStringError");
			}
		}
		
		ArrayList<JavaScriptFunctionCallParameter> javaScriptFunctionCallParameterArrayList = new ArrayList<JavaScriptFunctionCallParameter>();
		
		if (callJavaScriptFunctionName.length() > 0) {
			if (!VerifyBasicInput.verifyJavaScriptVariableName(callJavaScriptFunctionName)) {
				jsonApiResponse.setErrorFieldError("callJavaScriptFunctionNameError");
			}
			
			// Parameters are read only when a function name is given, and they keep their array
			// order.
			for (JsonValue jsonValue : callJavaScriptFunctionParameterArray) {
				JsonObject o = jsonValue.asObject();
				
				int parameterId = o.getInt("parameterId", -1);
				String parameterType = o.getString("parameterType", "").trim();
				String parameterTextValue = o.getString("parameterTextValue", "");
				
				// An unknown type returns at once with a generic error, so the later parameters
				// are never checked and the script never runs.
				if (!JavaScriptFunctionCallParameter.VALID_PARAMETER_TYPES_SET.contains(parameterType)) {
					jsonApiResponse.setGenericErrorText("Invalid JavaScript function parameter type '" + parameterType + "'");
					return jsonApiResponse.toJson();
				}
				
				try {
					JavaScriptFunctionCallParameter javaScriptFunctionCallParameter = new JavaScriptFunctionCallParameter(parameterType, parameterTextValue);
					javaScriptFunctionCallParameterArrayList.add(javaScriptFunctionCallParameter);
				} catch (Exception ex) {
					// only parameters 1 to 3 have an error field
					if ((parameterId >= 1) && (parameterId <= 3)) {
						jsonApiResponse.setErrorFieldError("javaScriptFunctionParameter_" + parameterId + "_Error");
					} else {
						jsonApiResponse.setGenericErrorText("Invalid JavaScript function parameter " + parameterId + " : " + ex.getMessage());
					}
				}				
			}			
		}
		
		// Field errors are collected before this point, so one reply can flag several bad inputs.
		// No script runs when isError reports an error.
		if (jsonApiResponse.isError()) {
			return jsonApiResponse.toJson();
		}
		
		
		
		// The executor gets -1 as its second argument and the main script code. Libraries, the
		// predefined object and the function call are attached before it runs.
		RhinoExecutorThread rhinoExecutorThread = new RhinoExecutorThread(serverContext, -1, mainScriptExecutionCode);
		
		for (KeyValuePair<String, String> keyValuePair : javaScriptLibrariesList) {
			String libraryFileName = keyValuePair.getKey();
			String librarySourceCode = keyValuePair.getValue();
			
			rhinoExecutorThread.addJavaScriptLibrary(libraryFileName, librarySourceCode);
		}
		
		
		if (predefinedJsonObjectVarName.length() > 0) {
			rhinoExecutorThread.addPredefinedJsonObject(new PredefinedJsonObject(predefinedJsonObjectVarName, predefinedJsonObjectDataString));
		}
		
		
		JavaScriptFunctionCallContext javaScriptFunctionCallContext = null;
		
		if (callJavaScriptFunctionName.length() > 0) {
			javaScriptFunctionCallContext = new JavaScriptFunctionCallContext(callJavaScriptFunctionName);
			
			for (JavaScriptFunctionCallParameter javaScriptFunctionCallParameter : javaScriptFunctionCallParameterArrayList) {
				javaScriptFunctionCallContext.addFunctionCallParameter(javaScriptFunctionCallParameter);
			}
			
			rhinoExecutorThread.addCallJavaScriptFunction(javaScriptFunctionCallContext);
		}
		
		
		
		
		// The console log and function result below are read right after executeThread returns.
		RhinoExecutorThreadWrapper rhinoExecutorThreadWrapper = new RhinoExecutorThreadWrapper(serverContext, rhinoExecutorThread);
		rhinoExecutorThreadWrapper.executeThread();
		
		
		jsonApiResponse.addPayload("executorConsoleLog", rhinoExecutorThread.getExecutorConsoleLog().toJsonObject());
		// Tells the client whether a function call was requested. The result itself is added only
		// when the context reports that the function executed.
		jsonApiResponse.addPayload("hasJavaScriptFunctionCallResult", (javaScriptFunctionCallContext != null));
		
		if (javaScriptFunctionCallContext != null) {
			boolean functionExecuted = javaScriptFunctionCallContext.isFunctionExecuted();
			
			if (functionExecuted) {
				JavaScriptFunctionCallResult functionCallResult = javaScriptFunctionCallContext.getFunctionCallResult();
				jsonApiResponse.addPayload("javaScriptFunctionCallResult", functionCallResult.toJsonObject());
			}
		}
		
		
		return jsonApiResponse.toJson();
	}
	
	
	
	
	/**
	 * Key-generation failures become generic error text in a normal reply instead of status 400.
	 */
	private JsonObject generateKeyPair(JsonObject inputObject) {
		JsonApiResponse jsonApiResponse = new JsonApiResponse();
		
		try {
			RSAKeyPair rsaKeyPair = new RSAKeyPair();
			String publicEncodedKeyB64 = rsaKeyPair.getPublicEncodedKeyB64();
			String privateEncodedKeyB64 = rsaKeyPair.getPrivateEncodedKeyB64();
			
			jsonApiResponse.addPayload("publicEncodedKeyB64", publicEncodedKeyB64);
			jsonApiResponse.addPayload("privateEncodedKeyB64", privateEncodedKeyB64);
		} catch (Exception ex) {
			jsonApiResponse.setGenericErrorText("Failed to generate RSA key pair : " + ex.getMessage());
		}
		
		return jsonApiResponse.toJson();
	}
	
	
}
