/*
 * Bridges an Android activity to a native engine through JNI. onCreate builds the view tree (a GL
 * view inside a frame, with a splash image over it) and the helper objects. initApp runs once the
 * screen size is known: it chooses cache and temp directories, pushes device and app properties to
 * native code with nativeAddProperty, unpacks the bundled cache archive when this app version has
 * not unpacked it yet, then calls nativeInit. After bInited is set, update and draw drive the
 * native frame, and input, lifecycle and platform results are forwarded to native, mostly through
 * mGLView.queueEvent. Native code calls back into the public methods for audio, dialogs, ads,
 * HTTP, camera, location, AR and recording, and UI work is posted to the main thread.
 */
package com.norterel.android.jgxcore;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class JNIApp {
	
	/**
	 * Set by onCreate, and almost every other member dereferences it, so onCreate must run before
	 * anything else here.
	 */
	public Activity				mMainActivity = null;
	public JNIEvent 			mEvent = null;
	public JNIAudio				mAudio = null;
	public JNIMusicPlayer		mMusicPlayer = null;
	public JNIMoviePlayer		mMoviePlayer = null;
	public JNIDialog			mDialog = null;
	public Photo				mPhoto = null;
	public JNIGraphUtils		mGraphUtils = null;
	public JNIHttpHub			mHttpHub = null;
	public JNIAdSystem			mAdSystem = null;
	public JNILocation			mLocation = null;
	public JNICamera			mCamera = null;
	/**
	 * Written on every initApp call, even when initialisation already happened and the call
	 * returns early.
	 */
	public int					mScreenWidth = 0;
	public int					mScreenHeight = 0;
	public LocalPushNotification mLocalPushNotification = null;
	
	private PowerManager		mPowerManager = null;
	private PowerManager.WakeLock mWakeLock = null;
	
	public RelativeLayout		mMainLayout = null;
	public FrameLayout			mGameFrame = null;
	public ImageView			mBackGround = null;
	public GLView				mGLView = null;
	/**
	 * Guards update, draw and the input forwarders. It becomes true only when nativeInit has been
	 * called after a successful or skipped extraction, and freeApp clears it again.
	 */
	public boolean				bInited = false;
	/**
	 * Raised by exitApp. The next update frees the native side after that frame's nativeUpdate,
	 * and freeApp then lowers it.
	 */
	public boolean				bQuit = false;
	
	public int 					mVersionCode = 0;
	/**
	 * Passed to nativeInit. It stays 0 unless the CPU name read in initApp contains one particular
	 * chip-family string, in which case it is 100.
	 */
	public int					mCpuSpeed = 0;
	public String				mOpenUDID = "";
	
	private boolean				mWindowFocused = false;
	/**
	 * Read from the "AutoHideSplashScreen" property in onCreate. When true, the splash is removed
	 * after extraction (handler message 4). When false, it stays until hideSplashScreen is called.
	 */
	private boolean				mAutoHideSplashScreen = true;
	private DisplayMetrics		mDisplayMetrics = new DisplayMetrics();
	/**
	 * String settings that the host fills through setProperty before onCreate and initApp. The
	 * keys read here are "AutoHideSplashScreen", "FontName", "Preparing", "Extracting" and
	 * "ExtractError", and any that are missing fall back to built-in behaviour or text.
	 */
	private Hashtable<String, String>	mProperties = new Hashtable<String, String>();
	public File					mCacheDir = null;
	public File					mTempDir = null;
	private String				mFilePath = "";
	/**
	 * Written by onOpenOrTakeDone and consumed by update, possibly on another thread, so it is
	 * volatile. mFilePath is written before this flag is raised, so a reader that sees true also
	 * sees that path.
	 */
	private volatile boolean	mReceiveFileOpened = false;
	
	/**
	 * A fraction from 0 to 1, updated by the battery receiver registered in onCreate. It reads 1.0
	 * until the first broadcast arrives.
	 */
	private float				mBatteryLevel = 1.0f;
	
	public String getProperty(String name) { return mProperties.get(name); }
	public void setProperty(String name, String value) { mProperties.put(name, value); }
	
	/**
	 * Receives the extraction progress codes from extractCacheFile and runs them on the looper of
	 * the thread that constructed this object, which must therefore have one. Code 0 shows an
	 * open-ended progress dialog, 1 shows one with arg1 as the total, 2 sets arg1 as the current
	 * value, 3 dismisses it, 4 removes the splash, and 5 shows the failure dialog.
	 */
	private Handler mExtractHandler = new Handler() {
		public void handleMessage (Message msg) {
			switch (msg.what){
			case 0:
				{
					String text = mProperties.get("Preparing");
					if(text != null) {
						// Sent before the archive entries are counted, so -1 is passed where the
						// later message passes the total.
						mDialog.showProgressDialog(text, -1);
					} else {
						mDialog.showProgressDialog("Preparing files...", -1);
					}
				}
				break;
			case 1:
				{
					String text = mProperties.get("Extracting");
					if(text != null) {
						mDialog.showProgressDialog(text, msg.arg1);
					} else {
						mDialog.showProgressDialog("Extracting files...", msg.arg1);
					}
				}
				break;
			case 2:
				{
					mDialog.setProgressValue(msg.arg1);
				}
				break;
			case 3:
				{
					mDialog.dismissProgressDialog();
				}
				break;
			case 4:
				{
					// Does nothing when auto-hide is off, so a splash restored by
					// showSplashScreen, or the one from onCreate, survives until hideSplashScreen.
					if(mBackGround != null && mAutoHideSplashScreen) {
						mMainLayout.removeView(mBackGround);
						mBackGround = null;
					}
				}
				break;
			case 5:
				{
					String text = mProperties.get("ExtractError");
					if(text == null) {
						text = "Extracting failed, please release some storage space and try again.";
					}
					// The failure text is wrapped in a centred vertical layout so that it sits
					// under an empty title.
					LinearLayout layout = new LinearLayout(mMainActivity);
					layout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
					layout.setGravity(Gravity.CENTER_HORIZONTAL);
					layout.setOrientation(LinearLayout.VERTICAL);
					TextView content = new TextView(mMainActivity);
					content.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT));
					content.setText(text);
					layout.addView(content);
					AlertDialog dlg = new AlertDialog.Builder(mMainActivity)
						.setTitle("")
						.setView(layout)
						.setPositiveButton("Exit", null)
						.create();
					// The Exit button has no listener of its own. Any dismissal, by that button or
					// otherwise, reaches this listener, and exitApp then ends the app, because
					// nativeInit is never called after a failed extraction.
					dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							exitApp();
						}
					});
					dlg.show();
				}
				break;
			}
		}
	};
	
	/**
	 * setOrientation passes its mode straight through as the message code. Code 1 requests sensor
	 * portrait, 2 requests sensor landscape, and any other code is ignored.
	 */
	private Handler mOrientationHandler = new Handler() {
		public void handleMessage (Message msg) {
			switch (msg.what){
			case 1:
				{
					mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				}
				break;
			case 2:
				{
					mMainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				}
				break;
			}
		}
	};
	
	/**
	 * Must follow onCreate, which fills mDisplayMetrics (used for the dpi) and creates mDialog and
	 * mMainActivityListener. Other members such as mHttpHub, mLocation and mCamera are only
	 * created here.
	 */
	public void initApp(int w, int h)
	{
		mScreenWidth = w;
		mScreenHeight = h;
		
		// After a successful init, later calls only refresh the stored size. If extraction failed,
		// bInited stays false and a later call repeats the whole setup.
		if(bInited) { return; }
		
		File cacheTempFile = null;
		
		// Picks the root for cache and temp data. A readable marker file in internal storage
		// forces internal storage. Otherwise the app-specific external directory is tried, and if
		// that gives null, internal storage is used and the marker is created so later launches go
		// straight to it.
		File topdir = mMainActivity.getFilesDir();
		if(!topdir.exists()) {
			topdir.mkdirs();
		}
		File usefilesdir = new File(topdir, "usefilesdir.dat");
		if(usefilesdir.exists() && usefilesdir.canRead()) {
			cacheTempFile = mMainActivity.getFilesDir();
		}
		if(null == cacheTempFile) {
			try {
				cacheTempFile = mMainActivity.getExternalFilesDir(null);
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		if(null == cacheTempFile) {
			cacheTempFile = mMainActivity.getFilesDir();
			try {
				usefilesdir.createNewFile();
			} catch(Exception e) {}
		}
		if(!cacheTempFile.exists()) {
			cacheTempFile.mkdirs();
		}
		// Both folders live under the chosen root. mCacheDir receives the archive contents and the
		// version marker, and mTempDir holds recordings.
		mCacheDir = new File(cacheTempFile, "cache");
		mCacheDir.mkdirs();
		mTempDir = new File(cacheTempFile, "temp");
		mTempDir.mkdirs();
		
		// These helpers are built here rather than in onCreate, so their wrapper methods must not
		// be called before initApp.
		mHttpHub = new JNIHttpHub(this);
		mHttpHub.initThread(3);
		mGraphUtils = new JNIGraphUtils(mMainActivity);
		mLocation = new JNILocation(this);
		mCamera = new JNICamera(this);
		
		// The asset manager is handed to native code before any property or init call that could
		// need to read assets.
		JNIStream.nativeSetAssetManager(mMainActivity.getAssets());

		// An optional font file inside the assets. A missing or unreadable file only prints a
		// stack trace, and the default font remains.
		String fontface = getProperty("FontName");
		if(!TextUtils.isEmpty(fontface)) {
			try {
				Typeface typeFace = Typeface.createFromAsset(mMainActivity.getAssets(), fontface);
				mGraphUtils.setFontFace(typeFace);
			} catch(Exception e) { e.printStackTrace(); }
		}
		
		// Below API 23 the Wi-Fi MAC and the telephony device id are read, each in its own try
		// block so that a refused call leaves the value null. From API 23 on, both properties are
		// sent as empty strings.
		int api_level = Build.VERSION.SDK_INT;
		if(api_level < Build.VERSION_CODES.M) {
			String macAddress = null;
			WifiManager wm = (WifiManager) mMainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			if(wm != null && wm.getConnectionInfo() != null) {
				try {
					macAddress = wm.getConnectionInfo().getMacAddress();
				} catch(Exception e) {}
			}	
			if(!TextUtils.isEmpty(macAddress)) {
				nativeAddProperty("MACADDR", macAddress);
			}
			
			String imei = null;
			try {
				TelephonyManager tel = (TelephonyManager) mMainActivity.getSystemService(Context.TELEPHONY_SERVICE);
				if(tel != null) { imei = tel.getDeviceId(); }
			} catch(Exception e) {}
			// Without a device id, IMEI is given the MAC address. With neither, no IMEI property
			// is added at all on this path.
			if(!TextUtils.isEmpty(imei)) {
				nativeAddProperty("IMEI", imei);
			} else {
				if(!TextUtils.isEmpty(macAddress)) {
					nativeAddProperty("IMEI", macAddress);
				}
			}		
			
			// OpenUDID
			mOpenUDID = getSecurity("udid");
			// A stored id is reused. Otherwise the shared OpenUDID value is taken, or a new one is
			// generated when that is empty, and it is stored through setSecurity so the next
			// launch finds it.
			if(mOpenUDID == null) {
				OpenUDID.syncContext(mMainActivity.getApplicationContext());
				mOpenUDID = OpenUDID.getOpenUDIDInContext();
				if(TextUtils.isEmpty(mOpenUDID)) { mOpenUDID = OpenUDID.generateOpenUDID(); }
				setSecurity("udid", mOpenUDID);
			}
			nativeAddProperty("OpenUDID", mOpenUDID);
		} else {
			nativeAddProperty("IMEI", "");
			nativeAddProperty("MACADDR", "");
			
			// OpenUDID
			mOpenUDID = getSecurity("udid");
			// From API 23 a fresh id is generated only when none is stored, without consulting the
			// shared value.
			if(mOpenUDID == null) {
				mOpenUDID = OpenUDID.generateOpenUDID();
				setSecurity("udid", mOpenUDID);
			}
			nativeAddProperty("OpenUDID", mOpenUDID);
		}
		
		// The "DeviceID" property carries the API level as text, for example "28".
		String sdkversion = String.format("%d", api_level);
		nativeAddProperty("DeviceID", sdkversion);
		
		String packagename = mMainActivity.getPackageName();
		nativeAddProperty("Identifier", packagename);
		// A failed package lookup sends "0" as the version name. The same lookup is repeated below
		// to get the version code.
		try {
			PackageManager pak = mMainActivity.getPackageManager();
			PackageInfo packageInfo = pak.getPackageInfo(packagename, 0);
			nativeAddProperty("AppVersion", packageInfo.versionName);
		} catch(Exception e) {
			nativeAddProperty("AppVersion", "0");
		}
		
		// "HasCamera" is only added when a camera exists. It is never sent as "no".
		if(Camera.getNumberOfCameras() > 0) { nativeAddProperty("HasCamera", "yes"); }
		
		nativeAddProperty("DeviceModel", Build.MODEL);
		
		try {
			PackageManager pak = mMainActivity.getPackageManager();
			PackageInfo packageInfo = pak.getPackageInfo(packagename, 0);
			// mVersionCode must be set before extractCacheFile, which names its version marker
			// after it.
			mVersionCode = packageInfo.versionCode;
			nativeAddProperty("AppVersionCode", String.valueOf(mVersionCode));
		} catch(Exception e) {
			nativeAddProperty("AppVersionCode", "0");
		}
		
		// Comes from the Hardware line of /proc/cpuinfo and is null when that line cannot be read
		// or found, in which case neither CPUInfo nor the speed hint is set.
		String cpuname = getCpuName();
		if(!TextUtils.isEmpty(cpuname)) {
			nativeAddProperty("CPUInfo", cpuname);
			if(-1 != cpuname.indexOf("Hisilicon Kirin")) {
				mCpuSpeed = 100;
			}
		}
		
		// Reported before extraction, so the listener learns of start-up even on the launches
		// where unpacking happens or fails.
		if (mMainActivityListener != null) {		
			mMainActivityListener.onAppStart();
		}
		
		// cache file
		if(!extractCacheFile()) {
			// The requested orientation picks the mode passed to nativeInit: 1 for the portrait
			// family, 2 for the landscape family, and the screen's shape for any other orientation.
			if(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == mMainActivity.getRequestedOrientation() ||						// 1
					ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT == mMainActivity.getRequestedOrientation() ||		// 9
					ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT == mMainActivity.getRequestedOrientation()) {		// 7
				// The chosen storage root, not mCacheDir, is passed as the cache path, so native
				// code sees the parent of both cache and temp.
				nativeInit(w, h, 1, cacheTempFile.getAbsolutePath(), mDisplayMetrics.densityDpi, mCpuSpeed);
			} else if (mMainActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ||				// 0
						ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE == mMainActivity.getRequestedOrientation() ||		// 6
						ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE == mMainActivity.getRequestedOrientation()) {	// 8
				nativeInit(w, h, 2, cacheTempFile.getAbsolutePath(), mDisplayMetrics.densityDpi, mCpuSpeed);
			} else {
				// For example, an unspecified orientation on a 1080×1920 screen gives h > w, so
				// mode 1, while 1920×1080 gives 2.
				nativeInit(w, h, h > w ? 1 : 2, cacheTempFile.getAbsolutePath(), mDisplayMetrics.densityDpi, mCpuSpeed);
			}
			// Set only on the non-failure path. On failure, the dialog from message 5 leads to
			// exitApp instead.
			bInited = true;
		}
	}
	
	/**
	 * Native state is freed before the HTTP worker threads are stopped. Clearing both flags stops
	 * the per-frame forwarding and lets a later initApp run the full setup again.
	 */
	public void freeApp()
	{
		nativeFree();
		mHttpHub.freeThreads();
		
		bQuit = false;
		bInited = false;
	}
	
	/**
	 * One frame of work, skipped entirely until initApp succeeds. Queued events, HTTP results,
	 * music completion, a received file and AR updates are all handled before nativeUpdate, so
	 * native code sees them in the same frame.
	 */
	public void update()
	{
		if(bInited)
		{
			// event
			mEvent.DispatchEvent();
			
			// http
			mHttpHub.Update();
			
			// music
			mMusicPlayer.checkDone();
			
			// receive file
			if(mReceiveFileOpened) {
				// The flag is cleared before the native call so that a file reported while this
				// runs is delivered on the next frame rather than lost.
				mReceiveFileOpened = false;
				try {
					File file = new File(mFilePath);
					nativeOnFileOpened(mFilePath, (int)file.length());
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			
			// ar
			for(JNIAR ar : mLivingARs) {
				// mLivingARs is copy-on-write, so stopAR can remove an entry while this loop is
				// running without breaking the iteration.
				ar.updateAR();
			}
			
			nativeUpdate();
			// The quit check comes after nativeUpdate, so the frame in which exitApp was called
			// still completes before the native side is freed.
			if(bQuit) { freeApp(); }
		}
	}
	
	public void draw()
	{
		if(bInited) nativeDraw();
	}
    
	public void onKeyEvent(int presstype, int keycode)
	{
		if(bInited) nativeKeyEvent(presstype, keycode);
	}
	
	public void onPenEvent(int type, int code, int x, int y, int touchid)
	{
		if(bInited) nativePenEvent(type, code, x, y, touchid);
	}
    
	public void onAccEvent(double x, double y, double z)
	{
		if(bInited) nativeAccEvent(x, y, z);
	}
	
	public void onEGLResume()
	{
		nativeOnResume();
	}
	
	public void onEGLPause()
	{
		nativeOnPause();
	}
	
	public void onLineInput(int code, String line)
	{
		nativeOnLineInput(code, line);
	}
	
	/**
	 * Only records the path. The native notification happens on the next update, together with the
	 * file's size at that moment.
	 */
	public void onOpenOrTakeDone(final String filepath) {
		mFilePath = filepath;
		mReceiveFileOpened = true;
	}
	
	/**
	 * This and the following keyboard, edit-box and ad callbacks post to mGLView.queueEvent rather
	 * than calling native code directly, so the native handler runs from the GL view's queue
	 * instead of the caller's thread.
	 */
	public void onHoverEditEvent(final int event, final String text, final int cursor) {			
		mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				nativeOnHoverEditEvent(event, text, cursor);
			}
	    });
	}

	public void OnKeyBoardShowUp(final int height, final int keyboardType) {			
		mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				nativeOnKeyBoardShowUp(height, keyboardType);
			}
	    });
	}
	
	public void OnKeyBoardSize(final int height, final int keyboardType) {			
		mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				nativeOnKeyBoardSize(height, keyboardType);
			}
	    });
	}
	
	/**
	 * Held so that hideSystemUI can cancel a pending request when it is called again within 200
	 * ms.
	 */
	Timer mTimer = null;
	/**
	 * Each call cancels the last Timer and schedules a new one-shot one, and the flags are applied
	 * on the UI thread 200 ms later. The immersive sticky flags need API 19.
	 */
	public void hideSystemUI() {
		if(mTimer != null) { mTimer.cancel(); }
		mTimer = new Timer();
		mTimer.schedule(
			new TimerTask() {
				@Override
				public void run() {
					mMainActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
								mMainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
										View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
										View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
										View.SYSTEM_UI_FLAG_FULLSCREEN |
										View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
										View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
							}
						}
					});
				}
			},
			200
		);
	}
	/**
	 * System bars are hidden again when the keyboard goes away, before the native side is told how
	 * long the hide takes.
	 */
	public void OnKeyBoardHideDown(final int duration) {
		hideSystemUI();
		mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				nativeOnKeyBoardHideDown(duration);
			}
	    });
	}
	
	public void OnEditBoxSize(final int width, final int height) {
		mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				nativeOnEditBoxSize(width, height);
			}
	    });
	}
	
	public void OnAdRewarded(final float count) {
		mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				nativeOnAdRewarded(count);
			}
	    });
	}
	public void OnAdInterstitialAdEvent(final int event) {
		mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				nativeOnAdInterstitialAdEvent(event);
			}
	    });
	}
	public void OnAdVideoAdEvent(final int event) {
		mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				nativeOnAdVideoAdEvent(event);
			}
	    });
	}
	
	/**
	 * Order matters here. The splash property is read before the layout is built, the splash image
	 * is added after the GL frame so that it sits on top, and the display metrics are filled in
	 * before initApp reads their dpi. Properties must therefore be set before this call.
	 */
	public void onCreate(Activity activity, MainActivityListener mcb)
	{
		mMainActivity = activity;
		mMainActivityListener = mcb;
		
		String autohide = getProperty("AutoHideSplashScreen");
		if(!TextUtils.isEmpty(autohide)) {
			// Boolean.valueOf yields true only for "true" in any case, so any other non-empty
			// value turns auto-hide off.
			mAutoHideSplashScreen = Boolean.valueOf(autohide);
		}
		
		android.util.Log.i("hyperjgx", 
				String.format("mAutoHideSplashScreen : %s", mAutoHideSplashScreen? "YES": "NO"));
				
		// ui
		mMainLayout = new RelativeLayout(mMainActivity);
		mMainLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
		mMainLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		
		// game frame
		mGameFrame = new FrameLayout(mMainActivity);
		mGameFrame.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		
		// GLView
		mGLView = new GLView(this);
		mGLView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		mGameFrame.addView(mGLView, 0);
		mMainLayout.addView(mGameFrame);
		
		setupBackGround();
		
		mMainActivity.setContentView(mMainLayout);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			mMainLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_FULLSCREEN |
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}
		
		mEvent = new JNIEvent(this);
		mAudio = new JNIAudio();				
		mMusicPlayer = new JNIMusicPlayer(this);
		mMoviePlayer = new JNIMoviePlayer(this);
		mDialog = new JNIDialog(this);
		mPhoto = new Photo(this);
		mAdSystem = new JNIAdSystem(this);
		mLocalPushNotification = new LocalPushNotification(mMainActivity);
		
		mMainActivity.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
		
		mMainActivity.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
				// For example, level 45 with scale 100 gives 0.45. Missing extras (-1) or a zero
				// scale leave the previous value, which avoids dividing by zero.
				if(level >= 0 && scale > 0) { mBatteryLevel = (float)level / scale; }
			}
		}, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
	}
	
	/**
	 * Only marks the app as not running for the alarm receiver. Native state is freed through
	 * exitApp and update, not here.
	 */
	public void onDestroy() {
		AlarmReceiver.mAppRunning = false;
	}
	
	public void onStart(){}
	public void onStop(){}
	
	/**
	 * The GL view is resumed first, then the native resume is queued behind it on the view's
	 * queue. Ads resume whether or not a view exists.
	 */
	public void onResume(){
		if(mGLView != null) {
			mGLView.onResume();
			mGLView.queueEvent(new Runnable() {
				@Override
				public void run() {
					nativeOnResume();
				}
		    });
		}
		if(mAdSystem != null) {
			mAdSystem.onResume();
		}
	}
	
	public void onPause(){
		if(mGLView != null) {
			mGLView.onPause();
			mGLView.queueEvent(new Runnable() {
				@Override
				public void run() {
					nativeOnPause();
				}
		    });
		}
		if(mAdSystem != null) {
			mAdSystem.onPause();
		}
		
		if(mDialog != null) {
			mDialog.onPause();
		}
	}
	
	/**
	 * Acts only when focus really changes, so repeated identical callbacks do not pause or resume
	 * audio, the GL view or ads twice. Regaining focus also re-hides the system bars.
	 */
	public void onWindowFocusChanged(boolean hasFocus)
	{
		if(mWindowFocused != hasFocus) {
			if(hasFocus) {
				if(mAudio != null) { mAudio.onResume(); }
				if(mMusicPlayer != null) { mMusicPlayer.onResume(); }
				AlarmReceiver.mAppRunning = true;
				if(mGLView != null) {
					mGLView.pauseOnMainThread(false);
				}
				if(mAdSystem != null) {
					mAdSystem.onResume();
				}
				hideSystemUI();
			} else {
				if(mAudio != null) { mAudio.onPause(); }
				if(mMusicPlayer != null) { mMusicPlayer.onPause(); }
				AlarmReceiver.mAppRunning = false;
				if(mGLView != null) {
					mGLView.pauseOnMainThread(true);
				}
				if(mAdSystem != null) {
					mAdSystem.onPause();
				}
			}
			mWindowFocused = hasFocus;
		}
	}

	public void onActivityResult (int requestCode, int resultCode, Intent data) {
		mPhoto.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The request code used for the microphone request in AudioRecorder_Start and matched in
	 * onRequestPermissionsResult.
	 */
	private final int AUDIORECORD_PERMISSION = 4;
	/**
	 * Every result is offered to the photo and location helpers and to each living AR object, each
	 * of which checks its own request code. Only the recording code is handled here: a grant
	 * starts recording with the rate saved in AudioRecorder_Start, and a denial or an empty result
	 * reports status 0 with an empty path.
	 */
	public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
		mPhoto.onRequestPermissionsResult(requestCode, permissions, grantResults);
		mLocation.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch(requestCode) {
		case AUDIORECORD_PERMISSION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                doAudioRecorderStart(mAudioRecordRate);
            } else {
            	AudioRecorder_OnRecordDone(0, "");
            }
			break;
		}
		for(JNIAR ar : mLivingARs) {
			try {
				ar.onRequestPermissionsResult(requestCode, permissions, grantResults);
			} catch(Exception e) { e.printStackTrace(); }
		}
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		return mEvent.onKeyDown(keyCode, event);
	}
	
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Volume keys can bring back the system bars, so they are hidden again before the event is
		// passed on.
		if( KeyEvent.KEYCODE_VOLUME_DOWN == keyCode ||
				KeyEvent.KEYCODE_VOLUME_UP == keyCode ) {
			hideSystemUI();
		}
		return mEvent.onKeyUp(keyCode, event);
	}
	
	public boolean onKeyLongPress(int keyCode, KeyEvent event)
	{
		return mEvent.onKeyLongPress(keyCode, event);
	}
	
	public boolean onTouchEvent(MotionEvent event)
	{
		return mEvent.onTouchEvent(event);
	}
	
	/**
	 * The native side is not freed here. bQuit makes the next update call freeApp, while finishing
	 * the activity is posted to the UI thread.
	 */
	public void exitApp() {
		AlarmReceiver.mAppRunning = false;
		bQuit = true;
		mMainActivity.runOnUiThread(new Runnable() { 
			public void run() {
				mMainActivity.finish();
			}
		});
	}
	
	/**
	 * Any URI string is opened with ACTION_VIEW. When no app can handle it, the exception is only
	 * printed.
	 */
	public void shellExec(String cmd) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(cmd)); 
			mMainActivity.startActivity(intent);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setUpdateSpeed(int fps)
	{
		if(mGLView != null) { mGLView.setUpdateSpeed(fps); }
	}
	
	/**
	 * SCREEN_ORIENTATION_PORTRAIT equals 1, so modes 1 and 2 mean the portrait and landscape
	 * families. If the activity already requests an orientation from that family, the call
	 * returns. For example, mode 2 while sensor landscape is requested does nothing. Otherwise the
	 * change is posted to the main thread, and the GL view is notified at once, before the request
	 * has been applied.
	 */
	public void setOrientation(int mode)
	{		
		if((ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == mode)
				&& (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT == mMainActivity.getRequestedOrientation() ||
						ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT == mMainActivity.getRequestedOrientation() ||
						ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT == mMainActivity.getRequestedOrientation() ||
						ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT == mMainActivity.getRequestedOrientation())) { return; }
		
		if((2 == mode)
				&& (ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE == mMainActivity.getRequestedOrientation() ||
						ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE == mMainActivity.getRequestedOrientation() ||
						ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE == mMainActivity.getRequestedOrientation() ||
						ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE == mMainActivity.getRequestedOrientation())) { return; }
		
		mOrientationHandler.sendEmptyMessage(mode);
		mGLView.onOrientationChanged();
	}
	
	public Object getGraphUtils()
	{
		return mGraphUtils;
	}
	
	public Object getAppContext()
	{
		return mMainActivity.getApplicationContext();
	}
	
	public void startAudioDevice()
	{
		mAudio.startDevice();
	}
	
	public void stopAudioDevice()
	{
		mAudio.stopDevice();
	}
	
	public void resetAudioDevice(int samplerate, int sampleprebuffer, int isstereo) {
		mAudio.reset(samplerate, sampleprebuffer, isstereo);
	}
	
	public int playMusic(String path, int startpos, int loop)
	{
		return mMusicPlayer.play(path, startpos, loop);
	}
	
	public void pauseMusic()
	{
		mMusicPlayer.pause();
	}
	
	public void resumeMusic()
	{
		mMusicPlayer.resume();
	}
	
	public void stopMusic()
	{
		mMusicPlayer.stop();
	}
	
	public void setMusicVolume(int volume)
	{
		mMusicPlayer.setVolume(volume);
	}
	
	public Object httpRequest(String filename, int cobj, int priority, int async, int redirect)
	{
		return mHttpHub.request(filename, cobj, async, priority, redirect);
	}
	
	public void setHttpProxy(String proxy) {
		mHttpHub.setProxy(proxy);
	}
	
	public void startAcc() {mEvent.startAcc();}
    public void stopAcc() {mEvent.stopAcc();}
    
    public float getBatteryLevel() { return mBatteryLevel; }
    
    /**
     * Returns 2 whenever Wi-Fi is switched on, even if it is not connected, and 1 when it is off
     * or the service is missing.
     */
    public int getNetworkType() {
    	WifiManager wm = (WifiManager) mMainActivity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return (wm == null || !wm.isWifiEnabled()) ?  1 : 2;
    }
    
    /**
     * The default locale in its toString form, for example "en_US". getCountryCode gives only its
     * country part, such as "US".
     */
    public String getLanguage() {
    	return Locale.getDefault().toString();
    }
    
    public String getCountryCode() {
    	return Locale.getDefault().getCountry();
    }
    
    /**
     * Returns the first available locale whose country code matches the name, ignoring case, or
     * the default locale when none matches.
     */
    private Locale getLocaleByName(String name) {
        Locale locale = Locale.getDefault();
        Locale[] allLocale = Locale.getAvailableLocales();
        for(Locale l: allLocale) {
            if(l.getCountry().equalsIgnoreCase(name)) {
            	locale = l;
            	break;
            }
        }
        return locale;
    }
    
    public String getCountryDisplayName(String code) {
    	return Locale.getDefault().getDisplayCountry(getLocaleByName(code));
    }
    
    public int isSupportAR() {
    	return JNIAR.isSupport(mMainActivity);
    }
    
    /**
     * Holds every AR object from createAR until stopAR, so that update and permission results
     * reach each of them. Native code gets these objects back as plain Object, so the casts below
     * fail with ClassCastException on any other type.
     */
    CopyOnWriteArrayList<JNIAR> mLivingARs = new CopyOnWriteArrayList<JNIAR>();
    public Object createAR() {
    	JNIAR ar = new JNIAR(mMainActivity);
    	mLivingARs.add(ar);
    	return ar;
    }
    
    public void startAR(Object ar, int fboTextureId, int width, int height) {
    	((JNIAR)ar).start(fboTextureId, width, height);
    }
    
    public void stopAR(Object ar) {
    	((JNIAR)ar).stop();
    	mLivingARs.remove(ar);
    }
    
    public int updateAR(Object ar) {
    	return ((JNIAR)ar).update();
    }
    
    public float [] getViewMatrix(Object ar) {
    	return ((JNIAR)ar).getViewMatrix();
    }
    
    public float [] getProjMatrix(Object ar) {
    	return ((JNIAR)ar).getProjMatrix();
    }
    
    public float [] getTexCoord(Object ar) {
    	return ((JNIAR)ar).getTexCoord();
    }
    
    public Object createWebContainer(int cobj) {
    	return new JNIWebContainer(this, cobj);
    }
    
    public void webContainerLoad(Object webcontainer, final String url) {
    	((JNIWebContainer)webcontainer).load(url);
    }
    
    public void freeWebContainer(Object webcontainer) {
    	((JNIWebContainer)webcontainer).free();
    }
    
    /**
     * Keeps a key and value in a data file read through JNIDomain. From API 23 the file is always
     * in the app's internal files directory. Earlier versions use the root of shared external
     * storage when it is mounted and read permission is granted, and internal storage otherwise.
     * Any exception is swallowed, and the result is always 0.
     */
    public int setSecurity(String key, String value) {
    	try {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				File file = new File(mMainActivity.getFilesDir(), "com.codecodes.android.dat");
				JNIDomain cdm = new JNIDomain(file);
	    		cdm.setCookie(key, value, 0, false);
			} else {
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) &&
						mMainActivity.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					File file = new File(Environment.getExternalStorageDirectory(), "com.codecodes.android.dat");
					JNIDomain cdm = new JNIDomain(file);
		    		cdm.setCookie(key, value, 0, false);
				} else {
					File file = new File(mMainActivity.getFilesDir(), "com.codecodes.android.dat");
					JNIDomain cdm = new JNIDomain(file);
		    		cdm.setCookie(key, value, 0, false);
				}
			}
		} catch(Exception e) { }
    	return 0;
    }
	/**
	 * Reads from the same file that setSecurity would pick under the same conditions. It returns
	 * null if any step throws.
	 */
	public String getSecurity(String key)
    {
    	String ret = null;
    	try {
    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    			File file = new File(mMainActivity.getFilesDir(), "com.codecodes.android.dat");
				JNIDomain cdm = new JNIDomain(file);
	    		ret = cdm.getCookie(key);
    		} else {
	    		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) &&
	    				mMainActivity.checkCallingOrSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
	    			File file = new File(Environment.getExternalStorageDirectory(), "com.codecodes.android.dat");
					JNIDomain cdm = new JNIDomain(file);
		    		ret = cdm.getCookie(key);
	    		} else {
	    			File file = new File(mMainActivity.getFilesDir(), "com.codecodes.android.dat");
					JNIDomain cdm = new JNIDomain(file);
		    		ret = cdm.getCookie(key);
	    		}
    		}
    	} catch(Exception e) { }
    	return ret;
    }

    /**
     * Writes into the preferences of another installed package, in a file named "group." followed
     * by the group, for example "group.scores". It returns -1 when that package context cannot be
     * created or another step throws, and 0 otherwise. commit writes synchronously.
     */
    public int setSharedData(String group, String name, String value) {
		int result = 0;
		try {
			Context other = mMainActivity.createPackageContext("com.norterel.shareddata", Context.CONTEXT_IGNORE_SECURITY);
			SharedPreferences userDetails = other.getSharedPreferences(String.format("group.%s", group),
							Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = userDetails.edit();
			edit.putString(name, value);
			edit.commit();
		} catch(Exception e) {
			result = -1;
		}
		return result;
    }
    
    /**
     * Returns null when the other package is unavailable or the name has no stored value.
     */
    public String getSharedData(String group, String name) {
		String ret = null;
		try {
			Context other = mMainActivity.createPackageContext("com.norterel.shareddata", Context.CONTEXT_IGNORE_SECURITY);
			SharedPreferences userDetails = other.getSharedPreferences(String.format("group.%s", group),
							Context.MODE_PRIVATE);
			ret = userDetails.getString(name, null);
		} catch(Exception e) {
		}
		return ret;
    }
    
    /**
     * Levels 0 to 3 vibrate for 200, 10, 50 and 100 milliseconds. Any other level does nothing,
     * and failures such as a missing vibrator service are ignored.
     */
    public void vibrate(int level)
	{
		try {
			Vibrator vibrator = (Vibrator) mMainActivity.getSystemService(Context.VIBRATOR_SERVICE);
			switch(level) {
			case 0: { vibrator.vibrate(200); }
				break;
			case 1: { vibrator.vibrate(10); }
				break;
			case 2: { vibrator.vibrate(50); }
				break;
			case 3: { vibrator.vibrate(100); }
				break;
			}
		} catch(Exception e) {
		}
	}
    
    public int isAppInstalled(String appid) {
    	try {
    		Intent checkappint = new Intent(Intent.ACTION_VIEW, Uri.parse(appid + "://"));
    		final List<ResolveInfo> list = mMainActivity.getPackageManager().queryIntentActivities(checkappint, PackageManager.MATCH_DEFAULT_ONLY);
    		if(list.size() > 0){
    			return 1;
    		}
    	} catch(Exception e) {}
    	return 0;
    }
    
    /**
     * Supplied in onCreate. It may be null, and each callback checks for that before calling it.
     */
    MainActivityListener mMainActivityListener = null;
    
    /**
     * These ad methods pass straight through to mAdSystem, which onCreate creates.
     */
    public void initAd() { mAdSystem.initAd(); }
    public void freeAd() { mAdSystem.freeAd(); }
    public void showAd(int x, int y) { mAdSystem.showAd(x, y); }
    public void hideAd() { mAdSystem.hideAd(); }
    public void getAdSize(int [] size) { mAdSystem.getAdSize(size); }
    public void popupAd() { mAdSystem.popupAd(); }
    public void showRewardedVideo() { mAdSystem.showRewardedVideo(); }
    public int hasRewardedVideo() { return mAdSystem.hasRewardedVideo(); }

    public void startLineInput(int multiline, String defaultText, String btn_left, String btn_right)
    {
    	mDialog.startLineInput(multiline, defaultText, btn_left, btn_right);
    }
    
    public void stopLineInput()
    {
    	mDialog.stopLineInput();
    }
    
    public void showAlertDialog(String text, String btntext)
    {
    	mDialog.alert(text, btntext);
    }
    
    public int showConfirmDialog(String text, String btntext1, String btntext2)
    {
    	return mDialog.confirm(text, btntext1, btntext2);
    }
    
    public String showPromptDialog(String title, String hint, String btntext1, String btntext2)
    {
    	return mDialog.prompt(title, hint, btntext1, btntext2);
    }
    
    public int showMenu(String title, Object [] menu, String cancel_button)
    {
    	return mDialog.menu(title, menu, cancel_button);
    }
	
	/**
	 * Always returns 0. A failed send is swallowed, so the caller cannot tell success from
	 * failure.
	 */
	public int sendSMS(String number, String text)
	{
		try {
			android.telephony.SmsManager sm = android.telephony.SmsManager.getDefault();
			sm.sendTextMessage(number, null, text, null, null);
		} catch(Exception e) {
		}
		return 0;
	}
    
    public int pickDate(String title, int [] date, int maxyear, int maxmonth, int maxday, int minyear, int minmonth, int minday)
    {
    	return mDialog.pickDate(title, date, maxyear, maxmonth, maxday, minyear, minmonth, minday);
    }
    
    public int pickTime(String title, int [] time) { return mDialog.pickTime(title, time); }

    public void takePhoto(String filepath, int isCamera, int width, int height, int edit) { mPhoto.takePhoto(filepath, isCamera, width, height, edit); }
	public void openFile() { mDialog.openFile(); }
    public int login(String title, String nametext, String pwdtext, Object [] login, String btntext1, String btntext2)
    {
    	return mDialog.login(title, nametext, pwdtext, login, btntext1, btntext2);
    }
    public void openWebDialog(String url) { mDialog.openWebDialog(url); }
    
    public void saveImageToGallery(final String img)
    {
    	// Runs on the UI thread. It first makes sure DCIM/Camera exists, ignoring failures, then
    	// inserts the image into the media store and asks the scanner to index the original path.
    	mMainActivity.runOnUiThread(new Runnable() { 
			public void run() {
		    	try {
		    		try {
						File storage_dir = Environment.getExternalStorageDirectory();
						if(storage_dir == null) return;
						File dcimdir = new File(storage_dir, "DCIM");
						if(dcimdir == null) return;
						File cameradir = new File(dcimdir, "Camera");
						if(!cameradir.exists()) cameradir.mkdir();
		    		} catch(Exception e) {}
					File file = new File(img);
					MediaStore.Images.Media.insertImage(mMainActivity.getContentResolver(), 
							file.getAbsolutePath(), file.getName(), null);
					mMainActivity.sendBroadcast(new Intent( 
			                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+img)));
				}catch( Exception e ) { e.printStackTrace(); }
			}
        });
    }
    
    /**
     * Adds a media-store row that points at the existing file, as an MP4 whose three dates are the
     * current System.currentTimeMillis value, and then asks the scanner to index the same path.
     */
    public void saveVideoToGallery(final String video) {
    	mMainActivity.runOnUiThread(new Runnable() {
			public void run() {
		    	try {
					File file = new File(video);
					long when = System.currentTimeMillis();
					ContentValues contentValues = new ContentValues();
					contentValues.put(MediaStore.Video.VideoColumns.TITLE, file.getName());  
					contentValues.put(MediaStore.Video.VideoColumns.DISPLAY_NAME, file.getName());  
					contentValues.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");  
					contentValues.put(MediaStore.Video.VideoColumns.DATE_TAKEN, when);  
					contentValues.put(MediaStore.Video.VideoColumns.DATE_MODIFIED, when);  
					contentValues.put(MediaStore.Video.VideoColumns.DATE_ADDED, when);  
					contentValues.put(MediaStore.Video.VideoColumns.DATA, file.getAbsolutePath());  
					contentValues.put(MediaStore.Video.VideoColumns.SIZE, file.length());  

					mMainActivity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
					mMainActivity.sendBroadcast(new Intent( 
			                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://"+video)));
				}catch( Exception e ) { e.printStackTrace(); }
			}
        });
    }
	
	public void hoverEditStart(String text, int x, int y, int w, int h, int px, int py, int cursor,
			int fontsize, int minheight, int password, int alignh, int alignv, int multiline,
			int buttontype, int autoresize, int maxlines, int emoji, int returnkeytype, int limit,
			int selectall, float textcolor_r, float textcolor_g, float textcolor_b, float textcolor_a) {
		mDialog.hoverEditStart(text, x, y, w, h, px, py, cursor, fontsize, minheight, password,
				alignh, alignv, multiline, buttontype, autoresize, maxlines, emoji, returnkeytype, limit,
				selectall, textcolor_r, textcolor_g, textcolor_b, textcolor_a);
	}	
	public String hoverEditEnd(int [] out) {
		return mDialog.hoverEditEnd(out);
	}
	public void hoverAdjustPos(int x, int y) {
		mDialog.hoverAdjustPos(x, y);
	}
	public void hoverSetText(String text, int pos) {
		mDialog.hoverSetText(text, pos);
	}
	
	public Object createDataChannel(int cobj) { return new JNIDataChannel(cobj); }
	
	/**
	 * Any exception yields null, including the one raised when the clipboard holds no text and
	 * getText returns null.
	 */
	public String getPasteboardValue() { 
		String val = null;
		try {
			ClipboardManager cmb = (ClipboardManager) mMainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			val = cmb.getText().toString();
		} catch(Exception e) {}
		return val;
	}
	
	public void setPasteboardValue(String s) {
		try {
			ClipboardManager cmb = (ClipboardManager) mMainActivity.getSystemService(Context.CLIPBOARD_SERVICE);
			cmb.setText(s);
		} catch(Exception e) {}
	}
	
	public void scheduleLocalByDate(int year, int month, int day, int hour, int minute, int second,
			String todokey, String task, String description, String userdata) {
		mLocalPushNotification.scheduleLocal(year, month, day, hour, minute, second, todokey, task, description, userdata);
	}
	
	public void scheduleLocalByInterval(int seconds, String todokey, String task, String description, String userdata) {
		mLocalPushNotification.scheduleLocal(seconds, todokey, task, description, userdata);
	}
	
	public void cancelLocal(String todokey) {	 
		mLocalPushNotification.cancelLocal(todokey);
	}
	
	public void cancelAllLocal() {
		mLocalPushNotification.cancelAllLocal();
	}
	
	public void playMovie(String url, int scale, int x, int y, int width, int height) { mMoviePlayer.play(url, scale, x, y,
			width, height); }
	public void stopMovie() { mMoviePlayer.stop(); }
    
    /**
     * Encodes the character as GBK. A single byte is returned as is. Two bytes are packed with the
     * second byte high: bytes 0xB0 and 0xA1 give 0xA1B0. Any other length, or an exception,
     * returns 0.
     */
    public char unicode16ToGBK(char c)
    {
    	char ret = 0;
    	try {
	    	byte [] chars = String.valueOf(c).getBytes("GBK");
	    	if(1 == chars.length) {
	    		ret = (char) chars[0];
	    	} else if(2 == chars.length) {
	    		ret = (char) (((chars[1] & 0xFF) << 8) | (chars[0] & 0xFF));
	    	}
    	} catch(Exception e) { e.printStackTrace(); }
    	return ret;
    }
    
    /**
     * Brings back the splash only when auto-hide is off and no splash is showing. Loading the
     * asset, building the view and adding it on top all happen on the UI thread.
     */
    public void showSplashScreen() {  
		if(!mAutoHideSplashScreen && mBackGround == null) {
			mMainActivity.runOnUiThread(new Runnable() { 
				public void run() {
					InputStream in = null;
					AssetManager am = mMainActivity.getAssets();
					Drawable backgroundimage = null;
					try
					{
						in = am.open("Default.png");
						backgroundimage = Drawable.createFromStream(in, null);
					}
					catch(Exception e)
					{
						backgroundimage = null;
						e.printStackTrace();
					}
					finally
					{
						if(in != null) {
							try {
								in.close();
							} catch(Exception e) {
								e.printStackTrace();
							}
						}
					}
					
					// A missing or undecodable asset leaves mBackGround null, so no splash is
					// shown.
					if(backgroundimage != null)
					{
						mBackGround = new ImageView(mMainActivity);
						mBackGround.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						    		ViewGroup.LayoutParams.FILL_PARENT));
						mBackGround.setImageDrawable(backgroundimage);
						mBackGround.setScaleType(ScaleType.FIT_XY);
						mMainLayout.addView(mBackGround);
						mBackGround.bringToFront();
					}
				}
			});
		}    	
    }
    
    /**
     * Removes whatever splash is showing, whatever the auto-hide setting, and clears the field so
     * that showSplashScreen can add one again.
     */
    public void hideSplashScreen() {
    	mMainActivity.runOnUiThread(new Runnable() { 
			public void run() {
				if(mBackGround != null) {
					mMainLayout.removeView(mBackGround);
					mBackGround = null;
				}
			}
        });
    }
    
    /**
     * Camera start, stop and focus changes are posted to the UI thread, so they take effect after
     * these methods return.
     */
    public void cameraStart(final int position) {
		mMainActivity.runOnUiThread(new Runnable() { 
			public void run() {
				mCamera.start(position);
			}
        });
	}
	public void cameraStop() {
		mMainActivity.runOnUiThread(new Runnable() { 
			public void run() {
				mCamera.stop();
			}
        });
	}
	public void cameraSetAutoFocus(final int autofocus) {
		mMainActivity.runOnUiThread(new Runnable() { 
			public void run() {
				mCamera.setAutoFocus(autofocus);
			}
        });
	}
	public int cameraWidth() { return mCamera.cameraWidth(); }
	public int cameraHeight() { return mCamera.cameraHeight(); }
	/**
	 * The frame array itself, not a copy, is captured by the queued task, and a frame that arrives
	 * before the GL view exists is dropped.
	 */
	public void onCameraPreviewFrame(final byte [] bytes, final int width, final int height, final int orientation) {
		if(mGLView != null) {
			mGLView.queueEvent(new Runnable() {
				@Override
				public void run() {
					nativeOnCameraPreviewFrame(bytes, width, height, orientation);
				}
		    });
		}
	}

	/**
	 * Uses the first line that contains "Hardware" anywhere. For example, "Hardware\t: Foo"
	 * becomes "\t: Foo" after the keyword is cut, then " Foo" after the colon, and the method
	 * returns "Foo". It returns null when no such line exists or the file cannot be read.
	 */
	public static String getCpuName() {
		try (BufferedReader br = new BufferedReader(new FileReader("/proc/cpuinfo"))) {
			String line = null;
			String keyword = "Hardware";
			int findkey = -1;
			while ((line = br.readLine()) != null) 
			{
				findkey = line.indexOf(keyword);
				if(-1 != findkey)
				{
					line = line.substring(keyword.length());
					findkey = line.indexOf(':');
					if(-1 != findkey && line.length() > 1)
						line = line.substring(findkey+1);
					return line.trim();
				}
			}
		} catch(Exception e) {
		}
		return null;
	}
	/**
	 * Called from onCreate before setContentView, so the splash covers the GL frame from the first
	 * layout pass.
	 */
	private void setupBackGround()
	{
		InputStream in = null;
		AssetManager am = mMainActivity.getAssets();
		Drawable backgroundimage = null;
		try
		{
			in = am.open("Default.png");
			backgroundimage = Drawable.createFromStream(in, null);
		}
		catch(Exception e)
		{
			backgroundimage = null;
			e.printStackTrace();
		}
		finally
		{
			if(in != null) {
				try {
					in.close();
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		if(backgroundimage != null)
		{
			mBackGround = new ImageView(mMainActivity);
			mBackGround.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
		    		ViewGroup.LayoutParams.FILL_PARENT));
			mBackGround.setImageDrawable(backgroundimage);
			mBackGround.setScaleType(ScaleType.FIT_XY);
			mMainLayout.addView(mBackGround);
			mBackGround.bringToFront();
		}
	}
	/**
	 * Runs on initApp's thread and reports progress through mExtractHandler. It returns true only
	 * when extraction was attempted and threw. An existing marker or a missing archive asset both
	 * count as success.
	 */
	private boolean extractCacheFile()
	{
		boolean extractfailed = false;
		String failedreason = "";
		
		// The marker is named after the version code, so versionCode 12 gives "v12.dat". A new
		// version therefore unpacks again, while the same version skips straight to removing the
		// splash.
		File vf = new File(mCacheDir, String.format("v%d.dat",mVersionCode));
		if(vf.exists())
		{
			mExtractHandler.sendEmptyMessage(4);
			return extractfailed;
		}
		
		InputStream in = null;
		// With no cache.zip among the assets, the method returns without a marker, so the asset is
		// looked up again on every launch.
		String cachefile = "cache.zip";
		try {
			in = mMainActivity.getAssets().open(cachefile);
		} catch (Exception e) { return extractfailed; }
		
		if( in == null) { return extractfailed; }
		
		try {					
			if(mMainActivityListener != null) { mMainActivityListener.onUnpackStart();	}
			// total 
			mExtractHandler.sendEmptyMessage(0);
			// The first pass only counts non-directory entries, to give the progress dialog its
			// maximum. The stream cannot be rewound, so the asset is opened again for the second
			// pass.
			int total = 0;
			ZipInputStream zis = new ZipInputStream(in);
			if( zis != null ) {
				ZipEntry ze = null;
				while((ze = zis.getNextEntry()) != null) {
					if(ze.isDirectory()) { continue; }
			        ++total;
				}
				zis.close();
			}
			in.close();

			// The open-ended dialog is dismissed before the counted one is shown with the total.
			mExtractHandler.sendEmptyMessage(3);
			mExtractHandler.obtainMessage(1, total, 0).sendToTarget();
			
			in = mMainActivity.getAssets().open(cachefile);
			// The second pass recreates directories, deletes any old file, creates missing parent
			// folders and copies each file in chunks of up to 1024 bytes.
			if( in != null ) {
				byte [] buffer = new byte[1024];
				int readcount = 0;
		        int read = 0;
				zis = new ZipInputStream(in);
				if( zis != null ) {
					ZipEntry ze = null;
					while((ze = zis.getNextEntry()) != null) {
						String name = ze.getName();
						File tf = new File(mCacheDir, name);
				        if(ze.isDirectory()) {
				        	if(!tf.exists()) { tf.mkdirs(); }
				        } else {
				        	if(tf.exists()) {
				        		tf.delete();
				        	}
				        	tf.getParentFile().mkdirs();
				        	try (FileOutputStream fout = new FileOutputStream(tf)) {
					        	// read returns -1 at the end of the current entry, not the whole
					        	// archive. A return of 0 writes nothing and loops again.
					        	while((readcount = zis.read(buffer, 0, 1024)) > -1) {
					        		fout.write(buffer, 0, readcount);
					        	}
				        	}
				        	// Counts files only, matching the total from the first pass. For
				        	// example, 3 files give the values 1, 2 and 3.
				        	mExtractHandler.obtainMessage(2, ++read, 0).sendToTarget();
				        }			
					}
					zis.close();
				}
				in.close();
			}
			// The marker is created last, so an extraction that is interrupted or fails repeats on
			// the next launch.
			vf.createNewFile();
	    } catch(Exception e) {
	    	try { in.close(); } catch(Exception e1) { }
	    	extractfailed = true;
			StringWriter sw = new StringWriter();
			e.printStackTrace(new PrintWriter(sw, true));
			failedreason = sw.toString();
	    }
		// The dialog is dismissed and the splash is removed whatever the outcome. The failure
		// dialog and onUnpackFailed, with the stack trace text as the reason, follow only on
		// error.
		mExtractHandler.sendEmptyMessage(3);
	    mExtractHandler.sendEmptyMessage(4);
		if(extractfailed) {
			mExtractHandler.sendEmptyMessage(5);
			if(mMainActivityListener != null) {
				mMainActivityListener.onUnpackFailed(failedreason);
			}
		} else {
			if(mMainActivityListener != null) {
				mMainActivityListener.onUnpackEnd();
			}
		}
		return extractfailed;
	}
	
	/**
	 * The host's hooks into start-up. onAppStart comes from every full initApp run. Whenever the
	 * cache archive asset opens, exactly one of onUnpackEnd or onUnpackFailed is called.
	 */
	public interface MainActivityListener {
		public void onAppStart();
		public void onUnpackStart();
		public void onUnpackEnd();
		public void onUnpackFailed(String reason);
	}
    
    /**
     * Implemented in the native library. orientation is 1 for the portrait family or 2 for
     * landscape, as chosen in initApp.
     */
    public native void nativeInit(int w, int h, int orientation, String cachepath, int dpi, int cpuSpeed);
    public native void nativeFree();
    public native void nativeUpdate();
    public native void nativeDraw();
    public native void nativeOnResume();
    public native void nativeOnPause();
    public native void nativeAddProperty(String key, String value);
    public native void nativeKeyEvent(int presstype, int keycode);
    public native void nativePenEvent(int type, int code, int x, int y, int touchid);
    public native void nativeAccEvent(double xvalue,double yvalue,double a);  
    public native void nativeOnMoviePlayDone();
	public native void nativeOnMovieTouched();
	public native void nativeOnLineInput(int code, String line);
	public native void nativeOnFileOpened(String filepath, int filesize);
	public native void nativeOnHoverEditEvent(int event, String text, int cursor);
	public native void nativeOnKeyBoardShowUp(int keyboardHeight, int keyBoardType);
	public native void nativeOnKeyBoardSize(int keyboardHeight, int keyBoardType);
	public native void nativeOnKeyBoardHideDown(int duration);
	public native void nativeOnEditBoxSize(int width, int height);
	public native void nativeOnAdRewarded(float count);
	public native void nativeOnAdInterstitialAdEvent(int event);
	public native void nativeOnAdVideoAdEvent(int event);
	public native void nativeOnCameraPreviewFrame(byte [] bytes, int width, int height, int orientation);

	// AudioRecorder
	class RecordTask extends AsyncTask<Void, Integer, Void> {
		/**
		 * One recording session. AsyncTask can execute only once, so doAudioRecorderStart creates
		 * a new task for each recording.
		 */
		private AudioRecord mAudioRecord = null;
		private int mAudioRecordRate = 0;
		private byte[] mBuffer = null;
		private int mPayloadSize = 0;
		private File mOutputFile = null;
		private RandomAccessFile mRandomAccessFile = null;
		
		/**
		 * Cleared by stop from another thread, so it is volatile. The read loop ends after its
		 * current read.
		 */
		private volatile boolean mIsRecording = false;
		/**
		 * Makes sure each failure or success path reports to AudioRecorder_OnRecordDone only once.
		 */
		private boolean mAudioRecordNotifyDone = false;
		
		/**
		 * Called from doAudioRecorderStart, which runs on the UI thread, where execute is expected
		 * to be called.
		 */
		public void start(int rate) {
			mAudioRecordRate = rate;
			mIsRecording = true;
			execute();
		}
		
		public void stop() { mIsRecording = false; }
		
		@Override
		protected Void doInBackground(Void... unused) {
			try {
				// For example, a clock ending in 12345 ms gives "record12345.wav" in the temp
				// folder. An older file with the same name is deleted first.
				mOutputFile = new File(mTempDir, String.format("record%d.wav", System.currentTimeMillis() % 100000));
				if ( mOutputFile.exists()) { mOutputFile.delete(); }
				mPayloadSize = 0;
				mAudioRecordNotifyDone = false;
				mRandomAccessFile = new RandomAccessFile(mOutputFile, "rw");
				// Writes the 44-byte header for 16-bit mono PCM, with both size fields as 0 for
				// now. Integer.reverseBytes and Short.reverseBytes turn RandomAccessFile's
				// big-endian output into WAV's little-endian. For example, a 16000 Hz rate gives a
				// byte rate of 32000 and a block align of 2.
				mRandomAccessFile.setLength(0);
				mRandomAccessFile.writeBytes("RIFF");
		        mRandomAccessFile.writeInt(0);
		        mRandomAccessFile.writeBytes("WAVE");
		        mRandomAccessFile.writeBytes("fmt ");
		        mRandomAccessFile.writeInt(Integer.reverseBytes(16));
		        mRandomAccessFile.writeShort(Short.reverseBytes((short) 1));
		        mRandomAccessFile.writeShort(Short.reverseBytes((short) 1));
		        mRandomAccessFile.writeInt(Integer.reverseBytes(mAudioRecordRate));
		        mRandomAccessFile.writeInt(Integer.reverseBytes(mAudioRecordRate * 16 / 8));
		        mRandomAccessFile.writeShort(Short.reverseBytes((short) (16 * 1 / 8)));
		        mRandomAccessFile.writeShort(Short.reverseBytes((short) 16));
		        mRandomAccessFile.writeBytes("data");
		        mRandomAccessFile.writeInt(0);

				// The capture buffer is sized to the minimum the platform reports for this rate
				// and format, and each read fills at most that much.
				int minBufferSize = AudioRecord.getMinBufferSize(mAudioRecordRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
				mBuffer = new byte[minBufferSize];
				mAudioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
	                        mAudioRecordRate,
	                        AudioFormat.CHANNEL_IN_MONO,
	                        AudioFormat.ENCODING_PCM_16BIT,
	                        minBufferSize);
				mAudioRecord.startRecording();
				int len = 0;
				while (mIsRecording) {
					try {
						len = mAudioRecord.read(mBuffer, 0, mBuffer.length);
						if (len > 0) {
							mRandomAccessFile.write(mBuffer, 0, len);
							mPayloadSize += len;
						}
					} catch (Exception e) { e.printStackTrace(); try { mRandomAccessFile.close(); } catch(Exception e1) {} if(mOutputFile.exists()) { mOutputFile.delete(); } try { mAudioRecord.stop(); mAudioRecord.release(); } catch(Exception e1) {} if(!mAudioRecordNotifyDone) { mAudioRecordNotifyDone = true; AudioRecorder_OnRecordDone(0, ""); } return null; }
		        }
				if(mAudioRecord != null) { mAudioRecord.stop(); mAudioRecord.release(); }
				if(mRandomAccessFile != null) {
					// patch the RIFF and data chunk sizes now that the payload length is known
					mRandomAccessFile.seek(4);
			        mRandomAccessFile.writeInt(Integer.reverseBytes(36 + mPayloadSize));
			        mRandomAccessFile.seek(40);
			        mRandomAccessFile.writeInt(Integer.reverseBytes(mPayloadSize));
			        mRandomAccessFile.close();
			        mRandomAccessFile = null;
				}
		        if(!mAudioRecordNotifyDone) { mAudioRecordNotifyDone = true; AudioRecorder_OnRecordDone(1, mOutputFile.getAbsolutePath()); }
		        return null;
			} catch(Exception e) { e.printStackTrace(); try { mRandomAccessFile.close(); } catch(Exception e1) {} try { mAudioRecord.release(); } catch(Exception e1) {} }
			if(!mAudioRecordNotifyDone) { mAudioRecordNotifyDone = true; AudioRecorder_OnRecordDone(0, ""); }
			return null;
		}
	}
	/**
	 * The requested rate is kept here so that the permission callback, which arrives later, can
	 * still start recording with it.
	 */
	private int mAudioRecordRate = 0;
	/**
	 * Returns 0 at once. On API 23 and later without microphone permission, only the permission
	 * request is made, and recording starts from onRequestPermissionsResult if it is granted.
	 */
	public int AudioRecorder_Start(int rate) {
		mAudioRecordRate = rate;
		mMainActivity.runOnUiThread(new Runnable() { 
			public void run() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                		ContextCompat.checkSelfPermission(mMainActivity, Manifest.permission.RECORD_AUDIO)
                        != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(mMainActivity,
                            new String[]{Manifest.permission.RECORD_AUDIO},
                            AUDIORECORD_PERMISSION);
                } else {
                	doAudioRecorderStart(mAudioRecordRate);
                }
			}
        });
		return 0;
	}
	private void doAudioRecorderStart(int rate) {
		mRecordTask = new RecordTask();
		mRecordTask.start(mAudioRecordRate);
	}
	RecordTask mRecordTask = null;
	/**
	 * Only signals the running task to stop. The finished file and its status arrive later through
	 * AudioRecorder_OnRecordDone.
	 */
	public int AudioRecorder_Stop() {
		try {
			if(mRecordTask != null) {
				mRecordTask.stop();
				mRecordTask = null;
			}
		} catch(Exception e) { e.printStackTrace(); }
		return 0;
	}
	/**
	 * Status 1 comes with the WAV path. Status 0 comes with an empty path after a failure or a
	 * denied permission. The report is queued on the GL view.
	 */
	public void AudioRecorder_OnRecordDone(final int status, final String path) {
		mGLView.queueEvent(new Runnable() {
			@Override
			public void run() {
				nativeOnRecordDone(status, path);
			}
	    });
	}
	public native void nativeOnRecordDone(int status, String path);
	
	// Location
	public int Location_Start() {
		// Location start and stop are posted to the UI thread and return 0 at once. The getters
		// below read the helper directly on the caller's thread.
		mMainActivity.runOnUiThread(new Runnable() { 
			public void run() {
				mLocation.start();
			}
        });
		return 0;
	}
	public int Location_Stop() {
		mMainActivity.runOnUiThread(new Runnable() { 
			public void run() {
				mLocation.stop();
			}
        });
		return 0;
	}
	public double Location_getLatitude() { return mLocation.getLatitude(); }
	public double Location_getLongitude() { return mLocation.getLongitude(); }
	public double Location_getAltitude() { return mLocation.getAltitude(); }
	public String Location_getCountry() { return mLocation.getCountry(); }
	public String Location_getCity() { return mLocation.getCity(); }
	public String Location_getAddress() { return mLocation.getAddress(); }
	public void onLocationEvent(final int status) {
		// Events that arrive before the GL view exists are dropped rather than queued.
		if(mGLView != null) {
			mGLView.queueEvent(new Runnable() {
				@Override
				public void run() {
					nativeLocationOnEvent(status);
				}
		    });
		}
	}
	public native void nativeLocationOnEvent(int status);
}
