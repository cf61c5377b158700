package com.galrabex.appletservice;

import com.galrabex.appletserver.annotations.AppletServerClass;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

@AppletServerClass
public class AppletServiceClientProxy implements InvocationHandler {
	AppletServiceClient client;
	String className;
	
	/**
	 * @param client The Appletservice client
	 * @param className Name of the invoked interface, or the stateful name of a stateful session bean
	 */
	AppletServiceClientProxy(AppletServiceClient client,String className)
	{
		this.className = className;
		this.client = client;		
	}
	
	/**
	 * 
	 * @param iFace The remote interface of a stateful session bean
	 * @return An object whose invocations are executed through AppletServiceServlet
	 */
	public static Object newStatefulInstance(Class iFace) throws Throwable
	{
		AppletServiceClient client = AppletServiceClient.getInstance();
		String statefulClassName = (String)client.invokeMethod(new AppletServiceMethodCall(iFace.getName(),null,null,null));
		AppletServiceClientProxy proxy = new AppletServiceClientProxy(client,statefulClassName);
		// Unlike newInstance, this proxy does not implement AppletServiceClientContext.
		return Proxy.newProxyInstance(iFace.getClassLoader(),new Class[]{iFace}, proxy);
	}

	/**
	 *
	 * @param iFace The interface to a session bean or an @AppletServiceInterface
	 * @return An object whose invocations are executed through AppletServiceServlet
	 */
	public static Object newInstance(Class iFace)
	{
		return Proxy.newProxyInstance(iFace.getClassLoader(),new Class[]{iFace,AppletServiceClientContext.class},new AppletServiceClientProxy(AppletServiceClient.getInstance(),iFace.getName()));
	}

	public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
		// If method is defined in AppletServiceClientContext invoke it locally
		// otherwise execute it on the server
		try {
			// Check if the method is implemented by AppletServiceClientContext
			// and invoke locally
			AppletServiceClientContext.class.getMethod(m.getName(), m.getParameterTypes());
			// Only a method whose name and parameter types match AppletServiceClientContext runs
			// on the client.
			return m.invoke(client, args);
		}
		catch (NoSuchMethodException nsme)
		{
			return client.invokeMethod(new AppletServiceMethodCall(className,m.getName(),m.getParameterTypes(),args));
		}
	}
	
}
