/*
 * Greeting's target object. sessionId reads the request passed in through setSession, so it throws
 * NullPointerException if setSession was never called. calls counts only greetings with a non-null
 * name and lasts as long as the instance does, so callers sharing one instance see increasing
 * numbers.
 */
package com.galrabex.example;

import com.galrabex.appletservice.AppletServiceSession;

import javax.servlet.http.HttpServletRequest;

public class GreetingService implements Greeting, AppletServiceSession {
	HttpServletRequest request;
	int calls;

	public void setSession(HttpServletRequest request) {
		this.request = request;
	}

	public String greet(String name) {
		return name == null ? null : "Hello, " + name + " (call " + (++calls) + ")";
	}

	public String sessionId() {
		return request.getSession().getId();
	}

	public void fail(String message) {
		throw new IllegalStateException(message);
	}
}
