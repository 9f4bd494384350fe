/*
 * Drains one output stream of a child process, line by line, on its own thread. Each line is
 * either kept in an in-memory list, when collectLines was called before start, or written to the
 * console log tagged with the process id, as Error for stderr and Info for stdout. The thread ends
 * at end of stream, when it is found interrupted between lines, or when reading throws.
 */
package com.galnemex.javascriptprocessor.executor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class OsProcessReaderThread extends Thread
{
    private final ExecutorConsoleLog executorConsoleLog;
    private final long pid;
    private final BufferedReader bufferedReader;
    private final boolean isStderr;
    private boolean collectLines;
    private final ArrayList<String> linesList;
    
   //=============================================================================================
    
    public OsProcessReaderThread(final ExecutorConsoleLog executorConsoleLog, final long pid, final InputStream inputStream, final boolean isStderr)
    {
        // initialize
        this.collectLines = false;
        this.linesList = new ArrayList<String>();
        
        this.executorConsoleLog = executorConsoleLog;
        this.pid = pid;
        // InputStreamReader without a charset decodes with the platform default charset.
        this.bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        this.isStderr = isStderr;
    }
    
   //=============================================================================================
    
    public void collectLines()
    {
        this.collectLines = true;
    }
    
   //=============================================================================================
    
    public void run()
    {
        try
        {
            String line = this.bufferedReader.readLine();
            // The interrupt flag is checked only between lines; a readLine that is blocked waiting
            // for output is not ended by an interrupt.
            while ((line != null) && (Thread.currentThread().isInterrupted() == false))
            {
                if (this.collectLines)
                {
                    this.linesList.add(line);
                }
                else
                {
                    if (this.isStderr)
                    {
                        executorConsoleLog.addLogEntry("Error", "OS-Process-"+this.pid+" : "+line);
                    }
                    else
                    {
                        executorConsoleLog.addLogEntry("Info", "OS-Process-"+this.pid+" : "+line);
                    }
                }
                
                line = this.bufferedReader.readLine();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
   //=============================================================================================
    
    public ArrayList<String> getLinesList()
    {
        return this.linesList;
    }
}
