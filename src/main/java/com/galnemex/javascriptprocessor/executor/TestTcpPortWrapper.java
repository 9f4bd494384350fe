/*
 * Creates TCP port test instances for a script. Each call to newInstance returns a new,
 * independent TestTcpPortWrapperInstance for the given host and port, with the default ten-second
 * connect timeout.
 */
package com.galnemex.javascriptprocessor.executor;

import com.galnemex.javascriptprocessor.internal.ServerContext;

public class TestTcpPortWrapper {
    private final ServerContext serverContext;
    private final long userId;
    private final ExecutorConsoleLog executorConsoleLog;

    public TestTcpPortWrapper(ServerContext serverContext, long userId, ExecutorConsoleLog executorConsoleLog) {
        this.serverContext = serverContext;
        this.userId = userId;
        this.executorConsoleLog = executorConsoleLog;
    }

    public TestTcpPortWrapperInstance newInstance(String host, int port) {
        return new TestTcpPortWrapperInstance(host, port);
    }
}
