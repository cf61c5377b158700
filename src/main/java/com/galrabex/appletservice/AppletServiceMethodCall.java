package com.galrabex.appletservice;

import java.io.Serializable;

/**
 * A method invocation sent by AppletServiceClient to AppletServiceServlet.
 * A call without a method name asks for a new stateful session bean of the named interface.
 *
 */
public class AppletServiceMethodCall implements Serializable {

	private static final long serialVersionUID = 1L;

	String className;
	String methodName;
	/**
	 * Types and values are stored as given and in the same order. Every value must itself be
	 * serializable for the call to be sent.
	 */
	Class[] paramTypes;
	Object[] paramValues;

	public AppletServiceMethodCall(String className, String methodName, Class[] paramTypes, Object[] paramValues) {
		this.className = className;
		this.methodName = methodName;
		this.paramTypes = paramTypes;
		this.paramValues = paramValues;
	}

	public String getClassName() {
		return className;
	}

	public String getMethodName() {
		return methodName;
	}

	public Class[] getParamTypes() {
		return paramTypes;
	}

	public Object[] getParamValues() {
		return paramValues;
	}
}
