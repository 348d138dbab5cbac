/*
 * Sets up the FTP screen for tests of the app's own server: each test resets the shared server
 * config, builds the activity and may start MyFtpServerService from the intent the server button
 * sends. The service is destroyed by hand, as Android would after a stop request, and always at
 * teardown. Helpers poll the main looper, click views, fill dialog fields and probe a port with a
 * raw socket or an Apache Commons Net FTP login.
 */
package kr.co.tordevex.mypsp.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.net.Socket;
import java.util.function.BooleanSupplier;

import kr.co.tordevex.mypsp.R;

/** The FTP screen opened as from the main screen, and its server service run as Android would. */
abstract class FtpScreenFixture {
	/**
	 * Port for the app's server in these tests, apart from the 2321 the client screen's embedded
	 * server uses.
	 */
	static final int PORT = 2221;
	ActivityController<MyFtpActivity> screen;
	MyFtpActivity activity;
	ServiceController<MyFtpServerService> service;

	@Before
	public void open() {
		MyFtpUtils.getFtpServerConfig().reset(); // a new process starts with the defaults
		screen = Robolectric.buildActivity(MyFtpActivity.class).setup();
		activity = screen.get();
	}

	@After
	public void shutDown() {
		// service is null when no server was started or serviceStopped already destroyed it.
		if (service != null) service.destroy();
	}

	/**
	 * Up to 300 rounds of 50 ms, about 15 s; unlike the client screen's waitFor it checks before
	 * idling and fails the test instead of returning false.
	 */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	String serverButton() {
		return ((Button) activity.findViewById(R.id.btn_server)).getText().toString();
	}

	/** Presses the server button and creates the service from the intent it sent. */
	void startServer() throws Exception {
		click(R.id.btn_server);
		// The click only records the service intent, so the service is built and started from it
		// here with start id 1.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(MyFtpServerService.class.getName(), intent.getComponent().getClassName());
		service = Robolectric.buildService(MyFtpServerService.class, intent).create().startCommand(0, 1);
		// The button label changes only once the service reports that it runs.
		waitFor(() -> serverButton().equals(activity.getString(R.string.str_btn_server_stop)));
	}

	/** The app asked to stop the service: Android destroys it. */
	void serviceStopped() throws Exception {
		// The stop request is only recorded; destroying the service here plays Android's part, and
		// clearing the field keeps shutDown from destroying it twice.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
		assertEquals(MyFtpServerService.class.getName(), intent.getComponent().getClassName());
		service.destroy();
		service = null;
		shadowOf(Looper.getMainLooper()).idle();
	}

	MyFtpSettings openSettings() {
		click(R.id.btn_settings);
		// The settings button opens a MyFtpSettings dialog, which is the latest dialog after the
		// click.
		return (MyFtpSettings) ShadowDialog.getLatestDialog();
	}

	static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	static void type(Dialog dialog, int id, String value) {
		((TextView) dialog.findViewById(id)).setText(value);
	}

	/**
	 * Returns whether login succeeded; the finally block disconnects even when login throws, while
	 * a failed connect throws before it.
	 */
	static boolean login(int port, String user, String password) throws Exception {
		FTPClient client = new FTPClient();
		client.connect("127.0.0.1", port);
		try {
			return client.login(user, password);
		} finally {
			client.disconnect();
		}
	}

	/**
	 * Any failure to open the socket counts as not listening; try-with-resources closes it at
	 * once.
	 */
	static boolean listening(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
