/*
 * Object exposed to scripts as TestSslPort; scripts call newInstance with a host and port to get
 * an instance to work with.
 */
package com.galnemex.javascriptprocessor.executor;

import com.galnemex.javascriptprocessor.internal.ServerContext;

public class TestSslPortWrapper
    {
    private final ServerContext serverContext;
    private final long userId;
    private final ExecutorConsoleLog executorConsoleLog;

    public TestSslPortWrapper(ServerContext serverContext, long userId, ExecutorConsoleLog executorConsoleLog)
        {
        this.serverContext = serverContext;
        this.userId = userId;
        this.executorConsoleLog = executorConsoleLog;
        }

    /**
     * Each call returns a new, independent instance; nothing is cached per host and port.
     */
    public TestSslPortWrapperInstance newInstance(String host, int port)
        {
        return new TestSslPortWrapperInstance(host, port);
        }

    }
