/*
 * Holds server-side stateful objects under generated names and drops those not accessed within
 * SESSION_TIMEOUT. Each registration or get stamps the name's time in accessTime and logs the name
 * in accessLog under that millisecond. Cleanup runs only on registration.
 */
package com.galrabex.appletservice;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.UUID;
import java.util.Vector;

public class StatefulCache implements Serializable {
	

	private static final long serialVersionUID = 1L;

	private static final long SESSION_TIMEOUT = 30*1000; // 30 SECONDS

	long statefulCounter = 0;

	Hashtable<String,Object> statefulCache = new Hashtable<String,Object>();
	Hashtable<String,Long> accessTime = new Hashtable<String, Long>();
	TreeMap<Long,Vector<String>> accessLog = new TreeMap<Long,Vector<String>>();
	
	/**
	 * 
	 * @param className
	 * @return statefulClassname, unguessable so that no other client can reach the stateful
	 */
	public synchronized String registerNewStateful(String className,Object statefulObj)
	{
		String statefulClassname = "stateful://" + (statefulCounter++) + "-" + UUID.randomUUID() + "/" + className;
		statefulCache.put(statefulClassname, statefulObj);
		updateAccessTime(statefulClassname);
		cleanupTimeouts();
		return statefulClassname;
	}

	void updateAccessTime(String statefulClassname)
	{
		accessTime.remove(statefulClassname);
		long time = System.currentTimeMillis();
		accessTime.put(statefulClassname, time);
		if (accessLog.get(time) == null)
			accessLog.put(time, new Vector<String>());
		accessLog.get(time).add(statefulClassname);

	}

	void cleanupTimeouts() {

		long timeoutTime = System.currentTimeMillis() - SESSION_TIMEOUT;
		// headMap is a live view of stamps strictly older than the cutoff, so removing its first
		// key also removes it from accessLog.
		SortedMap<Long,Vector<String>> timeouts = accessLog.headMap(timeoutTime);
		while (timeouts.size() > 0)
		{
			// A name that is accessed again keeps its older log entries, and the check against its
			// latest accessTime stops it from being evicted. For example, with registration at
			// 1000 ms, a read at 20000 ms and cleanup at 40000 ms, the cutoff is 10000: the 1000
			// entry is dropped but the object stays.
			for (String stateful : timeouts.get(timeouts.firstKey()))
				if (accessTime.containsKey(stateful) && accessTime.get(stateful) < timeoutTime)
				{
					accessTime.remove(stateful);
					statefulCache.remove(stateful);
				}
			timeouts.remove(timeouts.firstKey());
		}
	}

	public synchronized Object get(String statefulClassname) {
		updateAccessTime(statefulClassname);
		return statefulCache.get(statefulClassname);
	}

	public void remove(String statefulClassname) {
		statefulCache.remove(statefulClassname);
	}
}
