// The start: MainActivity under Robolectric, with Host playing the device's surface, a touch,
// pause and resume, then finishing the activity, whose onDestroy ends the process with status 0.
package com.norterel.android.jgxcore;

import android.view.MotionEvent;

import com.norterel.stubs.StatsServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Launcher.class);
		for(Failure f : result.getFailures()) { System.out.println(f.getTrace()); }
		System.exit(1);
	}

	@Test
	public void run() throws Exception {
		StatsServer.start();
		Host host = new Host();
		host.surface(1280, 720);
		for(int i = 0; i < 3; i++) { host.frame(); }
		host.touch(MotionEvent.ACTION_DOWN, 640, 360);
		host.touch(MotionEvent.ACTION_UP, 640, 360);
		host.frame();
		host.mController.pause();
		StatsServer.await("AppSwitchOut", 10000);
		host.mController.resume();
		host.frame();
		host.mActivity.finish();
		host.mController.pause().stop().destroy();
	}
}
