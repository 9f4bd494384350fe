// Stand-in for the QAHTTPd web server library (not served by any registry): log adapter type.
package com.dkfqa.qahttpd;

import java.util.Locale;

/**
 * A log adapter writes a message when its level is at or above the adapter's level.
 * Levels: 4 debug, 7 info, 8 warning, 9 error.
 */
public interface HTTPdLogAdapterInterface {

	int LOG_DEBUG = 4;
	int LOG_INFO = 7;
	int LOG_WARNING = 8;
	int LOG_ERROR = 9;

	void setLogLevel(int logLevel);

	void message(int logLevel, String message);

	void message(int logLevel, String message, Throwable throwable);

	/**
	 * Maps a level name of the LogLevel setting (debug, info, warning, error; any case) to its level.
	 */
	static int stringToLogLevel(String logLevelName) {
		switch (String.valueOf(logLevelName).trim().toLowerCase(Locale.ROOT)) {
			case "debug":	return LOG_DEBUG;
			case "info":	return LOG_INFO;
			case "warning":	return LOG_WARNING;
			case "error":	return LOG_ERROR;
			default:
				throw new IllegalArgumentException("Invalid log level '" + logLevelName + "', valid are debug, info, warning, error");
		}
	}
}
