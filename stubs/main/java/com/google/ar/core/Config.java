// Stand-in for ARCore's Config (com.google.ar:core is not served here): a session's settings.
package com.google.ar.core;

public class Config {
	final Session mSession;

	public Config(Session session) { mSession = session; }
}
