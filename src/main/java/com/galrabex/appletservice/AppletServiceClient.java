/*
 * Client side of a Java-serialization call over HTTP. invokeMethod POSTs a serialized
 * AppletServiceMethodCall to the AppletServiceServlet URL derived from a code base. It turns the
 * serialized reply back into a return value or a thrown exception. Call init before the
 * no-argument getInstance, or use getInstance(codeBase) instead.
 */
package com.galrabex.appletservice;

import com.galrabex.appletserver.annotations.AppletServerClass;

import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

@AppletServerClass
public class AppletServiceClient implements AppletServiceClientContext {
	static  URL defaultTargetURL;
	URL targetURL;
	/**
	 * Replaced on every invokeMethod call, so it holds the connection of the most recent call.
	 */
	HttpURLConnection connection;
	static AppletServiceClient client;

	private AppletServiceClient(URL targetURL)
	{
		this.targetURL = targetURL;
	}

	public Object invokeMethod(AppletServiceMethodCall invokeObj) throws Throwable
	{
		connection = (HttpURLConnection)targetURL.openConnection();
		connection.setUseCaches(false);
		connection.setDoOutput(true);
		connection.setRequestMethod("POST");

		//	Serialize method invocation
		ObjectOutputStream out = new ObjectOutputStream(connection.getOutputStream());
		out.writeObject(invokeObj);
		out.close();

		//  Deserialize method response
		ObjectInputStream result = new ObjectInputStream(connection.getInputStream());

		//  Read the response - handle invocationtargetexceptions created by reflection
		//  and exceptions thrown by servlet
		Object resultObject = null;
		try {
			resultObject = result.readObject();
		}catch (EOFException eof)
		{
			// The servlet writes nothing when the invoked method returns null, so an empty reply
			// reads as a null result.
			return null;
		}
		finally
		{
			result.close();
		}

		// An InvocationTargetException from the reflective call on the server is unwrapped, so the
		// caller sees the server method's own exception.
		if (InvocationTargetException.class.isAssignableFrom(resultObject.getClass()))
			throw ((InvocationTargetException)resultObject).getTargetException();
		else if (Exception.class.isAssignableFrom(resultObject.getClass()))
			throw (Exception)resultObject;
		else
			return resultObject;
	}


	public static void init(String codeBase) throws Exception
	{
		defaultTargetURL = new URL(codeBase + "AppletServiceServlet");
	}
	
	public static AppletServiceClient getInstance()
	{
		return new AppletServiceClient(defaultTargetURL);
	}

	public static AppletServiceClient getInstance(String codeBase) throws MalformedURLException {
		return new AppletServiceClient(new URL(codeBase + "AppletServiceServlet"));
	}
	
	/**
	 * 
	 * @return HttpURLConnection of the applet service connection
	 */
	public HttpURLConnection getAppletServiceClientConnection()
	{
		return connection;
	}


}
