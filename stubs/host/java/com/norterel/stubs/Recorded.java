// What a stand-in received (engine calls, stats records), kept for tests to read and wait on.
package com.norterel.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class Recorded {
	private final List<String> mItems = new ArrayList<String>();

	public synchronized void add(String item) {
		mItems.add(item);
		notifyAll();
	}

	public synchronized List<String> all() { return new ArrayList<String>(mItems); }

	public synchronized void clear() { mItems.clear(); }

	/** The first item that matches, waiting up to ms for it; null when none came. */
	public synchronized String await(Predicate<String> match, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while(true) {
			for(String item : mItems) { if(match.test(item)) { return item; } }
			long left = end - System.currentTimeMillis();
			if(left <= 0) { return null; }
			wait(left);
		}
	}
}
