/*
 * Supplies a launched applet's environment from its constructor arguments: the code base also
 * serves as the document base, isActive is always true, there is no AppletContext, and resize
 * requests go straight to the applet's setSize.
 */
package com.galrabex.appletserver.devtools;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;

/**
 * The AppletStub of an applet started by AppletLauncher: parameters are given as name=value items.
 *
 */
public class AppletTestStub implements AppletStub {
	String[] parameters;
	Applet applet;
	URL codeBase;

	public AppletTestStub(String[] parameters, Applet applet, URL codeBase) {
		this.parameters = parameters;
		this.applet = applet;
		this.codeBase = codeBase;
	}

	public boolean isActive() {
		return true;
	}

	public URL getDocumentBase() {
		return codeBase;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	/**
	 * The first item starting with the name plus "=" wins, so "size" matches "size=2" but not
	 * "sizes=2"; a null array or no match gives null.
	 */
	public String getParameter(String name) {
		if (parameters != null)
			for (String parameter : parameters)
				if (parameter.startsWith(name + "="))
					return parameter.substring(name.length() + 1);
		return null;
	}

	public AppletContext getAppletContext() {
		return null;
	}

	public void appletResize(int width, int height) {
		applet.setSize(width, height);
	}
}
