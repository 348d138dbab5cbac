package kr.co.tordevex.mypsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import kr.co.tordevex.mypsp.homepage.HomepageMedia;

@RunWith(RobolectricTestRunner.class)
public class AboutDialogTest {

	private MainActivity m_activity;

	private AlertDialog openAbout() {
		m_activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		m_activity.findViewById(R.id.btn_app_info).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private Intent click(AlertDialog dialog, int id) {
		dialog.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(m_activity).getNextStartedActivity();
	}

	static String snackbarText(Activity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
		return text == null ? null : text.getText().toString();
	}

	@Test
	public void privacyFallsBackToBrowserWithoutCustomTabs() {
		Intent intent = click(openAbout(), R.id.btn_about_privacy);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://www.app-policy.example/mobile/policy/app.html", intent.getDataString());
		assertNull(intent.getPackage());
	}

	@Test
	public void privacyOpensCustomTabWhenABrowserOffersIt() {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName page = new ComponentName("org.example.browser", "org.example.browser.Page");
		IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
		view.addCategory(Intent.CATEGORY_BROWSABLE);
		view.addCategory(Intent.CATEGORY_DEFAULT);
		view.addDataScheme("http");
		pm.addActivityIfNotPresent(page);
		pm.addIntentFilterForActivity(page, view);
		ComponentName tabs = new ComponentName("org.example.browser", "org.example.browser.TabsService");
		pm.addServiceIfNotPresent(tabs);
		pm.addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));

		Intent intent = click(openAbout(), R.id.btn_about_privacy);
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("org.example.browser", intent.getPackage());
	}

	@Test
	public void howToStartsTheEmbeddedVideoPage() {
		Intent intent = click(openAbout(), R.id.btn_game_howto);
		assertEquals(HomepageMedia.class.getName(), intent.getComponent().getClassName());
		assertEquals(1, intent.getIntExtra("youtube", 0));

		HomepageMedia page = Robolectric.buildActivity(HomepageMedia.class, intent).setup().get();
		WebView web = page.findViewById(R.id.webview_media);
		assertEquals("https://www.youtube.com/embed/bd2XL8RRe2A", shadowOf(web).getLastLoadedUrl());
	}

	private static HomepageMedia startPage(String szUrl, int youtube) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HomepageMedia.class);
		intent.putExtra("media_url", szUrl);
		intent.putExtra("youtube", youtube);
		return Robolectric.buildActivity(HomepageMedia.class, intent).setup().get();
	}

	@Test
	public void pageAddressFollowsTheYoutubeExtra() {
		WebView watch = startPage("abc", 2).findViewById(R.id.webview_media);
		assertEquals("https://www.youtube.com/watch?v=abc", shadowOf(watch).getLastLoadedUrl());
		WebView plain = startPage("https://example.org/a", 1).findViewById(R.id.webview_media);
		assertEquals("https://example.org/a", shadowOf(plain).getLastLoadedUrl());
		assertTrue(startPage("", 0).isFinishing());
	}

	@Test
	public void pageRefreshCloseAndBack() {
		HomepageMedia page = startPage("abc", 1);
		WebView web = page.findViewById(R.id.webview_media);
		page.onRefresh();
		assertEquals("https://www.youtube.com/embed/abc", shadowOf(web).getLastLoadedUrl());

		shadowOf(web).setCanGoBack(true);
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(web).getGoBackInvocations());

		shadowOf(web).setCanGoBack(false);
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(page.getString(R.string.backbutton_homepage), snackbarText(page));
		assertFalse(page.isFinishing());
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(page.isFinishing());

		HomepageMedia other = startPage("abc", 1);
		other.findViewById(R.id.btn_close).performClick();
		assertTrue(other.isFinishing());
	}

	@Test
	public void certificateErrorIsCancelledAndTheMessageShown() {
		HomepageMedia page = startPage("abc", 1);
		WebView web = page.findViewById(R.id.webview_media);
		StringBuilder sbCalls = new StringBuilder();
		SslErrorHandler handler = new SslErrorHandler() {
			@Override public void proceed() { sbCalls.append("proceed;"); }
			@Override public void cancel() { sbCalls.append("cancel;"); }
		};
		shadowOf(web).getWebViewClient().onReceivedSslError(web, handler,
				new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://www.youtube.com/embed/abc"));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(page.getString(R.string.notification_error_ssl_cert_invalid), shadowOf(dialog).getMessage());
		assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("cancel;", sbCalls.toString());
	}

	@Test
	public void backClosesTheFullscreenVideo() {
		HomepageMedia page = startPage("abc", 1);
		WebView web = page.findViewById(R.id.webview_media);
		boolean[] hidden = {false};
		View video = new View(page);
		web.getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
		ViewGroup container = (ViewGroup) video.getParent();
		assertEquals(page.getWindow().getDecorView(), container.getParent());

		assertTrue(page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertNull(container.getParent());
		assertTrue(hidden[0]);
		assertFalse(page.isFinishing());
	}

	@Test
	public void settingsButtonsStartTheSettingsOfThisPackage() {
		AlertDialog dialog = openAbout();
		Intent app = click(dialog, R.id.btn_about_settings);
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, app.getAction());
		assertEquals("package:kr.co.tordevex.mypsp", app.getDataString());
		Intent noti = click(dialog, R.id.btn_popup_settings_noti);
		assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, noti.getAction());
		assertEquals("kr.co.tordevex.mypsp", noti.getStringExtra(Settings.EXTRA_APP_PACKAGE));
	}

	@Test
	public void settingsWithoutHandlerShowsTheSnackbar() {
		AlertDialog dialog = openAbout();
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		dialog.findViewById(R.id.btn_about_settings).performClick();
		assertTrue(snackbarText(m_activity).length() > 0);
	}
}
