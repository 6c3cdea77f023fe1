package com.calbedor.idm.util;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CAUtil {

	/** an X.509 certificate from its PEM text */
	public static X509Certificate generateCertificate(String pem) throws CertificateException {
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		// PEM text is ASCII, so US_ASCII keeps it byte for byte. Only one certificate is read; a
		// null pem throws NullPointerException.
		return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)));
	}
}
