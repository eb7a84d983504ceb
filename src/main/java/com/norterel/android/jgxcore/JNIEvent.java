package com.norterel.android.jgxcore;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Input arrives on the UI thread and is queued; DispatchEvent hands it to the engine on the GL
 * thread, once a frame.
 */
public class JNIEvent implements SensorEventListener {
	// pen types the engine reads: 0 down, 1 move, 2 up; the code is the pointer's index
	public static final int PEN_DOWN = 0, PEN_MOVE = 1, PEN_UP = 2;
	// key press types the engine reads: 0 down, 1 up, 2 long press
	public static final int KEY_DOWN = 0, KEY_UP = 1, KEY_LONGPRESS = 2;
	private static final int EVENT_PEN = 0, EVENT_KEY = 1, EVENT_ACC = 2;

	private JNIApp mMainApp = null;
	private SensorManager mSensorManager = null;
	private ConcurrentLinkedQueue<double[]> mEvents = new ConcurrentLinkedQueue<double[]>();

	public JNIEvent(JNIApp app) {
		mMainApp = app;
	}

	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		int type = PEN_MOVE;
		if(action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) {
			type = PEN_DOWN;
		} else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
				|| action == MotionEvent.ACTION_CANCEL) {
			type = PEN_UP;
		} else if(action != MotionEvent.ACTION_MOVE) {
			return false;
		}
		if(type == PEN_MOVE) {
			for(int i = 0; i < event.getPointerCount(); i++) {
				mEvents.add(new double[]{EVENT_PEN, type, i, event.getX(i), event.getY(i), event.getPointerId(i)});
			}
		} else {
			int i = event.getActionIndex();
			mEvents.add(new double[]{EVENT_PEN, type, i, event.getX(i), event.getY(i), event.getPointerId(i)});
		}
		return true;
	}

	/**
	 * Volume keys are left to the system; every other key goes to the game.
	 */
	private boolean onKey(int presstype, int keyCode) {
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) { return false; }
		mEvents.add(new double[]{EVENT_KEY, presstype, keyCode});
		return true;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// tracking makes the system report a held key through onKeyLongPress
		event.startTracking();
		return onKey(KEY_DOWN, keyCode);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return onKey(KEY_UP, keyCode);
	}

	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		return onKey(KEY_LONGPRESS, keyCode);
	}

	public void startAcc() {
		mSensorManager = (SensorManager) mMainApp.mMainActivity.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if(sensor != null) {
			mSensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void stopAcc() {
		if(mSensorManager != null) {
			mSensorManager.unregisterListener(this);
			mSensorManager = null;
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		mEvents.add(new double[]{EVENT_ACC, event.values[0], event.values[1], event.values[2]});
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	public void DispatchEvent() {
		double[] e;
		while((e = mEvents.poll()) != null) {
			switch((int)e[0]) {
			case EVENT_PEN:
				mMainApp.onPenEvent((int)e[1], (int)e[2], (int)e[3], (int)e[4], (int)e[5]);
				break;
			case EVENT_KEY:
				mMainApp.onKeyEvent((int)e[1], (int)e[2]);
				break;
			case EVENT_ACC:
				mMainApp.onAccEvent(e[1], e[2], e[3]);
				break;
			}
		}
	}
}
