/*
 * One immutable console line: a timestamp in epoch milliseconds, one of four log types and a
 * non-null message. Entries order by timestamp only, convert to and from JSON with the keys
 * timestamp, logType and message, and format as text for stdout.
 */
package com.galnemex.javascriptprocessor.executor;

import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class ExecutorConsoleLogEntry implements Comparable<ExecutorConsoleLogEntry> {
	private static final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

	public static final String LOG_TYPE_SCRIPT_OUTPUT = "ScriptOutput";
	public static final String LOG_TYPE_INFO = "Info";
	public static final String LOG_TYPE_WARNING = "Warning";
	public static final String LOG_TYPE_ERROR = "Error";
	/**
	 * Membership in this set is the validity test in every constructor. Matching is exact and
	 * case-sensitive.
	 */
	public static final Set<String> VALID_LOG_TYPES_SET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(LOG_TYPE_SCRIPT_OUTPUT, LOG_TYPE_INFO, LOG_TYPE_WARNING, LOG_TYPE_ERROR)));

	private final long timestamp;
	private final String logType;
	private final String message;

	
	/**
	 * Stamps the entry with the current time, so sorting follows creation time, not the order in
	 * which entries were inserted into a log.
	 */
	public ExecutorConsoleLogEntry(String logType, String message) throws IllegalArgumentException {
		if (!VALID_LOG_TYPES_SET.contains(logType))
			throw new IllegalArgumentException("Invalid logType = '" + logType + "'");
		
		if (message == null)
			throw new IllegalArgumentException("message is null");
		
		this.timestamp = System.currentTimeMillis();
		this.logType = logType;
		this.message = message;
	}

	
	public ExecutorConsoleLogEntry(long timestamp, String logType, String message) throws IllegalArgumentException {
		if (!VALID_LOG_TYPES_SET.contains(logType))
			throw new IllegalArgumentException("Invalid logType = '" + logType + "'");
		
		if (message == null)
			throw new IllegalArgumentException("message is null");
		
		this.timestamp = timestamp;
		this.logType = logType;
		this.message = message;
	}

	
	/**
	 * Reads the fields first, because final fields must be assigned, then validates them. A
	 * missing timestamp defaults to -1 and is rejected, as is a stored value of exactly -1. A
	 * missing logType becomes empty and is rejected, while a missing message becomes an empty
	 * string and is accepted.
	 */
	public ExecutorConsoleLogEntry(JsonObject jsonObject) throws IllegalArgumentException {
		this.timestamp = jsonObject.getLong("timestamp", -1);
		this.logType = jsonObject.getString("logType", "");
		this.message = jsonObject.getString("message", "");
		
		if (timestamp == -1)
			throw new IllegalArgumentException("No timestamp in JSON object");

		if (!VALID_LOG_TYPES_SET.contains(logType))
			throw new IllegalArgumentException("No or invalid logType = '" + logType + "' in JSON object");
	}

	
	public long getTimestamp() {
		return timestamp;
	}
	
	
	public String getLogType() {
		return logType;
	}


	public String getMessage() {
		return message;
	}
	

	@Override
	public int compareTo(ExecutorConsoleLogEntry otherInstance) {
		// Entries with equal timestamps compare as 0 even when their type or message differ.
		return Long.compare(this.timestamp, otherInstance.timestamp);
	}


	public JsonObject toJsonObject() {
		JsonObject jsonObject = new JsonObject();

		jsonObject.add("timestamp", timestamp);
		jsonObject.add("logType", logType);
		jsonObject.add("message", message);

		return jsonObject;
	}

	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(128);
		// Output form: local time as yyyy-MM-dd HH:mm:ss.SSS, then the log type, then the message,
		// separated by " | ".
		// SimpleDateFormat is not thread-safe, and the one formatter is shared by all entries.
		synchronized (sdf) {
			sb.append(sdf.format(new Date(timestamp)));
		}
		sb.append(" | ");
		sb.append(logType);
		sb.append(" | ");
		sb.append(message);
		
		return sb.toString();
	}
}
