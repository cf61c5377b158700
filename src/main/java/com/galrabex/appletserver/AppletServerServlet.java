/*
 * Serves applet classes and resources straight from the class path over HTTP GET, and gates them
 * through the shared allow list in ResManager. init reads the codebase prefix, the access-control
 * switch and an initial comma-separated allow list. A class file is parsed once, on its first
 * request. Every class entry and object-typed descriptor in its constant pool is added to the
 * allow list, so the classes the applet loads next pass the check. The class bytes are then
 * streamed back unchanged. A request without ".class" in its path must start with a resource path
 * that ResManager learned from annotations.
 */
package com.galrabex.appletserver;

import com.galrabex.classloaderutil.ClassPathTranslate;

import gnu.bytecode.ClassFileInput;
import gnu.bytecode.ClassType;
import gnu.bytecode.ConstantPool;
import gnu.bytecode.CpoolClass;
import gnu.bytecode.CpoolEntry;
import gnu.bytecode.CpoolNameAndType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A servlet for serving applet classes and resources directly, without packing them into jars.<br>
 * For a class request it parses the class's constant pool, registers the referenced classes as allowed
 * and then sends the class bytes back to the client.
 *
 */

public class AppletServerServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	/**
	 * Prefix removed from each request URI by length only. It defaults to "/" when the codebase
	 * parameter is absent.
	 */
	String codebase = "/";

	/**
	 * When false, class requests skip the allow-list check entirely. Boolean.parseBoolean makes a
	 * missing or unrecognised parameter false.
	 */
	boolean accessControl;

	@Override
	public void init(ServletConfig config) throws ServletException {

		super.init(config);

		// The local shadows the field, so the default "/" stays when the parameter is absent. The
		// value is copied over at the end of init.
		String codebase = config.getInitParameter("codebase");

		accessControl = Boolean.parseBoolean(config
				.getInitParameter("accesscontrol"));

		String allowedClassesParam = config.getInitParameter("allowedclasses");

		if (allowedClassesParam != null) {
			String[] allowedClassesArr = allowedClassesParam.split(",");

			for (String allowedClass : allowedClassesArr)
				try {
					// Newlines, tabs and spaces are removed from each entry, so " a.B,\n\ta.C"
					// registers "a.B" and "a.C". A failure for one entry is printed, and the
					// remaining entries are still registered.
					ResManager.addAllowedClass(allowedClass.replaceAll("\n",
							"").replaceAll("\t", "").replaceAll(" ", ""));
				} catch (Exception e) {
					e.printStackTrace();
				}

		}
		if (codebase != null)
			this.codebase = codebase;
	}

	protected void doGet(HttpServletRequest request,
			HttpServletResponse response) throws ServletException, IOException {

		try {
			System.out.println(request.getRequestURI());
			// Drops as many leading characters as codebase has. With codebase "/applets/", the URI
			// "/applets/com/x/A.class" becomes "com/x/A.class", which is also its class-path
			// resource name.
			String uri = request.getRequestURI().substring(codebase.length());

			InputStream is;
			if (!uri.contains(".class")) {
				boolean resourceAllowed = false;
				for (String resourcePath : ResManager.getResourcePaths()) {
					// indexOf == 0 is a prefix test: a registered path "img/" admits
					// "img/logo.png" but not "x/img/logo.png".
					if (uri.indexOf(resourcePath) == 0) {
						resourceAllowed = true;
						break;
					}
				}

				if (!resourceAllowed) {
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				URL resource = getClass().getClassLoader().getResource(uri);
				if (resource == null) {
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				System.out.println(resource.toExternalForm());
				is = getClass().getClassLoader().getResourceAsStream(uri);
			} else {
				String className = ClassPathTranslate
						.translateToJavaPath(uri);
				// serve only the class file the name stands for
				if (!uri.equals(className.replace(".", "/") + ".class")) {
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				// an inner class is parsed on its own, its outer class when that is requested
				String parsedName = className;
				// For "com.x.A$B" the access check uses "com.x.A", so an inner class shares its
				// outer class's clearance.
				if (className.indexOf("$") > -1)
					className = className.substring(0, className.indexOf("$"));
				System.out.println(uri + " " + className);

				if (accessControl) {
					// A class counts as allowed if it was registered earlier or carries the
					// AppletServerClass annotation.
					if (!ResManager.isClassAllowed(className)) {
						System.out.println("Illegal attempt to access class: "
								+ className);
						response.sendError(HttpServletResponse.SC_NOT_FOUND);
						return;
					}
				}
				is = ResManager.getClassInputStream(uri);
				if (is == null) {
					response.sendError(HttpServletResponse.SC_NOT_FOUND);
					return;
				}
				// Both names get flag false if they are new. An existing entry keeps its flag, so
				// the parsed marker set below is not reset.
				ResManager.addAllowedClass(className);
				ResManager.addAllowedClass(parsedName);
				// A false flag means this exact class file's constant pool has not been scanned
				// yet.
				if (!ResManager.get(parsedName)) {

					ClassType ct = ClassFileInput.readClassType(is);
					ConstantPool pool = ct.getConstants();

					for (int n = 0; n < pool.getCount(); n++) {

						// The null check skips pool slots that hold no entry, such as index 0.
						CpoolEntry poolEntry = pool.getPoolEntry(n);
						if (poolEntry != null) {
							if (poolEntry.getClass().equals(CpoolClass.class)) {
								// Class entries hold internal names, so "com/x/B" is registered as
								// "com.x.B".
								String refName = ((CpoolClass) poolEntry).getStringName();
								refName = refName.replace("/", ".");
								System.out.println("Ref: " + refName);
								ResManager.addAllowedClass(refName);
							}

							if (poolEntry.getClass().equals(
									CpoolNameAndType.class)) {
								String refName = ((CpoolNameAndType) poolEntry)
										.getType().getString();
								// Only object descriptors are used. "Lcom/x/C;" loses its first
								// and last character to give "com/x/C", then "com.x.C". Method
								// descriptors, which start with "(", and primitive descriptors are
								// skipped.
								if (refName.charAt(0) == 'L') {
									refName = refName.substring(1, refName
											.length() - 1);

									refName = refName.replace("/", ".");
									System.out.println("TypeRef: " + refName);
									ResManager.addAllowedClass(refName);
								}
							}

						}
					}

					// the stream was consumed by the parser, so open it again
					is.close();
					is = ResManager.getClassInputStream(uri);

					// Later requests for this class stream it without parsing.
					ResManager.set(parsedName, true);
				}
			}
			OutputStream os = response.getOutputStream();
			for (int b = is.read(); b != -1; b = is.read())
				os.write(b);
			is.close();

		} catch (Exception e) {
			// Any failure, including a parse error, reaches the container as a ServletException
			// rather than an HTTP error code.
			throw new ServletException(e);
		}

	}

}
