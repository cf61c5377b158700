/*
 * Exposes the HTTP connection behind an applet service client proxy.
 */
package com.galrabex.appletservice;

import java.net.HttpURLConnection;

public interface AppletServiceClientContext {
	public HttpURLConnection getAppletServiceClientConnection();
}
