// Stand-in for the native game engine (the C++ library jgxcore, not part of this project): every
// call the Java side makes into it is printed as "engine: name(args)" and kept for tests to read.
package com.norterel.stubs;

import java.util.List;

public class Engine {
	private static final Recorded sCalls = new Recorded();

	static void call(String name, Object... args) {
		StringBuilder sb = new StringBuilder(name).append('(');
		for(int i = 0; i < args.length; i++) {
			Object a = args[i];
			sb.append(i > 0 ? ", " : "").append(a instanceof byte[] ? "byte[" + ((byte[]) a).length + "]" : a);
		}
		String line = sb.append(')').toString();
		System.out.println("engine: " + line);
		sCalls.add(line);
	}

	public static List<String> calls() { return sCalls.all(); }

	public static void clear() { sCalls.clear(); }

	/** The first call that starts with prefix, waiting up to ms for it; null when none came. */
	public static String await(String prefix, long ms) throws InterruptedException {
		return sCalls.await(c -> c.startsWith(prefix), ms);
	}
}
