package com.galrabex.example;

import com.galrabex.appletserver.annotations.AppletServerClass;
import com.galrabex.appletserver.annotations.AppletServerResourcePath;

import java.io.InputStream;

import javax.swing.JApplet;

/**
 * The caller's applet: a parameter, a class it uses and a resource under its resource path.
 */
@AppletServerClass
@AppletServerResourcePath("com/galrabex/example/resources/")
public class ExampleApplet extends JApplet {
	private static final long serialVersionUID = 1L;

	public void init() {
		// The name is absolute and must lie under the annotated resource path for the server to
		// hand it out.
		try (InputStream is = getClass().getResourceAsStream("/com/galrabex/example/resources/greeting.txt")) {
			add(new ExampleLabel(getParameter("name"), new String(is.readAllBytes(), "UTF-8")));
		} catch (Exception e) {
			// A missing resource gives a null stream, and the resulting NullPointerException ends
			// up wrapped here.
			throw new RuntimeException(e);
		}
	}
}
