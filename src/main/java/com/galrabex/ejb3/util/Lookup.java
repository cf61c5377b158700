package com.galrabex.ejb3.util;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Looks up EJB3 session beans in JNDI.
 *
 */
public class Lookup {

	/**
	 * @param fqn the fully qualified name of the bean's remote interface
	 * @return the session bean bound under that name
	 */
	public static Object lookupSessionBeanByFQN(String fqn) throws NamingException {
		// Each call makes a new InitialContext from this JVM's environment. An unbound name throws
		// NamingException.
		return new InitialContext().lookup(fqn);
	}
}
