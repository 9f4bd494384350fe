/*
 * Object exposed to scripts as console; each log call adds the message to the shared console log
 * under the ScriptOutput category.
 */
package com.galnemex.javascriptprocessor.executor;

public class RhinoConsole
    {
    private final ExecutorConsoleLog executorConsoleLog;

    public RhinoConsole(ExecutorConsoleLog executorConsoleLog)
        {
        this.executorConsoleLog = executorConsoleLog;
        }

    public void log(String message) {
        executorConsoleLog.addLogEntry("ScriptOutput", message);
        }
    }
