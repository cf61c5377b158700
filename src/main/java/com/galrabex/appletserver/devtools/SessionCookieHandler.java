/*
 * Installs a JVM-wide default CookieHandler that sends one fixed Cookie header, built once from
 * the given string, with every request to any URI, and ignores cookies set by responses.
 */
package com.galrabex.appletserver.devtools;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SessionCookieHandler {
	public static void setSessionCookie(String cookie)
	{
		final Map headers = new HashMap();
		List cookies = new ArrayList();
		cookies.add(cookie);
		headers.put("Cookie",cookies);
		CookieHandler.setDefault(new CookieHandler()
		{
			@Override
			public Map get(URI uri, Map requestHeaders) throws IOException {
				return headers;
			}

			@Override
			public void put(URI uri, Map responseHeaders) throws IOException {
			}


		});
	}
}
