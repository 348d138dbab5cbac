/*
 * Tests the FTP client screen copying files and folders between the local explorer list and the
 * remote list, using FtpClientScreen's connect, row, localNames, remoteNames, waitFor and idle
 * helpers. Files written under home show up in the remote list; files under the activity's files
 * folder show up locally. The name lists are comma-joined with ".." first inside a folder, then
 * folders, then files in case-insensitive order; for example, "..,up,a.txt,m1.txt" and
 * "..,a(1).txt,a.txt,NOTES,README". waitFor returns false when its condition never holds, which
 * one test asserts.
 */
package kr.co.tordevex.mypsp.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import kr.co.tordevex.mypsp.MyProgressDialog;
import kr.co.tordevex.mypsp.R;

@RunWith(RobolectricTestRunner.class)
public class FtpTransferTest extends FtpClientScreen {

	/**
	 * Resolves a path under the files folder, the local explorer's root in these tests.
	 */
	File local(String path) {
		return new File(activity.getFilesDir(), path);
	}

	/** Shows the local files just made and enters the local folder name. */
	void enterLocal(String name) throws Exception {
		// Refreshes first, because files written after the screen opened are not yet listed. It
		// then waits until the folder is entered: ".." leads the list and the entered folder's own
		// name is gone.
		click(R.id.btn_local_refresh);
		waitFor(() -> localNames().contains(name));
		row(R.id.local_folder, name).findViewById(R.id.ll_folder).performClick();
		waitFor(() -> localNames().startsWith("..") && !localNames().contains(name));
	}

	/** Long-presses the row of name in list and presses its transfer button. */
	void transfer(int list, String name) throws Exception {
		// The long press makes the row's transfer button available; idling between the two steps
		// lets the list apply that state before the click.
		row(list, name).findViewById(R.id.ll_folder).performLongClick();
		idle();
		row(list, name).findViewById(R.id.btn_transfer).performClick();
		idle();
	}

	static String shadowTitle(Dialog dialog) {
		return String.valueOf(shadowOf(dialog).getTitle());
	}

	/**
	 * Finds the first MyProgressDialog among the dialogs shown so far, including ones already
	 * dismissed, or returns null if none was shown.
	 */
	MyProgressDialog progress() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof MyProgressDialog) return (MyProgressDialog) dialog;
		}
		return null;
	}

	@Test
	public void downloadFileAndFolder() throws Exception {
		write(new File(home, "f.txt"), "F");
		write(new File(home, "d/e.txt"), "E");
		write(new File(home, "d/sub/g.txt"), "G");
		local("dl").mkdirs();
		enterLocal("dl");
		connect("user", "pw");

		transfer(R.id.remote_folder, "f.txt");
		// The "dl" folder was empty, so after the download only ".." and the new file are listed.
		assertTrue(waitFor(() -> localNames().equals("..,f.txt")));
		assertEquals("F", read(local("dl/f.txt")));
		MyProgressDialog progress = progress();
		// After a completed download, the progress dialog carries the full-download title, stands
		// at 100 and is dismissed.
		assertEquals(activity.getString(R.string.str_btn_ftp_download_full), shadowTitle(progress));
		assertEquals(100, progress.getProgress());
		assertFalse(progress.isShowing());

		transfer(R.id.remote_folder, "d");
		assertTrue(waitFor(() -> localNames().equals("..,d,f.txt")));
		assertEquals("E", read(local("dl/d/e.txt")));
		assertEquals("G", read(local("dl/d/sub/g.txt")));
		// A folder download copies its subfolders recursively and leaves the remote list
		// unchanged.
		assertEquals("..,d,f.txt", remoteNames());
	}

	@Test
	public void uploadFileFolderAndSelected() throws Exception {
		write(local("src/a.txt"), "A");
		write(local("src/up/b.txt"), "B");
		write(local("src/up/sub/c.txt"), "C");
		write(local("src/m1.txt"), "M1");
		write(local("src/m2.txt"), "M2");
		enterLocal("src");
		connect("user", "pw");

		transfer(R.id.local_folder, "a.txt");
		assertTrue(waitFor(() -> remoteNames().equals("..,a.txt")));
		assertEquals("A", read(new File(home, "a.txt")));
		assertEquals(activity.getString(R.string.str_btn_ftp_upload), shadowTitle(progress()));

		transfer(R.id.local_folder, "up");
		assertTrue(waitFor(() -> remoteNames().equals("..,up,a.txt")));
		assertEquals("B", read(new File(home, "up/b.txt")));
		assertEquals("C", read(new File(home, "up/sub/c.txt")));

		// A long press on ".." followed by the select button puts the list into selection mode.
		// Taps then mark m1.txt and m2.txt, and the positive button of the confirm alert uploads
		// them.
		row(R.id.local_folder, "..").findViewById(R.id.ll_folder).performLongClick();
		idle();
		row(R.id.local_folder, "..").findViewById(R.id.btn_delete_select).performClick();
		idle();
		row(R.id.local_folder, "m1.txt").findViewById(R.id.ll_folder).performClick();
		row(R.id.local_folder, "m2.txt").findViewById(R.id.ll_folder).performClick();
		alertAfter(activity.findViewById(R.id.btn_del_select_up)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(waitFor(() -> remoteNames().equals("..,up,a.txt,m1.txt,m2.txt")));
		assertEquals("M1", read(new File(home, "m1.txt")));
		assertEquals("M2", read(new File(home, "m2.txt")));
		// A selected upload that sends every file ends with the OK snackbar.
		assertTrue(waitFor(() -> snackbars().contains(activity.getString(R.string.str_ftp_upload_select_ok))));
	}

	@Test
	public void selectedUploadThatFailsIsNotReportedOk() throws Exception {
		write(local("src/m1.txt"), "M1");
		enterLocal("src");
		connect("user", "pw");

		row(R.id.local_folder, "..").findViewById(R.id.ll_folder).performLongClick();
		idle();
		row(R.id.local_folder, "..").findViewById(R.id.btn_delete_select).performClick();
		idle();
		row(R.id.local_folder, "m1.txt").findViewById(R.id.ll_folder).performClick();
		local("src/m1.txt").delete(); // the read fails
		alertAfter(activity.findViewById(R.id.btn_del_select_up)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The progress dialog must close even though the selected file could not be read.
		assertTrue(waitFor(() -> !progress().isShowing()));
		// The OK snackbar must never appear; waitFor returning false here means the condition
		// timed out.
		assertFalse(waitFor(() -> snackbars().contains(activity.getString(R.string.str_ftp_upload_select_ok))));
	}

	@Test
	public void clashingNamesGetANumber() throws Exception {
		write(new File(home, "README"), "R");
		write(new File(home, "a.txt"), "A");
		write(local("dl/a.txt"), "old");
		write(local("dl/NOTES"), "N");
		enterLocal("dl");
		connect("user", "pw");

		transfer(R.id.remote_folder, "README");
		assertTrue(waitFor(() -> localNames().equals("..,a.txt,NOTES,README")));
		transfer(R.id.remote_folder, "README");
		assertTrue(waitFor(() -> localNames().equals("..,a.txt,NOTES,README,README(1)")));
		transfer(R.id.remote_folder, "a.txt");
		assertTrue(waitFor(() -> localNames().equals("..,a(1).txt,a.txt,NOTES,README,README(1)")));
		assertEquals("old", read(local("dl/a.txt")));
		assertEquals("A", read(local("dl/a(1).txt")));
		assertEquals("R", read(local("dl/README(1)")));

		transfer(R.id.local_folder, "NOTES");
		assertTrue(waitFor(() -> remoteNames().equals("..,a.txt,NOTES,README")));
		transfer(R.id.local_folder, "NOTES");
		assertTrue(waitFor(() -> remoteNames().equals("..,a.txt,NOTES,NOTES(1),README")));
		assertEquals("N", read(new File(home, "NOTES(1)")));

		new File(home, "up").mkdirs();
		new File(home, "up(1)").mkdirs();
		write(local("dl/up/b.txt"), "B");
		click(R.id.btn_local_refresh);
		waitFor(() -> localNames().contains("up"));
		transfer(R.id.local_folder, "up");
		assertTrue(waitFor(() -> remoteNames().contains("up(2)")));
		assertEquals("B", read(new File(home, "up(2)/b.txt")));
		assertFalse(new File(home, "up(1)/b.txt").exists());
	}

	@Test
	public void sameFolderOnOwnAddressSkipsSubfolders() throws Exception {
		write(new File(home, "d/e.txt"), "E");
		write(new File(home, "d/sub/g.txt"), "G");
		connect("user", "pw");

		transfer(R.id.remote_folder, "d");
		assertTrue(waitFor(() -> local("d/e.txt").exists()));
		assertFalse(local("d/sub").exists());
		assertTrue(waitFor(() -> snackbars().contains(activity.getString(R.string.str_ftp_folder_sameip))));
	}
}
