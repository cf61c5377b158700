package com.galrabex.classloaderutil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;

/**
 * Records the classes and resources an applet loads into the jarcontents.xml the jar servlets read.
 * The file is read and written as a file, not through a class loader, so that its own look-up is not recorded.
 *
 */
public class DependencyRecorder {

	/**
	 * This is a relative path, so it resolves against the working directory, which must hold
	 * src/main/resources.
	 */
	static final String JARCONTENTS = "src/main/resources/META-INF/jarcontents.xml";

	/**
	 * Both adders lock the class, because each add reads, changes and rewrites the whole file.
	 */
	public static synchronized void addClassDep(String appletName, String className) throws IOException {
		addDep(appletName, className);
	}

	public static synchronized void addResourceDep(String appletName, String resourcePath) throws IOException {
		addDep(appletName, resourcePath);
	}

	static void addDep(String appletName, String name) throws IOException {
		File file = new File(JARCONTENTS);
		Properties jarcontents = new Properties();
		if (file.exists()) {
			InputStream is = new FileInputStream(file);
			jarcontents.loadFromXML(is);
			is.close();
		}

		String jarName = appletName + ".jar";
		// a new entry starts with the applet class
		String contents = jarcontents.getProperty(jarName, appletName).trim();
		// Items are compared after splitting on commas and the spaces around them, so a listed
		// name is never added twice.
		if (!Arrays.asList(contents.split("\\s*,\\s*")).contains(name))
			contents = contents + "," + name;
		// Unchanged contents skip the write. A jar with no entry never matches here, so a new
		// entry is always written.
		if (contents.equals(jarcontents.getProperty(jarName)))
			return;
		jarcontents.setProperty(jarName, contents);

		// Creates META-INF and its parents so that the first run can write the file.
		file.getParentFile().mkdirs();
		OutputStream os = new FileOutputStream(file);
		jarcontents.storeToXML(os, "Contents of the jars served by JARServlet and SignedJARServlet");
		os.close();
	}
}
