/*
 * Runs the developer tools for real. The first test opens ExampleApplet in an AWT frame inside
 * this JVM, so it needs a display. The second runs the recorder twice as a separate java process,
 * with a temporary folder as its working directory. That folder holds a copy of jarcontents.xml,
 * so DependencyRecorder's relative path resolves to the copy and the project's own file is never
 * written.
 */
package com.galrabex.appletserver.devtools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galrabex.appletserver.ServerSupport;
import com.galrabex.example.ExampleApplet;
import com.galrabex.example.RecordExampleApplet;

import java.awt.Dimension;
import java.awt.Frame;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import javax.swing.JLabel;

import org.junit.Test;

/**
 * Jobs 8-9: the applet launcher in a window (under Xvfb), and the dependency recorder.
 */
public class DevToolsIT {

	@Test
	public void launchesAnAppletWithParametersAndCodebase() throws Exception {
		ExampleApplet applet = new ExampleApplet();
		URL codeBase = new URL(ServerSupport.CODEBASE);
		AppletLauncher.launchApplet(applet, 320, 200, codeBase, new String[] { "name=World", "size=2" });

		// The test expects the launcher to put the applet straight into a Frame of the requested
		// 320 by 200 size.
		Frame frame = (Frame) applet.getParent();
		assertTrue(frame.isShowing());
		assertEquals(new Dimension(320, 200), frame.getSize());
		// name=World reaches ExampleLabel, which joins the trimmed greeting resource and the name,
		// so "Hello" and "World" give "Hello, World".
		assertEquals("Hello, World", ((JLabel) applet.getContentPane().getComponent(0)).getText());
		assertEquals("2", applet.getParameter("size"));
		assertNull(applet.getParameter("unknown"));
		assertEquals(codeBase, applet.getCodeBase());
		frame.dispose();
	}

	@Test
	public void recordsWhatALaunchedAppletLoadsFromTheServer() throws Exception {
		ServerSupport.start();
		File folder = Files.createTempDirectory("recorder").toFile();
		// This is the same relative path that DependencyRecorder writes to, resolved under the
		// child process's working directory.
		File jarcontents = new File(folder, "src/main/resources/META-INF/jarcontents.xml");
		jarcontents.getParentFile().mkdirs();
		Files.copy(new File("src/main/resources/META-INF/jarcontents.xml").toPath(), jarcontents.toPath());

		String recorded = null;
		for (int run = 0; run < 2; run++) {
			// The child gets SystemClassLoaderReplacement as its system class loader and both
			// build output folders as its class path; its output goes to recorder.log, which
			// becomes the failure message when the exit code is not 0.
			Process recorder = new ProcessBuilder("java",
					"-Djava.system.class.loader=" + SystemClassLoaderReplacement.class.getName(), "-cp",
					new File("target/classes").getAbsolutePath() + File.pathSeparator + new File("target/test-classes").getAbsolutePath(),
					RecordExampleApplet.class.getName(), ServerSupport.CODEBASE).directory(folder).redirectErrorStream(true)
					.redirectOutput(new File(folder, "recorder.log")).start();
			int exitCode = recorder.waitFor();
			assertEquals(new String(Files.readAllBytes(new File(folder, "recorder.log").toPath())), 0, exitCode);

			Properties entries = load(jarcontents);
			assertEquals("other entries stay", load(new File("src/main/resources/META-INF/jarcontents.xml"))
					.getProperty("com.galrabex.appletservice.AppletServiceClient.jar"),
					entries.getProperty("com.galrabex.appletservice.AppletServiceClient.jar"));
			String entry = entries.getProperty("com.galrabex.example.ExampleApplet.jar");
			// A new entry starts with the applet class, so that class must come first in the comma
			// list.
			List<String> names = Arrays.asList(entry.split(","));
			assertEquals("com.galrabex.example.ExampleApplet", names.get(0));
			assertTrue(entry, names.contains("com.galrabex.example.ExampleLabel"));
			assertTrue(entry, names.contains("com/galrabex/example/resources/greeting.txt"));
			// Duplicate names fail here, and the second run must produce exactly the same entry as
			// the first.
			assertEquals("each name once", new HashSet<String>(names).size(), names.size());
			if (recorded != null)
				assertEquals("a second run adds nothing", recorded, entry);
			recorded = entry;
		}
	}

	static Properties load(File file) throws Exception {
		Properties properties = new Properties();
		try (InputStream is = new FileInputStream(file)) {
			properties.loadFromXML(is);
		}
		return properties;
	}
}
