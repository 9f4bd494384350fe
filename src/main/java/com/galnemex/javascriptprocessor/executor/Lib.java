/*
 * Helper methods exposed to scripts. The server context, console log and executor thread are
 * stored at construction, but sleep, the only method here, uses none of them.
 */
package com.galnemex.javascriptprocessor.executor;

import com.galnemex.javascriptprocessor.internal.ServerContext;

public class Lib
{
    private final ServerContext serverContext;
    private final ExecutorConsoleLog executorConsoleLog;
    private final RhinoExecutorThread rhinoExecutorThread;
    
    public Lib(final ServerContext serverContext, final ExecutorConsoleLog executorConsoleLog, final RhinoExecutorThread rhinoExecutorThread)
    {
        this.serverContext = serverContext;
        this.executorConsoleLog = executorConsoleLog;
        this.rhinoExecutorThread = rhinoExecutorThread;
    }
    
    /**
     * Negative values throw, 0 returns at once without sleeping, and values up to 7,200,000 ms
     * inclusive block the calling thread; 7,200,001 throws. An interrupt of the sleeping thread
     * surfaces as InterruptedException to the caller.
     */
    public void sleep(final long millis) throws JavaScriptRhinoLibException, InterruptedException
    {
        if (millis < 0)
        {
            throw new JavaScriptRhinoLibException("negative value for millis passed : "+millis);
        }
        
        if (millis > 0)
        {
            if (millis > 7200000L) // 2 hours
            {
                throw new JavaScriptRhinoLibException("sleeping longer than 2 hours is not supported");
            }
            else
            {
                Thread.sleep(millis);
            }
        }
    }
}
