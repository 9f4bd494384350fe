// Stand-in for the QAHTTPd web server library (not served by any registry): log adapter printing to stdout.
package com.dkfqa.qahttpd;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Prints each message at or above its level to stdout. Subclasses write the line elsewhere.
 */
public class HTTPdLogAdapter implements HTTPdLogAdapterInterface {

	private volatile int logLevel = LOG_INFO;

	@Override
	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}

	@Override
	public void message(int logLevel, String message) {
		message(logLevel, message, null);
	}

	@Override
	public void message(int logLevel, String message, Throwable throwable) {
		if (logLevel < this.logLevel) {
			return;
		}
		String levelName = (logLevel >= LOG_ERROR) ? "ERROR" : (logLevel >= LOG_WARNING) ? "WARNING" : (logLevel >= LOG_INFO) ? "INFO" : "DEBUG";
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " [" + levelName + "] " + message;
		if (throwable != null) {
			line += " : " + throwable;
		}
		writeLine(line);
	}

	protected void writeLine(String line) {
		System.out.println(line);
	}
}
