// Stand-in for the maker's tools library (not served by any registry): a timed TCP connect.
package com.galnemex.tools.lib;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TCPSocket {

	private final String host;
	private final int port;
	private int tcpConnectTimeoutMillis = 10000;
	private long tcpConnectTime = -1;

	public TCPSocket(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public void setTCPConnectTimeoutMillis(int tcpConnectTimeoutMillis) {
		this.tcpConnectTimeoutMillis = tcpConnectTimeoutMillis;
	}

	/**
	 * Connects within the timeout and measures the time the connect took.
	 */
	public Socket connect() throws IOException {
		Socket socket = new Socket();
		long startNanos = System.nanoTime();
		try {
			socket.connect(new InetSocketAddress(host, port), tcpConnectTimeoutMillis);
		}
		catch (IOException ex) {
			socket.close();
			throw ex;
		}
		tcpConnectTime = (System.nanoTime() - startNanos) / 1000000L;
		return socket;
	}

	/**
	 * Milliseconds of the last successful connect, -1 before.
	 */
	public long getTCPConnectTime() {
		return tcpConnectTime;
	}
}
