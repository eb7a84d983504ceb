package com.norterel.android.jgxcore;

import android.app.Dialog;

import com.norterel.stubs.Engine;
import com.norterel.stubs.StatsServer;

import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Starts the app as the launcher does; the engine stand-in's calls are cleared before each test. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	@Before
	public void clear() throws Exception {
		StatsServer.start();
		StatsServer.clear();
		Engine.clear();
	}

	static Host start() {
		Host host = new Host();
		host.surface(1280, 720);
		return host;
	}

	static boolean called(String prefix) {
		for(String c : Engine.calls()) { if(c.startsWith(prefix)) { return true; } }
		return false;
	}

	/** Runs call on another thread, as the engine's GL thread does, until it returns or shows a new dialog. */
	static <T> Future<T> ask(Callable<T> call) throws Exception {
		Dialog before = ShadowDialog.getLatestDialog();
		Future<T> f = Executors.newSingleThreadExecutor().submit(call);
		for(int i = 0; i < 500 && !f.isDone() && ShadowDialog.getLatestDialog() == before; i++) {
			Thread.sleep(10);
			Host.idle();
		}
		return f;
	}
}
