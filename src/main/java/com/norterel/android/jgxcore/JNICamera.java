package com.norterel.android.jgxcore;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

/**
 * Camera preview for the engine: each preview frame goes to the engine with its size and the
 * camera's orientation.
 */
public class JNICamera implements Camera.PreviewCallback {
	// position the engine asks for: 0 the back camera, 1 the front one
	public static final int BACK = 0, FRONT = 1;

	private JNIApp mMainApp = null;
	Camera mCamera = null;
	private SurfaceTexture mTexture = null;
	private int mOrientation = 0;
	private volatile int mWidth = 0, mHeight = 0;

	public JNICamera(JNIApp app) {
		mMainApp = app;
	}

	public void start(int position) {
		stop();
		int facing = position == FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for(int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if(info.facing != facing) { continue; }
			try {
				mCamera = Camera.open(i);
				mOrientation = info.orientation;
				Camera.Size size = mCamera.getParameters().getPreviewSize();
				mWidth = size.width;
				mHeight = size.height;
				// the preview needs a target even though the frames are only read through the callback
				mTexture = new SurfaceTexture(0);
				mCamera.setPreviewTexture(mTexture);
				mCamera.setPreviewCallback(this);
				mCamera.startPreview();
			} catch(Exception e) {
				e.printStackTrace();
				stop();
			}
			return;
		}
	}

	public void stop() {
		if(mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
		if(mTexture != null) {
			mTexture.release();
			mTexture = null;
		}
		mWidth = 0;
		mHeight = 0;
	}

	/**
	 * 1 keeps the preview in focus continuously, 0 fixes the focus.
	 */
	public void setAutoFocus(int autofocus) {
		if(mCamera == null) { return; }
		Camera.Parameters p = mCamera.getParameters();
		String mode = autofocus != 0 ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : Camera.Parameters.FOCUS_MODE_FIXED;
		if(p.getSupportedFocusModes() != null && p.getSupportedFocusModes().contains(mode)) {
			p.setFocusMode(mode);
			mCamera.setParameters(p);
		}
	}

	public int cameraWidth() { return mWidth; }
	public int cameraHeight() { return mHeight; }

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		mMainApp.onCameraPreviewFrame(data, mWidth, mHeight, mOrientation);
	}
}
