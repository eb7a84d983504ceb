// Stand-in for ARCore's Frame (com.google.ar:core is not served here): the display UVs map the
// camera image unchanged.
package com.google.ar.core;

import java.nio.FloatBuffer;

public class Frame {
	private final Session mSession;
	private final boolean mGeometryChanged;

	Frame(Session session, boolean geometryChanged) {
		mSession = session;
		mGeometryChanged = geometryChanged;
	}

	public Camera getCamera() { return new Camera(mSession.mWidth, mSession.mHeight); }

	public boolean hasDisplayGeometryChanged() { return mGeometryChanged; }

	public void transformDisplayUvCoords(FloatBuffer uvCoords, FloatBuffer outUvCoords) {
		int in = uvCoords.position(), out = outUvCoords.position();
		outUvCoords.put(uvCoords);
		uvCoords.position(in);
		outUvCoords.position(out);
	}
}
