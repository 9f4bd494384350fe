// Stand-in for the maker's tools library (not served by any registry): a timed TLS connect, as a probe.
package com.galnemex.tools.crypto;

import com.galnemex.tools.lib.TCPSocket;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Connects by TCP to an IP address, then performs the TLS handshake, sending the host name for SNI when one
 * is given. Any server certificate is accepted, since this is a probe that reports what the server offers.
 */
public class EncryptedSocket {

	private static final TrustManager[] ACCEPT_ANY_SERVER_CERTIFICATE = new TrustManager[] { new X509TrustManager() {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	} };

	private final String ipAddress;
	private final String hostName;
	private final int port;
	private int tcpConnectTimeoutMillis = 10000;
	private int sslHandshakeTimeoutMillis = 10000;
	private HandshakeCompletedListener handshakeCompletedListener = null;
	private String limitSSLVersion = null;
	private KeyManager[] clientAuthKeyManagers = null;
	private long tcpConnectTime = -1;
	private long sslHandshakeTime = -1;

	public EncryptedSocket(String ipAddress, String hostName, int port) {
		this.ipAddress = ipAddress;
		this.hostName = hostName;
		this.port = port;
	}

	public EncryptedSocket(String ipAddress, int port) {
		this(ipAddress, null, port);
	}

	public void setTCPConnectTimeoutMillis(int tcpConnectTimeoutMillis) {
		this.tcpConnectTimeoutMillis = tcpConnectTimeoutMillis;
	}

	public void setSSLHandshakeTimeoutMillis(int sslHandshakeTimeoutMillis) {
		this.sslHandshakeTimeoutMillis = sslHandshakeTimeoutMillis;
	}

	public void setHandshakeCompletedListener(HandshakeCompletedListener handshakeCompletedListener) {
		this.handshakeCompletedListener = handshakeCompletedListener;
	}

	/**
	 * The only protocol offered, e.g. "TLSv1.2".
	 */
	public void setLimitSSLVersion(String limitSSLVersion) {
		this.limitSSLVersion = limitSSLVersion;
	}

	public void setClientAuthKeyManagers(KeyManager[] clientAuthKeyManagers) {
		this.clientAuthKeyManagers = clientAuthKeyManagers;
	}

	public SSLSocket connect() throws IOException, GeneralSecurityException {
		TCPSocket tcpSocket = new TCPSocket(ipAddress, port);
		tcpSocket.setTCPConnectTimeoutMillis(tcpConnectTimeoutMillis);
		Socket socket = tcpSocket.connect();
		tcpConnectTime = tcpSocket.getTCPConnectTime();
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(clientAuthKeyManagers, ACCEPT_ANY_SERVER_CERTIFICATE, null);
			SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, (hostName != null) ? hostName : ipAddress, port, true);
			if (hostName != null) {
				SSLParameters sslParameters = sslSocket.getSSLParameters();
				sslParameters.setServerNames(List.of(new SNIHostName(hostName)));
				sslSocket.setSSLParameters(sslParameters);
			}
			if (limitSSLVersion != null) {
				sslSocket.setEnabledProtocols(new String[] { limitSSLVersion });
			}
			if (handshakeCompletedListener != null) {
				sslSocket.addHandshakeCompletedListener(handshakeCompletedListener);
			}
			sslSocket.setSoTimeout(sslHandshakeTimeoutMillis);
			long startNanos = System.nanoTime();
			sslSocket.startHandshake();
			sslHandshakeTime = (System.nanoTime() - startNanos) / 1000000L;
			sslSocket.setSoTimeout(0);
			return sslSocket;
		}
		catch (IOException | GeneralSecurityException | RuntimeException ex) {
			socket.close();
			throw ex;
		}
	}

	public long getTCPConnectTime() {
		return tcpConnectTime;
	}

	public long getSSLHandshakeTime() {
		return sslHandshakeTime;
	}
}
