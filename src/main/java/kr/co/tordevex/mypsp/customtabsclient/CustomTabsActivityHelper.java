package kr.co.tordevex.mypsp.customtabsclient;

import android.app.Activity;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

/**
 * Opens a URL in a Custom Tab when some installed browser offers the Custom Tabs service, and
 * hands it to the fallback otherwise.
 */
public class CustomTabsActivityHelper {

	/**
	 * Called when no Custom Tabs provider is installed.
	 */
	public interface CustomTabFallback {
		void openUri(Activity activity, Uri uri);
	}

	public static void openCustomTab(Activity activity, CustomTabsIntent customTabsIntent, Uri uri, CustomTabFallback fallback) {
		// null: the default browser if it supports Custom Tabs, otherwise any package that does
		final String packageName = CustomTabsClient.getPackageName(activity, null);

		if (null == packageName) {
			// 커스텀 탭을 지원하는 브라우저가 없다
			if (null != fallback) {
				fallback.openUri(activity, uri);
			}
		} else {
			customTabsIntent.intent.setPackage(packageName);
			customTabsIntent.launchUrl(activity, uri);
		}
	}
}
