/*
 * Hosts the app's single WebView, which loads the index URL and exposes a JavaScript bridge named
 * "lingdian" for toasts, sounds, notifications, clipboard, WeChat login and WeChat pay. Bridge
 * methods, WebView callbacks and the network receiver mostly post numbered messages to one static
 * Handler, so the UI and service work runs on the main thread. Page load failures are retried once
 * against a fixed admin URL, and a second failure returns to StartActivity. onCreate acquires a
 * partial wake lock and, if Wi-Fi is available, a Wi-Fi lock. onDestroy tears these down together
 * with the receiver, the Handler and the notification service.
 */
package com.selsaro.partner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.selsaro.partner.wxapi.Login_weixin;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.List;

@SuppressLint("NewApi")
public class MainActivity extends Activity {

	public static final String WX_APPID = "YOUR_WX_APPID";
	/**
	 * Created in onCreate and read by the static wxPay, so a pay request made before any activity
	 * instance exists is silently dropped.
	 */
	private static IWXAPI mWxApi;
	// 加载页面的handler
	static final int LOADING = 99;
	static final int LOAD_COMPLETE = 100;
	public static final int FILECHOOSER_RESULTCODE = 5173;
	static final int LOAD_ERROR = 101;
	static final int LOAD_REWORK = 102;
	/**
	 * Public static slot; nothing in this class reads or writes it.
	 */
	public static String orderId = null;

	/**
	 * Static so the static getCode can push the authorisation result into the page without holding
	 * an activity reference.
	 */
	public static WebView webView;

	private Login_weixin mLogin_weixin;
	private Dialog mdialog;

	// 设备保持唤醒锁
	private PowerManager.WakeLock wakeLock = null;
	private WifiManager.WifiLock wifiLock = null;

	// 网络状态提示提示
	private static Handler handler;
	private static Context mContext;
	private static final String netDisconnectHint = "请连接网络，\"零点合伙人\"正常工作需要网络";

	// 网络状态改变监听
	private static final String netAction = "android.net.conn.CONNECTIVITY_CHANGE";
	private NetChangeReceiver receiver = null;
	/**
	 * Last connectivity state reported by NetChangeReceiver; shouldInterceptRequest reads it to
	 * show the offline hint on every resource request while offline.
	 */
	private boolean haveNet = true;

	/**
	 * Time of the last offline-hint check, used to show at most one hint per 3 seconds.
	 */
	private long hintNotNetworkTime = 0;
	/**
	 * Time of the last hint allowed while in the background, used to limit background hints to one
	 * per 10 minutes.
	 */
	private long hintBGNotNetworkTime = 0;

	private SoundPool soundPool = null;
	/**
	 * Stream of the most recent play, so a stop message (2018) stops only that stream.
	 */
	private int streamId = 0;
	private int soundId = 0;

	/**
	 * Time of the first Back press at the root page; a second press within 2 seconds finishes the
	 * activity.
	 */
	private long exitTime = 0;
	/**
	 * Set on the first page load error; the second error goes to the start screen instead of
	 * retrying.
	 */
	private boolean error = false;

	private ClipboardManager cmb;

	/**
	 * Pending file-chooser callback, held between openFileChooser and onActivityResult.
	 */
	private ValueCallback<Uri> mUploadMessage;
	private String[] clearHisUrls;

	/**
	 * Order matters: initView must assign webView before setWebView configures it, and
	 * registerHandler must run before any page callback posts to the static handler.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_san_can);
		initView();
		try {
			setWebView();
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		registerHandler();
		registerNetChangeReceiver();
		// Registers nothing with WeChat; it only creates the API object that wxPay sends requests
		// through.
		mWxApi = WXAPIFactory.createWXAPI(this, WX_APPID, false);
		// One simultaneous stream; the loaded notify sound is replayed by message 2007 with a loop
		// count taken from the message.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		soundId = soundPool.load(this, R.raw.notify, 1);

		// Process-wide crash handler: it logs the throwable, shows a toast and then kills the
		// process.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, Throwable ex) {
				Log.d(ex.toString());

				new Thread() {
					@Override
					public void run() {
						// Toast needs a Looper on the calling thread, so the crash toast runs on a
						// fresh thread with its own loop.
						Looper.prepare(); // Initialize Looper for the current
											// thread
						Toast.makeText(getApplicationContext(), "很抱歉，程序出现异常，即将退出。请稍后重新打开应用 ", Toast.LENGTH_LONG)
								.show();
						Looper.loop();
					}
				}.start();

				try {
					// Gives the toast about two seconds on screen before the process is killed.
					Thread.sleep(2000);
				} catch (Exception e) {
				}
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});

		CookieSyncManager.createInstance(this);
		acquireWakeLock();
		acquireWifiLock();

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@SuppressLint("NewApi")
	private void goToSet() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.BASE) {
			Intent intent = new Intent(Settings.ACTION_SETTINGS);
			startActivity(intent);
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Intent intent = new Intent(Settings.ACTION_SETTINGS);
			startActivity(intent);
		}
	}

	private void acquireWakeLock() {
		if (null == wakeLock) {
			PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getCanonicalName());
			if (null != wakeLock) {
				// Not reference-counted, so the single release in releaseWakeLock frees it however
				// many times acquire was called.
				wakeLock.setReferenceCounted(false);
				wakeLock.acquire();
			}
		}
	}

	/**
	 * Delivers the picked file to the page: a cancelled pick or a missing intent yields null. The
	 * callback is then cleared, so each chooser request is answered exactly once.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == FILECHOOSER_RESULTCODE) {
			if (null == mUploadMessage) {
				return;
			}
			Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
			mUploadMessage.onReceiveValue(result);
			mUploadMessage = null;
		}
	}

	private void registerHandler() {
		handler = new Handler(new Handler.Callback() {
			@SuppressLint("NewApi")
			@Override
			public boolean handleMessage(Message msg) {
				// Message codes: 20 dismisses the loading dialog, 404 returns to the start screen,
				// 2015 shows the offline hint, 2004 and 2017 start or cancel Notifiservice, 2007
				// and 2018 play or stop the sound.
				switch (msg.what) {
				case 20:
					mdialog.dismiss();
					break;
				case 404:
					// 页面再次加载失败，回到启动页
					returnToStartActivity();
					break;
				case 2015:
					notNetworkHint();
					break;
				case 2004:
					startService(new Intent(MainActivity.this, Notifiservice.class).putExtras(msg.getData()));
					break;
				case 2017:
					startService(new Intent(MainActivity.this, Notifiservice.class).putExtra("cancel", true));
					break;
				case 2007:
					// SoundPool.play arguments are volume, priority (arg2) and loop count (arg1);
					// for example, a loop of 2 plays the sound three times, and -1 loops until
					// stopped.
					streamId = soundPool.play(soundId, 1, 1, msg.arg2, msg.arg1, 1);
					break;
				case 2018:
					soundPool.stop(streamId);
					break;
				// First load error: if offline, only hint; otherwise the history is cleared so
				// Back cannot reach the failed page, and the admin URL is loaded.
				case LOAD_ERROR:
					if (!HttpGetUtils.isOpenNetwork(MainActivity.this)) {
						notNetworkHint();
					} else if (error) {
						webView.clearHistory();
						webView.loadUrl("http://admin.partner.example/admin");
					}
					break;
				}
				return false;
			}
		});
	}

	/**
	 * Throttles the offline toast. In the foreground it shows at most once per 3 seconds; in the
	 * background only every 10 minutes. For example, at t=0 in the background it shows, at t=5 s
	 * it is skipped, and at t=601 s it shows again.
	 */
	private void notNetworkHint() {
		long curTime = System.currentTimeMillis();

		if (curTime - hintNotNetworkTime > 2999) {
			boolean hint = false;
			if (!isBackground())
				hint = true;
			// A background hint is allowed only when 10 minutes have passed; this also resets the
			// background window while in the foreground.
			if (curTime - hintBGNotNetworkTime > 1000 * 60 * 10) {
				hint = true;
				hintBGNotNetworkTime = curTime;
			}

			hintNotNetworkTime = curTime;

			if (hint) {
				Toast.makeText(this, netDisconnectHint, Toast.LENGTH_LONG).show();
			}
		}
	}

	private void initView() {
		Intent intent = new Intent(MainActivity.this, Notifiservice.class);
		startService(intent);

		// Stored statically; the shown code does not read it afterwards.
		mContext = this;

		cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		mdialog = new Dialog(this, R.style.mydialog);
		mdialog.setContentView(R.layout.mydialog);
		// The loading dialog stays up until a page finishes, an error occurs or message 20
		// arrives.
		mdialog.show();

		webView = findViewById(R.id.sancanweb);

		mLogin_weixin = new Login_weixin(this);

	}

	/**
	 * Configures the WebView, starts loading the index URL and installs the chrome and page
	 * clients. The getPackageInfo lookup is what may throw NameNotFoundException, after the index
	 * URL has already started loading.
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	private void setWebView() throws PackageManager.NameNotFoundException {
		webView.setFadingEdgeLength(0); // 淡入淡出效果,0去除
		WebSettings wbs = webView.getSettings();
		wbs.setJavaScriptEnabled(true);
		wbs.setJavaScriptCanOpenWindowsAutomatically(true);
		wbs.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		wbs.setAppCacheEnabled(true);// 启用应用缓存
		wbs.setAllowFileAccess(true);// 可以读取文件缓存(manifest生效)
		wbs.setDomStorageEnabled(true);// 打开本地DOM存储
		wbs.setGeolocationEnabled(true);// 启用地理定位
		wbs.setDefaultTextEncodingName("UTF-8");
		wbs.setSaveFormData(false);
		// Appends a marker to the user agent so the server can tell requests from this app.
		String agent = wbs.getUserAgentString() + " /APPBT_ANDROID";
		wbs.setUserAgentString(agent);
		wbs.setSupportZoom(false);
		wbs.setBuiltInZoomControls(true); // 启用内置缩放装置
		webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		webView.setVerticalFadingEdgeEnabled(true); // 垂直渐隐边缘启用，内容高于视图时启用
		// 隐藏webview滚动条
		webView.setVerticalScrollBarEnabled(false);
		webView.setHorizontalScrollBarEnabled(false);
		// Every page loaded in this WebView can call the WebAppInterface methods through
		// window.lingdian, which is why shouldOverrideUrlLoading keeps other hosts out.
		webView.addJavascriptInterface(new WebAppInterface(this), "lingdian");
		webView.loadUrl((String) getResources().getText(R.string.url_index)); // 载入加载url

		String strAppName = getResources().getString(R.string.app_name);
		PackageManager manager = this.getPackageManager();
		PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
		String strVersion = info.versionName;

		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) { // 标题
				super.onReceivedTitle(view, title);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) { // 加载进度
				super.onProgressChanged(view, newProgress);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				openFileChooser(uploadMsg, null, null);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
				openFileChooser(uploadMsg, acceptType, null);
			}

			// Keeps the page's callback and opens a system chooser for any openable content
			// matching acceptType (every type when null); the result arrives in onActivityResult
			// under FILECHOOSER_RESULTCODE.
			public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType(acceptType == null ? "*/*" : acceptType);

				startActivityForResult(Intent.createChooser(i, "File Browser"), FILECHOOSER_RESULTCODE);
			}

			public ValueCallback<Uri> getValueCallback() {
				return mUploadMessage;
			}

			// Shows JavaScript alerts in a native dialog; both OK and cancel resolve the JsResult,
			// so the page's script does not stay blocked.
			@SuppressLint("NewApi")
			@Override
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(), AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle("零点合伙人").setMessage(message)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
								dialog.dismiss();
							}
						});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						result.cancel();
						d.dismiss();
					}
				});

				builder.setIcon(R.drawable.sancan);
				AlertDialog dialog = builder.create();
				dialog.show();

				// Returning true tells the WebView that this client handles the dialog and its
				// result.
				return true;
			}

			@SuppressLint("NewApi")
			@Override
			public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
				AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext(), AlertDialog.THEME_HOLO_LIGHT);
				builder.setTitle("零点合伙人").setMessage(message)
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.confirm();
								dialog.dismiss();
							}
						}).setNeutralButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								result.cancel();
								dialog.dismiss();
							}
						});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface d) {
						result.cancel();
						d.dismiss();
					}
				});
				builder.setIcon(R.drawable.sancan);
				AlertDialog dialog = builder.create();
				dialog.show();
				return true;

			}

		});

		webView.setWebViewClient(new WebViewClient() {

			@SuppressLint("NewApi")
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

				// Runs off the main thread for every resource; it only posts a hint and returns
				// null so the WebView still loads normally.
				if (!haveNet) {
					handler.sendEmptyMessage(2015);
				}
				return null;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				handler.sendEmptyMessage(LOADING);
			}

			// Routing for link clicks: tel: links open the dialer, offline clicks are blocked with
			// a hint, and links to a host other than that of url_index open in an external app.
			// Only same-host links return false and load in this WebView.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("tel:")) {
					try {
						Intent intent = new Intent(Intent.ACTION_DIAL);
						intent.setData(Uri.parse(url));
						startActivity(intent);
					} catch (ActivityNotFoundException ex) {
					}
					return true;
				} else if (!HttpGetUtils.isOpenNetwork(MainActivity.this)) {
					handler.sendEmptyMessage(2015);
					return true;
				} else if (!Uri.parse(getString(R.string.url_index)).getHost().equals(Uri.parse(url).getHost())) {
					// 其他网站的页面用浏览器打开，不在带 lingdian 接口的 WebView 中加载
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException ex) {
					}
					return true;
				}
				return false;
			}

			// Syncs cookies, reports completion and, if any pattern in clearHisUrls fully matches
			// the lower-cased URL, clears back history so Back cannot return past that page.
			public void onPageFinished(WebView view, String url) {
				CookieSyncManager.getInstance().sync();
				super.onPageFinished(view, url);
				handler.sendEmptyMessage(LOAD_COMPLETE);
				if (clearHisUrls != null) {

					for (String str : clearHisUrls) {
						if (url.toLowerCase().matches(str)) {
							webView.clearHistory();
							break;
						}
					}
				}
				mdialog.dismiss();
			}

			// Two-stage recovery: the first error posts LOAD_ERROR for a reload; because error
			// stays true afterwards, every later error posts 404 and leaves for the start screen.
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// 首次出错重新加载，再次出错回到启动页
				if (!error) {
					error = true;
					view.stopLoading();
					view.clearView();
					handler.sendEmptyMessage(LOAD_ERROR);
				} else {
					view.stopLoading();
					view.clearView();
					handler.sendEmptyMessage(404);
				}
				super.onReceivedError(view, errorCode, description, failingUrl);
				mdialog.dismiss();
			}
		});
	}

	/**
	 * The ismainreset extra tells StartActivity it was reopened from here; finish removes this
	 * activity from the back stack.
	 */
	private void returnToStartActivity() {
		Intent intent = new Intent(MainActivity.this, StartActivity.class);
		intent.putExtra("ismainreset", true);
		startActivity(intent);
		finish();
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Back walks WebView history first. At the root, the first press shows a toast and is
	 * consumed, and a second press within 2000 ms finishes the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// click key back
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			if (webView.canGoBack()) { // view back
				webView.goBack();
				return true;
			} else { // exit
				if (System.currentTimeMillis() - exitTime > 2000) {
					Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
					exitTime = System.currentTimeMillis();
					return true;
				} else {
					finish();
				}
			}
		}
		return super.onKeyDown(keyCode, event);

	}

	// 网络连接状态监听
	private void registerNetChangeReceiver() {
		if (receiver == null) {
			receiver = new NetChangeReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(netAction);
			registerReceiver(receiver, filter);

		}
	}

	private void unregisterNetChangeReceiver() {
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}

	/**
	 * Reports true when this app's process is listed with an importance other than foreground. It
	 * also returns true if the lookup throws, which lets the offline hint fall back to the
	 * 10-minute background limit.
	 */
	public boolean isBackground() {
		boolean res = false;
		try {
			ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
			for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
				if (appProcess.processName.equals(getPackageName())
						&& appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					res = true;
				}
			}
		} catch (Exception e) {
			res = true;
		}
		return res;
	}

	/**
	 * Tracks connectivity changes in haveNet and posts the offline hint when the connection drops;
	 * a handler that is already null after onDestroy is skipped.
	 */
	private class NetChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(netAction)) {

				if (!HttpGetUtils.isOpenNetwork(MainActivity.this)) {
					haveNet = false;
					if (handler != null) {
						handler.sendEmptyMessage(2015);
					}
				} else {
					haveNet = true;
				}
			}

		}
	}

	/**
	 * Clearing the field after release lets a later acquireWakeLock create a fresh lock.
	 */
	private void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	/*** 加锁 ***/
	@SuppressLint("Wakelock")
	private void acquireWifiLock() {
		// The lock is created once but acquired only when Wi-Fi is available at this moment; the
		// shown code does not re-check later connections.
		if (null == wifiLock) {
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			wifiLock = wifiManager.createWifiLock(getClass().getCanonicalName() + "wifiLock");
			if (null != wifiLock) {
				wifiLock.setReferenceCounted(false);
			}
		}

		if (isConnectWifi()) {
			if (null != wifiLock) {
				if (!wifiLock.isHeld()) {
					wifiLock.acquire();
				}
			}
		}
	}

	private boolean isConnectWifi() {
		ConnectivityManager conMan = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWiFiNetworkInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (null != mWiFiNetworkInfo) {
			return mWiFiNetworkInfo.isAvailable();
		}

		return false;
	}

	/**
	 * Static so WebAppInterface and other classes can start a payment. The page supplies the
	 * server-side order fields, and packageValue is the constant the pay request requires.
	 */
	public static void wxPay(String partid, String prepay_id, String noncestr, String timestamp, String sign) {
		if (mWxApi != null) {
			PayReq req = new PayReq();
			req.appId = WX_APPID;
			req.partnerId = partid;
			req.prepayId = prepay_id;
			req.nonceStr = noncestr;
			req.timeStamp = timestamp;
			req.packageValue = "Sign=WXPay";
			req.sign = sign;
			mWxApi.sendReq(req);
		}
	}

	private void releaseWifiLock() {
		if (wifiLock != null && wifiLock.isHeld()) {
			wifiLock.release();
			wifiLock = null;
		}
	}

	// 将微信授权码回传给页面
	public static void getCode(String code) {
		// Backslashes are escaped before quotes; otherwise the backslash added for a quote would
		// itself be doubled. For example, a'b becomes a\'b inside the single-quoted script
		// argument, and a null code is formatted as the text null.
		String safeCode = code == null ? null : code.replace("\\", "\\\\").replace("'", "\\'");
		String jsScript = String.format("javascript:appback.wxback('%s','%s')", safeCode, "voice_order");
		webView.loadUrl(jsScript);
	}

	/**
	 * Messages are cleared before the WebView is destroyed, so no queued message touches it. The
	 * static handler is nulled afterwards, which makes later posts from the bridge or the receiver
	 * fail.
	 */
	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		webView.removeAllViews();
		webView.destroy();
		unregisterNetChangeReceiver();
		handler.removeCallbacksAndMessages(null);
		unregisterNetChangeReceiver();
		handler = null;
		releaseWakeLock();
		releaseWifiLock();

		stopService(new Intent(MainActivity.this, Notifiservice.class));

		super.onDestroy();
	}

	/**
	 * Methods annotated with JavascriptInterface run on the WebView's bridge thread, not the main
	 * thread, which is why most of them post to handler instead of touching views or services
	 * directly.
	 */
	public class WebAppInterface {
		Context mContext;

		/** Instantiate the interface and set the context */
		WebAppInterface(Context c) {
			mContext = c;
		}

		@JavascriptInterface
		public void showToast(final String toast) {
			Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
		}

		@JavascriptInterface
		public void playSound() {
			playSound(null, -1);
		}

		@JavascriptInterface
		public void playSound(final String soundUrl, final int times) {
			Message msg = Message.obtain();
			msg.what = 2007;
			// A times value of 0 or less loops the sound until stopSound is called; otherwise
			// times plays become times - 1 extra loops, so 1 plays once.
			if (times <= 0) {
				msg.arg1 = -1;
			} else {
				msg.arg1 = times - 1;
			}
			msg.arg2 = 5;
			handler.sendMessage(msg);
		}

		@JavascriptInterface
		public void stopSound() {
			handler.sendEmptyMessage(2018);
		}

		@JavascriptInterface
		public void subscribeTopics(String[] topic, boolean isAlias) {
		}

		@JavascriptInterface
		public void unsubscribeTopics(String[] topic) {
		}

		@JavascriptInterface
		public void weiXinLogin() {
			mLogin_weixin.sendReq();
		}

		// 检测是否安装微信
		@JavascriptInterface
		public boolean isWeiXinAppInstalled() {
			return mLogin_weixin.isHaveWeiXin();
		}

		@JavascriptInterface
		public void jumpToweiXinPay(String partid, String prepay_id, String noncestr, String timestamp, String sign) {
			wxPay(partid, prepay_id, noncestr, timestamp, sign);
		}

		/**
		 * Packs the notification fields into a bundle under the keys Notifiservice reads, and
		 * hands it over through message 2004.
		 */
		@JavascriptInterface
		public void sendNotify(String PMessageTitle, String PMessageContent, String PSoundUrl, long PVibrateTime,
				boolean PNeedSustained) {
			Message msg = Message.obtain();
			msg.what = 2004;
			Bundle data = new Bundle();
			data.putString("title", PMessageTitle);
			data.putString("content", PMessageContent);
			data.putString("soundUrl", PSoundUrl);
			data.putLong("vibrateTime", PVibrateTime);
			data.putBoolean("needSustained", PNeedSustained);
			msg.setData(data);
			handler.sendMessage(msg);
		}

		@JavascriptInterface
		public void cancelNotify() {
			handler.sendEmptyMessage(2017);
		}

		/**
		 * Lets the page know whether the app is in the background, using isBackground.
		 */
		@JavascriptInterface
		public boolean isBGRun() {
			return isBackground();
		}

		/**
		 * Copies the text to the clipboard and confirms with a toast only when the clipboard then
		 * reports text.
		 */
		@JavascriptInterface
		public void cutText(String jihuoma) {
			cmb.setText(jihuoma);
			if (cmb.hasText()) {
				Toast.makeText(mContext, "复制成功", Toast.LENGTH_LONG).show();
			}
		}
	}
}
