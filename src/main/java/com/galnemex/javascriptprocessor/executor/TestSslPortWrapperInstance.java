/*
 * Runs one TLS connection test against a host and port and keeps the measurements for later
 * reading. The setters set timeouts, an optional protocol limit and an optional PKCS#12 client
 * certificate, and they take effect only if called before executeTest. executeTest applies them to
 * an EncryptedSocket, connects, records the TCP and handshake times and closes the socket.
 * Handshake details come from a TestSslPortWrapperHandshakeCompletedListener that executeTest
 * creates for each run. Failures during the run are stored in errorException instead of being
 * thrown.
 */
package com.galnemex.javascriptprocessor.executor;

import com.galnemex.javascriptprocessor.product.VerifyBasicInput;
import com.galnemex.tools.crypto.EncryptedSocket;
import com.galnemex.tools.crypto.LoadPKCS12Certificate;
import com.galnemex.tools.json.eclipsesource.JsonArray;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLSocket;

public class TestSslPortWrapperInstance {

    private final String host;
    private final int port;
    /**
     * Defaults are 10 s for the TCP connect and 8 s for the handshake, and both are applied in
     * executeTest.
     */
    private int tcpConnectTimeoutMillis = 10000;
    private int sslHandshakeTimeoutMillis = 8000;
    private String limitSSLVersion = null;
    private KeyManager[] clientAuthKeyManagers = null;

    private String resolvedIpAddress = null;
    /**
     * -1 means not measured. The value stays -1 when resolution or connecting fails before the
     * timing is read.
     */
    private long tcpConnectTime = -1;
    private long sslHandshakeTime = -1;
    TestSslPortWrapperHandshakeCompletedListener testSslPortWrapperHandshakeCompletedListener = null;
    private Exception errorException = null;

    public TestSslPortWrapperInstance(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public void setTCPConnectTimeoutMillis(int tcpConnectTimeoutMillis) {
        this.tcpConnectTimeoutMillis = tcpConnectTimeoutMillis;
    }

    public void setSslHandshakeTimeoutMillis(int sslHandshakeTimeoutMillis) {
        this.sslHandshakeTimeoutMillis = sslHandshakeTimeoutMillis;
    }

    public void setLimitSSLVersion(String limitSSLVersion) {
        this.limitSSLVersion = limitSSLVersion;
    }

    /**
     * Both arguments are Base64, and the password bytes are read as UTF-8. A certificate without a
     * private key is rejected here, before any key managers are kept.
     */
    public void setPkcs12ClientCertificate(String certificatePasswordB64, String certificateContentB64) throws Exception {
        final String certificatePassword = new String(Base64.getDecoder().decode(certificatePasswordB64), StandardCharsets.UTF_8);
        final byte[] certificateContentBytes = Base64.getDecoder().decode(certificateContentB64);

        final LoadPKCS12Certificate loadPKCS12Certificate = new LoadPKCS12Certificate(certificateContentBytes, certificatePassword);

        if (!(loadPKCS12Certificate.containsPrivateKey())) {
            throw new RuntimeException("PKCS12 client certificate does not contain a private key");
        }

        // keep for later use
        this.clientAuthKeyManagers = loadPKCS12Certificate.getKeyManagers();
    }

    public void executeTest() {

        // first resolve host-dns-name
        EncryptedSocket encryptedSocket = null;
        // A fresh listener for each run keeps results from an earlier run out. It is created
        // before resolution, so after any run the getters read this run's listener rather than
        // returning null.
        testSslPortWrapperHandshakeCompletedListener = new TestSslPortWrapperHandshakeCompletedListener();

        if (!(VerifyBasicInput.verifyIPAddress(host))) {
            // DNS (hostname) was passed: resolve IP address
            try {
                // The resolved address is connected to, and the given name is passed along as
                // well. A resolution failure ends the test with errorException set and both times
                // left at -1.
                resolvedIpAddress = InetAddress.getByName(host).getHostAddress();
                encryptedSocket = new EncryptedSocket(resolvedIpAddress, host, port);
            } catch (Exception ex) {
                errorException = ex;
                return;
            }
        } else {
            // IP address was passed
            encryptedSocket = new EncryptedSocket(host, port);
        }

        encryptedSocket.setTCPConnectTimeoutMillis(tcpConnectTimeoutMillis);
        encryptedSocket.setSSLHandshakeTimeoutMillis(sslHandshakeTimeoutMillis);
        encryptedSocket.setHandshakeCompletedListener(testSslPortWrapperHandshakeCompletedListener);
        if (limitSSLVersion != null) encryptedSocket.setLimitSSLVersion(limitSSLVersion);
        if (clientAuthKeyManagers != null) encryptedSocket.setClientAuthKeyManagers(clientAuthKeyManagers);

        SSLSocket sslSocket = null;
        try {
            sslSocket = encryptedSocket.connect();
            tcpConnectTime = encryptedSocket.getTCPConnectTime();
            sslHandshakeTime = encryptedSocket.getSSLHandshakeTime();

            // Gives the listener thread up to one second to deliver. The result is ignored, so
            // protocol, cipher suite and chain may still be null or empty if delivery is late.
            testSslPortWrapperHandshakeCompletedListener.waitForHandshakeCompletedListenerCalled(1000);

        } catch (Exception ex) {
            // Read again on failure, so a TCP connect that succeeded before a failed handshake is
            // still reported. sslHandshakeTime stays -1 in that case.
            tcpConnectTime = encryptedSocket.getTCPConnectTime();
            errorException = ex;

        } finally {
            if (sslSocket != null) {
                try {
                    sslSocket.close();
                } catch (Exception ex) {
                    // A close failure replaces any earlier error, including one from connect.
                    errorException = ex;
                }
            }
        }
    }

    public String getResolvedIpAddress() {
        return resolvedIpAddress;
    }

    public long getTcpConnectTime() {
        return tcpConnectTime;
    }

    public long getSslHandshakeTime() {
        return sslHandshakeTime;
    }

    public String getConnectionProtocol() {
        // Returns null before executeTest has run.
        if (testSslPortWrapperHandshakeCompletedListener == null) return null;
        return testSslPortWrapperHandshakeCompletedListener.getConnectionProtocol();
    }

    public String getConnectionCipherSuite() {
        if (testSslPortWrapperHandshakeCompletedListener == null) return null;
        return testSslPortWrapperHandshakeCompletedListener.getConnectionCipherSuite();
    }

    /**
     * Gives an empty array when no chain was delivered, and returns null only before executeTest.
     */
    public JsonArray getPeerCertificateChainArray(boolean includeCertDetailData) throws Exception {
        if (testSslPortWrapperHandshakeCompletedListener == null) return null;
        JsonArray jsonArray = new JsonArray();
        for (X509Certificate x509Certificate : testSslPortWrapperHandshakeCompletedListener.getPeerCertificateChain()) {
            jsonArray.add(TestSslPortWrapperHandshakeCompletedListener.x509CertificateToJsonObject(x509Certificate, includeCertDetailData));
        }
        return jsonArray;
    }

    public Exception getErrorException() {
        return errorException;
    }

}
