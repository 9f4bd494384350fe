/*
 * Factory through which code creates DNS lookups. Each newInstance call returns an independent
 * DNSLookupWrapperInstance for one server, record type and name, and throws
 * IllegalArgumentException for record types other than A and AAAA.
 */
package com.galnemex.javascriptprocessor.executor;

import com.galnemex.javascriptprocessor.internal.ServerContext;

public class DNSLookupWrapper {
	private final ServerContext serverContext;
	private final long userId;
	private final ExecutorConsoleLog executorConsoleLog;
	
	
	public DNSLookupWrapper(ServerContext serverContext, long userId, ExecutorConsoleLog executorConsoleLog) {
		this.serverContext = serverContext;
		this.userId = userId;
		this.executorConsoleLog = executorConsoleLog;
	}

	
	public DNSLookupWrapperInstance newInstance(String dnsServer, String dnsRecordType, String dnsName) throws IllegalArgumentException {
		return new DNSLookupWrapperInstance(dnsServer, dnsRecordType, dnsName);
	}
}
