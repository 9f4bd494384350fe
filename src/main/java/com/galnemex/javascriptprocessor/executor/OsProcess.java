/*
 * Configures, starts and observes one operating system process on behalf of a script user. The
 * constructor prepares a ProcessBuilder whose working directory is the user's temp directory and
 * from whose environment three inherited variables are removed. setenv, unsetenv, setDaemon and
 * the collect setters change only that builder or flags, and after start they log an error
 * instead. start launches the process and, unless it is a daemon, attaches one reader thread per
 * output stream that either logs each line or keeps it for getStdoutLines and getStderrLines.
 * waitFor, exitCode and the line getters refuse to act on daemons or on unfinished processes,
 * logging and returning -1 or an empty array.
 */
package com.galnemex.javascriptprocessor.executor;

import com.galnemex.javascriptprocessor.internal.InternalDataLib;
import com.galnemex.javascriptprocessor.internal.ServerContext;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class OsProcess
{
    private final ServerContext serverContext;
    private final long userId;
    private final ExecutorConsoleLog executorConsoleLog;
    
    private final String[] commandArgs;
    private final ProcessBuilder processBuilder;
    /**
     * Null until start succeeds; the methods below treat null as "not started".
     */
    private volatile Process process;
    private volatile boolean isDaemon;
    private File daemonOutputFile;
    private volatile OsProcessReaderThread stdoutReaderThread;
    private volatile OsProcessReaderThread stderrReaderThread;
    /**
     * Read only in start, where each is passed to its reader thread.
     */
    private boolean collectStdout;
    private boolean collectStderr;
    
   //=============================================================================================
    
    OsProcess(final ServerContext serverContext, final long userId, final ExecutorConsoleLog executorConsoleLog, final String[] commandArgs) throws IOException
    {
        // initialize
        this.process = null;
        this.isDaemon = false;
        this.daemonOutputFile = null;
        this.stdoutReaderThread = null;
        this.stderrReaderThread = null;
        this.collectStdout = false;
        this.collectStderr = false;
        
        this.serverContext = serverContext;
        this.userId = userId;
        this.executorConsoleLog = executorConsoleLog;
        this.commandArgs = commandArgs;
  
        // prepare
        this.processBuilder = new ProcessBuilder(Arrays.asList(commandArgs));
        // Each user's processes run in that user's temp directory, the same directory the daemon
        // log file is placed in.
        this.processBuilder.directory(InternalDataLib.getUserTempDirectory(serverContext.getJavaScriptProcessorProperties(), userId));
        // environment() starts as a copy of the JVM's own environment, so removing these keys
        // keeps the child from inheriting them unless setenv puts them back.
        processBuilder.environment().remove("SUDO_COMMAND");
        processBuilder.environment().remove("SUDO_USER");
        processBuilder.environment().remove("CLASSPATH");
    }
    
   //=============================================================================================
    
    public void setenv(final String varName, final String value)
    {
        // Environment changes after start cannot reach the running process, so the call is logged
        // and ignored rather than thrown.
        if (this.process != null)
        {
            executorConsoleLog.addLogEntry("Error", "OsProcess.setenv() : OS process already started - function not applied");
            return;
        }
        processBuilder.environment().put(varName, value);
    }
    
    public void unsetenv(final String varName)
    {
        if (this.process != null)
        {
            executorConsoleLog.addLogEntry("Error", "OsProcess.unsetenv() : OS process already started - function not applied");
            return;
        }
        processBuilder.environment().remove(varName);
    }
    
    public void setDaemon(final boolean isDaemon) throws IOException
    {
        // The server switch is checked first, so when daemons are disabled even setDaemon(false)
        // only logs.
        if (serverContext.isJavaScriptStartOsProcessesAsDaemonEnabled() == false)
        {
            executorConsoleLog.addLogEntry("Error", "OsProcess.setDaemon() : The execution of OS processes as daemon is disabled on this JavaScript processor - function not applied");
            return;
        }
        if (this.process != null)
        {
            executorConsoleLog.addLogEntry("Error", "OsProcess.setDaemon() : OS process already started - function not applied");
            return;
        }
        this.isDaemon = isDaemon;
        
        if (this.isDaemon == true)
        {
            // create clean string for file name
            final StringBuilder cleanProcessLogFileName = new StringBuilder();
            // Keeps only ASCII letters, digits and _ + - from the program name, so the file lands
            // directly in the temp directory. For example "/usr/bin/my-tool.sh" becomes
            // "usrbinmy-toolsh", giving "OS-Process-usrbinmy-toolsh.log"; an empty command list
            // gives "OS-Process-.log".
            if (this.commandArgs.length > 0)
            {
                for (int x = 0; x < this.commandArgs[0].length(); x++)
                {
                    final char c = this.commandArgs[0].charAt(x);
                    if ((c >= '0') && (c <= '9'))
                    {
                        cleanProcessLogFileName.append(c);
                    }
                    else if ((c >= 'A') && (c <= 'Z'))
                    {
                        cleanProcessLogFileName.append(c);
                    }
                    else if ((c >= 'a') && (c <= 'z'))
                    {
                        cleanProcessLogFileName.append(c);
                    }
                    else if ((c == '_') || (c == '+') || (c == '-'))
                    {
                        cleanProcessLogFileName.append(c);
                    }
                }
            }
            
            this.daemonOutputFile = new File(InternalDataLib.getUserTempDirectory(serverContext.getJavaScriptProcessorProperties(), userId).getPath() + File.separator + "OS-Process-" + cleanProcessLogFileName.toString() + ".log");
            // stdout and stderr share one file (stderr merged into stdout, so that both are written
            // through one open file). A daemon therefore gets no reader threads and nothing is collected.
            processBuilder.redirectOutput(this.daemonOutputFile);
            processBuilder.redirectErrorStream(true);
            
            executorConsoleLog.addLogEntry("Info", "OsProcess.setDaemon() : output file = "+this.daemonOutputFile.getCanonicalPath());
        }
    }
    
    public boolean isDaemon()
    {
        return this.isDaemon;
    }
    
    /**
     * Returns "" for a process that is not a daemon.
     */
    public String getDaemonOutputFilePath() throws IOException
    {
        if (this.isDaemon == false)
        {
            executorConsoleLog.addLogEntry("Error", "OsProcess.getDaemonOutputFilePath() : OS process is not a daemon - function not applied");
            return "";
        }
        
        // getCanonicalPath resolves relative parts and links and may throw IOException.
        return this.daemonOutputFile.getCanonicalPath();
    }
    
    /**
     * Must come before start. If setDaemon(true) is called afterwards, the flag stays set but
     * start ignores it, because daemons get no reader threads.
     */
    public void setCollectStdout()
    {
        if (this.isDaemon)
        {
            executorConsoleLog.addLogEntry("Error", "OsProcess.setCollectStdout() : OS process is daemon - function not applied");
            return;
        }
        if (this.process != null)
        {
            executorConsoleLog.addLogEntry("Error", "OsProcess.setCollectStdout() : OS process already started - function not applied");
            return;
        }
        
        this.collectStdout = true;
    }
    
    public void setCollectStderr()
    {
        if (this.isDaemon)
        {
            executorConsoleLog.addLogEntry("Error", "OsProcess.setCollectStderr() : OS process is daemon - function not applied");
            return;
        }
        if (this.process != null)
        {
            executorConsoleLog.addLogEntry("Error", "OsProcess.setCollectStderr() : OS process already started - function not applied");
            return;
        }
        
        this.collectStderr = true;
    }
    
    /**
     * Returns false and logs when start throws IOException, for example when the program cannot be
     * found. Other runtime exceptions from ProcessBuilder.start, such as for an empty command
     * list, are not caught here.
     */
    public boolean start()
    {
        try
        {
            this.process = processBuilder.start();
            final long pid = this.process.pid();
            // Without redirection both output pipes must be drained, otherwise a child that writes
            // a lot can block on a full pipe; a daemon's output goes to its file instead.
            if (this.isDaemon == false)
            {
                this.stdoutReaderThread = new OsProcessReaderThread(executorConsoleLog, pid, this.process.getInputStream(), false);
                if (this.collectStdout)
                {
                    // Set before thread start, so the reader sees the flag from its first line on,
                    // since Thread.start publishes earlier writes to the new thread.
                    this.stdoutReaderThread.collectLines();
                }
                this.stdoutReaderThread.start();
                this.stderrReaderThread = new OsProcessReaderThread(executorConsoleLog, pid, this.process.getErrorStream(), true);
                if (this.collectStderr)
                {
                    this.stderrReaderThread.collectLines();
                }
                this.stderrReaderThread.start();
            }
            
            return true;
        }
        catch (final IOException iex)
        {
            executorConsoleLog.addLogEntry("Error", "Start of OS process failed: "+iex.getMessage());
            return false;
        }
    }
    
    Process getProcess()
    {
        return this.process;
    }
    
    /**
     * -1 means not yet started.
     */
    public long pid()
    {
        if (this.process != null)
        {
            return this.process.pid();
        }
        else
        {
            return -1;
        }
    }
    
    /**
     * Logs and returns without waiting when the process was never started or is a daemon.
     */
    public void waitFor() throws InterruptedException
    {
        if (this.process == null)
        {
            executorConsoleLog.addLogEntry("Error", "OsProcess.waitFor() : OS process not started");
            return;
        }
        if (this.isDaemon)
        {
            executorConsoleLog.addLogEntry("Warning", "OsProcess.waitFor() : OS process is daemon - function not applied");
            return;
        }
        
        // The process can exit while its reader threads are still reading buffered output, so the
        // loop below polls every 100 ms until both reach end of stream; after waitFor returns, the
        // collected lines are complete.
        this.process.waitFor();
        
        // wait for reader threads to be terminated
        while ((this.stdoutReaderThread.isAlive()) || (this.stderrReaderThread.isAlive()))
        {
            Thread.sleep(100);
        }
    }
    
    public long exitCode()
    {
        if (this.isDaemon)
        {
            executorConsoleLog.addLogEntry("Warning", "OsProcess.exitCode() : OS process is daemon - function not applied");
            return -1;
        }
        
        // -1 is returned both before start and while the process is still running.
        if ((this.process == null) || (this.process.isAlive()))
        {
            executorConsoleLog.addLogEntry("Error", "OsProcess.exitCode() : OS process not terminated");
            return -1;
        }
        
        return this.process.exitValue();
    }
    
    /**
     * Lines are kept only if setCollectStdout was called before start; otherwise they went to the
     * log and the array is empty. toArray copies them into a new array.
     */
    public String[] getStdoutLines()
    {
        if (this.isDaemon)
        {
            executorConsoleLog.addLogEntry("Error", "OsProcess.getStdoutLines() : OS process is daemon - function not applied");
            return new String[0];
        }
        
        if ((this.process == null) || (this.process.isAlive()))
        {
            executorConsoleLog.addLogEntry("Error", "OsProcess.getStdoutLines() : OS process not terminated");
            return new String[0];
        }
        
        return this.stdoutReaderThread.getLinesList().toArray(new String[0]);
    }
    
    /**
     * Same rules as getStdoutLines, applied to the stderr reader and setCollectStderr.
     */
    public String[] getStderrLines()
    {
        if (this.isDaemon)
        {
            executorConsoleLog.addLogEntry("Error", "OsProcess.getStderrLines() : OS process is daemon - function not applied");
            return new String[0];
        }
        
        if ((this.process == null) || (this.process.isAlive()))
        {
            executorConsoleLog.addLogEntry("Error", "OsProcess.getStderrLines() : OS process not terminated");
            return new String[0];
        }
        
        return this.stderrReaderThread.getLinesList().toArray(new String[0]);
    }
}
