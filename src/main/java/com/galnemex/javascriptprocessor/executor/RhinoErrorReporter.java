/*
 * Receives Rhino's diagnostics and records each one in the executor console log: warnings under
 * Warning, and both compile errors and runtime errors under Error. Because the wrapper counts
 * Error entries to decide success, any reported error makes the run fail.
 */
package com.galnemex.javascriptprocessor.executor;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

public class RhinoErrorReporter implements ErrorReporter
    {
    private final ExecutorConsoleLog executorConsoleLog;

    public RhinoErrorReporter(ExecutorConsoleLog executorConsoleLog)
        {
        this.executorConsoleLog = executorConsoleLog;
        }

    public void warning(String message, String sourceName, int line, String lineSource, int lineOffset) {
        // The sourceName is the name passed to evaluateString, such as a library file name or
        // MainScript.
        executorConsoleLog.addLogEntry("Warning", "Rhino Warning: line source = '" + sourceName + "', line [" + line + "], message = '" + message + "'");
        }

    public void error(String message, String sourceName, int line, String lineSource, int lineOffset) {
        executorConsoleLog.addLogEntry("Error", "Rhino Error: line source = '" + sourceName + "', line [" + line + "], message = '" + message + "'");
        }

    /**
     * Besides logging, returns the exception that Rhino then throws, so a runtime error still
     * stops the script after it has been recorded.
     */
    public EvaluatorException runtimeError(String message, String sourceName, int line, String lineSource, int lineOffset) {
        executorConsoleLog.addLogEntry("Error", "Rhino Runtime Error: line source = '" + sourceName + "', line [" + line + "], message = '" + message + "'");
        return new EvaluatorException(message, sourceName, line, lineSource, lineOffset);
        }

    }
