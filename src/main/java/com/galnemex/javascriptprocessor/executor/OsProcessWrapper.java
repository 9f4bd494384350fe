/*
 * Creates OsProcess instances for one user and tracks each one, so that they can be killed when a
 * script finishes. newInstance enforces two server settings, the enabled switch and a maximum
 * count, and returns null with a logged error when either blocks creation. killAllProcesses
 * forcibly destroys every tracked process that was started, is still alive and is not a daemon, so
 * daemons keep running after the script.
 */
package com.galnemex.javascriptprocessor.executor;

import com.galnemex.javascriptprocessor.internal.ServerContext;

import java.io.IOException;
import java.util.HashSet;

public class OsProcessWrapper
{
    private final ServerContext serverContext;
    private final long userId;
    private final ExecutorConsoleLog executorConsoleLog;
    /**
     * No method here removes entries, so the limit counts every instance this wrapper has created,
     * including ones never started or already ended.
     */
    private final HashSet<OsProcess> osProcessSet;
    
   //=============================================================================================
    
    public OsProcessWrapper(final ServerContext serverContext, final long userId, final ExecutorConsoleLog executorConsoleLog)
    {
        // initialize
        this.osProcessSet = new HashSet<OsProcess>();
        
        this.serverContext = serverContext;
        this.userId = userId;
        this.executorConsoleLog = executorConsoleLog;
    }
    
   //=============================================================================================
    
    public synchronized OsProcess newInstance(final String[] commandArgs) throws IOException
    {
        // Returns null instead of throwing when processes are disabled or the limit is reached;
        // callers must check for null. Synchronized, so that no other newInstance call comes
        // between the limit check and the add.
        if (serverContext.isJavaScriptStartOsProcessesEnabled() == false)
        {
            executorConsoleLog.addLogEntry("Error", "OsProcess.newInstance() : The execution of OS processes is disabled on this JavaScript processor - function not applied");
            return null;
        }
        
        synchronized (osProcessSet)
        {
            // Example: with a maximum of 3 and three instances already created, the fourth call
            // logs and returns null.
            if (osProcessSet.size() >= serverContext.getJavaScriptStartOsProcessesMaxInstances())
            {
                executorConsoleLog.addLogEntry("Error", "OsProcess.newInstance() : The execution of OS processes is limited to "+serverContext.getJavaScriptStartOsProcessesMaxInstances()+" processes on this JavaScript processor - function not applied");
                return null;
            }
        }
        
        // If the OsProcess constructor throws IOException, nothing is added, so the count is
        // unchanged.
        final OsProcess osProcess = new OsProcess(serverContext, userId, executorConsoleLog, commandArgs);
        synchronized (osProcessSet)
        {
            osProcessSet.add(osProcess);
        }
        return osProcess;
    }
    
   //=============================================================================================
    
    public void killAllProcesses()
    {
        synchronized (osProcessSet)
        {
            for (final OsProcess osProcess : osProcessSet)
            {
                final Process process = osProcess.getProcess();
                // A null process means start was never called or failed; daemons are skipped on
                // purpose. destroyForcibly only requests termination and does not wait for the
                // process to end.
                if ((process != null) && (process.isAlive()) && (osProcess.isDaemon() == false))
                {
                    executorConsoleLog.addLogEntry("Warning", "OS-Process-"+osProcess.pid()+" : Process killed after script execution");
                    process.destroyForcibly();
                }
            }
        }
    }
}
