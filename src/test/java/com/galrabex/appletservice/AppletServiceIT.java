/*
 * Calls services through AppletServiceClientProxy against the web app that ServerSupport starts.
 * AppletServiceClient.init points the client at CODEBASE once, in @BeforeClass, before any test
 * creates a proxy. The tests cover plain AppletServiceInterface targets, server errors, stateless
 * and stateful session beans, the stateful cache's timeout and the session cookie. The timeout
 * test drives StatefulCache directly, without the server.
 */
package com.galrabex.appletservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galrabex.appletserver.ServerSupport;
import com.galrabex.appletserver.devtools.SessionCookieHandler;
import com.galrabex.example.Calculator;
import com.galrabex.example.Counter;
import com.galrabex.example.Greeting;

import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Jobs 4-7: calls from the applet side through AppletServiceServlet in the deployed web app.
 */
public class AppletServiceIT {

	@BeforeClass
	public static void startServer() throws Exception {
		ServerSupport.start();
		AppletServiceClient.init(ServerSupport.CODEBASE);
	}

	@Test
	public void callsAPlainObjectService() throws Exception {
		Greeting greeting = (Greeting) AppletServiceClientProxy.newInstance(Greeting.class);
		// The connection is null right after newInstance, so the proxy answers this call locally;
		// it is set once greet has gone to the server.
		assertNull("answered locally, before any call", ((AppletServiceClientContext) greeting).getAppletServiceClientConnection());

		String first = greeting.greet("Ann");
		String second = ((Greeting) AppletServiceClientProxy.newInstance(Greeting.class)).greet("Bob");
		// Removing every non-digit reads the counter: "Hello, Ann (call 7)" gives 7, so the second
		// proxy must report 8, showing that both share one server-side GreetingService and its
		// calls field.
		int call = Integer.parseInt(first.replaceAll("\\D", ""));
		assertEquals("Hello, Ann (call " + call + ")", first);
		assertEquals("one cached target instance", "Hello, Bob (call " + (call + 1) + ")", second);
		// A null name crosses the wire, and greet returns null.
		assertNull(greeting.greet(null));
		assertTrue(((AppletServiceClientContext) greeting).getAppletServiceClientConnection().getURL().toString()
				.endsWith("/AppletServiceServlet"));
	}

	@Test
	public void rethrowsServerErrorsAtTheCaller() throws Throwable {
		try {
			((Greeting) AppletServiceClientProxy.newInstance(Greeting.class)).fail("no greeting");
			fail();
		} catch (IllegalStateException e) {
			assertEquals("no greeting", e.getMessage());
		}
		try {
			((AppletServiceSession) AppletServiceClientProxy.newInstance(AppletServiceSession.class)).setSession(null);
			fail();
		} catch (UndeclaredThrowableException e) {
			assertEquals("Not an EJB remote interface or AppletServiceInterface", e.getUndeclaredThrowable().getMessage());
		}
	}

	@Test
	public void callsAStatelessSessionBean() {
		assertEquals(5, ((Calculator) AppletServiceClientProxy.newInstance(Calculator.class)).add(2, 3));
	}

	@Test
	public void keepsAStatefulSessionBeanUntilRemoved() throws Throwable {
		// Each newStatefulInstance gets its own bean, so one counts to 2 while two starts again at
		// 1.
		Counter one = (Counter) AppletServiceClientProxy.newStatefulInstance(Counter.class);
		Counter two = (Counter) AppletServiceClientProxy.newStatefulInstance(Counter.class);
		assertEquals(1, one.increment());
		assertEquals(2, one.increment());
		assertEquals(1, two.increment());

		// done is marked @Remove, so after it returns, one's key no longer answers, while two
		// keeps its count.
		one.done();
		try {
			one.increment();
			fail("the removed bean answered");
		} catch (Exception e) {
		}
		assertEquals(2, two.increment());
	}

	@Test
	public void keepsAStatefulSessionBeanFromKeysItDidNotHandOut() throws Throwable {
		Counter one = (Counter) AppletServiceClientProxy.newStatefulInstance(Counter.class);
		// className holds the key the server handed out for this bean. Its first run of digits is
		// raised by one, so a key holding 41 becomes one holding 42, giving a key this proxy was
		// never given; the call must then fail with NullPointerException.
		String key = ((AppletServiceClientProxy) Proxy.getInvocationHandler(one)).className;
		AppletServiceClientProxy.newStatefulInstance(Counter.class); // another client's
		int number = Integer.parseInt(key.replaceFirst("\\D*(\\d+).*", "$1"));
		Counter guessed = (Counter) Proxy.newProxyInstance(Counter.class.getClassLoader(), new Class[] { Counter.class },
				new AppletServiceClientProxy(AppletServiceClient.getInstance(), key.replaceFirst("\\d+", "" + (number + 1))));
		try {
			guessed.increment();
			fail("another client's bean answered");
		} catch (NullPointerException e) {
		}
	}

	@Test
	public void dropsStatefulsLeftIdlePastTheTimeout() {
		StatefulCache cache = new StatefulCache();
		String idle = cache.registerNewStateful("x.Idle", "idle bean");
		// Backdates the idle bean by one minute in both accessTime and accessLog. The test relies
		// on the timeout being under 60 seconds and on the next registration dropping idle
		// entries.
		long longAgo = System.currentTimeMillis() - 60 * 1000;
		cache.accessTime.put(idle, longAgo);
		cache.accessLog.put(longAgo, new Vector<String>(java.util.List.of(idle)));

		String used = cache.registerNewStateful("x.Used", "used bean");
		assertNull(cache.statefulCache.get(idle));
		assertEquals("used bean", cache.get(used));
	}

	@Test
	public void sendsTheSessionCookieWithEveryCall() {
		Greeting greeting = (Greeting) AppletServiceClientProxy.newInstance(Greeting.class);
		String session = greeting.sessionId();
		// Without a cookie each call starts a new HTTP session, so the two ids differ; once
		// SessionCookieHandler holds the JSESSIONID, calls share one session.
		assertNotEquals("no cookie, a new session each call", session, greeting.sessionId());

		SessionCookieHandler.setSessionCookie("JSESSIONID=" + session);
		assertEquals(session, greeting.sessionId());
		assertEquals(session, greeting.sessionId());
	}
}
