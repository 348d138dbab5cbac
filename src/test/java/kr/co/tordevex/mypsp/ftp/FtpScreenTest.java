/*
 * Robolectric tests that drive the FTP screen's buttons and check what a user would see: alert
 * texts, QR bitmaps, started intents, the keep-screen flag and real socket state. They rely on
 * helpers inherited from FtpScreenFixture, such as startServer, openSettings, click, type,
 * waitFor, listening and serviceStopped, and on its activity, service and screen fields. Tests
 * that start their own HTTP or FTP server stop it in a finally block, so a failed assertion still
 * frees the port.
 */
package kr.co.tordevex.mypsp.ftp;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.sun.net.httpserver.HttpServer;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpStatistics;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import kr.co.tordevex.mypsp.R;
import publicip.PublicIpStub;

@RunWith(RobolectricTestRunner.class)
public class FtpScreenTest extends FtpScreenFixture {

	/**
	 * Returns an empty string rather than null while no alert has been shown, so a waitFor
	 * predicate can call contains on it before the dialog appears.
	 */
	static String alertMessage() {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		return alert == null ? "" : String.valueOf(shadowOf(alert).getMessage());
	}

	@Test
	public void publicIpFillsThePublicAddressAndThePortTestReachesTheServer() throws Exception {
		HttpServer stub = PublicIpStub.start(80);
		try {
			startServer();
			MyFtpSettings settings = openSettings();
			click(settings, R.id.btn_public_ip);
			// The public address comes from the local stub on port 80. The expected text is that
			// address followed by the default port 2221.
			waitFor(() -> text(settings, R.id.tv_public_ftp).equals("ftp:0:0:0:0:0:0:0:1:2221"));

			click(settings, R.id.btn_public_ftp_port);
			// While the service's server is listening, the port test's alert reports OK.
			waitFor(() -> alertMessage().contains("MESSAGE=>OK"));

			service.destroy(); // the server stops while the dialog is open
			service = null;
			click(settings, R.id.btn_public_ftp_port);
			// With the server gone, the same button must now produce the error form of the
			// message.
			waitFor(() -> alertMessage().contains("ERROR MESSAGE=>"));
		} finally {
			// A delay of 0 stops the stub without waiting for open exchanges.
			stub.stop(0);
		}
	}

	/**
	 * Copies the barcode bitmap's ARGB pixels row by row, using the width as the stride, and lets
	 * ZXing binarize and decode them. It also asserts that the decoded text equals the caption
	 * under the image, so picture and label must agree. If no code is found, decode throws and the
	 * test fails.
	 */
	static String decodeQr() throws Exception {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		Bitmap bitmap = ((BitmapDrawable) ((ImageView) alert.findViewById(R.id.iv_barcode)).getDrawable()).getBitmap();
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
		String decoded = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
		assertEquals(decoded, ((TextView) alert.findViewById(R.id.tv_message)).getText().toString());
		return decoded;
	}

	@Test
	public void qrButtonsShowTheFtpAddressAsAQrCode() throws Exception {
		click(R.id.btn_qrcode);
		// The main screen's QR code must carry exactly the URL shown in tv_ftp_url.
		assertEquals(((TextView) activity.findViewById(R.id.tv_ftp_url)).getText().toString(), decodeQr());

		MyFtpSettings settings = openSettings();
		// The local barcode reflects the port typed in the field before the dialog is closed, so
		// it encodes 2299 rather than the default 2221.
		type(settings, R.id.et_ftp_port, "2299");
		click(settings, R.id.btn_local_ftp_barcode);
		assertEquals("ftp:127.0.0.1:2299", decodeQr());
	}

	@Test
	public void keepScreenHomepageAndFileBrowserButtons() throws Exception {
		// The screen starts with keep-screen-on set, and one press of the button clears it.
		assertTrue(activity.findViewById(R.id.rl_server_main).getKeepScreenOn());
		click(R.id.btn_keepscreen);
		assertFalse(activity.findViewById(R.id.rl_server_main).getKeepScreenOn());

		MyFtpSettings settings = openSettings();
		type(settings, R.id.et_homepage_roms, "https://roms.example/list");
		click(settings, R.id.btn_close);
		click(R.id.btn_file_homepage); // no Custom Tabs browser here: the plain ACTION_VIEW fallback
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://roms.example/list", view.getDataString());
		// A null package means the intent is left to any handler, unlike the Custom Tabs case,
		// which names the browser.
		assertNull(view.getPackage());

		click(R.id.btn_file_browser);
		assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	@Test
	public void homepageOpensInACustomTabWhenABrowserOffersThem() throws Exception {
		// Registers a browser package that resolves http ACTION_VIEW and a service carrying the
		// Custom Tabs action filter, so that a lookup for Custom Tabs providers finds this
		// package.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "Browser";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), browser);
		ComponentName tabs = new ComponentName("com.example.browser", "Tabs");
		shadowOf(activity.getPackageManager()).addServiceIfNotPresent(tabs);
		shadowOf(activity.getPackageManager()).addIntentFilterForService(tabs, new IntentFilter("android.support.customtabs.action.CustomTabsService"));

		click(R.id.btn_file_homepage);
		Intent tab = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.example.browser", tab.getPackage());
		// No homepage was typed in this test, so the tab opens the default address.
		assertEquals("https://www.google.com", tab.getDataString());
		// The session extra marks the intent as a Custom Tabs launch rather than a plain view.
		assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));
	}

	@Test
	public void finishButtonClosesTheScreenAndStopsTheServer() throws Exception {
		startServer();
		click(R.id.btn_ftp_finish);
		assertTrue(activity.isFinishing());
		serviceStopped();
		assertFalse(listening(PORT));
	}

	@Test
	public void secondBackPressWithinTwoSecondsClosesTheScreen() throws Exception {
		startServer();
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
		// finish() only marks the activity; the test destroys the screen itself before checking
		// that the service has stopped and the port is free.
		screen.destroy();
		serviceStopped();
		assertFalse(listening(PORT));
	}

	@Test
	public void leavingWithTheServerOffClosesTheConnectedClient() throws Exception {
		// Listens on the same PORT with the same admin login the connect dialog is prefilled with,
		// and serves the activity's files folder.
		FtpServerFactory factory = new FtpServerFactory(); // another device's FTP server
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(PORT);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("admin");
		user.setPassword("12345678");
		user.setHomeDirectory(activity.getFilesDir().getPath());
		factory.getUserManager().save(user);
		DefaultFtpServer remote = (DefaultFtpServer) factory.createServer();
		remote.start();
		try {
			// The server's own statistics are used to observe the client from the other side: the
			// login count here and the connection count after leaving.
			FtpStatistics statistics = remote.getServerContext().getFtpStatistics();
			click(R.id.btn_ftp); // the connect dialog is filled with this device's address and login
			click(ShadowDialog.getLatestDialog(), R.id.btn_ftp_connect);
			// Waits for both the login to register and the button label to switch to its stop
			// text.
			waitFor(() -> statistics.getCurrentLoginNumber() == 1
					&& ((TextView) activity.findViewById(R.id.btn_ftp)).getText().toString().equals(activity.getString(R.string.str_btn_ftp_stop)));

			click(R.id.btn_ftp_finish);
			// Finishing the screen while its own server is off must drop the client's connection,
			// seen as zero current connections.
			waitFor(() -> statistics.getCurrentConnectionNumber() == 0);
		} finally {
			remote.stop();
		}
	}
}
