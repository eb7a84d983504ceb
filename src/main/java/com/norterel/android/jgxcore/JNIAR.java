/*
 * Drives an ARCore session that streams the camera into a texture supplied by the caller. Setup
 * happens in two stages: start stores the texture and size and then, on the UI thread, requests
 * ARCore install and camera permission before creating and resuming the session. If permission is
 * not yet granted, onRequestPermissionsResult finishes the session setup later. The caller polls
 * update() for the status, calls updateAR once per frame to refresh the shared matrix and UV
 * arrays, reads them through the getters, and calls stop to release the session.
 */
package com.norterel.android.jgxcore;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Camera;
import com.google.ar.core.Config;
import com.google.ar.core.Frame;
import com.google.ar.core.Session;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class JNIAR {
	private final int CAMERA_PERMISSION = 16;
	Activity mActivity = null;
	Session mARSession = null;
	Config mARConfig = null;
	/**
	 * mReady is the status update() returns: 0 while pending or stopped, 1 once a frame was read,
	 * and -1 after an install request, a refused permission or a setup exception.
	 */
	int mTextureId = 0, mWidth = 0, mHeight = 0, mReady = 0;
	boolean mStarted = false;
	/**
	 * Starts as the identity matrix and is overwritten in place; the getters hand out these same
	 * arrays, so callers see every later update.
	 */
	float[] mProjMatrix = new float[]{1.0f, 0.0f, 0.0f, 0.0f
			, 0.0f, 1.0f, 0.0f, 0.0f
			, 0.0f, 0.0f, 1.0f, 0.0f
			, 0.0f, 0.0f, 0.0f, 1.0f};
	
	float[] mViewMatrix = new float[]{1.0f, 0.0f, 0.0f, 0.0f
			, 0.0f, 1.0f, 0.0f, 0.0f
			, 0.0f, 0.0f, 1.0f, 0.0f
			, 0.0f, 0.0f, 0.0f, 1.0f};
	/**
	 * Initial UVs, replaced by the transformed QUAD_TEXCOORDS after the first successful frame.
	 */
	float[] mTexCoord = new float[]{0.0f, 1.0f, 0.0f, 0.0f
			, 1.0f, 1.0f, 1.0f, 0.0f};
	/**
	 * At 0, updateAR reads a frame; any other value only advances it modulo 4 and returns 0.
	 */
	int step = 0;
	
	static final float[] QUAD_TEXCOORDS = {
	    0.0f, 0.0f,
	    1.0f, 0.0f,
	    1.0f, 1.0f,
	    0.0f, 1.0f,
	};
	private FloatBuffer mQuadTexCoord;
	private FloatBuffer mQuadTexCoordTransformed;
	
	public static int isSupport(Activity act) {
		try {
			if (ArCoreApk.Availability.SUPPORTED_INSTALLED == ArCoreApk.getInstance().checkAvailability(act.getApplicationContext())) {
				return 1;
			}
		}catch(Exception ex) {
			ex.printStackTrace();
		}
		
		return 0;
	}

	JNIAR(Activity act) {
		mActivity = act;
			
		// 8 floats × 4 bytes = 32 bytes, holding four (u,v) corners in a direct, native-order
		// buffer; it is rewound so the transform reads from the first pair.
		ByteBuffer bbTexCoords = ByteBuffer.allocateDirect(8 * 4);
		bbTexCoords.order(ByteOrder.nativeOrder());
		mQuadTexCoord = bbTexCoords.asFloatBuffer();
		mQuadTexCoord.put(QUAD_TEXCOORDS);
		mQuadTexCoord.position(0);
		
		ByteBuffer bbTexCoordsTransformed = ByteBuffer.allocateDirect(8 * 4);
		bbTexCoordsTransformed.order(ByteOrder.nativeOrder());
		mQuadTexCoordTransformed = bbTexCoordsTransformed.asFloatBuffer();
	}
	
	public float[] getViewMatrix() {
		return mViewMatrix;
	}
	
	public float[] getProjMatrix() {
		return mProjMatrix;
	}
	
	public float[] getTexCoord() {
		return mTexCoord;
	}
	
	/**
	 * Returns before any session exists, since that work is queued to the UI thread; mStarted is
	 * set right away, but updateAR still returns 0 until mARSession is assigned.
	 */
	public void start(int texid, int w, int h) {
		mTextureId = texid;
		mWidth = w;
		mHeight = h;
		mReady = 0;
		
		mActivity.runOnUiThread(new Runnable() {
			@Override public void run() {
			    try {
			    	// When ARCore must first be installed, the status becomes -1 and no session is
			    	// created.
			    	if (ArCoreApk.InstallStatus.INSTALL_REQUESTED == ArCoreApk.getInstance().requestInstall(mActivity, true, ArCoreApk.InstallBehavior.OPTIONAL, ArCoreApk.UserMessageType.APPLICATION)) {
			    		mReady = -1;
			    		return;
			    	}
			    	
			    	if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
			    		mARSession = new Session(mActivity);
			    		mARConfig = new Config(mARSession);
				    	// The config is applied only if the session supports it; otherwise the
				    	// session resumes with its defaults.
				    	if (mARSession.isSupported(mARConfig)) {
				    		mARSession.configure(mARConfig);
				    	}
				    	
						mARSession.resume();
					}else {
						// The session is created later in onRequestPermissionsResult, once the
						// hosting activity passes this request code on.
						ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION);
					}
			    }catch (Exception ex) {
			    	mReady = -1;
			    }
			}
		});
		
		mStarted = true;
	}
	
	/**
	 * Pausing releases the camera and closing frees the session, so the next start builds a fresh one.
	 */
	public void stop() {	
		mStarted = false;
		mReady = 0;
		
		if (mARSession != null) {
			mARSession.pause();
			mARSession.close();
			mARSession = null;
		}
	}
	
	public int update() {
		return mReady;
	}
	
	/**
	 * Returns 1 only when a frame was read and the matrices and UVs were refreshed; display
	 * geometry and the texture name are set before session.update on each call.
	 */
	public int updateAR() {
		if (!mStarted) return 0;
		if (mARSession == null) {
			return 0;
		}
		
		int ret = 0;
		switch (step) {
			case 0:
				try {
					mARSession.setDisplayGeometry(0, mWidth, mHeight);
					mARSession.setCameraTextureName(mTextureId);
					
					Frame frame = mARSession.update();
					Camera camera = frame.getCamera();
	
					// Near plane 0.1 and far plane 100, in ARCore's world units.
					camera.getProjectionMatrix(mProjMatrix, 0, 0.1f, 100.0f);
					camera.getViewMatrix(mViewMatrix, 0);  
					
					// UVs are recomputed only when the display geometry changed; otherwise the
					// values from the last change are copied again.
					if (frame.hasDisplayGeometryChanged()) {
				    	frame.transformDisplayUvCoords(mQuadTexCoord, mQuadTexCoordTransformed);
					}
					// Rewinds before the bulk get and again after it, so the next transform writes
					// from the first float.
					mQuadTexCoordTransformed.position(0);
					mQuadTexCoordTransformed.get(mTexCoord);
					mQuadTexCoordTransformed.position(0);
					
					mReady = 1;
					ret = 1;
				}catch (Exception ex) {
					ex.printStackTrace();
				}
				
				break;
			default:
				step = (step + 1) % 4;
				break;
		}
		
		return ret;
	}
	
    /**
     * Completes the CAMERA_PERMISSION request made by start: it builds the session the same way
     * when permission was granted, or sets -1; unlike start, Session errors reach the caller.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) throws Exception {
    	if (CAMERA_PERMISSION == requestCode) {
			if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
	    		mARSession = new Session(mActivity);
	    		mARConfig = new Config(mARSession);
				if (mARSession.isSupported(mARConfig)) {
		    		mARSession.configure(mARConfig);
		    	}
		    	
				mARSession.resume();
			}else {
				mReady = -1;
			}
		}
    }
}
