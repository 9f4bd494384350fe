/*
 * Runs the endless script "while(true){}" on a RhinoExecutorThread through
 * RhinoExecutorThreadWrapper with a 1000 ms limit. The test checks that executeThread reports
 * failure, that the thread has ended, that the whole run took less than 4000 ms and that the
 * console log names the exceeded max. execution time.
 */
package com.galnemex.javascriptprocessor.executor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galnemex.javascriptprocessor.internal.ServerContext;

import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class RhinoExecutorThreadWrapperTest {

	@Test
	void aScriptThatNeverEndsIsStoppedAtItsLimit() throws Exception {
		StaticRhinoLib.initialize();
		Properties properties = new Properties();
		properties.setProperty("InternalDataDirectory", Files.createTempDirectory("jsp-test").resolve("data").toString());
		ServerContext serverContext = new ServerContext(properties);
		RhinoExecutorThread thread = new RhinoExecutorThread(serverContext, 1, "while(true){}");

		long start = System.currentTimeMillis();
		boolean successful = new RhinoExecutorThreadWrapper(serverContext, thread).executeThread(1000);

		assertFalse(successful);
		assertFalse(thread.isAlive());
		// The script never ends by itself, so finishing within 4000 ms shows that the 1000 ms
		// limit stopped it.
		assertTrue(System.currentTimeMillis() - start < 4000);
		assertTrue(thread.getExecutorConsoleLog().getLogEntries().stream().anyMatch(e -> e.getMessage().contains("max. execution time exceeded")));
	}
}
