/*
 * Builds a self-signed RSA certificate for TLS server use with Bouncy Castle and packs it, with
 * its private key, into an in-memory JKS key store that can also be written to a file. generate
 * must run first, because it fills the key pair and certificate fields. getKeyStore,
 * writeKeyStoreToDisk and the getters read those fields, which stay null until then. generate,
 * getKeyStore and writeKeyStoreToDisk catch any failure, print its stack trace and end the JVM
 * with status 1 instead of throwing.
 */
package com.galnemex.javascriptprocessor.cryptolib;

import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class X509SelfSignedServerCert {
	private KeyPair keypair = null;
	private X509Certificate sslServerCertificate = null;


	/**
	 * certCN becomes both the subject common name and the DNS subject alternative name. certIP is
	 * added as an IP address name only when it is not null.
	 */
	public void generate(String certCN, String certIP) {
		try {
			// subject alternative names: the DNS name and optionally the IP address
			ArrayList<ASN1Encodable> subjectAlternativeNameList=new ArrayList<>();
			subjectAlternativeNameList.add(new GeneralName(GeneralName.dNSName, certCN));
			if (certIP != null) {
				subjectAlternativeNameList.add(new GeneralName(GeneralName.iPAddress, certIP));
			}
			DERSequence subjectAlternativeNames = new DERSequence(subjectAlternativeNameList.toArray(new ASN1Encodable[0]));

			// 1. SET KEYS
			SecureRandom secureRandom = new SecureRandom();
			KeyPairGenerator keypairGen = KeyPairGenerator.getInstance("RSA");
			keypairGen.initialize(2048, secureRandom);
			keypair = keypairGen.generateKeyPair();

            // 2. SETUP X500NAME FOR THE CERTIFICATE
			X500Name subject=new X500NameBuilder(BCStyle.INSTANCE).
		    		addRDN(BCStyle.CN, certCN).
		    		addRDN(BCStyle.O, "Example Company").
		    		addRDN(BCStyle.OU, "Example Operating").
		    		build();

			// 3. SETUP X509 CERTIFICATE BUILDER & EXTENSIONS
			byte id[] = new byte[20];
        	// The same 20 random bytes serve as both subject and authority key identifier, since a
        	// self-signed certificate is its own issuer.
        	secureRandom.nextBytes(id);
	        // BigInteger(160, random) is uniform over 0 to 2^160-1, so the serial is never
	        // negative.
	        BigInteger serial = new BigInteger(160, secureRandom);

	        // notAfter uses 5L so the product is computed as a long: 5*365*24*60*60*1000 =
	        // 157,680,000,000 ms, far past the int limit of about 2.1 billion. The one-day
	        // notBefore, 86,400,000 ms, fits in an int. Backdating by a day lets peers whose
	        // clocks lag accept the certificate at once.
	        X509v3CertificateBuilder certificate = new JcaX509v3CertificateBuilder(
	    		    subject, // issuer: self-signed, so the subject's own X.500 name
	    		    serial, // serialNumber
	    		    new Date(System.currentTimeMillis() - 1 * 24 * 60 * 60 * 1000), // notBefore: one day back
	    		    new Date(System.currentTimeMillis() + 5L * 365 * 24 * 60 * 60 * 1000), // notAfter: five years ahead
	    		    subject, // subject: X.500 name of the certificate subject
	    		    keypair.getPublic() // subjectPublicKeyInfo, public key of this cert
		    );
	        certificate.addExtension(Extension.subjectKeyIdentifier, false, new SubjectKeyIdentifier(id));  // (oid, isCritical, value as byte[] or subclass of ASN1Encodable)
	        certificate.addExtension(Extension.authorityKeyIdentifier, false, new AuthorityKeyIdentifier(id));  // (oid, isCritical, value as byte[] or subclass of ASN1Encodable)

	        certificate.addExtension(Extension.subjectAlternativeName, false, subjectAlternativeNames); // (oid, isCritical, value as byte[] or subclass of ASN1Encodable)

	        // The CA flag is set and marked critical. Together with keyCertSign below, this lets
	        // the certificate act as its own trust anchor.
	        BasicConstraints constraints = new BasicConstraints(true);
			certificate.addExtension(Extension.basicConstraints, true, constraints.getEncoded()); // oid, isCritical, value

			KeyUsage usage = new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyCertSign);
			certificate.addExtension(Extension.keyUsage, false, usage.getEncoded()); // (oid, isCritical, value as byte[] or subclass of ASN1Encodable)

			// Restricts use of the key to TLS server authentication.
			ExtendedKeyUsage usageEx = new ExtendedKeyUsage(new KeyPurposeId[] {KeyPurposeId.id_kp_serverAuth});
			certificate.addExtension(Extension.extendedKeyUsage, false, usageEx.getEncoded()); // (oid, isCritical, value as byte[] or subclass of ASN1Encodable)

			// 4. BUILD AND SIGN CERTIFICATE
			ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(keypair.getPrivate());
			// Signs with SHA-256 and the pair's own private key, which is what makes the
			// certificate self-signed. The converter then yields a standard X509Certificate
			// through the Bouncy Castle provider.
			X509CertificateHolder holder = certificate.build(signer);
			JcaX509CertificateConverter converter = new JcaX509CertificateConverter();
			converter.setProvider(new BouncyCastleProvider());
			sslServerCertificate = converter.getCertificate(holder);
		}
		catch (Throwable tr) {
			tr.printStackTrace();
			System.exit(1);
		}
	}

	public KeyStore getKeyStore(String certPassword) {
		try {
			String keyName = "nixda";

			KeyStore ks = KeyStore.getInstance("JKS");
			// A KeyStore must be loaded before entries can be set. Loading with a null stream
			// creates an empty store.
			ks.load(null, null);
			// Stores the certificate twice: once as a trusted certificate entry, and once as the
			// one-element chain of the private key entry. The two entry names are the fixed prefix
			// with Cert and Key appended. certPassword protects the key entry.
			ks.setCertificateEntry(keyName + "Cert", sslServerCertificate);
			ks.setKeyEntry(keyName + "Key", keypair.getPrivate(), certPassword.toCharArray(), new Certificate[] {sslServerCertificate});
			return ks;
		}
		catch (Throwable tr) {
			tr.printStackTrace();
            System.exit(1);
            return null;
		}

	}

	public void writeKeyStoreToDisk(String filePath, String certPassword) throws IOException {
		FileOutputStream fout = null;
		try {
			fout = new FileOutputStream(filePath);
			// The same password protects both the store file and the key entry. An IOException
			// from close in the finally block is the only failure passed to the caller.
			getKeyStore(certPassword).store(fout, certPassword.toCharArray());
		}
		catch (Throwable tr) {
			tr.printStackTrace();
            System.exit(1);
		}
		finally {
			if (fout != null)
				fout.close();
		}
	}
	
	public KeyPair getKeypair() {
		return keypair;
	}

	public X509Certificate getCertificate() {
		return sslServerCertificate;
	}
}
