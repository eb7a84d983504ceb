// Stand-in for the native game engine (the C++ library jgxcore, not part of this project): every
// call the Java side makes into it is printed as "engine: name(args)" and kept for tests to read.
package com.norterel.stubs;

import java.util.ArrayList;
import java.util.List;

public class Engine {
	private static final List<String> sCalls = new ArrayList<String>();

	static void call(String name, Object... args) {
		StringBuilder sb = new StringBuilder(name).append('(');
		for(int i = 0; i < args.length; i++) {
			Object a = args[i];
			sb.append(i > 0 ? ", " : "").append(a instanceof byte[] ? "byte[" + ((byte[]) a).length + "]" : a);
		}
		String line = sb.append(')').toString();
		System.out.println("engine: " + line);
		synchronized(sCalls) {
			sCalls.add(line);
			sCalls.notifyAll();
		}
	}

	public static List<String> calls() {
		synchronized(sCalls) { return new ArrayList<String>(sCalls); }
	}

	public static void clear() {
		synchronized(sCalls) { sCalls.clear(); }
	}

	/** The first call that starts with prefix, waiting up to ms for it; null when none came. */
	public static String await(String prefix, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		synchronized(sCalls) {
			while(true) {
				for(String c : sCalls) { if(c.startsWith(prefix)) { return c; } }
				long left = end - System.currentTimeMillis();
				if(left <= 0) { return null; }
				sCalls.wait(left);
			}
		}
	}
}
