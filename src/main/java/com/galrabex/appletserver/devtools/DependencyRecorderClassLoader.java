/*
 * Loads an applet's classes and resources from its code base and passes the name of each one
 * actually found to DependencyRecorder, filed under the applet's name. The parent is the bootstrap
 * loader, so every class outside the JDK core is found here and goes through findClass. When the
 * JVM runs with SystemClassLoaderReplacement as its system loader, the constructor also routes
 * that loader's lookups to this instance. Classes and resources requested through the system
 * loader are then recorded too.
 */
package com.galrabex.appletserver.devtools;

import com.galrabex.classloaderutil.DependencyRecorder;

import java.net.URL;
import java.net.URLClassLoader;

public class DependencyRecorderClassLoader extends URLClassLoader {

    /**
     * Key under which every dependency is recorded; AppletLauncher passes the applet class name
     * here.
     */
    String appletname;

    public DependencyRecorderClassLoader(URL[] urls, String appletname) {
        super(urls, null); // The URLClassLoader has the bootstrap loader as parent - all other classes are loaded here

        this.appletname = appletname;

        // Class loads through the system class loader can only be traced when the JVM was started
        // with java.system.class.loader set to SystemClassLoaderReplacement

        if (!"com.galrabex.appletserver.devtools.SystemClassLoaderReplacement".equals(System.getProperty("java.system.class.loader"))) {
            System.out.println("WARNING: You have not replaced the system class loader (-Djava.system.class.loader=com.galrabex.appletserver.devtools.SystemClassLoaderReplacement), be aware that some dependencies might not be recorded.");
        } else {
            // The system class loader is a SystemClassLoaderReplacement here - let it delegate to this loader
            SystemClassLoaderReplacement systemClassLoader = (SystemClassLoaderReplacement) ClassLoader.getSystemClassLoader();
            // The loader is set before recording is switched on, because the active replacement
            // delegates straight to it.
            systemClassLoader.setDependencyRecorderClassLoader(this);
            systemClassLoader.setDependencyRecorderActive(true);
        }
    }

    public void recordClassDependency(String name) {
        try {
            DependencyRecorder.addClassDep(appletname, name);
            System.out.println("Recorded class dependency: " + name);
        } catch (Exception e) {
            System.err.println("Unable to add class " + name + " to jarcontents.xml as dependency: " + e.getMessage() + " " + e.getStackTrace()[0].toString());
        }
    }

    protected Class<?> findClass(String name) throws ClassNotFoundException {
        System.out.println("Find class: " + name);
        // super.findClass throws when the class is missing, so only classes that were found get
        // recorded.
        Class classFound = super.findClass(name);
        recordClassDependency(name);
        return classFound;

    }

    public void recordResourceDependency(String name) {
        try {
            DependencyRecorder.addResourceDep(appletname, name);
            System.out.println("Recorded resource dependency: " + name);

        } catch (Exception e) {
            System.err.println("Unable to add resource " + name + " to jarcontents.xml as dependency.");
        }
    }

    public URL findResource(String name) {
        URL foundResource = super.findResource(name);
        System.out.println("Find resource: " + name);
        if (foundResource != null) {
            recordResourceDependency(name);
        } else {
            System.out.println("Warning: couldn't find resource: " + name);
        }
        return foundResource;
    }
}
