/*
 * Stand-in for Cougaar's org.cougaar.core.security.util.JARSigner, which no package registry serves.
 * Only the members SignedJARServlet calls; the signing is handed on to the JDK's jdk.security.jarsigner.JarSigner.
 */
package org.cougaar.core.security.util;

import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.jar.JarFile;

import jdk.security.jarsigner.JarSigner;

public class JARSigner {
	String alias;
	PrivateKey key;
	X509Certificate[] chain;

	public JARSigner(String alias, PrivateKey key, X509Certificate[] chain) {
		this.alias = alias;
		this.key = key;
		this.chain = chain;
	}

	public void signJarFile(JarFile jarFile, OutputStream out) throws Exception {
		JarSigner signer = new JarSigner.Builder(key,
				CertificateFactory.getInstance("X.509").generateCertPath(Arrays.asList(chain)))
				.signerName(alias).build();
		try {
			signer.sign(jarFile, out);
		} finally {
			jarFile.close();
			out.close();
		}
	}
}
