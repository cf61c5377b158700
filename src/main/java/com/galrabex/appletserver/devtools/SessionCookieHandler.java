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
		final Map hm = new HashMap();
		List strings = new ArrayList();
		strings.add(cookie);
		hm.put("Cookie",strings);
		CookieHandler.setDefault(new CookieHandler()
		{
			@Override
			public Map get(URI uri, Map requestHeaders) throws IOException {
				return hm;
			}

			@Override
			public void put(URI uri, Map responseHeaders) throws IOException {
			}


		});
	}
}
