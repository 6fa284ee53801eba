/*
 * Drives the settings screen and the startup update prompt end to end under Robolectric, against
 * the test server reached through `server`. Each test reaches its screen the same way.
 * `mainFromSplash` caches a current city so the splash opens MainActivity directly. `settings`
 * then waits for startup work, switches to the fourth tab and taps its settings icon. Assertions
 * read started intents, toasts, popups and dialogs through Robolectric shadows, and `waitUntil` is
 * used wherever a server reply must arrive first. The latest version the server publishes decides
 * whether the app prompts, forces a download or reports that it is current.
 */
package com.evlalio.carkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentTabHost;
import android.view.View;
import android.webkit.WebView;

import com.evlalio.data.HttpCache;
import com.evlalio.global.Global;
import com.evlalio.util.Download;
import com.evlalio.view.NumberProgressBar;

public class SettingsTest extends AppTestBase {
	@Test
	public void promptsForANewerVersionAtStartAndOpensTheDownload() throws Exception {
		// 1.14 is one step above the V1.13 the settings screen shows. false makes the update
		// optional, so a dialog with a positive button appears instead of the forced download path
		// tested below.
		server.setLatestVersion("1.14", false);
		MainActivity main = mainFromSplash();
		waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("新版本1.14已发布", shadowOf(prompt).getMessage().toString());
		// Idling the main looper runs whatever the click posted, so the started intent exists
		// before it is read.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent download = shadowOf(main).getNextStartedActivity();
		assertEquals(DownloadActivity.class.getName(), download.getComponent().getClassName());
		// The cancel extra defaults to true here, so the assertion fails unless the app puts an
		// explicit false.
		assertEquals("YCXCKit1.14.apk", download.getStringExtra("name"));
		assertFalse(download.getBooleanExtra("cancel", true));
	}

	@Test
	public void forcedVersionAtStartDownloadsWithProgressAndHandsTheFileToTheInstaller() throws Exception {
		server.setLatestVersion("1.14", true);
		MainActivity main = mainFromSplash();
		// A forced update finishes MainActivity and hands over to DownloadActivity instead of
		// showing a dialog.
		waitUntil(main::isFinishing);
		DownloadActivity download = next(main, DownloadActivity.class);
		assertEquals("当前版本有更新，正在下载新版本", text(download, R.id.download_txt));
		// The listener records every value the bar is given, so the last one can be checked once
		// the download ends.
		List<Integer> progress = new ArrayList<Integer>();
		((NumberProgressBar) download.findViewById(R.id.download_numberbar)).setOnProgressBarListener((p, max) -> progress.add(p));

		Intent service = shadowOf(download).getNextStartedService();
		assertEquals(Download.class.getName(), service.getComponent().getClassName());
		// Robolectric does not run started services by itself. Building Download from the captured
		// intent and calling startCommand performs the transfer.
		Robolectric.buildService(Download.class, service).create().startCommand(0, 1);
		waitUntil(download::isFinishing);
		// The last recorded value must be 100, so the bar was driven to completion before the
		// activity finished.
		assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
		// The installer intent is looked up on the application's shadow rather than on
		// DownloadActivity's.
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		File apk = new File(install.getData().getPath());
		assertEquals("YCXCKit1.14.apk", apk.getName());
		// A nonzero length shows that bytes were written to the named file, not just that a path
		// was passed.
		assertTrue(apk.length() > 0);
	}

	@Test
	public void sameVersionIsTheLatest() throws Exception {
		SetActivity set = settings();
		// The installed version equals the server's latest here, so the check ends in a toast
		// rather than a dialog.
		assertEquals("V1.13", text(set, R.id.set_check_update_version));
		click(set.getWindow().getDecorView(), R.id.set_check_update);
		waitUntil(() -> "已经是最新版本了".equals(toast()));
	}

	@Test
	public void callsCustomerService() throws Exception {
		SetActivity set = settings();
		click(set.getWindow().getDecorView(), R.id.set_server_phone);
		Intent call = shadowOf(set).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// ACTION_CALL dials at once instead of opening the dialer with the number filled in.
		assertEquals("tel:4000123456", call.getDataString());
	}

	@Test
	public void sendsFeedbackButNotAnEmptyOne() throws Exception {
		SetActivity set = settings();
		click(set.getWindow().getDecorView(), R.id.set_suggest);
		// The feedback box is a PopupWindow, so its content view comes from the application
		// shadow's latest popup.
		View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		click(popup, R.id.set_collect_confirm);
		// An empty text is refused locally with a toast; the one-element server list checked below
		// shows that this attempt sent nothing.
		assertEquals("请填写意见", toast());

		((android.widget.EditText) popup.findViewById(R.id.set_collect_et)).setText("希望增加夜间洗车");
		click(popup, R.id.set_collect_confirm);
		waitUntil(() -> "意见反馈成功".equals(toast()));
		// The server keeps every accepted feedback in order, so exactly one entry means only the
		// filled-in attempt was sent.
		assertEquals("[希望增加夜间洗车]", server.feedback().toString());
	}

	@Test
	public void imageLoadingOnMobileNetworksIsKeptAcrossARestart() throws Exception {
		SetActivity set = settings();
		// Tapping the first checkbox clears loadFor3G4G and shows the second checkbox.
		click(set.getWindow().getDecorView(), R.id.set_load_type_chb1);
		assertFalse(Global.loadFor3G4G);
		assertEquals(View.VISIBLE, set.findViewById(R.id.set_load_type_chb2).getVisibility());

		// Forcing the static back to true and running the splash again acts as a restart. The
		// splash must reload the stored false and overwrite the in-memory value.
		Global.loadFor3G4G = true;
		Robolectric.buildActivity(SplashActivity.class).setup();
		assertFalse(Global.loadFor3G4G);
		set = start(SetActivity.class, intent(SetActivity.class));
		// The reopened screen hides the first checkbox, matching the stored choice.
		assertEquals(View.INVISIBLE, set.findViewById(R.id.set_load_type_chb1).getVisibility());
	}

	@Test
	public void aboutShowsTheServersPage() throws Exception {
		SetActivity set = settings();
		click(set.getWindow().getDecorView(), R.id.set_about);
		AboutActivity about = next(set, AboutActivity.class);
		// The page is also fetched from the test server and its heading checked, so a wrong path
		// fails even though the WebView shadow records any URL.
		String url = shadowOf((WebView) about.findViewById(R.id.about_web)).getLastLoadedUrl();
		assertEquals(Global.url + "jsp/about_owner.html", url);
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("关于我们"));
		}
	}

	/** Settings as the user tab opens them, once the app has started and bound its push channel. */
	private SetActivity settings() throws Exception {
		MainActivity main = mainFromSplash();
		// Waiting on deviceNo keeps the background startup work from overlapping the tab switch
		// and clicks below.
		waitUntil(() -> Global.deviceNo != null);
		FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
		// Index 3 is the user tab. Executing pending transactions attaches its fragment at once,
		// so the settings icon exists before the click.
		tabs.setCurrentTab(3);
		main.getSupportFragmentManager().executePendingTransactions();
		click(main.getWindow().getDecorView(), R.id.user_top_set_img);
		return next(main, SetActivity.class);
	}

	/** The app's start with a city chosen before: the splash opens the four tabs. */
	private MainActivity mainFromSplash() {
		// A cached CurrentCity makes the splash skip the city picker and open MainActivity.
		new HttpCache().setCache("CurrentCity", "{\"regionId\":\"110100\",\"regionName\":\"北京\"}", RuntimeEnvironment.getApplication());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		return next(splash, MainActivity.class);
	}
}
