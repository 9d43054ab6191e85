/*
 * Shows the start screen, checks for a newer app version and then either opens MainActivity or
 * runs the upgrade. onCreate reads the reset flag, and checkNetWork either shows the retry button
 * and error text or starts CheckUpdateThread. Every background result comes back as a message to
 * updateHandler. A new version opens a dialog, and accepting it downloads the package through
 * UpdateThread or, if external storage is unusable, opens the URL externally. A downloaded package
 * is installed only when its package name and signatures match this app. mUpdateDownloadUrl must
 * be set by the new-version message before any download or browser fallback.
 */
package com.selsaro.partner;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

/**
 * 应用升级、启动界面
 */
public class StartActivity extends Activity {
	/**
	 * Time in milliseconds of the last back press that showed the toast. Because it starts at 0,
	 * the first press always shows the toast.
	 */
	private long exitTime = 0;
	private ProgressDialog progressDialog = null;

	/**
	 * Set only when a CHECKHASNEWSVERSION message arrives. Both the download thread and the
	 * browser fallback read it.
	 */
	private String mUpdateDownloadUrl = null;
	private Button btn;

	private TextView mTextView;
	private TextView versionTextView;
	/**
	 * When true, checkNetWork makes no network call and just shows the retry UI. The retry button
	 * clears it.
	 */
	private boolean isMainReset = false;
	private Handler updateHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_start);
		isMainReset = getIntent().getBooleanExtra("ismainreset", false);
		initView();
		initHandler();

		// Must run after initHandler, because it may post to updateHandler right away.
		checkNetWork();
	}

	@Override
	protected void onDestroy() {
		// Drops queued messages so that nothing launches activities or touches dialogs after this
		// activity is destroyed.
		updateHandler.removeCallbacksAndMessages(null);
		super.onDestroy();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// Example: exitTime 0, press at t=10000 gives a toast and stores 10000. A press at
			// 11500 is 1500 ms later, not over 2000, so the activity finishes.
			if ((System.currentTimeMillis() - this.exitTime) > 2000L) {
				Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
				this.exitTime = System.currentTimeMillis();
				return true;
			} else {
				this.finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 创建下载进度条
	 */
	private void createProgressDialog() {
		// Range is 0 to 100, fed by PROGRESSUPDATE messages. It cannot be cancelled, so the user
		// cannot dismiss it mid-download.
		progressDialog = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
		progressDialog.setMax(100);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle("app升级下载");
		progressDialog.setProgress(-progressDialog.getProgress());
		progressDialog.setCancelable(false);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setIcon(R.drawable.sancan);
		progressDialog.setMessage("下载中，请稍后...");
		progressDialog.show();
	}

	private void initView() {
		btn = findViewById(R.id.flush_btn);
		mTextView = findViewById(R.id.error_textview);
		versionTextView = findViewById(R.id.servison_tv);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isMainReset = false;
				checkNetWork();

			}
		});
		versionTextView.setText("版本V" + getVersionName());
	}

	/**
	 * Returns true only when the network is open and the update check was started, or skipped
	 * because there is no version name.
	 */
	private boolean checkNetWork() {
		boolean canUpdate = false;
		if (isMainReset) {
			btn.setVisibility(View.VISIBLE);
			mTextView.setVisibility(View.VISIBLE);
		} else {
			if (!HttpGetUtils.isOpenNetwork(getApplicationContext())) {
				btn.setVisibility(View.VISIBLE);
				mTextView.setVisibility(View.VISIBLE);
				canUpdate = false;
			} else {
				btn.setVisibility(View.GONE);
				mTextView.setVisibility(View.GONE);
				String version = getVersionName();
				if (version != null) {
					// The thread gets the handler, the current version name and the update URL
					// resource, and reports back through updateHandler.
					CheckUpdateThread checkUpdate = new CheckUpdateThread(
							updateHandler, version, getResources().getString(
									R.string.url_updata));
					checkUpdate.start();
				} else {
					// 无版本名时直接进入主页面
					updateHandler.sendEmptyMessage(Globaltwo.CHECKNOTHASNEWSVERSION);
				}

				canUpdate = true;
			}
		}

		return canUpdate;
	}

	private void initHandler() {

		// Created on the UI thread, so handleMessage runs on the main thread even for messages
		// sent by background threads.
		updateHandler = new Handler() {
			@SuppressLint("HandlerLeak")
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case Globaltwo.CHECKNOTHASNEWSVERSION:// 默认跳转到主页面
					launchMainActivity();
					break;

				case Globaltwo.CHECKHASNEWSVERSION:// 有新版本
					Bundle bundle = msg.getData();
					// The download URL comes in msg.obj, and the change description comes in the
					// bundle under "des".
					mUpdateDownloadUrl = (String) msg.obj;
					showUpdateHint(bundle.getString("des"));
					break;

				case Globaltwo.DOWNLOADUPDATESUCCESS:// 安装包下载成功
					String fileFullPath = (String) msg.obj;
					if (fileFullPath != null) {
						try {
							File file = new File(fileFullPath);
							// A mismatching archive is deleted and the update falls back to the
							// browser. The break skips the install intent.
							if (!isSignedLikeThisApp(fileFullPath)) {
								Log.d("update package signature mismatch");
								file.delete();
								softUpdateByBrowser();
								break;
							}
							Intent installIntent = new Intent(
									Intent.ACTION_VIEW);
							installIntent.setDataAndType(Uri.fromFile(file),
									"application/vnd.android.package-archive");
							startActivity(installIntent);
							finish();
						} catch (Exception e) {
							Log.d("" + e.toString());
						}

					} else {
						// With no file path there is nothing to install, so the app continues to
						// the main screen.
						launchMainActivity();
					}
					break;

				// update fail
				case Globaltwo.DOWNLOADUPDATEFAIL:
				// Failed downloads and too little storage both fall back to opening the same URL
				// externally.
				case Globaltwo.NOTENOUGHSTORAGESPACE:
					softUpdateByBrowser();
					break;

				case Globaltwo.PROGRESSUPDATE:// 下载进度
					// Null when no download has started. UpdateThread always sends 100 at the end,
					// which dismisses the dialog here before the success or fail message is
					// handled.
					if (progressDialog != null) {
						progressDialog.setProgress(msg.arg1);
						if (progressDialog.getProgress() >= 100) {
							progressDialog.dismiss();
						}
					}
					break;
				}
			}
		};

	}

	/**
	 * Returns false on any exception, missing archive info, empty signature list or different
	 * package name. Signatures are compared as sets, so their order does not matter.
	 */
	private boolean isSignedLikeThisApp(String apkPath) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath,
					PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo own = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			// Example: own {A} against archive {A} gives true. Archive {A, B} or {B} gives false.
			return new HashSet<Signature>(Arrays.asList(own.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (Exception e) {
			return false;
		}
	}

	private void launchMainActivity() {
		Intent intent = new Intent(StartActivity.this, MainActivity.class);
		startActivity(intent);
		finish();
	}

	private void appUpdate() {
		try {
			// Storage that is not mounted, or any exception while starting the thread, sends the
			// user to the browser instead.
			if (!isCanUseSD()) {
				softUpdateByBrowser();
			} else {
				startDownloadThread();
			}
		} catch (Exception e) {
			softUpdateByBrowser();
		}
	}

	private void startDownloadThread() {
		// Target directory is "tfhelper" under the external storage root. UpdateThread appends the
		// file name it takes from the URL.
		String saveFileFullPath = Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/" + "tfhelper";
		UpdateThread updateThread = new UpdateThread(this.updateHandler,
				this.mUpdateDownloadUrl, saveFileFullPath);
		updateThread.start();
		// Handler messages are processed only after this method returns, so the dialog exists
		// before the first progress message is handled.
		createProgressDialog();
	}

	// 升级提示
	@SuppressLint("NewApi")
	private void showUpdateHint(String des) {
		String msg;
		// An empty description gives a generic message. Otherwise the description follows a
		// heading line.
		if (des.equals("")) {
			msg = "检测到新版本";
		} else {
			msg = "更新内容如下：" + "\n" + des;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(
				StartActivity.this, AlertDialog.THEME_HOLO_LIGHT);
		builder.setTitle("检测到新版本");
		builder.setMessage(msg);

		builder.setPositiveButton("升级", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				appUpdate();
				dialog.dismiss();
			}
		});

		// Declining skips the upgrade and opens the main screen.
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(StartActivity.this,
						MainActivity.class);
				startActivity(intent);
				dialog.dismiss();
				StartActivity.this.finish();
			}
		});
		// Dismissing with back behaves like the cancel button.
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.cancel();
				Intent intent = new Intent(StartActivity.this,
						MainActivity.class);
				startActivity(intent);
				dialog.dismiss();
				StartActivity.this.finish();
			}
		});
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	private void softUpdateByBrowser() {
		// Hands the download URL to whichever app handles ACTION_VIEW, then closes this screen.
		Uri uri = Uri.parse(mUpdateDownloadUrl);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
		finish();
	}

	/**
	 * 判断sd卡是否存在
	 */
	private boolean isCanUseSD() {
		boolean flag = false;
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			flag = true;
		} else {
			Log.d("sd can't sd");
		}

		return flag;
	}

	/**
	 * 版本名 用于服务器端比较
	 */
	private String getVersionName() {
		// Stays null if the package lookup throws. A null version makes checkNetWork go straight
		// to the main screen.
		String version = null;
		PackageManager packageManager = getPackageManager();
		try {
			PackageInfo packInfo = packageManager.getPackageInfo(
					getPackageName(), 0);
			version = packInfo.versionName;
		} catch (Exception e) {
		}
		return version;

	}
}
