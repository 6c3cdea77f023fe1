package com.calbedor.idm.interact.agent;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * SSL sockets to the IDS (socketType SSL or dummySSL).
 */
public class IDSSocketFactory {

	/**
	 * @param dummy true for socketType dummySSL: the connection is encrypted but the server's
	 *            certificate is not checked; false checks it against the JVM's trust store
	 */
	public static Socket createSSLSocket(String host, int port, boolean dummy) throws IOException {
		if (!dummy) {
			// Uses the JVM's default SSL settings and trust store.
			return SSLSocketFactory.getDefault().createSocket(host, port);
		}
		try {
			// dummySSL: the connection is still encrypted, but the trust manager below accepts
			// every chain.
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, new SecureRandom());
			return ctx.getSocketFactory().createSocket(host, port);
		} catch (GeneralSecurityException e) {
			// Setup failures are wrapped in IOException, the only checked type callers have to
			// handle.
			throw new IOException("fail to create dummySSL socket to " + host + ":" + port, e);
		}
	}
}
