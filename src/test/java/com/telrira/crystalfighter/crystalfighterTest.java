/*
 * Robolectric tests drive the crystalfighter activity and its static entry points, and check what
 * they hand to Lua, analytics and the UI. The stub classes log instead of acting: the Lua bridge
 * logs "call <id> <value>" and DCAgent logs each event. Tests therefore read ShadowLog per tag,
 * and reset it between cases within one test. Update checks run a local HTTP server and poll the
 * main looper until Lua gets an answer or a dialog shows.
 */
package com.telrira.crystalfighter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;

import com.dataeye.DCAgent;

import example.studio.UpdateServer;

import java.io.File;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.OpenUDID.OpenUDID_manager;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class crystalfighterTest {

	/** The game library's native side, answering as a debug build in landscape. */
	@Implements(crystalfighter.class)
	public static class ShadowDebugLandscape extends ShadowActivity {
		@Implementation
		protected static boolean nativeIsLandScape() {
			return true;
		}

		@Implementation
		protected static boolean nativeIsDebug() {
			return true;
		}
	}

	/**
	 * JUnit builds a new instance for every test, so each test has its own wifiInfo; setUp
	 * installs it as the connection info the activity reads.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final WifiInfo wifiInfo = ShadowWifiInfo.newInstance();

	@Before
	public void setUp() {
		// Echoes Android log lines to stdout as well; ShadowLog still records them for logs().
		ShadowLog.stream = System.out;
		shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
	}

	/**
	 * setup() drives the activity through create, start, resume and visible, so anything done in
	 * those callbacks has happened when launch returns.
	 */
	private crystalfighter launch() {
		return Robolectric.buildActivity(crystalfighter.class).setup().get();
	}

	private static List<String> logs(String tag) {
		List<String> messages = new ArrayList<>();
		// Messages come back in logging order, so tests can compare exact lists.
		ShadowLog.getLogsForTag(tag).forEach(item -> messages.add(item.msg));
		return messages;
	}

	/** What the game's Lua functions received, as the bridge stand-in logs it. */
	private static List<String> lua() {
		List<String> calls = logs(Cocos2dxLuaJavaBridge.TAG);
		// Drops the bridge stub's "release <id>" lines, so only delivered values are compared.
		calls.removeIf(message -> !message.startsWith("call "));
		return calls;
	}

	private static void idle() {
		// Runs every task queued on the main looper, so posted work finishes before the next
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void openWebView() {
		// The 4 is the Lua callback id; status-page order numbers later arrive as "call 4
		// <order>".
		crystalfighter.openAndroidWebView("http://api.studio.example/pay.html", 4);
		idle();
	}

	private static void waitForAnswer() throws InterruptedException {
		// Polls at most 500 times with 20 ms sleeps, about 10 s, and leaves as soon as Lua got a
		// call or a dialog exists. The HTTP response is delivered through the main looper, so each
		// round must idle it for the callback to run.
		for (int i = 0; i < 500 && lua().isEmpty() && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
			idle();
			Thread.sleep(20);
		}
	}

	@Test
	public void launchIsPortraitReleaseBuildAndTellsAnalyticsTheVersion() {
		crystalfighter activity = launch();

		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
		// The keep-screen-on bit stays clear in a release build.
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertTrue(logs(DCAgent.TAG).contains("setVersion 1.0"));
		assertNotNull(activity.m_webLayout.getParent());
		assertNotNull(activity.m_bgLayout.getParent());
		// The first message under this tag reports the available memory at launch.
		assertTrue(logs("AM_MEMORYIPROCESS").get(0).startsWith("The Availabel Memory Size is"));
	}

	@Test
	@Config(shadows = ShadowDebugLandscape.class)
	public void debugLaunchKeepsScreenOnAndAsksForWifiOnlyWithoutIt() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With Wi-Fi connected, the debug launch shows no dialog; the second launch below, with no
		// active network, must show the Wi-Fi prompt.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		shadowOf(cm).setActiveNetworkInfo(null);
		crystalfighter activity = launch();

		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Please open WIFI for debuging...", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void resumeAndPauseHandOnToAnalytics() {
		// The stub logs each event with the context's simple class name, hence "onResume
		// crystalfighter".
		Robolectric.buildActivity(crystalfighter.class).setup().pause();
		assertTrue(logs(DCAgent.TAG).containsAll(List.of("onResume crystalfighter", "onPause crystalfighter")));
	}

	@Test
	public void getAvaialbeMemHandsLuaTheFreeMemory() {
		launch();
		ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
		info.availMem = 123456789L;
		// Set after launch, so the value is read when getAvaialbeMem runs, not at start-up; Lua id
		// 3 receives it as decimal text.
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);

		crystalfighter.getAvaialbeMem(3);

		assertEquals(List.of("call 3 123456789"), lua());
	}

	@Test
	public void webViewHandsLuaTheOrderOfTheStatusPageOnly() {
		crystalfighter activity = launch();
		openWebView();

		WebView webView = activity.m_webView;
		assertEquals(webView, activity.m_webLayout.getChildAt(0));
		assertEquals("http://api.studio.example/pay.html", shadowOf(webView).getLastLoadedUrl());
		// The pay page itself must not reach Lua even though it carries out_trade_no; only
		// status.html URLs do.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "http://api.studio.example/pay.html?out_trade_no=A1");
		assertTrue(lua().isEmpty());
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
				"http://api.studio.example/status.html?result=ok&out_trade_no=A2");
		// Only the out_trade_no value goes to Lua, not the other query parameters.
		assertEquals(List.of("call 4 A2"), lua());

		// Clears earlier log lines so lua() sees only calls from the second opening.
		ShadowLog.reset();
		openWebView();
		// Read again because reopening may put a new WebView in the field.
		webView = activity.m_webView;
		// A valueless parameter before out_trade_no must not stop the order number from being
		// found.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
				"http://api.studio.example/status.html?paid&out_trade_no=A3");
		assertEquals(List.of("call 4 A3"), lua());
	}

	@Test
	public void removeAndroidWebViewAndBackKeyCloseTheWebView() {
		crystalfighter activity = launch();
		openWebView();
		// Closing through the Lua entry point (id 5) takes effect only after idle; afterwards the
		// layout is empty and touches are no longer captured.
		crystalfighter.removeAndroidWebView(5);
		idle();
		assertEquals(0, activity.m_webLayout.getChildCount());
		assertFalse(crystalfighter.sCaptureTouch);

		openWebView();
		// The back key must close the web view at once, with no idle needed.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(0, activity.m_webLayout.getChildCount());
		assertFalse(crystalfighter.sCaptureTouch);
	}

	@Test
	public void getDeviceIDGivesMacAndSerialOrElseTheOpenUDID() {
		shadowOf(wifiInfo).setMacAddress("11:22:33:44:55:66");
		launch();
		crystalfighter.getDeviceID(6);
		// With an ordinary MAC, the answer is the MAC, a bar, then the device serial.
		assertEquals(List.of("call 6 11:22:33:44:55:66|" + crystalfighter.serial), lua());

		ShadowLog.reset();
		shadowOf(wifiInfo).setMacAddress("00:00:00:00:00:00");
		// SERIAL stays "unknown" for the rest of this test, so the next case changes only the MAC.
		ReflectionHelpers.setStaticField(android.os.Build.class, "SERIAL", "unknown");
		launch();
		crystalfighter.getDeviceID(6);
		assertEquals(List.of("call 6 udid|" + OpenUDID_manager.getOpenUDID()), lua());
		// Guards against a vacuous pass where both sides would read "udid|null".
		assertNotNull(OpenUDID_manager.getOpenUDID());

		ShadowLog.reset();
		// This MAC alone must also fall back to the OpenUDID form.
		shadowOf(wifiInfo).setMacAddress("02:00:00:00:00:00");
		launch();
		crystalfighter.getDeviceID(6);
		assertEquals(List.of("call 6 udid|" + OpenUDID_manager.getOpenUDID()), lua());
	}

	@Test
	public void getExternStoragePathCreatesTheGameFolderOrGivesNull() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		launch();
		crystalfighter.getExternStoragePath(7);
		File dir = new File(Environment.getExternalStorageDirectory(), "gamestudio");
		// The path is the gamestudio folder under external storage, and the call must also create
		// that folder.
		assertEquals(List.of("call 7 " + dir), lua());
		assertTrue(dir.isDirectory());

		ShadowLog.reset();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		launch();
		crystalfighter.getExternStoragePath(7);
		// When storage is not mounted, Lua receives null, which the bridge stub's string
		// concatenation logs as "null".
		assertEquals(List.of("call 7 null"), lua());
	}

	@Test
	public void getLocalIpAddressIsTheWifiAddressDotted() throws Exception {
		// The address comes from WifiInfo and is expected back as dotted text.
		shadowOf(wifiInfo).setInetAddress(InetAddress.getByName("192.168.1.23"));
		launch();
		assertEquals("192.168.1.23", crystalfighter.getLocalIpAddress());
	}

	/** Runs checkUpdate with installed version 1.0.9 against the update server stand-in, up or stopped. */
	private void checkUpdate(String latest, boolean serverUp) throws Exception {
		launch();
		// Port 0 makes the OS choose a free port, read back through getPort for the UPDATE_URL.
		UpdateServer server = new UpdateServer(0, latest, "http://127.0.0.1/crystalfighter.apk");
		// Editing the installed package info sets the version compared against and the UPDATE_URL
		// metadata that Updater reads, pointing it at the local server.
		PackageInfo info = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
		info.versionName = "1.0.9";
		info.applicationInfo.metaData.putString("UPDATE_URL", "http://127.0.0.1:" + server.getPort() + "/update");
		if (!serverUp) {
			// Stopped before the call, the request cannot connect, so Updater reaches onFailure.
			server.stop();
		}
		crystalfighter.checkUpdate(8);
		waitForAnswer();
		if (serverUp) {
			// Stopped only after an answer arrived, which frees the port.
			server.stop();
		}
	}

	@Test
	public void checkUpdateOffersANewerVersionAndOpensItOnUpdate() throws Exception {
		// 1.0.10 beats 1.0.9 because parts compare as numbers, 10 > 9 at the third part, though as
		// plain strings it would sort lower.
		checkUpdate("1.0.10", true);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(List.of("call 8 success"), lua());
		// The Update button must start a VIEW intent for the server's download URL.
		Intent view = shadowOf(crystalfighter.getInstance()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1/crystalfighter.apk", view.getDataString());
	}

	@Test
	public void checkUpdateCancelledHandsLuaCancel() throws Exception {
		checkUpdate("2.0", true);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(List.of("call 8 cancel"), lua());
	}

	@Test
	public void checkUpdateWithoutANewerVersionHandsLuaContinue() throws Exception {
		// Equal to the installed 1.0.9, so no dialog shows and Lua gets continue.
		checkUpdate("1.0.9", true);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(List.of("call 8 continue"), lua());
	}

	@Test
	public void checkUpdateWithoutServerOrWithABadAnswerHandsLuaFail() throws Exception {
		checkUpdate("2.0", false);
		assertEquals(List.of("call 8 fail"), lua());

		ShadowLog.reset();
		// "latest" is valid JSON but not a number, so the version comparison throws and Lua gets
		// fail.
		checkUpdate("latest", true);
		assertEquals(List.of("call 8 fail"), lua());
	}
}
