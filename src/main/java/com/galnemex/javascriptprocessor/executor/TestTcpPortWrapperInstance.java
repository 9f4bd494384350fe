/*
 * Runs one plain TCP connect test. executeTest opens a TCPSocket with the configured timeout,
 * records the connect time and closes the socket at once, storing any failure instead of throwing
 * it. The getters read those results afterwards.
 */
package com.galnemex.javascriptprocessor.executor;

import com.galnemex.tools.lib.TCPSocket;

import java.net.Socket;

public class TestTcpPortWrapperInstance {
    private final String host;
    private final int port;
    private int tcpConnectTimeoutMillis = 10000;

    /**
     * -1 means no successful connect was recorded.
     */
    private long tcpConnectTime = -1;
    private Exception errorException = null;

    public TestTcpPortWrapperInstance(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void setTCPConnectTimeoutMillis(int tcpConnectTimeoutMillis) {
        this.tcpConnectTimeoutMillis = tcpConnectTimeoutMillis;
    }

    public void executeTest() {
        TCPSocket tcpSocket = new TCPSocket(host, port);
        tcpSocket.setTCPConnectTimeoutMillis(tcpConnectTimeoutMillis);

        Socket socket = null;
        try {
            socket = tcpSocket.connect();
            tcpConnectTime = tcpSocket.getTCPConnectTime();

        } catch (Exception ex) {
            errorException = ex;

        } finally {
            if (socket != null) {
                try {
                    socket.close();
                } catch (Exception ex) {
                    // A failed close discards the measured time, so the caller sees -1 together
                    // with the close error even though the connect itself succeeded.
                    tcpConnectTime = -1;
                    errorException = ex;
                }
            }
        }
    }

    public long getTcpConnectTime() {
        return tcpConnectTime;
    }

    public Exception getErrorException() {
        return errorException;
    }

}
