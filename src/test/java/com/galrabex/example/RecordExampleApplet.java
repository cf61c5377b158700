package com.galrabex.example;

import com.galrabex.appletserver.devtools.AppletLauncher;

import java.net.URL;

/**
 * The caller's main that records what ExampleApplet loads from the server at args[0] into jarcontents.xml.
 * Start it with -Djava.system.class.loader=com.galrabex.appletserver.devtools.SystemClassLoaderReplacement
 */
public class RecordExampleApplet {
	public static void main(String[] args) throws Exception {
		AppletLauncher.launchAppletUsingURLClassLoader("com.galrabex.example.ExampleApplet", 320, 200, new URL(args[0]),
				new String[] { "name=World" });
		// Exiting ends the run although the applet's window and AWT threads are still alive.
		System.exit(0);
	}
}
