/*
 * Collects the outcome of one TLS handshake and turns certificates into JSON. The JSSE handshake
 * thread calls handshakeCompleted, which stores the protocol, cipher suite and peer chain in
 * volatile fields and sets the completion flag last. The test thread polls that flag with
 * waitForHandshakeCompletedListenerCalled and then reads the getters. Two static helpers turn an
 * X509Certificate into a JsonObject, using Bouncy Castle to read the subject common name.
 */
package com.galnemex.javascriptprocessor.executor;

import com.galnemex.tools.json.eclipsesource.JsonObject;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;

public class TestSslPortWrapperHandshakeCompletedListener implements HandshakeCompletedListener {

    /**
     * Written last in handshakeCompleted, so under volatile ordering a reader that sees true also
     * sees the protocol, cipher suite and chain stored before it.
     */
    private volatile boolean handshakeCompletedListenerCalled = false;
    private volatile String protocol = null;
    private volatile String cipherSuite = null;
    private volatile ArrayList<X509Certificate> peerCertificateChain = new ArrayList<>();

    @Override
    public void handshakeCompleted(HandshakeCompletedEvent event) {
        // called by separate thread
        protocol = event.getSession().getProtocol();
        cipherSuite = event.getCipherSuite();

        Certificate[] peerCertificates = null;
        try {
            peerCertificates = event.getPeerCertificates();
        } catch (SSLPeerUnverifiedException e) {
            // An unverified peer ends the callback here, before the flag is set, so a caller
            // waiting on the flag runs into its timeout.
            throw new RuntimeException(e);
        }
        for (Certificate certificate : peerCertificates) {
            peerCertificateChain.add((X509Certificate) certificate);
        }

        handshakeCompletedListenerCalled = true;
    }

    public boolean waitForHandshakeCompletedListenerCalled(long timeoutMillis) throws InterruptedException {
        long startTimestamp = System.currentTimeMillis();
        do {
            // Sleeps before the first check, so even a handshake that has already completed is
            // reported only after about 50 ms. With a timeout of 1000 the flag is checked about 20
            // times, and a timeout of 0 still gives one check.
            Thread.sleep(50);
            if (handshakeCompletedListenerCalled) {
                return true;
            }
        } while (startTimestamp + timeoutMillis > System.currentTimeMillis());

        return false;
    }

    public String getConnectionProtocol() {
        return protocol;
    }

    public String getConnectionCipherSuite() {
        return cipherSuite;
    }

    /**
     * Returns the listener's own list, not a copy.
     */
    public ArrayList<X509Certificate> getPeerCertificateChain() {
        return peerCertificateChain;
    }

    public static JsonObject x509CertificateToJsonObject(X509Certificate x509Certificate,
                                                         boolean includeCertDetailData) throws Exception {
        JsonObject o = new JsonObject();

        o.add("subjectDN", x509Certificate.getSubjectDN().toString());
        o.add("subjectCommonName", getX509CertificateCommonName(x509Certificate));

        // Validity bounds are stored as epoch milliseconds, not as formatted dates.
        o.add("notValidBefore", x509Certificate.getNotBefore().getTime());
        o.add("notValidAfter", x509Certificate.getNotAfter().getTime());

        if (includeCertDetailData) {
            o.add("x509CertificateDump", x509Certificate.toString());
            o.add("x509CertificateEncodedB64", Base64.getEncoder().encodeToString(x509Certificate.getEncoded()));
        }

        return o;
    }

    public static String getX509CertificateCommonName(X509Certificate x509Certificate) throws Exception {
        final X500Name x500name = new JcaX509CertificateHolder(x509Certificate).getSubject();
        // Only the first CN of the subject is used, and a subject without any CN makes this index
        // throw.
        final RDN cn = x500name.getRDNs(BCStyle.CN)[0];
        return IETFUtils.valueToString(cn.getFirst().getValue());
    }

}
