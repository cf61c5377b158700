/*
 * Runs an applet in a plain AWT window for local testing. launchAppletUsingURLClassLoader loads
 * the applet class through a DependencyRecorderClassLoader and hands the instance to launchApplet,
 * which frames it, attaches a stub and calls init and then start.
 */
package com.galrabex.appletserver.devtools;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

public class AppletLauncher {
	public static void launchApplet(final Applet anApplet,int width, int height,URL codeBase,String[] parameters)
	{
		Frame appletframe = new Frame("LMAppletServer applet launcher - written by Jane Doe");
		appletframe.setSize(width,height);
		// Closing the window stops and destroys the applet, then ends the whole JVM.
		appletframe.addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent evt)
			{
				anApplet.stop();
				anApplet.destroy();
				System.exit(0);
			}
		});

		appletframe.add(BorderLayout.CENTER,anApplet);
		// The stub is attached before init so the applet can read its parameters and code base
		// during init.
		anApplet.setStub(new AppletTestStub(parameters,anApplet,codeBase));
		anApplet.init();
		anApplet.start();
		appletframe.setVisible(true);
	}

	public static void launchAppletUsingURLClassLoader(String appletClassName,int width, int height,URL codeBase,String[] parameters) throws InstantiationException, IllegalAccessException, ClassNotFoundException
	{
		DependencyRecorderClassLoader classLoader = new DependencyRecorderClassLoader(new URL[]{codeBase},appletClassName);
		launchApplet((Applet)classLoader.loadClass(appletClassName).newInstance(),width,height,codeBase,parameters);
	}
}
