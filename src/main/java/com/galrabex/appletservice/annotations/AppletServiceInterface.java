package com.galrabex.appletservice.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks an interface whose calls AppletServiceServlet executes on an instance of targetClass.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface AppletServiceInterface {
	/**
	 * Runtime retention lets the servlet read targetClass by reflection.
	 */
	public Class targetClass();
}
