/*
 * Service interface whose calls the servlet runs on a GreetingService instance, as its annotation
 * names.
 */
package com.galrabex.example;

import com.galrabex.appletservice.annotations.AppletServiceInterface;

@AppletServiceInterface(targetClass = GreetingService.class)
public interface Greeting {
	String greet(String name);

	String sessionId();

	void fail(String message);
}
