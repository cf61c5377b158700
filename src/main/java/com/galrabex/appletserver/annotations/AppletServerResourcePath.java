package com.galrabex.appletserver.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This annotation specify a resource to be included in the jar file
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface AppletServerResourcePath {
	/**
	 * This is required and has no default, so every use must name a path.
	 */
	public String value();
}
