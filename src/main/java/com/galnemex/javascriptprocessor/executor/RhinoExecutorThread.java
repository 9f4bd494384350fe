/*
 * Runs one script in its own thread, with a fresh Rhino context and a restricted scope. Callers
 * first register class names, libraries, predefined JSON values and function calls; these must be
 * added before start so that run sees them. run then builds the scope and wrapper globals,
 * evaluates the libraries, defines the JSON globals, evaluates the main script and calls each
 * registered function in turn, storing each raw result in its call context. Failures go to the
 * console log as stack trace lines. The finally block closes the clients and processes the script
 * opened and exits the context.
 */
package com.galnemex.javascriptprocessor.executor;

import com.galnemex.javascriptprocessor.internal.ServerContext;
import com.galnemex.tools.lib.KeyValuePair;
import com.galnemex.tools.lib.Utils;

import java.util.ArrayList;
import java.util.HashSet;

import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.ScriptableObject;

public class RhinoExecutorThread extends Thread
    {
    private final ServerContext serverContext;
    private final long userId;
    private final String mainScriptExecutionCode;
    private final ExecutorConsoleLog executorConsoleLog;

    /**
     * Exact class names scripts may reach in addition to the package prefixes in the class
     * shutter; run adds the wrapper classes itself.
     */
    private final HashSet<String> visibleToScriptsJavaClassNamesSet = new HashSet<String>();
    private final ArrayList<KeyValuePair<String, String>> javaScriptLibrariesList = new ArrayList<KeyValuePair<String, String>>();
    private final ArrayList<PredefinedJsonArray> predefinedJsonArraysList = new ArrayList<PredefinedJsonArray>();
    private final ArrayList<PredefinedJsonObject> predefinedJsonObjectList = new ArrayList<PredefinedJsonObject>();
    /**
     * Functions called in registration order after the main script; each context receives its own
     * result.
     */
    private final ArrayList<JavaScriptFunctionCallContext> callJavaScriptFunctionsList = new ArrayList<JavaScriptFunctionCallContext>();

    //
    // constructor
    //
    public RhinoExecutorThread(ServerContext serverContext, long userId, String mainScriptExecutionCode)
        {
        this.serverContext = serverContext;
        this.userId = userId;
        this.mainScriptExecutionCode = mainScriptExecutionCode;
        // One log per thread, shared with the error reporter, the console and every wrapper; its
        // error count decides success in RhinoExecutorThreadWrapper.
        this.executorConsoleLog = new ExecutorConsoleLog(serverContext);
        }

    //
    // public methods
    //
    public void addVisibleToScriptsJavaClassName(String fullJavaClassName) {
    	visibleToScriptsJavaClassNamesSet.add(fullJavaClassName);
        }

    /**
     * Libraries keep insertion order and are evaluated in that order, so a library can use globals
     * defined by earlier ones.
     */
    public void addJavaScriptLibrary(String libraryFileName, String librarySourceCode) {
    	javaScriptLibrariesList.add(new KeyValuePair<String, String>(libraryFileName, librarySourceCode));
        }

    public void addPredefinedJsonArray(PredefinedJsonArray predefinedJsonArray) {
    	predefinedJsonArraysList.add(predefinedJsonArray);
        }

    public void addPredefinedJsonObject(PredefinedJsonObject predefinedJsonObject) {
    	predefinedJsonObjectList.add(predefinedJsonObject);
	    }

    public void addCallJavaScriptFunction(JavaScriptFunctionCallContext functionCallContext) {
        callJavaScriptFunctionsList.add(functionCallContext);
        }

    public void run()
        {
        // enterContext binds a Context to the current thread, so this must run on the executor
        // thread itself and be paired with Context.exit in finally. The global factory is the one
        // installed by StaticRhinoLib.initialize when that ran first.
        Context cx = ContextFactory.getGlobal().enterContext();
        cx.setLanguageVersion(Context.VERSION_ES6);
        cx.setErrorReporter(new RhinoErrorReporter(executorConsoleLog));

        // Stays null if setup fails before the scope exists, which tells the finally block to skip
        // wrapper cleanup.
        ScriptableObject scope = null;
        try
            {
            //
            // restrict the Java classes visible to scripts
            //
            cx.setClassShutter(new ClassShutter()
                {
                // Rhino asks this for each Java class a script touches, and the first matching
                // rule decides. For example, with only OS processes enabled, java.util.ArrayList
                // passes, but java.lang.Runtime is refused even though it is under java.lang,
                // because the deny check runs before the prefix check.
                public boolean visibleToScripts(String className)
                    {
                    // scripts can use java charset classes
                    if (className.startsWith("java.nio.charset.")) {
                        return true;
                        }

                    // scripts can use java network classes
                    if (className.startsWith("java.net.")) {
                        return true;
                        }
                    if (className.startsWith("javax.net.")) {
                        return true;
                        }

                    // scripts can use java certificate classes
                    if (className.startsWith("java.security.cert.")) {
                        return true;
                        }

                    // scripts can use bouncycastle classes
                    if (className.startsWith("org.bouncycastle.")) {
                        return true;
                        }

                    // scripts can use DNS java classes
                    if (className.startsWith("org.xbill.DNS.")) {
                        return true;
                        }

                    //
                    // if JavaScript HTTP Client or JavaScript System Process OS-Command
                    // are enabled then scripts can use java.lang classes, but not the reflection
                    // and runtime classes, which would reach any class and run any command
                    //
                    if (serverContext.isJavaScriptHTTPClientEnabled() || serverContext.isJavaScriptStartOsProcessesEnabled())
                        {
                        // This denial must come before the java.lang prefix check below; otherwise
                        // Class, ClassLoader, Runtime, reflection and invoke classes would be
                        // admitted.
                        if (className.equals("java.lang.Class") || className.equals("java.lang.ClassLoader") || className.equals("java.lang.Runtime")
                            || className.startsWith("java.lang.reflect.") || className.startsWith("java.lang.invoke.")) {
                            return false;
                            }
                        if (className.startsWith("java.lang.")) {
                            return true;
                            }
                        }

                    //
                    // scripts can call HTTP Client classes (if configured)
                    //
                    if (serverContext.isJavaScriptHTTPClientEnabled())
                        {
                        if (className.startsWith("com.galnemex.tools.")) {
                            return true;
                            }
                        }

                    //
                    // scripts can call system process classes (if configured)
                    //
                    if (serverContext.isJavaScriptStartOsProcessesEnabled())
                        {
                        if (className.startsWith("java.util.")) {
                            return true;
                            }
                        if (className.startsWith("java.io.")) {
                            return true;
                            }
                        }

                    // scripts can use self created classes
                    if (visibleToScriptsJavaClassNamesSet.contains(className)) {
                        return true;
                        }

                    // Anything not matched above is denied.
                    return false;
                	}
                });
            // Creates the standard script globals without Rhino's Java package access objects, so
            // scripts reach Java only through the globals defined below and the class shutter.
            scope = cx.initSafeStandardObjects();

            // define console (for script output)
            scope.defineProperty("console", new RhinoConsole(executorConsoleLog), ScriptableObject.READONLY | ScriptableObject.PERMANENT);
            this.visibleToScriptsJavaClassNamesSet.add("com.galnemex.javascriptprocessor.executor.RhinoConsole");

            // define HTTPClient
            scope.defineProperty("HTTPClient", new HTTPClientWrapper(serverContext, executorConsoleLog), ScriptableObject.READONLY | ScriptableObject.PERMANENT);
            this.visibleToScriptsJavaClassNamesSet.add("com.galnemex.javascriptprocessor.executor.HTTPClientWrapper");

            // define WebSocketClient
            scope.defineProperty("WebSocketClient", new WebSocketClientWrapper(serverContext, executorConsoleLog, this, cx, scope), ScriptableObject.READONLY | ScriptableObject.PERMANENT);
            this.visibleToScriptsJavaClassNamesSet.add("com.galnemex.javascriptprocessor.executor.WebSocketClientWrapper");
            this.visibleToScriptsJavaClassNamesSet.add("com.galnemex.javascriptprocessor.executor.WebSocketClientWrapperContext");

            // define OsProcess
            scope.defineProperty("OsProcess", new OsProcessWrapper(serverContext, userId, executorConsoleLog), ScriptableObject.READONLY | ScriptableObject.PERMANENT);
            this.visibleToScriptsJavaClassNamesSet.add("com.galnemex.javascriptprocessor.executor.OsProcessWrapper");
            this.visibleToScriptsJavaClassNamesSet.add("com.galnemex.javascriptprocessor.executor.OsProcess");

            // define TestTcpPort
            scope.defineProperty("TestTcpPort", new TestTcpPortWrapper(serverContext, userId, executorConsoleLog), ScriptableObject.READONLY | ScriptableObject.PERMANENT);
            this.visibleToScriptsJavaClassNamesSet.add("com.galnemex.javascriptprocessor.executor.TestTcpPortWrapper");
            this.visibleToScriptsJavaClassNamesSet.add("com.galnemex.javascriptprocessor.executor.TestTcpPortWrapperInstance");

            // define TestSslPort
            scope.defineProperty("TestSslPort", new TestSslPortWrapper(serverContext, userId, executorConsoleLog), ScriptableObject.READONLY | ScriptableObject.PERMANENT);
            this.visibleToScriptsJavaClassNamesSet.add("com.galnemex.javascriptprocessor.executor.TestSslPortWrapper");
            this.visibleToScriptsJavaClassNamesSet.add("com.galnemex.javascriptprocessor.executor.TestSslPortWrapperInstance");
            this.visibleToScriptsJavaClassNamesSet.add("com.galnemex.javascriptprocessor.executor.TestSslPortWrapperHandshakeCompletedListener");

            // define DnsLookup
            scope.defineProperty("DnsLookup", new DNSLookupWrapper(serverContext, userId, executorConsoleLog), ScriptableObject.READONLY | ScriptableObject.PERMANENT);
            this.visibleToScriptsJavaClassNamesSet.add("com.galnemex.javascriptprocessor.executor.DNSLookupWrapper");
            this.visibleToScriptsJavaClassNamesSet.add("com.galnemex.javascriptprocessor.executor.DNSLookupWrapperInstance");

            // define Lib
            scope.defineProperty("Lib", new Lib(serverContext, executorConsoleLog, this), ScriptableObject.READONLY | ScriptableObject.PERMANENT);
            this.visibleToScriptsJavaClassNamesSet.add("com.galnemex.javascriptprocessor.executor.Lib");
            this.visibleToScriptsJavaClassNamesSet.add("com.galnemex.javascriptprocessor.executor.JavaScriptRhinoLibException");

            // register java script libraries
        	for (KeyValuePair<String, String> keyValuePair: this.javaScriptLibrariesList) {
                String libraryFileName = keyValuePair.getKey();
                String librarySourceCode = keyValuePair.getValue();
                cx.evaluateString(scope, librarySourceCode, libraryFileName, 1, null);
	            }

            // define predefined JSON arrays
            for (PredefinedJsonArray predefinedJsonArray: this.predefinedJsonArraysList)
                {
                // The reviver returns args[1], the parsed value unchanged, so the text becomes
                // plain script arrays and objects. Malformed JSON throws into the Throwable
                // handler and stops the run before the main script.
                Object predefinedJsonArrayValue = NativeJSON.parse(cx, scope, predefinedJsonArray.getPredefinedJsonArrayDataString(), (context, scriptable, thisObj, args) -> args[1]);
                scope.defineProperty(predefinedJsonArray.getPredefinedJsonArrayVarName(), predefinedJsonArrayValue, ScriptableObject.READONLY | ScriptableObject.PERMANENT);
                }

            // define predefined JSON objects
            for (PredefinedJsonObject predefinedJsonObject: this.predefinedJsonObjectList)
                {
                // Objects are defined after arrays, using the same parsing and read-only flags.
                Object predefinedJsonObjectValue = NativeJSON.parse(cx, scope, predefinedJsonObject.getPredefinedJsonObjectDataString(), (context, scriptable, thisObj, args) -> args[1]);
                scope.defineProperty(predefinedJsonObject.getPredefinedJsonObjectVarName(), predefinedJsonObjectValue, ScriptableObject.READONLY | ScriptableObject.PERMANENT);
                }

            // execute main script
            cx.evaluateString(scope, this.mainScriptExecutionCode, "MainScript", 1, null);

            // call JavaScript function - if configured
            for (JavaScriptFunctionCallContext functionCallContext: this.callJavaScriptFunctionsList)
                {
                // The function is looked up by global name; if that name is not a function, the
                // cast fails, the Throwable handler logs it, and the remaining calls are skipped.
                Function function = (Function)scope.get(functionCallContext.getFunctionName(), scope);
                ArrayList<JavaScriptFunctionCallParameter> functionCallParameterList = functionCallContext.getFunctionCallParameterList();
                Object[] parameterObjectsArray = new Object[functionCallParameterList.size()];
                for (int x=0; x<functionCallParameterList.size(); x++)
                    {
                    // Parameters typed jsonArray or jsonObject are parsed from their toString into
                    // script structures; any other type is passed as the Java object itself, so a
                    // String parameter reaches the script as a Java string.
                    if ((functionCallParameterList.get(x).getParameterType().compareTo("jsonArray") == 0) ||
                        (functionCallParameterList.get(x).getParameterType().compareTo("jsonObject") == 0))
                        {
                        parameterObjectsArray[x] = NativeJSON.parse(cx, scope, functionCallParameterList.get(x).getParameterValue().toString(), (context, scriptable, thisObj, args) -> args[1]);
                        } else {
                        parameterObjectsArray[x] = functionCallParameterList.get(x).getParameterValue();
                        }
                    }
                // The global scope serves as both scope and this; the result is stored unconverted
                // in the call context.
                Object functionResult = function.call(cx, scope, scope, parameterObjectsArray);
                functionCallContext.setFunctionCallResult(functionResult);
                }
            }
        catch (final RhinoExecutorThreadInterruptedException e)
            {
            // do nothing
            }
        catch (final Throwable e)
            {
            // Each Throwable, including Errors, is logged line by line as Error entries, which
            // makes the wrapper report failure; the interrupt exception caught above ends the run
            // without any entry.
            for (String stackTraceLine: Utils.getStackTraceLines(e))
                {
            	this.executorConsoleLog.addLogEntry("Error", stackTraceLine, true);
                }
            }
        finally
            {
            // Runs after success, failure and interruption alike, so clients and processes opened
            // by the script are closed when it ends; Context.exit below then releases this
            // thread's context.
            if (scope != null)
                {
                // close all http clients - if any were created
                Object wrapperObject = ScriptableObject.getProperty(scope, "HTTPClient");
                if (wrapperObject != null) {
                    ((HTTPClientWrapper)wrapperObject).closeAbortAllClients();
                	}

                // close all websocket clients - if any were created
                wrapperObject = ScriptableObject.getProperty(scope, "WebSocketClient");
                if (wrapperObject != null) {
                    ((WebSocketClientWrapper)wrapperObject).closeAbortAllClients();
                	}

                // kill all system processes - if any were created
                wrapperObject = ScriptableObject.getProperty(scope, "OsProcess");
                if (wrapperObject != null) {
                    ((OsProcessWrapper)wrapperObject).killAllProcesses();
                    }
                }

            // exit the Rhino context of this thread
            Context.exit();
            }
        }

    /**
     * Returns the shared log that RhinoExecutorThreadWrapper reads after joining the thread.
     */
    public ExecutorConsoleLog getExecutorConsoleLog() {
        return this.executorConsoleLog;
        }

    }
