// Stand-in for the maker's tools library (not served by any registry): a log adapter that writes nothing.
package com.galnemex.tools.logging;

import java.util.Properties;

public class NullLogAdapter {

	public void init(Properties configuration) {
		// nothing to configure: messages are discarded
	}
}
