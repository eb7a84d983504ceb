// Stand-in for ARCore's Camera (com.google.ar:core is not served here): a camera at the origin
// with a 60 degree vertical field of view over the display.
package com.google.ar.core;

import android.opengl.Matrix;

public class Camera {
	private final int mWidth, mHeight;

	Camera(int width, int height) {
		mWidth = width;
		mHeight = height;
	}

	public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
		Matrix.perspectiveM(dest, offset, 60.0f, (float) mWidth / Math.max(1, mHeight), near, far);
	}

	public void getViewMatrix(float[] dest, int offset) {
		Matrix.setIdentityM(dest, offset);
	}
}
