/*
 * Hosts the game as a Cocos2d-x activity and exposes static entry points that Lua calls through
 * Cocos2dxLuaJavaBridge, each answering by calling back a Lua function handle and then releasing
 * it. onCreate must run first: it sets s_instance, caches the device IP, MAC, serial and external
 * storage path in static fields, and adds two overlay layouts that later hold a WebView and its
 * background image. The web view, the update check and the update callbacks share the single
 * callbackFunc slot, so only one of these requests can be pending at a time. sCaptureTouch marks
 * an open web view; while it is true the overlay consumes touches and a key press closes it.
 */
package com.telrira.crystalfighter;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;

import com.dataeye.DCAgent;
import com.loopj.android.http.RequestParams;
import com.telrira.utils.UpdateInterface;
import com.telrira.utils.Updater;

import java.io.File;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

import org.OpenUDID.OpenUDID_manager;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class crystalfighter extends Cocos2dxActivity implements UpdateInterface{
	/**
	 * Set in onCreate; every static bridge method dereferences it, so they fail if called before
	 * the activity is created.
	 */
	private static crystalfighter s_instance;
	protected static String externStorage;
	protected static String macAddress;
	protected static String serial;
	/**
	 * Returned by the web layout's touch listener, so while a web view is open the overlay
	 * consumes touches instead of passing them to the game below.
	 */
	static boolean	sCaptureTouch		= false;

	/**
	 * Lua function handle for the pending web view, removal or update request; zero means none is
	 * held.
	 */
	private static int callbackFunc = 0;
	private static int chargeCallbackFunc = 0;
	private static String TAG = "AM_MEMORYIPROCESS";
	/**
	 * Dotted form of the Wi-Fi address cached in onCreate and returned by getLocalIpAddress.
	 */
	static String hostIPAddress = "0.0.0.0";
	private ActivityManager mActivityManager = null;

	private static native boolean nativeIsLandScape();
	private static native boolean nativeIsDebug();

	FrameLayout m_webLayout;
	FrameLayout m_bgLayout;
	WebView m_webView;
	ImageView m_imageView;

	

	/**
	 * Message 100 is sent by removeAndroidWebView; handling it here runs removeWebView on this
	 * handler's thread rather than the Lua caller's thread.
	 */
	public static Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch( msg.what )
			{
				case 100: {
					s_instance.removeWebView();
				}
				break;
			}
		}
	};



	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	    // Syncs OpenUDID early so getDeviceID can read an ID later.
	    OpenUDID_manager.sync(this);
		s_instance=this;
		String ver = "";

		try {
			ver = getVersionName();
		} catch (Exception e)
		{
			e.printStackTrace();
		}

		
		// getVersionName may throw, leaving ver empty; the analytics version is then set to an
		// empty string.
		DCAgent.setReportMode(1);
		DCAgent.setDebugMode(true);
		DCAgent.setVersion(ver);

		

		if (nativeIsLandScape()) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}
		
		if (nativeIsDebug()) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			// In debug builds without a Wi-Fi or Ethernet connection, a dialog offers to open
			// Wi-Fi settings; OK ends the process, while Cancel continues startup.
			if (!isNetworkConnected()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle("Warning");
				builder.setMessage("Please open WIFI for debuging...");
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								startActivity(new Intent(
										android.provider.Settings.ACTION_WIFI_SETTINGS));
								finish();
								System.exit(0);
							}
						});
				builder.setNegativeButton("Cancel", null);
				builder.setCancelable(true);
				builder.show();
			}
		}
		// These cached values feed getLocalIpAddress, getDeviceID and getExternStoragePath, which
		// read them later without refreshing.
		hostIPAddress = getHostIpAddress();
		macAddress = getMac();
        serial = Build.SERIAL;
		externStorage = getSDPath();
		System.out.println("externStorage=" + externStorage);



        Display display = getWindowManager().getDefaultDisplay();

        // The background size scales from a 720-pixel-high design; at a height of 1080, rate is
        // 1.5 and the background becomes 1302 by 738.
        float rate = (float)display.getHeight() / 720;
        int width_web = display.getWidth();
        int height_web = display.getHeight();

        // The web layout fills the display and is centered; the WebView is added to it later by
        // openWebview.
        m_webLayout = new FrameLayout(this);
        LayoutParams lytp = new LayoutParams(width_web,height_web);
        lytp.gravity = Gravity.CENTER;
        addContentView(m_webLayout,lytp);



        int width_bg = (int)(868*rate);
        int height_bg = (int)(492*rate);

        m_bgLayout = new FrameLayout(this);
        LayoutParams lytpBg = new LayoutParams(width_bg,height_bg);
        lytpBg.gravity = Gravity.CENTER;
        addContentView(m_bgLayout,lytpBg);

		m_webLayout.setOnTouchListener(new OnTouchListener(){

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				return sCaptureTouch;
			}

		});
		mActivityManager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		long availMem = getSystemAvailableMemorySize();
		Log.i(TAG, "The Availabel Memory Size is" +availMem);



	}
	public static crystalfighter getInstance()
	{
		return s_instance;
	}
	/**
	 * Refreshes mActivityManager before reading it, then passes the available bytes to Lua as a
	 * decimal string.
	 */
	public static void getAvaialbeMem(int luaCallbackFunction) {
		s_instance.mActivityManager = (ActivityManager)s_instance.getSystemService(Context.ACTIVITY_SERVICE);
		long availMem = s_instance.getSystemAvailableMemorySize();
		Log.i(TAG, "The Availabel Memory Size is" + availMem);
		Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackFunction, String.valueOf(availMem));
		Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunction);

	}


	public static void charge(String orderID,String itemID,String amount,int luaCallbackFunction) {

	}




	@Override
	public void onStop(){
		Log.e("STOP", "stop");


		    
		try {
			android.os.Process.killProcess(android.os.Process.myPid());
		} catch (Exception e) {
		}

      System.exit(0);

		
	}
	
	/**
	 * Notifies the analytics agent before killing the process, unlike onStop, which exits without
	 * that call.
	 */
	public static void doExit(){
		Log.e("STOP", "stop");
		DCAgent.onKillProcessOrExit();
		try {
			android.os.Process.killProcess(android.os.Process.myPid());
		} catch (Exception e) {
		}

	    System.exit(0);
	}
	

	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		Log.e("onkeydown", "4564");
		// Any key closes an open web view; returning false leaves the key unconsumed for the rest
		// of the handling chain.
		if(sCaptureTouch)
		{
			removeWebView();

		}
		return false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		DCAgent.onResume(this);
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		DCAgent.onPause(this);
	}
	
	
	
	/**
	 * Needs mActivityManager to have been set, which onCreate and getAvaialbeMem do.
	 */
	private long getSystemAvailableMemorySize(){
		

		MemoryInfo memoryInfo = new MemoryInfo();
		//获得系统可用内存，保存在MemoryInfo对象上  
		mActivityManager.getMemoryInfo(memoryInfo);
	    return memoryInfo.availMem;

	}
	
	private static String getVersionName() throws Exception {
		PackageManager packageManager = getInstance().getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(getInstance().getPackageName(), 0);

		return packInfo.versionName;
	}

	private static String getVersionCode() throws Exception {
		PackageManager packageManager = getInstance().getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(getInstance().getPackageName(), 0);

		return String.valueOf(packInfo.versionCode);
	}

	//打开网址
	public static void openAndroidWebView(String url,int luaCallbackFunction)
	{
		System.out.println("openAndroidWebView on java");
		crystalfighter inst = crystalfighter.getInstance();
		// Stored so the web view can report the order ID to this Lua function when the status page
		// loads.
		callbackFunc = luaCallbackFunction;


		inst.openWebview(url);

	}

	public void openWebview(final String url) {


		// Set before the UI work is queued, so touches are captured even before the WebView
		// appears.
		sCaptureTouch = true;
		System.out.println("open web view");
		runOnUiThread(new Runnable()
		{
			public void run()
			{

				m_webView = new WebView(s_instance);
				m_webView.getSettings().setJavaScriptEnabled(true);
				m_webView.getSettings().setBlockNetworkImage(false);
				m_webView.getSettings().setBuiltInZoomControls(true);
				m_webView.setWebViewClient(new WebViewClient(){
					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						System.out.println("trace_a");
						System.out.println(url);
						System.out.println(url.indexOf("http://api.studio.example/status.html"));
						// 支付结果页：从查询参数中取出订单号回调给Lua
						if(isStatusPage(url)){
							System.out.println("trace_b");
							try{
								System.out.println("trace_c");
								URL _url = new URL(url);
								// A URL with no query makes getQuery return null; the resulting
								// exception is caught below and the page still loads.
								String[] params = _url.getQuery().split("&");

								for (int i = 0; i < params.length; i++)
								{
									System.out.println("trace_d");
									// Splitting on "=" keeps only the text between the first and
									// second sign, so "out_trade_no=a=b" yields "a"; pairs without
									// a value are skipped.
									String[] tmp = params[i].split("=");
									if (tmp.length < 2) continue;
									System.out.println(tmp[0]);
									System.out.println(tmp[1]);
									if (tmp[0].equals("out_trade_no"))
									{
										String orderID = tmp[1];
										System.out.println("trace_e");
										System.out.println(orderID);
										// The handle is used and released on the first match and
										// cleared to zero, so later matches in other loads call a
										// zero handle.
										Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callbackFunc, orderID);
										Cocos2dxLuaJavaBridge.releaseLuaFunction(callbackFunc);
										callbackFunc = 0;
										return false;



									}

								}
							}catch(Exception e){
								System.out.println("trace_f");
								e.printStackTrace();
							}
						}

						return false;
					}
				});
				m_imageView = new ImageView(s_instance);
				m_imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

				m_webLayout.addView(m_webView);
				m_bgLayout.addView(m_imageView);

				m_webView.loadUrl(url);




			}
		});

	}



	/**
	 * Matches only plain http on the default port with the exact status host and path; any query
	 * is ignored, and a malformed URL counts as no match.
	 */
	private static boolean isStatusPage(String url) {
		try {
			URL u = new URL(url);
			return "http".equalsIgnoreCase(u.getProtocol())
					&& "api.studio.example".equalsIgnoreCase(u.getHost())
					&& (u.getPort() == -1 || u.getPort() == 80)
					&& "/status.html".equals(u.getPath());
		} catch (MalformedURLException e) {
			return false;
		}
	}

	//关闭网址
	public static void removeAndroidWebView(int luaCallbackFunction) {
		// Replaces any pending handle with this one; removeWebView then releases whichever handle
		// is stored.
		callbackFunc = luaCallbackFunction;
		mHandler.obtainMessage(100,"closeit").sendToTarget();
	}


	/**
	 * Must run after openWebview has created both views; it resets sCaptureTouch so touches pass
	 * to the game again.
	 */
	public void removeWebView() {

		m_bgLayout.removeView(m_imageView);
		m_imageView.destroyDrawingCache();

		m_webLayout.removeView(m_webView);
		m_webView.destroy();

		Cocos2dxLuaJavaBridge.releaseLuaFunction(callbackFunc);
		callbackFunc = 0;
		sCaptureTouch = false;

	}




	private boolean isNetworkConnected() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			// 网络情况是否是WIFI或以太网
			@SuppressWarnings("deprecation")
			NetworkInfo networkInfo = cm.getActiveNetworkInfo();
			ArrayList<Integer> networkTypes = new ArrayList<Integer>();
			networkTypes.add(ConnectivityManager.TYPE_WIFI);
			try {
				// TYPE_ETHERNET is looked up by reflection; if the field is absent only Wi-Fi
				// counts as connected.
				Field f = ConnectivityManager.class
						.getDeclaredField("TYPE_ETHERNET");
				networkTypes.add(f.getInt(null));
			} catch (NoSuchFieldException nsfe) {
			}

			catch (IllegalAccessException iae) {
				throw new RuntimeException(iae);
			}
			if (networkInfo != null
					&& networkTypes.contains(networkInfo.getType())) {
				return true;
			}
			return false;
		} else
			return false;

	}

	/**
	 * Returns null when external storage is not mounted, which getExternStoragePath then passes to
	 * Lua.
	 */
	public String getSDPath() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
		if (sdCardExist) {
			return Environment.getExternalStorageDirectory().toString();
		}
		return null;
	}
	public String getHostIpAddress() {
		WifiManager wifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);

		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();

		int ip = wifiInfo.getIpAddress();

		return (ip & 0xFF) + "." + ((ip >>>= 8) & 0xFF) + "." + ((ip >>>= 8) & 0xFF) + "." + (ip >>> 8 & 0xFF);

	}
	public static String getLocalIpAddress() {
		return hostIPAddress;
	}

	public String getMac() {
		WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		return info.getMacAddress();
	}

	public static void checkUpdate(int callbackFunc)
	{
		// Stored in the shared slot so onSuccess, onCancel, onFail and onContinue can answer the
		// same Lua function.
		crystalfighter.callbackFunc = callbackFunc;

		try {
			String ver = getVersionName();
			String code = getVersionCode();
			ApplicationInfo app = s_instance.getPackageManager().getApplicationInfo(s_instance.getPackageName(), PackageManager.GET_META_DATA);


			// Reads the DC_CHANNEL manifest meta-data; a missing value or lookup error lands in
			// the catch, which answers Lua with "cancel".
			String channel = app.metaData.getString("DC_CHANNEL");

			Log.e("channel",channel);

			RequestParams params = new RequestParams();
			params.put("project", "crystal");
			params.put("channel", channel);
			params.put("version", ver);
			params.put("code", code);

			Log.e("CHECK_UPDATE", ver);
			// The activity serves as both the context and the UpdateInterface, so the Updater
			// reports back through the four callbacks below.
			Updater.checkUpdate(params,ver, getInstance(), getInstance());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("ERROR","no version");
			getInstance().onCancel();
			return;
		}
	}

	@Override
	public void onSuccess()
	{
		Log.e("CANCEL","ON SUCCESS");
		Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callbackFunc, "success");
		Cocos2dxLuaJavaBridge.releaseLuaFunction(callbackFunc);
	}

	@Override
	public void onCancel()
	{
		Log.e("CANCEL","ON CANCEL");
		Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callbackFunc, "cancel");
		Cocos2dxLuaJavaBridge.releaseLuaFunction(callbackFunc);
	}

	@Override
	public void onFail()
	{
		Log.e("FAIL","ON FAIL");
		Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callbackFunc, "fail");
		Cocos2dxLuaJavaBridge.releaseLuaFunction(callbackFunc);
	}

	@Override
	public void onContinue()
	{
		Log.e("FAIL","ON CONTINUE");
		Cocos2dxLuaJavaBridge.callLuaFunctionWithString(callbackFunc, "continue");
		Cocos2dxLuaJavaBridge.releaseLuaFunction(callbackFunc);

	}

	public static void getDeviceID(int luaCallbackFunction) {
		String udid = OpenUDID_manager.getOpenUDID();
		// Result is "mac|serial" when checkIsValidDevice accepts them, otherwise "udid|" followed
		// by the OpenUDID.
		String deviceID = macAddress + "|" +serial;
		// MAC和序列号不可用时改用OpenUDID
		if(!checkIsValidDevice(macAddress, serial))
		{
			deviceID = "udid|" + udid;
		}
		Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackFunction, deviceID);
		Log.e("CALLBACK",deviceID+" " + macAddress+"|"+serial);
		Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunction);

	}

	/**
	 * A 17-character MAC passes regardless of pseudoID; the all-zero and 02:00 MACs count as
	 * empty, and then pseudoID must be at least 17 characters and not contain "unknown". For
	 * example, an empty MAC with a 16-character serial returns false.
	 */
	private static boolean checkIsValidDevice(String mac, String pseudoID) {
		if (mac == null) {
			mac = "";
		}
		if (pseudoID == null) {
			pseudoID = "";
		    }

		final String badMac = "00:00:00:00:00:00", placeholderMac = "02:00:00:00:00:00", invalidMsg = "unknown";
		final Locale loc = Locale.getDefault();

		String m = (badMac.compareTo(mac) == 0 || placeholderMac.compareTo(mac) == 0) ? "" : mac;

		if (m.length() != 17) {
			if (pseudoID.toLowerCase(loc).indexOf(invalidMsg) != -1) {
				return false;
			}

			if (pseudoID.length() < 17) {
				return false;
			}

		}
		return true;
	}

	public static void getExternStoragePath(int luaCallbackFunction)
	{
				// Creates the gamestudio folder under external storage if it is missing; when
				// storage is unavailable, Lua receives a null path.
				if(externStorage != null) {
					File file = new File(externStorage + "/gamestudio");
					if (!file.exists()) {
						file.mkdirs();
					}
				}
				String path = null;
				if(externStorage != null){
					path = externStorage + "/gamestudio";
				}
				Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaCallbackFunction, path);
				Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallbackFunction);
		}

}
