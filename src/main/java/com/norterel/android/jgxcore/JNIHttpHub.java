package com.norterel.android.jgxcore;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.Vector;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The engine's HTTP requests: worker threads take queued requests, higher priority first, and
 * each result reaches the engine in Update() on the GL thread.
 */
public class JNIHttpHub {
	// status given to the engine when a request fails without an HTTP answer
	public static final int FAILED = -1;

	private JNIApp mMainApp = null;
	private final PriorityBlockingQueue<Request> mQueue = new PriorityBlockingQueue<Request>();
	private final ConcurrentLinkedQueue<Request> mDone = new ConcurrentLinkedQueue<Request>();
	private final Vector<Thread> mWorkers = new Vector<Thread>();
	private final AtomicLong mSequence = new AtomicLong();
	private volatile Proxy mProxy = Proxy.NO_PROXY;

	public class Request implements Comparable<Request> {
		public final String mUrl;
		public final int mCObj, mPriority;
		public final boolean mRedirect;
		final long mOrder = mSequence.getAndIncrement();
		public int mStatus = FAILED;
		public byte[] mBody = new byte[0];

		Request(String url, int cobj, int priority, boolean redirect) {
			mUrl = url;
			mCObj = cobj;
			mPriority = priority;
			mRedirect = redirect;
		}

		@Override
		public int compareTo(Request o) {
			if(mPriority != o.mPriority) { return o.mPriority > mPriority ? 1 : -1; }
			return Long.compare(mOrder, o.mOrder);
		}

		void run() {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection(mProxy);
				conn.setInstanceFollowRedirects(mRedirect);
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(30000);
				mStatus = conn.getResponseCode();
				InputStream in = mStatus >= 400 ? conn.getErrorStream() : conn.getInputStream();
				if(in != null) {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int n;
					while((n = in.read(buffer)) > 0) { out.write(buffer, 0, n); }
					in.close();
					mBody = out.toByteArray();
				}
				conn.disconnect();
			} catch(Exception e) {
				mStatus = FAILED;
			}
			mDone.add(this);
		}
	}

	public JNIHttpHub(JNIApp app) {
		mMainApp = app;
	}

	private native void nativeOnHttpDone(int cobj, int status, byte[] body);

	public void initThread(int n) {
		for(int i = 0; i < n; i++) {
			Thread t = new Thread("JNIHttpHub" + i) {
				public void run() {
					try {
						// a worker that freeThreads has let go runs nothing more
						while(!isInterrupted()) {
							Request r = mQueue.take();
							if(!mWorkers.contains(this)) { break; }
							r.run();
						}
					} catch(InterruptedException e) {}
				}
			};
			mWorkers.add(t);
			t.start();
		}
	}

	public void freeThreads() {
		for(Thread t : mWorkers) { t.interrupt(); }
		mWorkers.clear();
		mQueue.clear();
	}

	/**
	 * "host:port" sends every request through that HTTP proxy; an empty or null proxy goes direct.
	 */
	public void setProxy(String proxy) {
		if(proxy == null || proxy.isEmpty()) {
			mProxy = Proxy.NO_PROXY;
		} else {
			int colon = proxy.lastIndexOf(':');
			mProxy = new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(proxy.substring(0, colon),
					Integer.parseInt(proxy.substring(colon + 1))));
		}
	}

	/**
	 * async 0 runs the request at once on the caller's thread; otherwise a worker takes it.
	 */
	public Object request(String url, int cobj, int async, int priority, int redirect) {
		Request r = new Request(url, cobj, priority, redirect != 0);
		if(async == 0) {
			r.run();
		} else {
			mQueue.add(r);
		}
		return r;
	}

	public void Update() {
		Request r;
		while((r = mDone.poll()) != null) {
			nativeOnHttpDone(r.mCObj, r.mStatus, r.mBody);
		}
	}
}
