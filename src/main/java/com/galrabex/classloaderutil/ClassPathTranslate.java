package com.galrabex.classloaderutil;

/**
 * Translates between the URIs under which classes are requested and Java class names.
 *
 */
public class ClassPathTranslate {

	/**
	 * @param uri a class URI such as com/x/A.class
	 * @return the class name, com.x.A (inner class parts are kept)
	 */
	public static String translateToJavaPath(String uri) {
		// Only a trailing .class is cut, so com/x/A also gives com.x.A.
		if (uri.endsWith(".class"))
			uri = uri.substring(0, uri.length() - ".class".length());
		return uri.replace("/", ".");
	}

	/**
	 * @param name a jar's name, its main class's name plus .jar, such as com.x.A.jar
	 * @return the URI of the main class, com/x/A.class
	 */
	public static String translateToClassURI(String name) {
		if (name.endsWith(".jar"))
			name = name.substring(0, name.length() - ".jar".length());
		// Every dot becomes a slash, so a name without .jar works too: com.x.A gives
		// com/x/A.class.
		return name.replace(".", "/") + ".class";
	}
}
