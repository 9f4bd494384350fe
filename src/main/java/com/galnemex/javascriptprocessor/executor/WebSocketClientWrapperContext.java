/*
 * Bridges WebSocket client events to JavaScript. Each listener callback names a global script
 * function, packs its argument into a JavaScriptFunctionCallContext and hands it to
 * callJavaScriptFunction, which looks the function up in the shared scope and calls it through
 * Rhino. Binary, ping and pong payloads reach the script as Base64 strings, while text and error
 * messages arrive as plain strings. A failure during lookup or call is only logged to the executor
 * console. After that, the context's executed flag decides whether the callback raises
 * WebSocketClientListenerException back to the WebSocket client.
 */
package com.galnemex.javascriptprocessor.executor;

import com.galnemex.javascriptprocessor.internal.ServerContext;
import com.galnemex.tools.websocket.Frame;
import com.galnemex.tools.websocket.WebSocketClientContext;
import com.galnemex.tools.websocket.WebSocketClientListenerException;
import com.galnemex.tools.websocket.WebSocketClientListenerInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.ScriptableObject;

public class WebSocketClientWrapperContext implements WebSocketClientListenerInterface {
    private final ServerContext serverContext;
    private final ExecutorConsoleLog executorConsoleLog;
    private final RhinoExecutorThread rhinoExecutorThread;
    /**
     * The Rhino context and scope are shared with the other clients of the same wrapper, so every
     * handler runs against this one global scope.
     */
    private final Context cx;
    private final ScriptableObject scope;

    public WebSocketClientWrapperContext(ServerContext serverContext, ExecutorConsoleLog executorConsoleLog,
            RhinoExecutorThread rhinoExecutorThread, Context cx, ScriptableObject scope) {
        this.serverContext = serverContext;
        this.executorConsoleLog = executorConsoleLog;
        this.rhinoExecutorThread = rhinoExecutorThread;
        this.cx = cx;
        this.scope = scope;
    }

    @Override
    public void onOpen(WebSocketClientContext clientContext)
            throws IOException, InterruptedException, WebSocketClientListenerException {
        final JavaScriptFunctionCallContext functionCallContext =
                new JavaScriptFunctionCallContext("onWebSocketOpen");
        // onWebSocketOpen is called with no arguments. If the script lacks the function, the
        // lookup fails and the error is logged.
        try {
            callJavaScriptFunction(functionCallContext);
        } catch (Exception ex) {
            executorConsoleLog.addLogEntry("Error", "function onWebSocketOpen() not found or execution failed : "
                    + ex.getMessage(), true);
        }
        // Raised to the WebSocket client whenever the call context does not report an executed
        // function, after any failure has been logged above.
        if (!(functionCallContext.isFunctionExecuted())) {
            throw new WebSocketClientListenerException("Function onWebSocketOpen() not executed");
        }
    }

    @Override
    public void onText(WebSocketClientContext clientContext, String text, long receiveTimeMillis)
            throws IOException, InterruptedException, WebSocketClientListenerException {
        final JavaScriptFunctionCallContext functionCallContext =
                new JavaScriptFunctionCallContext("onWebSocketText");
        // Text reaches the script unchanged as a single string argument. For example, a frame "hi"
        // calls onWebSocketText("hi").
        final JavaScriptFunctionCallParameter functionCallParameter =
                new JavaScriptFunctionCallParameter("string", text);
        functionCallContext.addFunctionCallParameter(functionCallParameter);
        try {
            callJavaScriptFunction(functionCallContext);
        } catch (Exception ex) {
            executorConsoleLog.addLogEntry("Error", "function onWebSocketText(message)"
                    + " not found or execution failed : " + ex.getMessage(), true);
        }
        if (!(functionCallContext.isFunctionExecuted())) {
            throw new WebSocketClientListenerException("Function onWebSocketText(message) not executed");
        }
    }

    @Override
    public void onBinary(WebSocketClientContext clientContext, byte[] data, long receiveTimeMillis)
            throws IOException, InterruptedException, WebSocketClientListenerException {
        final JavaScriptFunctionCallContext functionCallContext =
                new JavaScriptFunctionCallContext("onWebSocketBinary");
        // Binary data is Base64 encoded so the script receives a string. For example, the three
        // bytes 0x01 0x02 0x03 become "AQID".
        final String dataB64 = Base64.getEncoder().encodeToString(data);
        final JavaScriptFunctionCallParameter functionCallParameter =
                new JavaScriptFunctionCallParameter("string", dataB64);
        functionCallContext.addFunctionCallParameter(functionCallParameter);
        try {
            callJavaScriptFunction(functionCallContext);
        } catch (Exception ex) {
            executorConsoleLog.addLogEntry("Error", "function onWebSocketBinary(dataB64)"
                    + " not found or execution failed : " + ex.getMessage(), true);
        }
        if (!(functionCallContext.isFunctionExecuted())) {
            throw new WebSocketClientListenerException("Function onWebSocketBinary(dataB64) not executed");
        }
    }

    @Override
    public void onPing(WebSocketClientContext clientContext, byte[] data, long receiveTimeMillis)
            throws IOException, InterruptedException, WebSocketClientListenerException {
        // The pong is sent before the script runs, so the peer gets its reply even when
        // onWebSocketPing is missing or fails.
        clientContext.sendPongFrame(data);
        final JavaScriptFunctionCallContext functionCallContext =
                new JavaScriptFunctionCallContext("onWebSocketPing");
        final String dataB64 = Base64.getEncoder().encodeToString(data);
        final JavaScriptFunctionCallParameter functionCallParameter =
                new JavaScriptFunctionCallParameter("string", dataB64);
        functionCallContext.addFunctionCallParameter(functionCallParameter);
        try {
            callJavaScriptFunction(functionCallContext);
        } catch (Exception ex) {
            executorConsoleLog.addLogEntry("Error", "function onWebSocketPing(dataB64)"
                    + " not found or execution failed : " + ex.getMessage(), true);
        }
        if (!(functionCallContext.isFunctionExecuted())) {
            throw new WebSocketClientListenerException("Function onWebSocketPing(dataB64) not executed");
        }
    }

    @Override
    public void onPong(WebSocketClientContext clientContext, byte[] data, long receiveTimeMillis)
            throws IOException, InterruptedException, WebSocketClientListenerException {
        // Pong payloads are only reported to the script, and nothing is sent back.
        final JavaScriptFunctionCallContext functionCallContext =
                new JavaScriptFunctionCallContext("onWebSocketPong");
        final String dataB64 = Base64.getEncoder().encodeToString(data);
        final JavaScriptFunctionCallParameter functionCallParameter =
                new JavaScriptFunctionCallParameter("string", dataB64);
        functionCallContext.addFunctionCallParameter(functionCallParameter);
        try {
            callJavaScriptFunction(functionCallContext);
        } catch (Exception ex) {
            executorConsoleLog.addLogEntry("Error", "function onWebSocketPong(dataB64)"
                    + " not found or execution failed : " + ex.getMessage(), true);
        }
        if (!(functionCallContext.isFunctionExecuted())) {
            throw new WebSocketClientListenerException("Function onWebSocketPong(dataB64) not executed");
        }
    }

    @Override
    public void onClose(WebSocketClientContext clientContext)
            throws IOException, InterruptedException, WebSocketClientListenerException {
        final JavaScriptFunctionCallContext functionCallContext =
                new JavaScriptFunctionCallContext("onWebSocketClose");
        // onWebSocketClose receives no arguments, so the script gets no status or reason.
        try {
            callJavaScriptFunction(functionCallContext);
        } catch (Exception ex) {
            executorConsoleLog.addLogEntry("Error", "function onWebSocketClose() not found or execution failed : "
                    + ex.getMessage(), true);
        }
        if (!(functionCallContext.isFunctionExecuted())) {
            throw new WebSocketClientListenerException("Function onWebSocketClose() not executed");
        }
    }

    @Override
    public void onError(WebSocketClientContext clientContext, Throwable error, Frame frame)
            throws IOException, InterruptedException, WebSocketClientListenerException {
        final JavaScriptFunctionCallContext functionCallContext =
                new JavaScriptFunctionCallContext("onWebSocketError");
        // Only the message of the Throwable reaches the script, and the frame argument is not
        // passed on.
        final JavaScriptFunctionCallParameter functionCallParameter =
                new JavaScriptFunctionCallParameter("string", error.getMessage());
        functionCallContext.addFunctionCallParameter(functionCallParameter);
        try {
            callJavaScriptFunction(functionCallContext);
        } catch (Exception ex) {
            executorConsoleLog.addLogEntry("Error", "function onWebSocketError(errorMessage)"
                    + " not found or execution failed : " + ex.getMessage(), true);
        }
        if (!(functionCallContext.isFunctionExecuted())) {
            throw new WebSocketClientListenerException("Function onWebSocketError(errorMessage) not executed");
        }
    }

    // call a JavaScript function from Java-world
    private void callJavaScriptFunction(JavaScriptFunctionCallContext functionCallContext) {
        // Rhino's get returns Scriptable.NOT_FOUND for a missing name, so a missing or
        // non-function global fails on this cast with ClassCastException. The callers then log
        // this as not found or failed.
        final Function fct =
                (Function) scope.get(functionCallContext.getFunctionName(), scope);
        final ArrayList<JavaScriptFunctionCallParameter> functionCallParameterList =
                functionCallContext.getFunctionCallParameterList();
        final Object[] parameterObjectsArray = new Object[functionCallParameterList.size()];
        for (int x = 0; x < functionCallParameterList.size(); x++) {
            // The type check is an exact, case-sensitive match. Parameters typed jsonArray or
            // jsonObject are parsed from their text into JavaScript values, and any other type,
            // such as the "string" used by every callback here, is passed as the Java value
            // itself.
            if ((functionCallParameterList.get(x).getParameterType().compareTo("jsonArray") == 0)
                    || (functionCallParameterList.get(x).getParameterType().compareTo("jsonObject") == 0)) {
                // The reviver returns args[1], which is the parsed value, so parsing keeps every
                // property as it is.
                parameterObjectsArray[x] = NativeJSON.parse(cx, scope, functionCallParameterList.get(x)
                        .getParameterValue().toString(), (context, scriptable, thisObj, args) -> args[1]);
            } else {
                parameterObjectsArray[x] = functionCallParameterList.get(x).getParameterValue();
            }
        }
        // The scope serves both as the scope and as this, so the handler runs as a plain global
        // function. Its return value is stored in the call context.
        final Object functionResult = fct.call(cx, scope, scope, parameterObjectsArray);
        functionCallContext.setFunctionCallResult(functionResult);
    }

}
