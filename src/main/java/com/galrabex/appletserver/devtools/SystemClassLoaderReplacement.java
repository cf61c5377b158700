package com.galrabex.appletserver.devtools;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Vector;

/**
 * Installed with -Djava.system.class.loader. The JVM then calls the one-argument constructor with
 * the default system loader as parent.
 */
public class SystemClassLoaderReplacement extends URLClassLoader {
    static URL[] classPath;

    static {
        Vector<URL> urls = new Vector<URL>();

        for (String uri : System.getProperty("java.class.path").split(File.pathSeparator)) {
            try {
                // Entries that start with neither http nor file are taken as local paths, e.g.
                // lib/a.jar becomes file:lib/a.jar.
                if (uri.indexOf("http") != 0 && uri.indexOf("file") != 0) {
                    uri = "file:" + uri;
                }
                urls.add(new URL(uri));
            } catch (MalformedURLException e) {
                // A malformed entry is printed and left out of the class path.
                e.printStackTrace();
            }
        }

        classPath = new URL[urls.size()];
        urls.toArray(classPath);
    }

    public SystemClassLoaderReplacement(ClassLoader parent) {
        super(classPath, parent);
    }

    DependencyRecorderClassLoader dependencyRecorderClassLoader;
    /**
     * Stays false until a DependencyRecorderClassLoader registers itself. While false, this
     * behaves as a plain URLClassLoader.
     */
    boolean dependencyRecorderActive = false;

    public Class<?> loadClass(String name) throws ClassNotFoundException {
        if (dependencyRecorderActive) {
            // While recording, classes the parent cannot find come from the recorder loader, so
            // they are recorded rather than loaded from this class path.
            try
            {
                // First try to load the class through the parent class loader
                return getParent().loadClass(name);
            }
            catch (ClassNotFoundException cnfe)
            {
                // If class is not found try to find it also in the DependencyRecorderClassLoader (which has an empty parent)
                return dependencyRecorderClassLoader.loadClass(name);
            }
        } else {
            return super.loadClass(name);
        }
    }

    public URL getResource(String name) {
        // While recording, resources are looked up through the DependencyRecorderClassLoader
        // so that they get recorded as dependencies
        if (dependencyRecorderActive) {
            return dependencyRecorderClassLoader.getResource(name);
        } else {
            return super.getResource(name);
        }
    }

    public URL findResource(String name) {
        // While recording, resources are looked up through the DependencyRecorderClassLoader
        // so that they get recorded as dependencies
        if (dependencyRecorderActive) {
            return dependencyRecorderClassLoader.findResource(name);
        } else {
            return super.findResource(name);
        }
    }

    public boolean isDependencyRecorderActive() {
        return dependencyRecorderActive;
    }

    public void setDependencyRecorderActive(boolean dependencyRecorderActive) {
        this.dependencyRecorderActive = dependencyRecorderActive;
    }

    public DependencyRecorderClassLoader getDependencyRecorderClassLoader() {
        return dependencyRecorderClassLoader;
    }

    public void setDependencyRecorderClassLoader(DependencyRecorderClassLoader dependencyRecorderClassLoader) {
        this.dependencyRecorderClassLoader = dependencyRecorderClassLoader;
    }
}
