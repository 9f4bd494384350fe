/*
 * Collects a script run's console messages from any thread into a list capped at
 * CONSOLE_MAX_LOG_ENTRIES, and counts warnings and errors in atomic counters. Entries are also
 * echoed to stdout when the server context enables it. Readers get a copy sorted by timestamp,
 * either as a list or as JSON together with the two counts.
 */
package com.galnemex.javascriptprocessor.executor;

import com.galnemex.javascriptprocessor.internal.ServerContext;
import com.galnemex.tools.json.eclipsesource.JsonArray;
import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicLong;

public class ExecutorConsoleLog {
	public static int CONSOLE_MAX_LOG_ENTRIES = 2000;
	
	private final ServerContext serverContext;
	private final ArrayList<ExecutorConsoleLogEntry> logEntriesList = new ArrayList<>();
	private final AtomicLong numberOfWarnings = new AtomicLong();
	private final AtomicLong numberOfErrors = new AtomicLong();

	
	public ExecutorConsoleLog(ServerContext serverContext) {
		this.serverContext = serverContext;
	}

	
	public ServerContext getServerContext() {
		return serverContext;
	}
	
	
	public void addLogEntry(String logType, String message) {
		addLogEntry(logType, message, false);
	}

	
	public void addLogEntry(String logType, String message, boolean ignoreMaxLogCapacity) {
		// Count
		switch (logType) {
			// Counting happens before the cap check, so warnings and errors are counted even when
			// their entry is dropped.
			case ExecutorConsoleLogEntry.LOG_TYPE_WARNING:
				numberOfWarnings.incrementAndGet();
				break;
			case ExecutorConsoleLogEntry.LOG_TYPE_ERROR:
				numberOfErrors.incrementAndGet();
				break;
		}
		
		// Create log entry
		ExecutorConsoleLogEntry logEntry = new ExecutorConsoleLogEntry(logType, message);
		
		// Log also to stdout if enabled
		if (serverContext.isLogConsoleToStdout())
			System.out.println(logEntry.toString());

		// Synchronized add to log entries list
		synchronized(logEntriesList) {
			// With the default cap of 2000, the capped call that finds exactly 2000 entries stores
			// the truncation warning instead of its own entry, giving 2001 entries, and every
			// later capped call is dropped. Calls with ignoreMaxLogCapacity true are always added.
			if (!ignoreMaxLogCapacity) {
				if (logEntriesList.size() == CONSOLE_MAX_LOG_ENTRIES) {
					// Capacity of log entries reached
					ExecutorConsoleLogEntry warnLogEntry = new ExecutorConsoleLogEntry(ExecutorConsoleLogEntry.LOG_TYPE_WARNING, "Max. capacity of console log entries reached (" + CONSOLE_MAX_LOG_ENTRIES + ") - log truncated");
					logEntriesList.add(warnLogEntry);
					return;
				}
				else if (logEntriesList.size() > CONSOLE_MAX_LOG_ENTRIES) {
					return;
				}
			}
			
			// Add log entry
			logEntriesList.add(logEntry);
		}
	}

	
	public long getNumberOfWarnings() {
		return numberOfWarnings.get();
	}

	
	public long getNumberOfErrors() {
		return numberOfErrors.get();
	}

	
	public ArrayList<ExecutorConsoleLogEntry> getLogEntries() {
		ArrayList<ExecutorConsoleLogEntry> resultList;
		
		synchronized(logEntriesList) {
			// Copies under the lock, then sorts outside it. The sort is stable, so entries with
			// equal timestamps keep their insertion order.
			resultList = new ArrayList<>(logEntriesList);
		}
		Collections.sort(resultList);
		
		return resultList;
	}

	
	public JsonArray toJsonArray() {
		JsonArray jsonArray = new JsonArray();

		for (ExecutorConsoleLogEntry logEntry : getLogEntries()) {
			jsonArray.add(logEntry.toJsonObject());
		}
		
		return jsonArray;
	}
	

	public JsonObject toJsonObject() {
		JsonObject jsonObject = new JsonObject();

		jsonObject.add("numberOfWarnings", getNumberOfWarnings());
		jsonObject.add("numberOfErrors", getNumberOfErrors());
		jsonObject.add("consoleLogEntriesArray", toJsonArray());

		return jsonObject;
	}
}
