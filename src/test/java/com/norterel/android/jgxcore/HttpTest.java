/*
 * Runs a local HttpServer and checks that JNIApp requests and JNIHttpHub report to the engine stub
 * as nativeOnHttpDone(cobj, status, body). The server answers /moved with a 302 to /page/final and
 * holds /wait until mRelease is counted down. Any other path gets its own request URI echoed back
 * as the body, so each reply shows the path it was asked for, or the full URL when it comes
 * through a proxy. Results are collected by driving host frames or hub.Update and reading
 * Engine.calls.
 */
package com.norterel.android.jgxcore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.norterel.stubs.Engine;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class HttpTest extends AppTest {
	HttpServer mServer;
	String mBase;
	/**
	 * Holds the /wait reply open so one worker stays busy while others queue; a single countDown
	 * releases it for good.
	 */
	final CountDownLatch mRelease = new CountDownLatch(1);

	@Before
	public void serve() throws Exception {
		// Port 0 lets the system choose a free port, which is read back into mBase once the server
		// has started.
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if(path.equals("/moved")) {
				exchange.getResponseHeaders().add("Location", "/page/final");
				// A length of -1 sends the 302 with no body.
				exchange.sendResponseHeaders(302, -1);
			} else {
				// An interrupt is ignored and the reply is sent anyway.
				if(path.equals("/wait")) { try { mRelease.await(); } catch(InterruptedException e) {} }
				byte[] body = ("body of " + exchange.getRequestURI()).getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		mServer.start();
		mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	@After
	public void stop() { mServer.stop(0); }

	/**
	 * Runs up to 100 frames and returns the first recorded call for this cobj, or null. The ", "
	 * in the prefix keeps cobj 1 from matching a call for cobj 10.
	 */
	String await(int cobj, Host host) throws Exception {
		for(int i = 0; i < 100; i++) {
			host.frame();
			for(String c : Engine.calls()) { if(c.startsWith("nativeOnHttpDone(" + cobj + ", ")) { return c; } }
		}
		return null;
	}

	@Test
	public void requestsComeBackToEngineWithStatusAndBody() throws Exception {
		Host host = start();
		// The last argument picks redirect handling. With 1, /moved ends as 200 with the
		// /page/final body; with 0 the raw 302 comes back with an empty body.
		for(int i = 1; i <= 3; i++) { host.mApp.httpRequest(mBase + "/page/" + i, i, 0, 1, 1); }
		for(int i = 1; i <= 3; i++) { assertEquals("nativeOnHttpDone(" + i + ", 200, body of /page/" + i + ")", await(i, host)); }
		host.mApp.httpRequest(mBase + "/moved", 4, 0, 1, 1);
		assertEquals("nativeOnHttpDone(4, 200, body of /page/final)", await(4, host));
		host.mApp.httpRequest(mBase + "/moved", 5, 0, 1, 0);
		assertEquals("nativeOnHttpDone(5, 302, )", await(5, host));
		// Nothing listens on port 1, so the failure is reported as status -1 with an empty body.
		host.mApp.httpRequest("http://127.0.0.1:1/none", 6, 0, 1, 1);
		assertEquals("nativeOnHttpDone(6, -1, )", await(6, host));
	}

	@Test
	public void synchronousRequestRunsOnCallerAndReportsNextUpdate() throws Exception {
		Host host = start();
		host.gl(() -> host.mApp.httpRequest(mBase + "/page/sync", 9, 0, 0, 1));
		// The request made inside the gl call is not reported during that call; the next frame
		// delivers it.
		assertTrue(Engine.calls().isEmpty() || !called("nativeOnHttpDone"));
		host.frame();
		assertTrue(called("nativeOnHttpDone(9, 200, body of /page/sync)"));
	}

	@Test
	public void requestsGoThroughProxyUntilItIsCleared() throws Exception {
		Host host = start();
		// The proxy is given as host:port with no scheme. The server then receives the absolute
		// URL and echoes it, so game.example is never looked up. Once the proxy is cleared with
		// "", the same request goes direct and fails with -1.
		host.mApp.setHttpProxy(mBase.substring("http://".length()));
		host.mApp.httpRequest("http://game.example/page/q", 1, 0, 1, 1);
		assertEquals("nativeOnHttpDone(1, 200, body of http://game.example/page/q)", await(1, host));
		host.gl(() -> host.mApp.httpRequest("http://game.example/page/s", 2, 0, 0, 1));
		assertEquals("nativeOnHttpDone(2, 200, body of http://game.example/page/s)", await(2, host));
		host.mApp.setHttpProxy("");
		host.mApp.httpRequest("http://game.example/page/q", 3, 0, 1, 1);
		assertEquals("nativeOnHttpDone(3, -1, )", await(3, host));
	}

	@Test
	public void higherPriorityRunsFirstAndFreeStopsWorkers() throws Exception {
		// One worker thread. The /wait request takes it, and the sleep lets it start before the
		// two others queue with priorities 1 and 9. After release, 9 is done before 1.
		JNIHttpHub hub = new JNIHttpHub(start().mApp);
		hub.initThread(1);
		hub.request(mBase + "/wait", 1, 1, 0, 1);
		Thread.sleep(200);
		hub.request(mBase + "/page/low", 2, 1, 1, 1);
		hub.request(mBase + "/page/high", 3, 1, 9, 1);
		mRelease.countDown();
		List<String> done = new ArrayList<String>();
		// Polls up to 100 times, 20 ms apart; the engine log is cleared before each Update so done
		// gathers only new reports.
		for(int i = 0; i < 100 && done.size() < 3; i++) {
			Thread.sleep(20);
			Engine.clear();
			hub.Update();
			done.addAll(Engine.calls());
		}
		assertEquals("nativeOnHttpDone(1, 200, body of /wait)", done.get(0));
		assertEquals("nativeOnHttpDone(3, 200, body of /page/high)", done.get(1));
		assertEquals("nativeOnHttpDone(2, 200, body of /page/low)", done.get(2));
		// After freeThreads a queued request is never run, so Update reports nothing for it.
		hub.freeThreads();
		hub.request(mBase + "/page/late", 4, 1, 0, 1);
		Thread.sleep(200);
		Engine.clear();
		hub.Update();
		assertTrue(Engine.calls().toString(), Engine.calls().isEmpty());
	}

	@Test
	public void webContainerLoadsUrlOverGameAndFreeRemovesIt() {
		Host host = start();
		Object web = host.mApp.createWebContainer(7);
		host.mApp.webContainerLoad(web, mBase + "/page/web");
		Host.idle();
		WebView view = ((JNIWebContainer) web).mWebView;
		assertNotNull(view);
		// Web container views are added above index 0 of the game frame. Freeing one removes and
		// destroys only that view, and the other container's view stays.
		assertTrue(host.mApp.mGameFrame.indexOfChild(view) > 0);
		assertEquals(mBase + "/page/web", shadowOf(view).getLastLoadedUrl());
		Object other = host.mApp.createWebContainer(8);
		host.mApp.webContainerLoad(other, mBase + "/page/other");
		host.mApp.freeWebContainer(web);
		Host.idle();
		assertEquals(-1, host.mApp.mGameFrame.indexOfChild(view));
		assertTrue(shadowOf(view).wasDestroyCalled());
		assertTrue(host.mApp.mGameFrame.indexOfChild(((JNIWebContainer) other).mWebView) > 0);
	}
}
