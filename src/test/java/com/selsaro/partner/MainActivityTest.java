/*
 * Robolectric tests that run MainActivity through a full setup, then drive it through the
 * WebView's clients, the "lingdian" JavaScript interface, key events and broadcasts. Checks land
 * on Robolectric's shadows: started activities and services, toasts, dialogs, notifications,
 * locks, clipboard and sound playback. Work the activity posts to the main looper only shows after
 * idle(), so tests call it before checking.
 */
package com.selsaro.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.selsaro.partner.wxapi.WXEntryActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.StopRecordingSoundPool.class)
public class MainActivityTest {
	private static final String NET_HINT = "请连接网络，\"零点合伙人\"正常工作需要网络";

	/** Robolectric's SoundPool keeps no record of stop(): this one does, and keeps the last one loaded. */
	@Implements(SoundPool.class)
	public static class StopRecordingSoundPool extends ShadowSoundPool {
		/**
		 * Static because the test never holds the activity's SoundPool itself; it is only
		 * overwritten, never cleared.
		 */
		static StopRecordingSoundPool loaded;
		static int stoppedStream;

		@Implementation
		protected int load(Context context, int resId, int priority) {
			loaded = this;
			// Delegating keeps the parent shadow's mapping from sound ID to resId, which
			// getResourcePlaybacks(R.raw.notify) needs to find the plays.
			return super.load(context, resId, priority);
		}

		@Implementation
		protected void stop(int streamId) {
			stoppedStream = streamId;
		}
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<MainActivity> controller;
	private MainActivity activity;
	private WebView webView;
	private MainActivity.WebAppInterface lingdian;

	@Before
	public void open() {
		// setup() creates, starts, resumes and shows the activity, so the start page load, service
		// start and locks are in place before every test.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		webView = activity.findViewById(R.id.sancanweb);
		// The object registered under the JavaScript name lingdian; tests call it directly, as
		// page script would.
		lingdian = (MainActivity.WebAppInterface) shadowOf(webView).getJavascriptInterface("lingdian");
	}

	private static void idle() {
		// Runs everything queued on the main looper, so toasts, dialogs and starts the activity
		// posts have happened before the checks.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void setOnline(boolean online) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Offline means no active network at all; online puts back the shadow's mobile network
		// info.
		shadowOf(cm).setActiveNetworkInfo(online ? cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) : null);
	}

	private WifiManager wifi() {
		return (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	}

	private WebViewClient client() {
		return shadowOf(webView).getWebViewClient();
	}

	private WebChromeClient chrome() {
		return shadowOf(webView).getWebChromeClient();
	}

	private void installWeChat() {
		PackageInfo weChat = new PackageInfo();
		// Only the name matters: the WXAPIFactory stub's isWXAppInstalled looks up exactly
		// com.tencent.mm.
		weChat.packageName = "com.tencent.mm";
		shadowOf(app.getPackageManager()).installPackage(weChat);
	}

	@Test
	public void opensIndexPageWithAppUserAgentAndLoadingDialog() {
		assertEquals("http://admin.partner.example/admin", shadowOf(webView).getLastLoadedUrl());
		assertTrue(webView.getSettings().getJavaScriptEnabled());
		assertTrue(webView.getSettings().getUserAgentString().endsWith(" /APPBT_ANDROID"));
		// Startup starts Notifiservice; the notify test clears this entry before its own.
		assertEquals(Notifiservice.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// A wake lock and one Wi-Fi lock stay held until the activity is destroyed.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(1, shadowOf(wifi()).getActiveLockCount());

		Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		client().onPageFinished(webView, "http://admin.partner.example/admin");
		assertFalse(loading.isShowing());
	}

	@Test
	public void uncaughtExceptionEndsTheProcess() {
		// The default handler left by setup must kill this process, as a crash would.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void pageAlertAndConfirmAnswerThePage() {
		boolean[] answer = new boolean[2];
		// The receiver runs when the result completes; getResult() is true only after confirm(),
		// so answer[0] shows whether OK confirmed.
		chrome().onJsAlert(webView, "u", "提示", new JsResult(r -> answer[0] = r.getResult()));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("零点合伙人", shadowOf(alert).getTitle().toString());
		assertEquals("提示", shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(answer[0]);

		// This receiver sets answer[1] on any completion, so answer[1] staying false shows the
		// neutral button did not confirm, and wasCancelled shows it cancelled.
		JsResult cancelled = new JsResult(r -> answer[1] = true);
		chrome().onJsConfirm(webView, "u", "确认?", cancelled);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(shadowOf(cancelled).wasCancelled());
		assertFalse(answer[1]);

		chrome().onJsConfirm(webView, "u", "确认?", new JsResult(r -> answer[1] = r.getResult()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(answer[1]);
	}

	@Test
	public void fileChooserHandsPickToPage() {
		Uri[] picked = new Uri[1];
		Uri file = Uri.parse("content://files/1");
		// The activity wraps an intent typed with the accept type in a chooser and starts it for a
		// result.
		chrome().openFileChooser(uri -> picked[0] = uri, "image/*", null);
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("image/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		// receiveResult goes through onActivityResult, which hands the data URI to the waiting
		// callback.
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
		assertEquals(file, picked[0]);

		// picked[0] still holds file, so assertNull proves a cancelled pick calls the callback
		// with null rather than skipping it.
		chrome().openFileChooser(uri -> picked[0] = uri, null, null);
		chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
		assertNull(picked[0]);
	}

	@Test
	public void telLinkDialsOtherSiteOpensBrowserAndOfflineLinkHints() {
		assertTrue(client().shouldOverrideUrlLoading(webView, "tel:10086"));
		Intent dial = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:10086"), dial.getData());

		// Online, admin-host links load in the WebView (false); another host goes to an outside
		// activity with the link as data (true).
		assertFalse(client().shouldOverrideUrlLoading(webView, "http://admin.partner.example/order"));
		assertTrue(client().shouldOverrideUrlLoading(webView, "http://other.example/page"));
		assertEquals(Uri.parse("http://other.example/page"), shadowOf(app).getNextStartedActivity().getData());
		setOnline(false);
		assertTrue(client().shouldOverrideUrlLoading(webView, "http://admin.partner.example/order"));
		idle();
		assertEquals(NET_HINT, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void firstPageErrorReloadsAdminSecondGoesToStartInReset() {
		// -2 is WebViewClient.ERROR_HOST_LOOKUP; an error on another admin page makes the activity
		// reload the admin index.
		webView.loadUrl("http://admin.partner.example/other");
		client().onReceivedError(webView, -2, "error", "http://admin.partner.example/other");
		idle();
		assertEquals("http://admin.partner.example/admin", shadowOf(webView).getLastLoadedUrl());

		// A further error, now on the index, opens StartActivity with ismainreset set and finishes
		// this activity.
		client().onReceivedError(webView, -2, "error", "http://admin.partner.example/admin");
		idle();
		Intent start = shadowOf(app).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), start.getComponent().getClassName());
		assertTrue(start.getBooleanExtra("ismainreset", false));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void firstPageErrorOfflineHints() {
		// Offline, an error only raises the hint, so /other stays the last loaded URL.
		setOnline(false);
		webView.loadUrl("http://admin.partner.example/other");
		client().onReceivedError(webView, -2, "error", "http://admin.partner.example/other");
		idle();
		assertEquals(NET_HINT, ShadowToast.getTextOfLatestToast());
		assertEquals("http://admin.partner.example/other", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void backGoesBackInHistoryElseDoublePressExits() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		shadowOf(webView).setCanGoBack(true);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());

		// With no history the first press only warns; a second one right after finishes.
		shadowOf(webView).setCanGoBack(false);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void lostNetworkHints() {
		setOnline(false);
		// The connectivity receiver registered at startup gets this broadcast and, finding no
		// network, shows the hint.
		app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
		idle();
		assertEquals(NET_HINT, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void toastClipboardAndBackgroundState() {
		lingdian.showToast("你好");
		assertEquals("你好", ShadowToast.getTextOfLatestToast());

		lingdian.cutText("A1B2");
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("A1B2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("复制成功", ShadowToast.getTextOfLatestToast());

		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
				app.getPackageName(), 1, null);
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(Collections.singletonList(process));
		assertFalse(lingdian.isBGRun());
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		assertTrue(lingdian.isBGRun());
	}

	@Test
	public void playSoundLoopsAppSoundAndStopSoundStopsIt() {
		// Both calls play R.raw.notify: the no-argument one loops -1, without end, and a count of
		// 3 becomes loop 2, since SoundPool's loop counts repeats after the first play.
		lingdian.playSound();
		lingdian.playSound("http://admin.partner.example/ding.mp3", 3);
		idle();
		List<ShadowSoundPool.Playback> played = StopRecordingSoundPool.loaded.getResourcePlaybacks(R.raw.notify);
		assertEquals(2, played.size());
		assertEquals(-1, played.get(0).loop);
		assertEquals(2, played.get(1).loop);

		StopRecordingSoundPool.stoppedStream = 0;
		lingdian.stopSound();
		idle();
		assertEquals(1, StopRecordingSoundPool.stoppedStream);
	}

	@Test
	public void sendNotifyShowsNotificationAndCancelNotifyRemovesIt() {
		// Drops the startup entry so the next started service is the one sendNotify asks for.
		shadowOf(app).clearStartedServices();
		// An empty sound URL skips setSound, 500 asks for a half-second buzz and true makes the
		// notification insistent.
		lingdian.sendNotify("新订单", "您有一笔新订单", "", 500, true);
		idle();
		// Robolectric does not run started services itself, so the test builds the service from
		// the started intent and delivers it.
		Notifiservice service = Robolectric.buildService(Notifiservice.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1).get();
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(nm).size());
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("新订单", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("您有一笔新订单", notification.extras.getString(Notification.EXTRA_TEXT));
		assertTrue((notification.flags & Notification.FLAG_INSISTENT) != 0);

		lingdian.cancelNotify();
		idle();
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void weChatLoginSendsAuthAndAnswerReachesPage() {
		assertFalse(lingdian.isWeiXinAppInstalled());
		installWeChat();
		assertTrue(lingdian.isWeiXinAppInstalled());

		lingdian.weiXinLogin();
		// The stub's sendReq starts an activity aimed at com.tencent.mm with the request's fields
		// as extras.
		Intent request = shadowOf(app).getNextStartedActivity();
		assertEquals("com.tencent.mm", request.getPackage());
		assertEquals("snsapi_userinfo", request.getStringExtra("scope"));

		// The stub's handleIntent turns the code extra into a SendAuth.Resp; the page gets wxback
		// with the code, its quote escaped as \' to stay inside the single-quoted JavaScript
		// string.
		Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra("code", "c0'de")).create();
		assertEquals("javascript:appback.wxback('c0\\'de','voice_order')", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void weChatPaySendsGivenValues() {
		installWeChat();
		lingdian.jumpToweiXinPay("partner1", "prepay1", "nonce1", "1700000000", "sign1");
		Intent request = shadowOf(app).getNextStartedActivity();
		assertEquals("com.tencent.mm", request.getPackage());
		Bundle pay = request.getExtras();
		assertEquals("partner1", pay.getString("partnerId"));
		assertEquals("prepay1", pay.getString("prepayId"));
		assertEquals("nonce1", pay.getString("nonceStr"));
		assertEquals("1700000000", pay.getString("timeStamp"));
		assertEquals("sign1", pay.getString("sign"));
	}

	@Test
	public void closingReleasesLocksReceiverAndService() {
		PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
		// Full teardown must release both locks, unregister the connectivity receiver and stop
		// Notifiservice.
		controller.pause().stop().destroy();
		assertFalse(wakeLock.isHeld());
		assertEquals(0, shadowOf(wifi()).getActiveLockCount());
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("android.net.conn.CONNECTIVITY_CHANGE")));
		assertEquals(Notifiservice.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void saveLogAppendsToLogFile() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FileUtils.saveLog("first");
		FileUtils.saveLog("second");
		File log = new File(Environment.getExternalStorageDirectory(), "tfhelper/log");
		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		// Each entry is the message line then a time: line, and the second call appends rather
		// than overwrites.
		assertTrue(text, text.matches("first\ntime:[-0-9: ]+\nsecond\ntime:[-0-9: ]+\n"));
		assertTrue(FileUtils.isFileExists(log.getPath()));

		File empty = new File(log.getParentFile(), "empty");
		empty.createNewFile();
		// An existing but empty file counts as absent for isFileExists.
		assertFalse(FileUtils.isFileExists(empty.getPath()));
	}
}
