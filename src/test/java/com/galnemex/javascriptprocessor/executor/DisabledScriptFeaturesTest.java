/*
 * Builds a ServerContext from Properties holding a fresh temp data directory plus optional
 * key=value settings, and checks what the OS process and HTTP client wrappers do while their
 * features are off. With no settings, newInstance returns null and logs exactly one error for each
 * wrapper. With OS processes on but daemons not allowed, a process is created but its daemon flag
 * stays off and one error is logged.
 */
package com.galnemex.javascriptprocessor.executor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.galnemex.javascriptprocessor.internal.ServerContext;

import java.nio.file.Files;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * What scripts get while a feature is switched off in the settings.
 */
class DisabledScriptFeaturesTest {

	private static ServerContext serverContext(String... settings) throws Exception {
		Properties properties = new Properties();
		properties.setProperty("InternalDataDirectory", Files.createTempDirectory("jsp-test").resolve("data").toString());
		for (String setting : settings) {
			// Splits a setting such as "JavaScriptStartOsProcessesEnabled=true" into name and
			// value; only the text between the first and a second '=' becomes the value.
			properties.setProperty(setting.split("=")[0], setting.split("=")[1]);
		}
		return new ServerContext(properties);
	}

	@Test
	void osProcessesAreRefusedWhenDisabledAndDaemonsUnlessEnabled() throws Exception {
		ServerContext disabled = serverContext();
		ExecutorConsoleLog log = new ExecutorConsoleLog(disabled);
		assertNull(new OsProcessWrapper(disabled, 1, log).newInstance(new String[] { "/bin/true" }));
		assertEquals(1, log.getNumberOfErrors());

		ServerContext noDaemons = serverContext("JavaScriptStartOsProcessesEnabled=true");
		log = new ExecutorConsoleLog(noDaemons);
		OsProcess process = new OsProcessWrapper(noDaemons, 1, log).newInstance(new String[] { "/bin/true" });
		// Without JavaScriptStartOsProcessesAsDaemonEnabled the request is refused: isDaemon stays
		// false and the log counts one error.
		process.setDaemon(true);
		assertFalse(process.isDaemon());
		assertEquals(1, log.getNumberOfErrors());
	}

	@Test
	void httpClientsAreRefusedWhenDisabled() throws Exception {
		ServerContext disabled = serverContext();
		ExecutorConsoleLog log = new ExecutorConsoleLog(disabled);
		assertNull(new HTTPClientWrapper(disabled, log).newInstance());
		assertEquals(1, log.getNumberOfErrors());
	}
}
