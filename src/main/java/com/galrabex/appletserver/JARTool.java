package com.galrabex.appletserver;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * 
 * A tool class for building jars at runtime from Java class and resource paths. Entries that name
 * a known class get the class suffix appended automatically.
 * 
 */

public class JARTool {

	/**
	 * Adds one entry named by a dotted path. Known classes become "a/B.class", and anything else
	 * is treated as a resource whose last segment is the file extension. Class.forName also runs
	 * the class's static initializers.
	 */
	public static void jarFile(String refurl, JarOutputStream jos) {

		String refName = refurl;
		refurl = refurl.replace(".", "/");
		boolean isClass = false;

		try {
			Class.forName(refName);
			isClass = true;
		} catch (NoClassDefFoundError e) {
			isClass = true; // the class exists but cannot be linked; it is
			// still packed as a class
		} catch (ClassNotFoundException cfe) {
		}

		if (isClass) {
			refurl = refurl + ".class";
		} else {

			// a resource: restore the dot before its file extension
			int pos = refurl.lastIndexOf("/");
			String ending = refurl.substring(pos + 1, refurl.length());

			// For example, "img.logo.png" becomes "img/logo/png" and then "img/logo.png".
			refurl = refurl.replace(("/" + ending), "." + ending);
		}
		System.out.println("JarTool: " + refurl);

		try {
			InputStream is = JARTool.class.getClassLoader().getResourceAsStream(
					refurl);

			BufferedInputStream bis = new BufferedInputStream(is);
			JarEntry fileEntry = new JarEntry(refurl);
			// The entry is opened before any bytes are read, so a missing resource fails after the
			// entry is started.
			jos.putNextEntry(fileEntry);
			byte[] data = new byte[1024];
			int byteCount;
			while ((byteCount = bis.read(data, 0, data.length)) > -1) {
				jos.write(data, 0, byteCount);
			}
			bis.close();
		} catch (IOException e) {
			// a missing or unreadable entry must not be packed as an empty one
			throw new IllegalStateException("JarTool: cannot read " + refurl, e);
		}

	}

}
