/*
 * Starts a prepared executor thread and waits up to a time limit, then interrupts it on timeout
 * and waits up to three more seconds. Success means the console log holds no error entries at the
 * end, so timeouts, script errors and reporter errors all count as failure. Each call starts the
 * thread, so a given executor thread can be run only once.
 */
package com.galnemex.javascriptprocessor.executor;

import com.galnemex.javascriptprocessor.internal.ServerContext;

public class RhinoExecutorThreadWrapper
    {
    private final ServerContext serverContext;
    private final RhinoExecutorThread rhinoExecutorThread;

    public RhinoExecutorThreadWrapper(ServerContext serverContext, RhinoExecutorThread rhinoExecutorThread)
        {
        this.serverContext = serverContext;
        this.rhinoExecutorThread = rhinoExecutorThread;
        }

    public boolean executeThread() throws InterruptedException
        {
        // The configured timeout is in seconds and is converted to milliseconds; for example, 30
        // becomes 30000.
        return executeThread(serverContext.getJavaScriptAbortProcessingTimeout() * 1000L);
        }

    public boolean executeThread(long javaScriptAbortProcessingTimeoutMillis) throws InterruptedException
        {
        // Daemon status keeps a script that ignores the interrupt from holding the JVM open.
        rhinoExecutorThread.setDaemon(true);
        rhinoExecutorThread.start();
        rhinoExecutorThread.getExecutorConsoleLog().addLogEntry("Info", "RhinoExecutorThread started", true);

        // Per Thread.join, a timeout of 0 waits without limit.
        rhinoExecutorThread.join(javaScriptAbortProcessingTimeoutMillis);
        if (rhinoExecutorThread.isAlive())
            {
            rhinoExecutorThread.getExecutorConsoleLog().addLogEntry("Error", "RhinoExecutorThread max. execution time exceeded (" + javaScriptAbortProcessingTimeoutMillis + " ms) - thread aborted by interrupt", true);
            // Interrupt only asks the thread to stop; it ends only if the running code responds.
            rhinoExecutorThread.interrupt();
            // wait max 3 seconds for thread to terminate
            try {
                rhinoExecutorThread.join(3000);
                }
            catch(InterruptedException e)
                {
                // keep the interrupt for the caller
                Thread.currentThread().interrupt();
                }
            }
        // A thread still alive after the grace period is logged as an error, so the method returns
        // false.
        if (rhinoExecutorThread.isAlive()) {
            rhinoExecutorThread.getExecutorConsoleLog().addLogEntry("Error", "RhinoExecutorThread runtime problem - thread is still alive", true);
            } else {
            rhinoExecutorThread.getExecutorConsoleLog().addLogEntry("Info", "RhinoExecutorThread terminated", true);
            }

        // return success when number of executorConsoleLog errors is zero
        return (rhinoExecutorThread.getExecutorConsoleLog().getNumberOfErrors() == 0);
        }

    }
