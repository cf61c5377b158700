package com.galrabex.appletserver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.tomee.embedded.Main;

/**
 * Starts the web app once in TomEE embedded with the start command's arguments, the test classes on its class path.
 */
public class ServerSupport {
	public static final String CODEBASE = "http://127.0.0.1:8080/";
	/**
	 * Once this is set, every later start() in this JVM returns at once and the server is shared.
	 */
	static boolean started;

	public static synchronized void start() throws Exception {
		if (started)
			return;
		// tomee.args is split on single spaces, so no argument may hold a space. The daemon thread
		// does not keep the JVM alive.
		Thread server = new Thread(() -> Main.main(System.getProperty("tomee.args").split(" ")));
		server.setDaemon(true);
		server.start();
		// AppletServiceServlet answers a GET with 405 once the web app is deployed
		for (int i = 0; i < 240 && status(CODEBASE + "AppletServiceServlet") != 405; i++)
			Thread.sleep(500);
		// This is also reached after 240 tries of 500 ms, about two minutes, with no server. Later
		// requests then fail on their own.
		started = true;
	}

	public static int status(String url) {
		try {
			return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
		} catch (Exception e) {
			// -1 means no answer at all, such as a refused connection while the server starts.
			return -1;
		}
	}

	public static byte[] get(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// Any status but 200 fails the caller with the URL and the status.
		if (connection.getResponseCode() != 200)
			throw new AssertionError(url + " answered " + connection.getResponseCode());
		try (InputStream is = connection.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			is.transferTo(out);
			return out.toByteArray();
		}
	}

	public static byte[] classpathBytes(String path) throws Exception {
		// A path that is not on the class path gives a null stream, and reading it throws
		// NullPointerException.
		try (InputStream is = ServerSupport.class.getClassLoader().getResourceAsStream(path)) {
			return is.readAllBytes();
		}
	}
}
