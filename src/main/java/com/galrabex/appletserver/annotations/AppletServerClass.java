package com.galrabex.appletserver.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * LMAppletServer processes classes that are annotated with the AppletServerClass annotation.
 * The requiredRole property defaults to *.
 *
 */

@Retention(RetentionPolicy.RUNTIME)
public @interface AppletServerClass {
	/**
	 * When the annotation gives no requiredRole, the role defaults to "*".
	 */
	public String requiredRole() default "*";
}
