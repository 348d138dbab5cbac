package kr.co.tordevex.mypsp.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;


import com.google.zxing.client.android.Intents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import kr.co.tordevex.mypsp.R;

@RunWith(RobolectricTestRunner.class)
public class FtpConnectTest extends FtpClientScreen {
	@Test
	public void connectListsServerHome() throws Exception {
		write(new File(home, "a.txt"), "A");
		new File(home, "dir").mkdirs();
		connect("user", "pw");
		assertEquals(activity.getString(R.string.str_btn_ftp_stop), ftpButton());
		// The expected order puts the parent entry first, then folders, then files.
		assertEquals("..,dir,a.txt", remoteNames());
		// At the server home the path label shows the host, not "/".
		assertEquals("127.0.0.1", ((TextView) activity.findViewById(R.id.tv_remote_path)).getText().toString());
	}

	@Test
	public void refusedLoginAndEmptyHost() throws Exception {
		write(new File(home, "a.txt"), "A");
		pressConnect("user", "wrong");
		// The server's 530 reply reaches the screen as snackbar text, and it arrives from a worker
		// thread, so this is polled for up to 5 s.
		assertTrue(waitFor(() -> snackbars().contains("530 Authentication failed.")));
		assertEquals(activity.getString(R.string.str_btn_ftp_start), ftpButton());
		assertEquals("", remoteNames());

		// Clearing the host must keep the dialog open and start no connection.
		Dialog dialog = openConnectDialog();
		type(dialog, R.id.et_radio_host, "");
		dialog.findViewById(R.id.btn_ftp_connect).performClick();
		assertTrue(waitFor(() -> snackbars().contains("Please enter host")));
		assertTrue(dialog.isShowing());
		assertEquals("", remoteNames());
	}

	@Test
	public void disconnectClearsList() throws Exception {
		connect("user", "pw");
		click(R.id.btn_ftp);
		// The list is cleared after the client's work ends, so an immediate check could still see
		// the old rows.
		assertTrue(waitFor(() -> remoteNames().isEmpty()));
		assertEquals(activity.getString(R.string.str_btn_ftp_start), ftpButton());
		assertTrue(waitFor(() -> snackbars().contains(activity.getString(R.string.str_ftp_client_end))));
		assertEquals("", ((TextView) activity.findViewById(R.id.tv_remote_path)).getText().toString());
	}

	@Test
	public void qrScanFillsHostPortAnonymous() throws Exception {
		// The camera permission is granted first so the QR button goes straight to starting the
		// scanner activity.
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		Dialog dialog = openConnectDialog();
		dialog.findViewById(R.id.btn_ftp_qrcode).performClick();
		idle();
		Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.journeyapps.barcodescanner.CaptureActivity", scan.getComponent().getClassName());
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
				new Intent().putExtra(Intents.Scan.RESULT, "ftp:127.0.0.1:2321:a"));
		idle();
		assertEquals("127.0.0.1", ((TextView) dialog.findViewById(R.id.et_radio_host)).getText().toString());
		assertEquals("2321", ((TextView) dialog.findViewById(R.id.et_radio_port)).getText().toString());
		assertTrue(((CheckBox) dialog.findViewById(R.id.ck_anonymous)).isChecked());
		assertFalse(dialog.findViewById(R.id.et_radio_user).isEnabled());
		dialog.findViewById(R.id.btn_ftp_connect).performClick();
		// An anonymous connect works because the base class also registers an "anonymous" user
		// with no password.
		waitFor(() -> ftpButton().equals(activity.getString(R.string.str_btn_ftp_stop)));
		assertEquals(activity.getString(R.string.str_btn_ftp_stop), ftpButton());
	}

	File history() {
		return new File(activity.getFilesDir(), "Documents/ftp_client_history.dat");
	}

	String savedHistory() throws Exception {
		// The file holds Base64 text; flag 0 is Base64.DEFAULT, and the decoded text is what the
		// JSON-style checks read.
		return new String(android.util.Base64.decode(read(history()), 0));
	}

	/** The saved-connection rows of the connect dialog. */
	static java.util.List<View> savedRows(Dialog dialog) {
		return rows(dialog.findViewById(R.id.listview));
	}

	@Test
	public void savedConnectionIsListedAndConnects() throws Exception {
		Dialog dialog = openConnectDialog();
		((Spinner) dialog.findViewById(R.id.spinner_ftp_buffer)).setSelection(3);
		idle();
		dialog.dismiss();
		connect("user", "pw");
		assertTrue(savedHistory().contains("\"host\":\"127.0.0.1\",\"port\":\"2321\",\"user\":\"user\",\"pw\":\"pw\""));
		assertTrue(savedHistory().contains("\"buffer\":\"8192\",\"encode\":\"UTF-8\""));
		click(R.id.btn_ftp);
		waitFor(() -> remoteNames().isEmpty());

		dialog = openConnectDialog();
		// The first saved row is the connection just stored, labelled as "ftp:host:port".
		View row = savedRows(dialog).get(0);
		assertEquals("ftp:127.0.0.1:2321", ((TextView) row.findViewById(R.id.tv_url_info)).getText().toString());
		row.findViewById(R.id.btn_connect).performClick();
		waitFor(() -> !remoteNames().isEmpty());
		assertEquals(activity.getString(R.string.str_btn_ftp_stop), ftpButton());
		// Connecting from a saved row must also close the dialog.
		assertFalse(dialog.isShowing());
	}

	@Test
	public void retypedPasswordReplacesTheSavedOne() throws Exception {
		// A failed login comes first, then a good one for the same host and user; the history must
		// keep only the working password, with no trace of "wrong".
		pressConnect("user", "wrong");
		assertTrue(waitFor(() -> snackbars().contains("530 Authentication failed.")));
		connect("user", "pw");
		assertTrue(savedHistory(), savedHistory().contains("\"user\":\"user\",\"pw\":\"pw\""));
		assertFalse(savedHistory().contains("wrong"));
	}

	@Test
	public void savedConnectionModifyAndDelete() throws Exception {
		connect("user", "pw");
		click(R.id.btn_ftp);
		waitFor(() -> remoteNames().isEmpty());

		Dialog dialog = openConnectDialog();
		// The modify button opens an AlertDialog, and here its negative button applies the edit,
		// since the row then shows port 2399.
		AlertDialog modify = alertAfter(savedRows(dialog).get(0).findViewById(R.id.btn_modify));
		((TextView) modify.findViewById(R.id.et_radio_port)).setText("2399");
		modify.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("ftp:127.0.0.1:2399", ((TextView) savedRows(dialog).get(0).findViewById(R.id.tv_url_info)).getText().toString());
		// The file is read right after closing the dialog, so the edit must be on disk by then.
		dialog.findViewById(R.id.btn_ftp_close).performClick();
		assertTrue(savedHistory().contains("\"port\":\"2399\""));

		dialog = openConnectDialog();
		// The delete confirmation is also accepted through its negative button.
		alertAfter(savedRows(dialog).get(0).findViewById(R.id.btn_delete)).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals(0, savedRows(dialog).size());
		dialog.findViewById(R.id.btn_ftp_close).performClick();
		// With its only entry removed, the decoded history is an empty JSON array.
		assertEquals("[]", savedHistory());
	}
}
