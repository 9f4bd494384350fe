/*
 * Turns one executeJavaScript JSON request into one JSON response on a dedicated thread. run reads
 * the request and clamps its timeout. It then decodes the script, loads the named libraries from
 * the user's file cache, and builds lists of predefined arrays, predefined objects and function
 * calls; an invalid item sends an error reply and returns before any executor exists. The
 * collected items go to a RhinoExecutorThread, which the wrapper runs, and the same function-call
 * contexts are read back afterwards to report each call. Responses go to the head of the deque
 * shared with the caller.
 */
package com.galnemex.javascriptprocessor.api;

import com.dkfqa.qahttpd.HTTPdLogAdapterInterface;
import com.galnemex.javascriptprocessor.apilib.JsonApiResponse;
import com.galnemex.javascriptprocessor.executor.JavaScriptFunctionCallContext;
import com.galnemex.javascriptprocessor.executor.JavaScriptFunctionCallParameter;
import com.galnemex.javascriptprocessor.executor.JavaScriptFunctionCallResult;
import com.galnemex.javascriptprocessor.executor.PredefinedJsonArray;
import com.galnemex.javascriptprocessor.executor.PredefinedJsonObject;
import com.galnemex.javascriptprocessor.executor.RhinoExecutorThread;
import com.galnemex.javascriptprocessor.executor.RhinoExecutorThreadWrapper;
import com.galnemex.javascriptprocessor.internal.InternalDataLib;
import com.galnemex.javascriptprocessor.internal.ServerContext;
import com.galnemex.javascriptprocessor.product.VerifyBasicInput;
import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;
import com.galnemex.tools.json.eclipsesource.JsonValue;
import com.galnemex.tools.lib.KeyValuePair;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.commons.io.FileUtils;

// -------------------------------------------------------------------------
/**
 * Handles one executeJavaScript request on its own thread. It checks all input first, then runs
 * the script under a time limit and puts exactly one response at the head of the output queue,
 * also on an unexpected failure, which is logged and answered with its error text.
 */
public class ExecuteJavaScriptThread extends Thread
{   
   private final ServerContext serverContext;
   private final HTTPdLogAdapterInterface  log;
   
   /**
    * Selects the user's cache directory and its lock object, and is echoed back as userId in every
    * response.
    */
   private final long remoteUserId; // id of client
   private final JsonObject inputObject;
   /**
    * Owned by the caller and shared with it; this thread only adds to its head, with putFirst or
    * offerFirst.
    */
   private final LinkedBlockingDeque<JsonObject> jsonOutputQueue;
   
   // --------------------------------------------------------------------------
   public ExecuteJavaScriptThread  (final ServerContext serverContext, final long remoteUserId, final JsonObject inputObject, LinkedBlockingDeque<JsonObject> jsonOutputQueue)
   {
      this.serverContext = serverContext;
      this.log = serverContext.getLogAdapter();
      
      this.remoteUserId  = remoteUserId;
      this.inputObject = inputObject;
      this.jsonOutputQueue = jsonOutputQueue;
   }

   
   //---------------------------------------------------------------------------
   @Override
   public void run()
   {
      try
      {
         // Missing requestId and context default to -1 and the empty string, and the response
         // echoes them unchanged.
         long requestId = inputObject.getLong("requestId", -1);
         String context = inputObject.getString("context", "");
         // The server limit is configured in seconds, so it is scaled to milliseconds; with 30
         // seconds the ceiling is 30000 ms.
         long maxProcessingTimeoutMillis = serverContext.getJavaScriptAbortProcessingTimeout()*1000L;
         long processingTimeoutMillis = inputObject.getLong("processingTimeoutMillis", maxProcessingTimeoutMillis);
         // A missing, zero, negative or too large request falls back to the ceiling: with a 30000
         // ms ceiling, 0 or 60000 become 30000, while 5000 stays 5000.
         if ((processingTimeoutMillis <= 0) || (processingTimeoutMillis > maxProcessingTimeoutMillis))
         {
            processingTimeoutMillis = maxProcessingTimeoutMillis;
         }
         
         // The script is Base64-decoded further down. Invalid Base64 throws there, and the outer
         // catch logs it and answers with the error.
         String mainExecutionScriptB64 = inputObject.getString("mainExecutionScriptB64", "");
         // These four fields must be present JSON arrays. Otherwise the call throws and the outer
         // catch logs it and answers with the error.
         JsonArray useCachedJavaScriptLibraries = inputObject.get("useCachedJavaScriptLibraries").asArray();
         
         JsonArray setPredefinedArraysArray = inputObject.get("setPredefinedArraysArray").asArray();
         JsonArray setPredefinedObjectsArray = inputObject.get("setPredefinedObjectsArray").asArray();
         
         JsonArray  setCallJavaScriptFunctionsArray = inputObject.get("setCallJavaScriptFunctionsArray").asArray();

         
         // Create new response object
         JsonApiResponse jsonApiResponse = new JsonApiResponse();
         jsonApiResponse.addPayload("action", "executeJavaScript");
         jsonApiResponse.addPayload("userId", remoteUserId);
         jsonApiResponse.addPayload("requestId", requestId);
         jsonApiResponse.addPayload("context", context);
         
         
         // ------------------------
         // Set main execution script
         String mainExecutionScript = new String(Base64.getDecoder().decode(mainExecutionScriptB64), StandardCharsets.UTF_8);
         
         
         
         
         
         
         // -------------------------
         // Add JavaScript libraries
         
         File userFileCacheDirectory = InternalDataLib.getUserFileCacheDirectory(serverContext.getJavaScriptProcessorProperties(), remoteUserId);
         // Libraries are read into memory first, in request order, so all of them are checked
         // before the executor is built.
         ArrayList<KeyValuePair<String, String>> javaScriptLibrariesList = new ArrayList<KeyValuePair<String, String>>(); // contain FileName-FileSourceCode

         // Each element must be a JSON string; asString throws otherwise, and the outer catch
         // answers.
         for (JsonValue jsonValue : useCachedJavaScriptLibraries)
         {
            String libraryFileName = jsonValue.asString();

            // The name is checked before it is joined to the cache directory path, and the first
            // rejected name ends the request.
            if (!VerifyBasicInput.verifyFileOrDirectoryName(libraryFileName))
            {
               jsonApiResponse.setGenericErrorText("Library file name contains forbidden chars");
               jsonOutputQueue.putFirst(jsonApiResponse.toJson());
               return;
            }

            // The per-user lock keeps the existence check and the read together with respect to
            // any other code that holds the same lock object.
            synchronized (InternalDataLib.getUserFileCacheDirectorySynchObject(remoteUserId))
            {
               File libraryFile = new File(userFileCacheDirectory.getPath() + File.separator + libraryFileName);

               // One missing library fails the whole request, so no script runs with only part of
               // its libraries.
               if (!libraryFile.exists())
               {
                  jsonApiResponse.setGenericErrorText("Library file '" + libraryFileName + "' not in cache");
                  jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                  return;
               }

               // A read failure throws, and the outer catch turns it into the generic error reply.
               String libraryFileSourceCode = FileUtils.readFileToString(libraryFile, StandardCharsets.UTF_8);

               javaScriptLibrariesList.add(new KeyValuePair<String, String>(libraryFileName, libraryFileSourceCode));
            }
         }


         
         
         
         // -------------------------------------------------
         // Prepare definitions for predefined JSON Arrays
         ArrayList<PredefinedJsonArray> predefinedJsonArraysList = new ArrayList<PredefinedJsonArray>();
         // Each item must be a JSON object; if it is not, asObject throws and the outer catch
         // answers.
         for (JsonValue jsonValue : setPredefinedArraysArray) 
         {
            JsonObject arrayItem = jsonValue.asObject();
            String javaScriptArrayConstName = arrayItem.getString("javaScriptArrayConstName", "");
            
            // A missing name defaults to the empty string, which must pass the same name check as
            // any other.
            if (!VerifyBasicInput.verifyJavaScriptVariableName(javaScriptArrayConstName))
            {
               jsonApiResponse.setGenericErrorText("Invalid JavaScript const name '" + javaScriptArrayConstName + "' in setPredefinedArraysArray");
               jsonOutputQueue.putFirst(jsonApiResponse.toJson());
               return;               
            }
            
            // A missing or non-array predefinedArray throws here and is answered by the outer
            // catch.
            JsonArray predefinedArray = arrayItem.get("predefinedArray").asArray();
            
            // The array is passed on as serialized JSON text, not as a parsed value.
            PredefinedJsonArray predefinedJsonArray = new PredefinedJsonArray(javaScriptArrayConstName, predefinedArray.toString());
            predefinedJsonArraysList.add(predefinedJsonArray);
         }
         
         

         // --------------------------------------------------
         // Prepare definitions for predefined JSON Objects
         ArrayList<PredefinedJsonObject> predefinedJsonObjectList = new ArrayList<PredefinedJsonObject>();
         for (JsonValue jsonValue : setPredefinedObjectsArray) 
         {
            JsonObject objectItem = jsonValue.asObject();
            String javaScriptObjectConstName = objectItem.getString("javaScriptObjectConstName", "");
            
            if (!VerifyBasicInput.verifyJavaScriptVariableName(javaScriptObjectConstName))
            {
               jsonApiResponse.setGenericErrorText("Invalid JavaScript const name '" + javaScriptObjectConstName + "' in setPredefinedObjectsArray");
               jsonOutputQueue.putFirst(jsonApiResponse.toJson());
               return;               
            }

            // As with arrays, the value must be a JSON object, and it is passed on in serialized
            // form.
            JsonObject predefinedObject = objectItem.get("predefinedObject").asObject();

            PredefinedJsonObject predefinedJsonObject = new PredefinedJsonObject(javaScriptObjectConstName, predefinedObject.toString());
            predefinedJsonObjectList.add(predefinedJsonObject);

         }
         
         
         
         
         // ---------------------------------------------------------
         // Prepare definitions for calling JavaScript functions
         ArrayList<JavaScriptFunctionCallContext> callJavaScriptFunctionsList = new ArrayList<JavaScriptFunctionCallContext>();
         // Function calls keep request order, and the results array below is built in that same
         // order.
         for (JsonValue jsonValue : setCallJavaScriptFunctionsArray) 
         {
            JsonObject functionItem = jsonValue.asObject();
            String javaScriptFunctionName = functionItem.getString("javaScriptFunctionName", "");
            
            if (!VerifyBasicInput.verifyJavaScriptVariableName(javaScriptFunctionName))
            {
               jsonApiResponse.setGenericErrorText("Invalid JavaScript function name '" + javaScriptFunctionName + "' in setCallJavaScriptFunctionsArray");
               jsonOutputQueue.putFirst(jsonApiResponse.toJson());
               return;               
            }

            JavaScriptFunctionCallContext javaScriptFunctionCallContext = new JavaScriptFunctionCallContext(javaScriptFunctionName);
            
            // Get all function parameters for specified function call
            JsonArray functionCallParameterArray = functionItem.get("functionCallParameterArray").asArray();
            // Parameters are added in array order, which gives their positions in the call.
            for (JsonValue parameterValue : functionCallParameterArray)
            {
               JsonObject parameterObject = parameterValue.asObject();
               String parameterType = parameterObject.getString("parameterType", "");
               String parameterTextValue = parameterObject.getString("parameterTextValue", "");
               
               JavaScriptFunctionCallParameter javaScriptFunctionCallParameter;
               // A parameter the constructor rejects is reported with its function name and the
               // exception message, not through the generic outer catch.
               try
               {
                  javaScriptFunctionCallParameter = new JavaScriptFunctionCallParameter(parameterType, parameterTextValue);
               }
               catch (Exception ex)
               {
                  jsonApiResponse.setGenericErrorText("Invalid JavaScript function parameter for JavaScript function name '" + javaScriptFunctionName + "' : " + ex.getMessage());
                  jsonOutputQueue.putFirst(jsonApiResponse.toJson());
                  return;   
               }
               
               javaScriptFunctionCallContext.addFunctionCallParameter(javaScriptFunctionCallParameter);
            }
            
            
            callJavaScriptFunctionsList.add(javaScriptFunctionCallContext);
         }
         
         
         

         // ===================================================================================
         // All preparations are done, create executor thread with specified execution context
         RhinoExecutorThread rhinoExecutorThread = new RhinoExecutorThread(serverContext, remoteUserId, mainExecutionScript);
         
         // Everything handed to the executor was fully checked above, so once it is built no error
         // reply can come from bad input.
         for (KeyValuePair<String, String> keyValuePair : javaScriptLibrariesList)
         {
            String libraryFileName =  keyValuePair.getKey();
            String librarySourceCode =  keyValuePair.getValue();

            rhinoExecutorThread.addJavaScriptLibrary(libraryFileName, librarySourceCode);
         }
         
         for (PredefinedJsonArray predefinedJsonArray : predefinedJsonArraysList)
         {
            rhinoExecutorThread.addPredefinedJsonArray(predefinedJsonArray);
         }
         
         for (PredefinedJsonObject predefinedJsonObject : predefinedJsonObjectList)
         {
            rhinoExecutorThread.addPredefinedJsonObject(predefinedJsonObject);
         }
         
         // The executor gets the same context objects that stay in callJavaScriptFunctionsList, so
         // it can write outcomes into them for the results loop below.
         for (JavaScriptFunctionCallContext javaScriptFunctionCallContext : callJavaScriptFunctionsList)
         {
            rhinoExecutorThread.addCallJavaScriptFunction(javaScriptFunctionCallContext);
         }
         
         
         // Execute rhino executor thread through the wrapper, limited by the processing timeout
         RhinoExecutorThreadWrapper rhinoExecutorThreadWrapper = new RhinoExecutorThreadWrapper(serverContext, rhinoExecutorThread);
         
         // Blocks this thread until the script finishes or the clamped timeout runs out.
         boolean executionSuccessful = rhinoExecutorThreadWrapper.executeThread(processingTimeoutMillis);
         
         // Only reports the wrapper's outcome; a failed run still yields a normal reply with
         // isError false, since no generic error text is set on this path.
         jsonApiResponse.addPayload("executionSuccessful", executionSuccessful);
         
         
         // Add result objects to response
         jsonApiResponse.addPayload("executionLog", rhinoExecutorThread.getExecutorConsoleLog().toJsonObject());
         

         JsonArray  javaScriptFunctionResultsArray = new JsonArray();
         
         // Reads the contexts after execution; a function that never ran is listed with
         // functionExecuted false.
         for (JavaScriptFunctionCallContext  javaScriptFunctionCallContext : callJavaScriptFunctionsList)
         {
            JsonObject   resultObject = new JsonObject();
            
            String  javaScriptFunctionName = javaScriptFunctionCallContext.getFunctionName();
            boolean  functionExecuted = javaScriptFunctionCallContext.isFunctionExecuted();
            JavaScriptFunctionCallResult javaScriptFunctionCallResult = javaScriptFunctionCallContext.getFunctionCallResult();
            
            resultObject.add("javaScriptFunctionName", javaScriptFunctionName);
            resultObject.add("functionExecuted", functionExecuted);
            // functionCallResult is left out when no result was recorded, so clients must handle a
            // missing field.
            if (javaScriptFunctionCallResult != null)
            {
               resultObject.add("functionCallResult", javaScriptFunctionCallResult.toJsonObject());
            }
            
            javaScriptFunctionResultsArray.add(resultObject);
         }
         
         
         jsonApiResponse.addPayload("javaScriptFunctionResultsArray", javaScriptFunctionResultsArray);

         
         // The last step of the happy path; an exception thrown before it leads to the catch,
         // which sends the error reply in its place.
         jsonOutputQueue.putFirst(jsonApiResponse.toJson());
      }
      catch (Exception e)
      {
         // The request's own response object is out of scope here, so a fresh one is built from
         // inputObject with the same echoed fields.
         log.message(9, "Executing JavaScript failed", e);
         JsonApiResponse jsonApiResponse = new JsonApiResponse();
         jsonApiResponse.addPayload("action", "executeJavaScript");
         jsonApiResponse.addPayload("userId", remoteUserId);
         jsonApiResponse.addPayload("requestId", inputObject.getLong("requestId", -1));
         jsonApiResponse.addPayload("context", inputObject.getString("context", ""));
         // Carries the exception's toString, so the client sees its class name and message.
         jsonApiResponse.setGenericErrorText("Executing JavaScript failed : " + e);
         // Unlike putFirst, offerFirst throws no InterruptedException, so the handler itself
         // cannot fail on it.
         jsonOutputQueue.offerFirst(jsonApiResponse.toJson());
      }
   }
   
}
