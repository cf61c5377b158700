/*
 * Stand-in for Clarens' pk.edu.niit.clarens.util.CertUtil, which no package registry serves.
 * Only the members SignedJARServlet calls, read with java.security's KeyFactory and CertificateFactory.
 */
package pk.edu.niit.clarens.util;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

public class CertUtil {

	/** @param pem a PKCS#8 RSA private key in PEM form */
	public static PrivateKey PrivateKeyFromString(String pem) throws Exception {
		String base64 = pem.replaceAll("-----[A-Z ]+-----", "").replaceAll("\\s", "");
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
	}

	/** @param pem an X.509 certificate in PEM form */
	public static Certificate CertificateFromString(String pem) throws Exception {
		return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(pem.getBytes("US-ASCII")));
	}
}
