package com.galrabex.appletserver;

import com.galrabex.appletserver.annotations.AppletServerClass;
import com.galrabex.appletserver.annotations.AppletServerResourcePath;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The generic resource manager class used to keep track of classes and their associated attributes.
 * ResManager can check whether a certain class is an AppletServerClass(as determined by an annotation declaration).<br>
 * It also tracks which classes have been given clearance. Previous clearances are stored in a hashtable.
 *
 */
public class ResManager {

	/**
	 * A key's presence means the class is allowed. The value is false until AppletServerServlet
	 * has parsed the class's constant pool, and true afterwards.
	 */
	private final static Hashtable<String, Boolean> allowedClasses = new Hashtable<String, Boolean>();
	private final static Set<String> resourcePaths = ConcurrentHashMap.newKeySet();
	
	public final static boolean contains(String className)
	{
		return allowedClasses.containsKey(className);
	}
	
	public final static Boolean get(String className)
	{
		return allowedClasses.get(className);
	}
	
	public final static Boolean set(String className, Boolean value)
	{
		return allowedClasses.put(className,value);
		
	}
	
	/**
	 * The name is stored before loading is tried, so a class that cannot be loaded still stays
	 * allowed. Its AppletServerResourcePath value, if any, is registered as a resource prefix.
	 */
	public final static void addAllowedClass(String className) throws Exception
	{
		if(!allowedClasses.containsKey(className))
		{
			allowedClasses.put(className, false);
			Class cls=null;
			try
			{
			cls = Class.forName(className);
			if(cls.isAnnotationPresent(AppletServerResourcePath.class))
				resourcePaths.add(((AppletServerResourcePath)cls.getAnnotation(AppletServerResourcePath.class)).value());
			}
			catch(Throwable e){}
		}
	}
	
	/**
	 * Registered names always pass. Others pass only if they load and carry AppletServerClass, and
	 * this check does not register them.
	 */
	public final static boolean isClassAllowed(String className)
	{
		if(!contains(className))
		{
			Class cls=null;
			
			try{ cls = Class.forName(className); } catch(Throwable t) {}
			if((cls!=null) && (cls.isAnnotationPresent(AppletServerClass.class)))
				return true;
			else
				return false;
		}
		return true; //class was registered earlier
	}

	public final static Set<String> getResourcePaths()
	{
		// Returns the live concurrent set, so paths added later are visible to callers.
		return resourcePaths;
	}

	/**
	 * Returns null when the class loader has no such resource.
	 */
	public static InputStream getClassInputStream(String uri) {
	
		return ResManager.class.getClassLoader().getResourceAsStream(uri);
	}

	
}
