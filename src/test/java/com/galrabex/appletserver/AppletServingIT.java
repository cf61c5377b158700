/*
 * Integration tests against the web app that ServerSupport starts once per JVM. They fetch applet
 * classes, resources and jars over HTTP from CODEBASE and compare the bytes with the test class
 * path. Jar tests download the jar to a temporary file, open it with verification, and compare its
 * entry names, signature files left out, with CLIENT_JAR_ENTRIES. The class test depends on its
 * order: a class the served applet names is expected to stay 404 until that applet itself has been
 * fetched.
 */
package com.galrabex.appletserver;

import static com.galrabex.appletserver.ServerSupport.CODEBASE;
import static com.galrabex.appletserver.ServerSupport.classpathBytes;
import static com.galrabex.appletserver.ServerSupport.get;
import static com.galrabex.appletserver.ServerSupport.status;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 1-3: applets served as classes, as jars and as signed jars by the deployed web app.
 */
public class AppletServingIT {
	static final String CLIENT_JAR = "com.galrabex.appletservice.AppletServiceClient.jar";
	/**
	 * The expected entry names of the client jar, manifest included; because names() drops the .SF
	 * and .RSA files, the same set fits both the unsigned and the signed jar.
	 */
	static final Set<String> CLIENT_JAR_ENTRIES = new HashSet<String>(java.util.Arrays.asList("META-INF/MANIFEST.MF",
			"com/galrabex/appletservice/AppletServiceClient.class",
			"com/galrabex/appletservice/AppletServiceClientContext.class",
			"com/galrabex/appletservice/AppletServiceClientProxy.class",
			"com/galrabex/appletservice/AppletServiceMethodCall.class",
			"com/galrabex/appletserver/annotations/AppletServerClass.class"));

	@BeforeClass
	public static void startServer() throws Exception {
		ServerSupport.start();
	}

	@Test
	public void servesAnAppletClassByClassWithAccessControl() throws Exception {
		// These 404s must be checked before ExampleApplet is fetched, because fetching it opens
		// access to ExampleLabel and to its resource path.
		assertEquals("a class nothing allowed yet", 404, status(CODEBASE + "com/galrabex/example/ExampleLabel.class"));
		assertEquals("its resource path is not known yet", 404, status(CODEBASE + "com/galrabex/example/resources/greeting.txt"));

		String applet = "com/galrabex/example/ExampleApplet.class";
		assertArrayEquals(classpathBytes(applet), get(CODEBASE + applet));
		// the applet's constant pool allows the classes it names, and its annotation the resource path
		assertArrayEquals(classpathBytes("com/galrabex/example/ExampleLabel.class"),
				get(CODEBASE + "com/galrabex/example/ExampleLabel.class"));
		assertEquals("Hello", new String(get(CODEBASE + "com/galrabex/example/resources/greeting.txt")).trim());

		// Classes and keys that the applet never names stay unreachable even after the applet has
		// been served.
		assertEquals(404, status(CODEBASE + "com/galrabex/appletserver/ResManager.class"));
		assertEquals(404, status(CODEBASE + "META-INF/keys/lmappletserver_key.pem"));
	}

	@Test
	public void servesAnUnsignedJarBuiltFromJarcontents() throws Exception {
		try (JarFile jar = download(CODEBASE + CLIENT_JAR)) {
			assertEquals(CLIENT_JAR_ENTRIES, names(jar));
			assertEquals("com.galrabex.appletservice.AppletServiceClient",
					jar.getManifest().getMainAttributes().getValue("Main-Class"));
		}
		assertEquals(404, status(CODEBASE + "com.galrabex.example.ExampleApplet.jar"));
	}

	@Test
	public void servesASignedJarAndItsClasses() throws Exception {
		Certificate configured = CertificateFactory.getInstance("X.509").generateCertificate(
				getClass().getResourceAsStream("/META-INF/keys/lmappletserver_cert.pem"));
		try (JarFile jar = download(CODEBASE + "signed/" + CLIENT_JAR)) {
			for (JarEntry entry : Collections.list(jar.entries())) {
				// The manifest and signature files under META-INF carry no signers of their own.
				if (entry.getName().startsWith("META-INF/"))
					continue;
				jar.getInputStream(entry).readAllBytes(); // verifies the entry's digest and signature
				// getCodeSigners is only filled in once the entry has been read to its end, hence
				// the read above; certificate 0 of the signer's path is its end certificate, which
				// is compared with the configured PEM.
				assertNotNull(entry.getName() + " is unsigned", entry.getCodeSigners());
				assertEquals(configured, entry.getCodeSigners()[0].getSignerCertPath().getCertificates().get(0));
			}
			assertEquals(CLIENT_JAR_ENTRIES, names(jar));
		}
		String listed = "com/galrabex/appletservice/AppletServiceClientProxy.class";
		assertArrayEquals(classpathBytes(listed), get(CODEBASE + "signed/" + listed));

		// Under signed/, only names listed for a signed jar are served, so Greeting,
		// ExampleApplet's jar and the jarcontents file itself all answer 404.
		assertEquals(404, status(CODEBASE + "signed/com/galrabex/example/Greeting.class"));
		assertEquals(404, status(CODEBASE + "signed/com.galrabex.example.ExampleApplet.jar"));
		assertEquals(404, status(CODEBASE + "signed/META-INF/jarcontents.xml"));
	}

	@Test
	public void refusesToPackAListedEntryThatIsMissing() throws Exception {
		// jarFile must throw IllegalStateException for a name with no class behind it rather than
		// write an empty entry; any other exception fails the test.
		try (JarOutputStream jos = new JarOutputStream(new ByteArrayOutputStream())) {
			JARTool.jarFile("com.galrabex.example.Missing", jos);
			fail("packed as an empty entry");
		} catch (IllegalStateException e) {
		}
	}

	@Test
	public void closesTheFilesItServes() throws Exception {
		String[] served = { CLIENT_JAR, "signed/" + CLIENT_JAR, "com/galrabex/appletservice/AppletServiceClient.class",
				"signed/com/galrabex/appletservice/AppletServiceClient.class" };
		for (String path : served)
			get(CODEBASE + path);
		// Counts this JVM's open descriptors through /proc, so the test needs Linux; the embedded
		// server runs in the same JVM, so its files are counted too. The warm-up requests above
		// keep lazily opened files out of the difference, and 80 more requests leaving fewer than
		// 20 new descriptors show that served files are closed.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++)
			for (String path : served)
				get(CODEBASE + path);
		assertTrue(new File("/proc/self/fd").list().length - open < 20);
	}

	/**
	 * JarFile needs a file, so the response is written to a temporary file that is deleted on
	 * exit; true makes JarFile verify signatures as entries are read.
	 */
	static JarFile download(String url) throws Exception {
		File file = File.createTempFile("applet", ".jar");
		file.deleteOnExit();
		Files.write(file.toPath(), get(url));
		return new JarFile(file, true);
	}

	static Set<String> names(JarFile jar) {
		Set<String> names = new HashSet<String>();
		for (JarEntry entry : Collections.list(jar.entries()))
			if (!entry.getName().matches("META-INF/.*\\.(SF|RSA)"))
				names.add(entry.getName());
		return names;
	}
}
