/*
 * Serves applets as signed jars built on demand from /META-INF/jarcontents.xml, and also serves
 * single classes from those jars. init works like the unsigned servlet's setup, except that the
 * signed_appletsfolder setting is used as the folder path directly. doGet resolves a jar name and
 * a class name, loads the class, and checks it against ResManager. Under a lock it then builds an
 * unsigned jar in the temp folder and signs it into the final folder, using the key and
 * certificate named by keyfile and certfile. The temp copy is deleted afterwards. The response is
 * then either the signed jar or the class bytes.
 */
package com.galrabex.appletserver;

import com.galrabex.classloaderutil.ClassPathTranslate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.cougaar.core.security.util.JARSigner;

import pk.edu.niit.clarens.util.CertUtil;

/**
 * 
 * A servlet for serving applets as signed jars.<br>
 * The Jars are signed using the {@link org.cougaar.core.security.util.JARSigner} class.<br>
 * Its settings are read from <em>/META-INF/autojarsignerconf.xml</em> on the class path.<br>
 * See {@link JARTool} for more details on how jars are generated for a certain request.
 */

public class SignedJARServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Prefix removed from request URIs by length; the default is "/".
	 */
	String codebase = "/";
	/**
	 * Maps each jar name to its comma-separated entry list, filled in init from keys containing
	 * ".jar". It is separate from the unsigned servlet's table.
	 */
	private final static Hashtable<String, String> allowedJars = new Hashtable<String, String>();
	/**
	 * Settings from autojarsignerconf.xml: signed_appletsfolder, keyfile and certfile.
	 */
	private final static java.util.Properties prop = new java.util.Properties();
	/**
	 * The full jarcontents.xml table. It is also the lock that serialises jar builds across all
	 * instances of this servlet.
	 */
	private final static java.util.Properties jarcontents = new java.util.Properties();

	ResourceBundle confBundle = ResourceBundle.getBundle("lmappletserver_conf");

	private String getJARForClass(String className) {
		String ret = null;
		for (String jar : allowedJars.keySet()) {

			// Commas around the whitespace-free list make only whole entries match: ",p.A,p.B,"
			// contains ",p.B," but not ",p,". The first hit in Hashtable key order wins, and null
			// means no jar lists the class.
			if (("," + allowedJars.get(jar).replaceAll("\\s", "") + ",").contains("," + className + ",")) {
				ret = jar;
				break;
			}
		}

		return ret;
	}

	/**
	 * Removes the folder's contents recursively, then the folder itself. Returns false if it did
	 * not exist.
	 */
	private boolean deleteDirectory(File path) {

		if (path.exists()) {

			File[] files = path.listFiles();
			for (int i = 0; i < files.length; i++) {

				if (files[i].isDirectory())
					deleteDirectory(files[i]);
				else
					files[i].delete();

			}
		}

		return (path.delete());
	}

	@Override
	public void init(ServletConfig config) throws ServletException {

		super.init(config);

		String codebase = config.getInitParameter("codebase");

		if (codebase != null)
			this.codebase = codebase;

		try {

			prop.loadFromXML(this.getClass().getResourceAsStream(
					"/META-INF/autojarsignerconf.xml"));
			prop.list(System.out);

			// Used as given, not joined to the application path, so a relative value resolves
			// against the process working directory.
			String signedappletsfolder = (String) prop
					.get("signed_appletsfolder");

			// Signed jars from an earlier run are discarded and rebuilt on first request.
			deleteDirectory(new File(signedappletsfolder));

			File newDir = new File(signedappletsfolder);
			newDir.mkdir();

			newDir = new File(signedappletsfolder + "/temp/");
			newDir.mkdir();

			jarcontents.loadFromXML(this.getClass().getResourceAsStream(
					"/META-INF/jarcontents.xml"));

			jarcontents.list(System.out);

			for (Object key : jarcontents.keySet()) {
				if (((String) key).contains(".jar")) {

					allowedJars.put((String) key,
							(String) jarcontents.get(key));
					StringTokenizer st = new StringTokenizer(
							(String) jarcontents.get(key), ",");
					while (st.hasMoreTokens()) {
						try {
							// Each listed entry is cleared in advance for isClassAllowed. Errors
							// are ignored.
							ResManager.addAllowedClass(st.nextToken().trim());
						} catch (Exception e) {
						}
					}

				}

			}

		} catch (Exception e) {
			e.printStackTrace();
			// A missing or malformed configuration file stops the servlet from starting.
			throw new ServletException(e);
		}
	}

	/**
	 * Looks the resource up through the requested class's loader first, then through this
	 * servlet's loader. Returns null when neither finds it.
	 */
	private InputStream getClassInputStream(Class cls, String uri) {

		InputStream is = cls.getClassLoader().getResourceAsStream(uri);
		if (is == null)
			is = this.getClass().getClassLoader().getResourceAsStream(uri);
		return is;
	}

	/**
	 * Reads the key and the certificate as class-path resources, then writes a signed copy of
	 * jarfilepath to outputpath. The input jar is left in place.
	 */
	private void signJar(String keypath, String certpath, String jarfilepath,
			String outputpath) throws Exception {

		String privateKey = "";
		InputStream is = this.getClass().getClassLoader().getResourceAsStream(
				keypath);

		// Each byte read becomes one char, and reading stops when read returns -1.
		for (char c = (char) is.read(); c != (char) -1; c = (char) is.read()) {
			privateKey += c;
		}
		is.close();

		PrivateKey key = CertUtil.PrivateKeyFromString(privateKey);

		String cert = "";
		is = this.getClass().getClassLoader()
				.getResourceAsStream(certpath);
		for (char c = (char) is.read(); c != (char) -1; c = (char) is.read()) {
			cert += c;
		}
		is.close();
		// The chain passed to the signer holds just this one certificate.
		X509Certificate certchain[] = new X509Certificate[1];
		certchain[0] = (X509Certificate) CertUtil.CertificateFromString(cert);
		// The signer is created with alias "ca".
		JARSigner signer = new JARSigner("ca", key, certchain);
		JarFile jarFile = new JarFile(jarfilepath);
		FileOutputStream output = new FileOutputStream(outputpath);
		signer.signJarFile(jarFile, output);
		jarFile.close();
		output.close();

	}

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		boolean returnJar = true;
		// Read on each request from the settings loaded in init.
		String signedappletsfolder = (String) prop
				.get("signed_appletsfolder");

		// Filled only when this request builds the jar.
		Vector<String> jarEntryPaths = new Vector<String>();

		try {
			System.out.println(request.getRequestURI());
			String uri = request.getRequestURI().substring(codebase.length());

			if (!(uri.contains(".jar") || uri.contains(".class"))) {
				System.err
						.println("Permission denied , neither a  jar or a a class requested.");
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			} else {

				String jarName = "";
				String className = "";
				Class cls = null;

				if (uri.contains(".jar")) {

					// The request must equal a configured jar name exactly. Otherwise jarName
					// stays empty and is refused below.
					for (String name : allowedJars.keySet()) {
						if (name.equals(uri)) {

							jarName = uri;
							className = allowedJars.get(name).split(",")[0]
									.trim();
							// uri now names a class for the stream lookup below. On the jar path,
							// a null result is tolerated.
							uri = ClassPathTranslate.translateToClassURI(name);
							break;

						}
					}

				} else {
					returnJar = false;
					className = ClassPathTranslate.translateToJavaPath(uri);
					// serve only the class file the name stands for
					if (!uri.equals(className.replace(".", "/") + ".class")) {
						response.sendError(HttpServletResponse.SC_NOT_FOUND);
						return;
					}
					// Jars are looked up by outer class, so "a.B$1" maps to the jar listing "a.B".
					if (className.indexOf("$") > -1)
						className = className.substring(0, className
								.indexOf("$"));

					jarName = getJARForClass(className);
				}

				if ((jarName == null) || (jarName.equals(""))) {
					System.err
							.println("Permission denied , no valid jarname mapped to the request :"
									+ className);
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}

				System.out.println("Processing jar request : " + jarName);

				// Loading happens before the access check. A class that cannot be loaded ends in
				// the catch below as a ServletException, not a 404. cls also supplies the class
				// loader for the stream lookup.
				cls = Class.forName(className);

				if (!ResManager.isClassAllowed(className)) {
					System.err
							.println("Permission denied , not an appletserverclass : "
									+ className);
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}

				File jf = new File(signedappletsfolder + "/" + jarName);

				InputStream is = getClassInputStream(cls, uri);
				if (is == null && !returnJar) {
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}

				// one thread builds a jar while the others wait for it
				synchronized (jarcontents) {
					// The exists test runs inside the lock, so concurrent first requests build and
					// sign a jar once.
					if (!jf.exists()) {

						StringTokenizer st = new StringTokenizer(
								(String) jarcontents.get(jarName), ",");

						while (st.hasMoreTokens()) {
							String refurl = st.nextToken().trim();
							jarEntryPaths.add(refurl);
						}

						Manifest manifest = new Manifest();
						Attributes attributes = manifest.getMainAttributes();
						attributes.putValue(Attributes.Name.MANIFEST_VERSION
								.toString(), "1.0");
						attributes.putValue("Created-By", System
								.getProperty("java.version")
								+ " ("
								+ System.getProperty("java.vendor") + ")");

						// Main-Class comes from whichever request triggers the build. A jar
						// request gives the first listed entry, and a class request gives the
						// requested outer class.
						attributes.putValue("Main-Class", className);

						FileOutputStream output = new FileOutputStream(
								signedappletsfolder + "/temp/" + jarName);

						JarOutputStream jos = new JarOutputStream(output, manifest);

						try {
							for (String key : jarEntryPaths)
								JARTool.jarFile(key, jos);

							jos.flush();
						} finally {
							jos.close();
							output.close();
						}

						// The final file is created only here. From then on jf.exists() is true,
						// and later requests reuse it without rebuilding.
						signJar(prop.getProperty("keyfile"), prop
								.getProperty("certfile"), signedappletsfolder
								+ "/temp/" + jarName, signedappletsfolder + "/"
								+ jarName);

						File tempJar = new File(signedappletsfolder + "/temp/"
								+ jarName);
						// The unsigned copy is removed once signing has returned.
						if (tempJar.exists())
							tempJar.delete();

					}
				}
				OutputStream os = response.getOutputStream();

				FileInputStream fis = null;

				if (returnJar) {
					fis = new FileInputStream(new File(
							signedappletsfolder + "/" + jarName));

					// The jar is copied from the signed file, not from is.
					for (int b = fis.read(); b != -1; b = fis.read())
						os.write(b);
					fis.close();

				} else {

					// A class request streams the class-path bytes, even when this request also
					// built the jar.
					for (int b = is.read(); b != -1; b = is.read())
						os.write(b);
				}
				// On the jar path, is may have been opened by the lookup above and is closed here
				// too.
				if (is != null)
					is.close();

				os.flush();
				os.close();

			}
		} catch (Exception e) {
			// Any failure, including a signing error, reaches the container as a ServletException.
			throw new ServletException(e);
		}

	}

}
