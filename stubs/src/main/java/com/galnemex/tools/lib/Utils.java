// Stand-in for the maker's tools library (not served by any registry): general helpers.
package com.galnemex.tools.lib;

import java.util.ArrayList;
import java.util.TimeZone;

public class Utils {

	private Utils() {
	}

	/**
	 * The default time zone's id and name, e.g. "Europe/Zurich (Central European Time)".
	 */
	public static String getCurrentTimeZoneAsString() {
		TimeZone timeZone = TimeZone.getDefault();
		return timeZone.getID() + " (" + timeZone.getDisplayName() + ")";
	}

	/**
	 * The stack trace of a throwable and of each of its causes, one line per entry.
	 */
	public static ArrayList<String> getStackTraceLines(Throwable throwable) {
		ArrayList<String> lines = new ArrayList<String>();
		for (Throwable t = throwable; t != null; t = t.getCause()) {
			lines.add((t == throwable ? "" : "Caused by: ") + t);
			for (StackTraceElement element : t.getStackTrace()) {
				lines.add("\tat " + element);
			}
		}
		return lines;
	}
}
