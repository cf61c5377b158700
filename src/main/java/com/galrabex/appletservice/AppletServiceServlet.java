package com.galrabex.appletservice;

import com.galrabex.appletservice.annotations.AppletServiceInterface;
import com.galrabex.ejb3.util.Lookup;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;
import java.util.logging.Logger;

import javax.ejb.Remote;
import javax.ejb.Remove;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet implementation class AppletServiceServlet
 */
public class AppletServiceServlet  extends HttpServlet {
	private static final long serialVersionUID = 1L;
	
	private Hashtable<String,Object> pojoCache = new Hashtable<String,Object>();	
	String applicationName = "";
	Logger logger = Logger.getLogger(getClass().getName());
	boolean supportsEJB = false;

	/**
	 * supportsEJB only records whether javax.ejb.Remote can be loaded; doPost uses it to gate
	 * remote-interface lookup.
	 */
	public AppletServiceServlet() {
		try
		{
			// Check if EJB is on classpath
			getClass().getClassLoader().loadClass("javax.ejb.Remote");
			supportsEJB =true;

		} catch (ClassNotFoundException e) {
			// EJB is not supported
		}
	}

	public void init(ServletConfig conf) throws ServletException {
		super.init(conf);
		// The cache is a servlet context attribute shared across the web application, and it is
		// created only if absent.
		if (getStatefulCache() == null)
			getServletContext().setAttribute("statefulcache",new StatefulCache());

		String applicationName = conf.getInitParameter("application-name");
		if (applicationName != null)
			this.applicationName = applicationName + "/";
	}

	StatefulCache getStatefulCache()
	{
		return (StatefulCache)getServletContext().getAttribute("statefulcache");
	}


    
    /**
     * Deserializes a method invocation and executes it on a session bean or
     * on the target class of an @AppletServiceInterface
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException 
     */
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	// De-serialize method call
    	ObjectInputStream invokeObjStream = new ObjectInputStream(request.getInputStream());
    	// The output stream is opened before reading, so any failure can be written back as the
    	// serialized exception.
    	ObjectOutputStream methodResponse = new ObjectOutputStream(response.getOutputStream());

    	boolean isAppletServiceSession = false;
    	boolean isStatefulInvocation = false;
    	boolean threwException = false;

    	AppletServiceMethodCall invokeObj = null;

    	try
    	{
	   		// A null method name marks a request to create a stateful bean.
	   		invokeObj = (AppletServiceMethodCall)invokeObjStream.readObject();
	   		
	   		//	Is this a request for a stateful bean? Return the mapping object
	   		if (invokeObj.getMethodName() == null)
	   		{
	   			//	Lookup session beans
	   			Class invokeClass = Class.forName(invokeObj.getClassName());
	   			// Only @Remote interfaces may create a stateful bean.
	   			if (invokeClass.getAnnotation(Remote.class) == null)
	   				throw new Exception("Permission denied - you are trying to invoke a non-remote interface.");

	   			Object bean = Lookup.lookupSessionBeanByFQN(invokeClass.getName());
	   			String statefulClassname = getStatefulCache().registerNewStateful(invokeObj.getClassName(), bean);
	   			methodResponse.writeObject(statefulClassname);
	   		}
	   		else
	   		{
	   			Object bean;

	   			//	Is this a method call to a stateful bean?
	   			if (invokeObj.getClassName().indexOf("stateful://") == 0)
	   			{
	   	   			//	Retrieve stateful from cache

	   				bean = getStatefulCache().get(invokeObj.getClassName());

	   				isStatefulInvocation = true;	   			
	   			}
	   			else
	   			{
	   				
		   			//	Lookup session beans
		   			Class invokeClass = Class.forName(invokeObj.getClassName());
		   			//	If an EJB interface is annotated - it has to be remote
		   			if (supportsEJB && invokeClass.getAnnotation(Remote.class) != null)
		   			{
		   				bean = Lookup.lookupSessionBeanByFQN(invokeClass.getName());
		   			}
		   			else
		   			{

		   				//	Lookup local objects
			   			if (invokeClass.getAnnotation(AppletServiceInterface.class) == null)
			   				throw new Exception("Not an EJB remote interface or AppletServiceInterface");

		   				Class targetClass = ((AppletServiceInterface)invokeClass.getAnnotation(AppletServiceInterface.class)).targetClass();

		   				// Check whether the target class implements AppletServiceSession
	   					Class[] interfaces = targetClass.getInterfaces(); 
	   					// Only directly declared interfaces are checked; one inherited through a
	   					// superclass or another interface is not found.
	   					for (int i=0; i<interfaces.length; i++) if  (interfaces[i].getName().equals(AppletServiceSession.class.getName()))
	   					{
	   						isAppletServiceSession = true;
	   						break;
	   					}

	   					// Cache POJO
	   					if (!pojoCache.containsKey(targetClass.getName()))
	   						pojoCache.put(targetClass.getName(), targetClass.newInstance());

		   				// One instance per target class is shared by all requests.
		   				bean = pojoCache.get(targetClass.getName());
		   			}
	    		}

	   			Object result = null;

	   			// Add session to POJOs implementing AppletServiceSession
		   		if (isAppletServiceSession) ((AppletServiceSession)bean).setSession(request);

	   			// Invoke the method and handle errors
	   			//	The result might be null or a value from the session bean
				result = bean.getClass().getMethod(invokeObj.getMethodName(), invokeObj.getParamTypes()).invoke(bean, invokeObj.getParamValues());

				// Return the result of the method invocation
				if (result != null) methodResponse.writeObject(result); 
	   		}
    	}catch (Exception e)
	   		{
	   			// Write exception to response
	   			methodResponse.writeObject(e);
	   			// Read below, so that @Remove(retainIfException=true) keeps the bean after a
	   			// failed call.
	   			threwException = true;
	   		}

   			// Runs after the response has been written, including after an exception.
   			if (isStatefulInvocation)
   			{
   				assert(invokeObj != null);
				String[] ifNameArr = invokeObj.getClassName().split("/");
		   		try {
		   			if (Class.forName(ifNameArr[ifNameArr.length-1]).getMethod(invokeObj.getMethodName(), invokeObj.getParamTypes()).isAnnotationPresent(Remove.class))
		   			{
		   				Remove remove = Class.forName(ifNameArr[ifNameArr.length-1]).getMethod(invokeObj.getMethodName(), invokeObj.getParamTypes()).getAnnotation(Remove.class);
		   				// The bean is dropped unless retainIfException is set and the call failed.
		   				if (!remove.retainIfException() || !threwException)
		   					getStatefulCache().remove(invokeObj.getClassName());
		   			}
				} catch (Exception e) {
					// This should never happen
					logger.severe("This should never happen - but it did - unable to remove from stateful cache");
				}
	   		}    	
    }
}
