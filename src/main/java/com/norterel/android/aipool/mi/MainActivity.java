/*
 * Sets app-wide properties, reads device details and reports lifecycle and unpack events to a
 * remote logging endpoint. mCpuName and mOSVersion are filled once in onCreate and then reused by
 * every report. Each report is a form with a fixed gameid and an "error" string of pipe-separated
 * key=value fields, with the free-text values percent-encoded by encodeURIComponent. postHttpData
 * sends each report on its own thread through one shared HTTP client, and no result or error ever
 * comes back to the caller.
 */
package com.norterel.android.aipool.mi;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.norterel.android.jgxcore.SimpleActivity;
import com.norterel.android.push.xinge.RemotePushService;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;

public class MainActivity extends SimpleActivity {
	/**
	 * Empty until onCreate fills them; every report built before that carries empty values.
	 */
	String mCpuName = "";
	String mOSVersion = "";
	final String kLogURL = "http://stats.example:10051/log/jsError.jsp";
	/**
	 * Sent as the gameid form field with every report.
	 */
	final String kGameId = "107";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// These properties are set before super.onCreate, so they are already in place while the
		// base activity runs its own creation.
		mMainApp.setProperty("AdMobAppId", "YOUR_ADMOB_APP_ID");
		mMainApp.setProperty("AdMobInterstitialAdId", "YOUR_ADMOB_INTERSTITIAL_AD_ID");
		mMainApp.setProperty("AdMobRewardedVideoAdId", "YOUR_ADMOB_REWARDED_VIDEO_AD_ID");
		mMainApp.setProperty("FontName", "ARLRDBD.TTF");
		mMainApp.setProperty("AutoHideSplashScreen", "false");
		
		mCpuName = getCpuName();
		// The API level as a string, for example "28"; it is written into reports without
		// encoding.
		mOSVersion = Build.VERSION.SDK;
		super.onCreate(savedInstanceState);
		RemotePushService.setMainActivity(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the whole process after base teardown, so no static or native state survives into a
		// later launch.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}
	
	@Override	//当活动动即将开始与用户交互的时候调用,自动调用,你无需去想它.
	public void onResume() {
		super.onResume();
	}
	
	@Override	//你的活动已经不再接收用户的输入事件.这通常发生在用户开始了一个新的活动,但这个被暂停的活动还是有可能会被返回
	protected void onPause() {
		super.onPause();
		
		// Each pause posts an AppSwitchOut report; the post runs on a new thread, so onPause does
		// not wait on the network.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("gameid", kGameId));
        
        // Free-text fields are percent-encoded so a '|' or '=' inside a device name cannot break
        // the pipe-delimited layout.
        params.add(new BasicNameValuePair("error", String.format(
        		"|AppSwitchOut|OpenUDID=%s|VersionCode=%d|OSVersion=%s|CpuName=%s|DeviceModel=%s|", 
        		encodeURIComponent(mMainApp.mOpenUDID), mMainApp.mVersionCode,
        		mOSVersion, encodeURIComponent(mCpuName), encodeURIComponent(Build.MODEL))));
        postHttpData(kLogURL, params);
	}
	
	@Override	//窗口设置焦点
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onAppStart() {
		// Same report layout as onPause, tagged AppStart.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("gameid", kGameId));
        
        params.add(new BasicNameValuePair("error", String.format(
        		"|AppStart|OpenUDID=%s|VersionCode=%d|OSVersion=%s|CpuName=%s|DeviceModel=%s|", 
        		encodeURIComponent(mMainApp.mOpenUDID), mMainApp.mVersionCode,
        		mOSVersion, encodeURIComponent(mCpuName), encodeURIComponent(Build.MODEL))));
        postHttpData(kLogURL, params);
	}

	@Override
	public void onUnpackStart() {
		// Same layout again, tagged with the exact spelling the server receives for unpack start.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("gameid", kGameId));
        
        params.add(new BasicNameValuePair("error", String.format(
        		"|UppackStart|OpenUDID=%s|VersionCode=%d|OSVersion=%s|CpuName=%s|DeviceModel=%s|", 
        		encodeURIComponent(mMainApp.mOpenUDID), mMainApp.mVersionCode,
        		mOSVersion, encodeURIComponent(mCpuName), encodeURIComponent(Build.MODEL))));
        postHttpData(kLogURL, params);
	}

	@Override
	public void onUnpackEnd() {
		// Unpack end report, built the same way as the one above.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("gameid", kGameId));
        
        params.add(new BasicNameValuePair("error", String.format(
        		"|UppackEnd|OpenUDID=%s|VersionCode=%d|OSVersion=%s|CpuName=%s|DeviceModel=%s|", 
        		encodeURIComponent(mMainApp.mOpenUDID), mMainApp.mVersionCode,
        		mOSVersion, encodeURIComponent(mCpuName), encodeURIComponent(Build.MODEL))));
        postHttpData(kLogURL, params);
	}

	@Override
	public void onUnpackFailed(String reason) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("gameid", kGameId));
        
        // Adds a trailing Reason field; a null reason makes URLEncoder throw, so
        // encodeURIComponent returns null and the field reads "null".
        params.add(new BasicNameValuePair("error", String.format(
        		"|UppackFailed|OpenUDID=%s|VersionCode=%d|OSVersion=%s|CpuName=%s|DeviceModel=%s|Reason=%s|", 
        		encodeURIComponent(mMainApp.mOpenUDID), mMainApp.mVersionCode,
        		mOSVersion, encodeURIComponent(mCpuName), encodeURIComponent(Build.MODEL), encodeURIComponent(reason))));
        postHttpData(kLogURL, params);
	}
	
	/**
	 * Matches JavaScript's encodeURIComponent: URLEncoder form-encodes, then '+' becomes %20 and !
	 * ' ( ) ~ are restored; e.g. "a b(1)" gives "a+b%281%29" and then "a%20b(1)".
	 */
	private String encodeURIComponent(String url) {
		String encodeUrl = "";
		try {
			encodeUrl = URLEncoder.encode(url, "UTF-8").replaceAll("\\+", "%20").
					replaceAll("\\%21", "!").replaceAll("\\%27", "'").
					replaceAll("\\%28", "(").replaceAll("\\%29", ")").
					replaceAll("\\%7E", "~");
		} catch (Exception e) {
			// On any failure, null input included, the raw value is returned so the report can
			// still be built.
			encodeUrl = url;
		}
		
		return encodeUrl;	
	}
	
    /**
     * One client is shared by every posting thread, so its connection manager is the thread-safe one.
     */
    private DefaultHttpClient mDefaultHttpClient = new DefaultHttpClient(new ThreadSafeClientConnManager()); 
    /**
     * Returns at once after starting a thread; a non-null params list is sent as a UTF-8 form
     * POST, null sends a plain GET, and every exception inside the thread is swallowed.
     */
    protected void postHttpData(final String url, final List<NameValuePair> params){
    	new Thread(new Runnable() {
            @Override
            public void run() {
            	try {
	            	int end = url.indexOf("/", 7);
	            	if (end < 0) end = url.length() - 1;
	            	String domain = url.substring(7, end);
	            			        	
		        	HttpUriRequest httprequest;
		        	if(params != null) {
		        		HttpPost httppost = new HttpPost(url);
		        		try {
		        			UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8"); 
		                	httppost.setEntity(entity);
		                	httprequest = httppost;
		        		}catch (Exception ex) {
		        			// If the form entity cannot be built, the thread ends without sending
		        			// anything.
		        			return;
		        		}
		        	}else {
		        		HttpGet httpget = new HttpGet(url);
		        		httprequest = httpget;
		        	}      
		        		        	
		        	// Turning off Expect: 100-continue sends the body with the headers in one
		        	// round trip, and the no-cache headers ask proxies not to answer from a stored
		        	// copy.
		        	httprequest.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		        	httprequest.addHeader("Cache-Control", "no-cache");
		        	httprequest.addHeader("Pragma", "no-cache");
		        	// Consuming the response entity releases the connection back to the shared
		        	// manager so later posts can reuse it.
		        	EntityUtils.consume(mDefaultHttpClient.execute(httprequest).getEntity());
            	} catch (Exception e) {
            	}
            }
    	}).start();
    }
        
    /**
     * Returns the text after the colon on the first line containing "Hardware", or "unknown" if
     * the file is unreadable or has no such line.
     */
    private static String getCpuName(){
	    try (FileReader fr = new FileReader("/proc/cpuinfo");
	            BufferedReader br = new BufferedReader(fr)) {
	        String text;
	        int start = -1;
	        int end = -1;
	        while((text = br.readLine()) != null) {
	            start = text.indexOf("Hardware");
	            if(-1 != start){
	            	// Drops the eight letters of "Hardware", expecting them to begin the line;
	            	// e.g. "Hardware\t: Foo" becomes "\t: Foo", then " Foo" after the colon, then
	            	// "Foo" once trimmed.
	            	text = text.substring(8);
	            	end = text.indexOf(':');
	            	if(-1 != end && text.length() > 1) text = text.substring(end + 1);
	                return text.trim();
	            }
	        }
	        
	     } catch(Exception e){ 
	     }
	    
	     return "unknown";
    }
}
