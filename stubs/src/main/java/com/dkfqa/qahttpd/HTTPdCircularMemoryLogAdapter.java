// Stand-in for the QAHTTPd web server library (not served by any registry): in-memory log of the last lines.
package com.dkfqa.qahttpd;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the last lines written, dropping the oldest beyond its capacity.
 */
public class HTTPdCircularMemoryLogAdapter extends HTTPdLogAdapter {

	private static final int DEFAULT_MAX_MEMORY_LINES_CAPACITY = 1000;

	private final ArrayDeque<String> lines = new ArrayDeque<String>();

	@Override
	protected void writeLine(String line) {
		synchronized (lines) {
			if (lines.size() == DEFAULT_MAX_MEMORY_LINES_CAPACITY) {
				lines.removeFirst();
			}
			lines.addLast(line);
		}
	}

	public int getMaxMemoryLinesCapacity() {
		return DEFAULT_MAX_MEMORY_LINES_CAPACITY;
	}

	/**
	 * A copy of the kept lines, oldest first.
	 */
	public List<String> getLog() {
		synchronized (lines) {
			return new ArrayList<String>(lines);
		}
	}
}
