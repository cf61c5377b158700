package com.galrabex.appletservice;

import javax.servlet.http.HttpServletRequest;

/**
 * 
 * Objects with this interface can be invoked by AppletServiceServlet in stead of session beans
 * 
 */
public interface AppletServiceSession {

	/**
	 * Called with the current request before each method call on the shared instance.
	 */
	public void setSession(HttpServletRequest request);
}
