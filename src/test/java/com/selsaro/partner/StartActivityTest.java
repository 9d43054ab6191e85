/*
 * Robolectric tests for StartActivity's launch flow: show the version, check the network, fetch
 * app/version over HTTP, then open MainActivity, offer an update, or download, check and install a
 * package. Each test's FolderServer serves files written by serve() from a temporary folder and is
 * made the JVM's HTTP proxy; anything not written answers 404. Results of the activity's network
 * work arrive asynchronously, so tests poll with waitFor.
 */
package com.selsaro.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import webserver.FolderServer;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
	/**
	 * Served as downUrl, and the address the activity opens in the browser whenever it cannot
	 * download and install itself.
	 */
	private static final String DOWN_URL = "http://admin.partner.example/download/partner.apk";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();
	private FolderServer server;
	private final ConnectivityManager connectivity =
			(ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
	/**
	 * Read when the test instance is built, before any test goes offline, so setOnline(true) can
	 * restore it.
	 */
	private final NetworkInfo defaultNetwork = connectivity.getActiveNetworkInfo();

	@Before
	public void startServer() throws Exception {
		server = new FolderServer(folder.getRoot());
		// From here on the activity's HTTP requests land in folder; stopServer undoes this.
		server.useAsProxy();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	private void serve(String path, String body) throws Exception {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), body.getBytes(StandardCharsets.UTF_8));
	}

	private void serveVersion(String versionName, String description) throws Exception {
		// Built by concatenation, so values must hold no double quote or backslash.
		serve("app/version", "{\"data\":{\"versionName\":\"" + versionName + "\",\"downUrl\":\"" + DOWN_URL
				+ "\",\"description\":\"" + description + "\"}}");
	}

	private StartActivity launch(Intent intent) {
		return Robolectric.buildActivity(StartActivity.class, intent).setup().get();
	}

	private StartActivity launch() {
		return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about ten seconds: sleeping lets background work progress,
		// idling runs what it posted back, and the final assert fails if the condition never held.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private Intent waitForStartedActivity() throws InterruptedException {
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	private AlertDialog waitForUpdateDialog() throws InterruptedException {
		// An earlier dialog in the same test must be cleared with ShadowAlertDialog.reset(), or
		// this returns it at once.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private void setOnline(boolean online) {
		shadowOf(connectivity).setActiveNetworkInfo(online ? defaultNetwork : null);
	}

	@Test
	public void launchShowsVersionAndOpensMainWhenNoNewerVersion() throws Exception {
		serveVersion("1.0.0", "");
		StartActivity activity = launch();
		// The label shows the installed version, 1.0.0, so serving 1.0.0 means nothing newer and
		// no retry button.
		assertEquals("版本V1.0.0", ((TextView) activity.findViewById(R.id.servison_tv)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.flush_btn).getVisibility());
		assertEquals(MainActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void noAnswerFromServerOpensMain() throws Exception {
		launch();
		assertEquals(MainActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
	}

	@Test
	public void offlineShowsRetryAndRetryOnlineChecksUpdate() throws Exception {
		serveVersion("1.0.0", "");
		// Offline at launch, the activity skips the check and shows the retry button and error
		// text.
		setOnline(false);
		StartActivity activity = launch();
		View retry = activity.findViewById(R.id.flush_btn);
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.error_textview).getVisibility());

		setOnline(true);
		retry.performClick();
		assertEquals(View.GONE, retry.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.error_textview).getVisibility());
		assertEquals(MainActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
	}

	@Test
	public void resetModeShowsRetryAndRetryRunsCheck() throws Exception {
		serveVersion("1.0.0", "");
		// ismainreset shows the retry state even online and does not check by itself: after 200 ms
		// and an idle nothing has started.
		StartActivity activity = launch(new Intent(app, StartActivity.class).putExtra("ismainreset", true));
		View retry = activity.findViewById(R.id.flush_btn);
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.error_textview).getVisibility());
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(null, shadowOf(app).peekNextStartedActivity());

		retry.performClick();
		assertEquals(View.GONE, retry.getVisibility());
		assertEquals(MainActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
	}

	@Test
	public void newerVersionAsksAndCancelOpensMain() throws Exception {
		// 1.0.1 is newer than 1.0.0, so the dialog shows a fixed heading followed by the
		// description.
		serveVersion("1.0.1", "修复问题");
		launch();
		AlertDialog dialog = waitForUpdateDialog();
		assertEquals("检测到新版本", shadowOf(dialog).getTitle().toString());
		assertEquals("更新内容如下：\n修复问题", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		ShadowAlertDialog.reset();
		// 2.0 also counts as newer than 1.0.0 despite fewer parts; an empty description leaves
		// only the heading.
		serveVersion("2.0", "");
		launch();
		dialog = waitForUpdateDialog();
		assertEquals("检测到新版本", shadowOf(dialog).getMessage().toString());
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Serves a newer version and, unless apkBody is null, the package at DOWN_URL's path, then
	 * accepts the update.
	 */
	private StartActivity upgrade(String apkBody) throws Exception {
		serveVersion("1.0.1", "");
		if (apkBody != null) {
			serve("download/partner.apk", apkBody);
		}
		StartActivity activity = launch();
		waitForUpdateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private File downloadedFile() {
		return new File(Environment.getExternalStorageDirectory(), "tfhelper/partner.apk");
	}

	private void mountStorage(int freeBlocks) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// 1000 blocks in all, with freeBlocks free and available.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000, freeBlocks, freeBlocks);
	}

	@Test
	public void upgradeDownloadsAndInstallsPackageSignedLikeApp() throws Exception {
		mountStorage(1000);
		// The app and the archive info for the download path share one signature, which lets the
		// plain-text download pass as the app's own package.
		Signature signature = new Signature(new byte[] { 1, 2, 3 });
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { signature };
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = new Signature[] { signature };
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(downloadedFile().getPath(), archive);

		StartActivity activity = upgrade("new package");
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		Intent install = waitForStartedActivity();
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());
		assertEquals("new package", new String(Files.readAllBytes(downloadedFile().toPath()), StandardCharsets.UTF_8));
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// Installation goes through ACTION_VIEW on the file's URI with the package archive MIME
		// type.
		assertEquals(Uri.fromFile(downloadedFile()), install.getData());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void unsignedPackageIsDeletedAndBrowserOpens() throws Exception {
		mountStorage(1000);
		// No archive info is registered for the download path, so the check fails: the file is
		// removed and the browser opens with no MIME type.
		upgrade("other package");
		Intent browser = waitForStartedActivity();
		assertEquals(Uri.parse(DOWN_URL), browser.getData());
		assertEquals(null, browser.getType());
		assertFalse(downloadedFile().exists());
	}

	@Test
	public void storageOrDownloadProblemsOpenBrowser() throws Exception {
		// storage not mounted
		upgrade("package");
		assertEquals(Uri.parse(DOWN_URL), waitForStartedActivity().getData());

		// too little space
		ShadowAlertDialog.reset();
		// Mounted but with no free blocks: the browser opens and no file is kept.
		mountStorage(0);
		upgrade("package");
		assertEquals(Uri.parse(DOWN_URL), waitForStartedActivity().getData());
		assertFalse(downloadedFile().exists());

		// download fails
		ShadowAlertDialog.reset();
		mountStorage(1000);
		upgrade(null);
		assertEquals(Uri.parse(DOWN_URL), waitForStartedActivity().getData());
	}

	@Test
	public void backTwiceWithinTwoSecondsCloses() throws Exception {
		// Offline so the activity stays on its retry state instead of moving on to MainActivity
		// and finishing by itself.
		setOnline(false);
		StartActivity activity = launch();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(activity.isFinishing());
	}
}
