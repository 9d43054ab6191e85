/*
 * Shows or removes the app's single notification as a started service, driven by intent extras: a
 * true "cancel" extra cancels it, otherwise a "title" extra builds and posts one. Every post and
 * cancel uses NOTIFY_ID, so a new notification replaces the previous one and one cancel clears it.
 * onCreate fetches the NotificationManager that onStartCommand and onDestroy both rely on.
 */
package com.selsaro.partner;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.text.TextUtils;

/**
 * 页面通知：显示、取消
 */
public class Notifiservice extends Service {
	private static final int NOTIFY_ID = 2004;

	private NotificationManager notificationManager;

	@Override
	public void onCreate() {
		super.onCreate();
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel wins: an intent with both cancel and title only cancels, and a null intent or one
		// with neither extra does nothing.
		if (intent != null && intent.getBooleanExtra("cancel", false)) {
			notificationManager.cancel(NOTIFY_ID);
		} else if (intent != null && intent.hasExtra("title")) {
			showNotify(intent.getStringExtra("title"), intent.getStringExtra("content"),
					intent.getStringExtra("soundUrl"), intent.getLongExtra("vibrateTime", 0),
					intent.getBooleanExtra("needSustained", false));
		}
		return START_NOT_STICKY;
	}

	private void showNotify(String title, String content, String soundUrl, long vibrateTime,
			boolean needSustained) {
		// The pattern {0, vibrateTime} means no delay, then one buzz of vibrateTime ms; 500 gives
		// half a second.
		Notification.Builder builder = new Notification.Builder(this)
				.setSmallIcon(R.drawable.sancan)
				.setContentTitle(title)
				.setContentText(content)
				.setVibrate(new long[] { 0, vibrateTime });
		if (!TextUtils.isEmpty(soundUrl)) {
			builder.setSound(Uri.parse(soundUrl));
		}
		Notification notification = builder.build();
		if (needSustained) {
			// 持续提醒直到取消
			notification.flags |= Notification.FLAG_INSISTENT;
		}
		notificationManager.notify(NOTIFY_ID, notification);
	}

	@Override
	public void onDestroy() {
		notificationManager.cancel(NOTIFY_ID);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
