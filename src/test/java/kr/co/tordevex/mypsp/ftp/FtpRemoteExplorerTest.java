/*
 * Exercises the remote list of the FTP screen against the embedded server: order and the sort
 * toggle, entering folders, going home, refreshing, and creating, renaming and deleting entries
 * through the row controls shown by a long press. The app's changes are checked both in the list
 * and on disk in the server's home folder. Two tests change the server itself: one answers MLST
 * with 502, and one removes a folder that the list still shows. Each expectation polls with
 * remoteShows, since the list is filled from worker threads.
 */
package kr.co.tordevex.mypsp.ftp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.impl.DefaultFtpServerContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

import kr.co.tordevex.mypsp.R;

@RunWith(RobolectricTestRunner.class)
public class FtpRemoteExplorerTest extends FtpClientScreen {

	/**
	 * Polls up to 5 s for an exact match, then compares once more so a timeout returns false
	 * instead of throwing.
	 */
	boolean remoteShows(String names) throws InterruptedException {
		waitFor(() -> remoteNames().equals(names));
		return remoteNames().equals(names);
	}

	@Test
	public void enterHomeRefreshSort() throws Exception {
		write(new File(home, "a.txt"), "A");
		write(new File(home, "b.txt"), "B");
		write(new File(home, "dir/sub.txt"), "S");
		connect("user", "pw");
		// By default files come in ascending name order after ".." and the folders.
		assertEquals("..,dir,a.txt,b.txt", remoteNames());

		click(R.id.btn_remote_sort);
		// The sort button reverses only the files; ".." and the folder stay in front.
		assertTrue(remoteShows("..,dir,b.txt,a.txt"));

		row(R.id.remote_folder, "dir").findViewById(R.id.ll_folder).performClick();
		assertTrue(remoteShows("..,sub.txt"));
		click(R.id.button_remote_home);
		// Going home keeps the reversed sort.
		assertTrue(remoteShows("..,dir,b.txt,a.txt"));

		write(new File(home, "c.txt"), "C");
		click(R.id.btn_remote_refresh);
		// c.txt is written straight to disk, so only the refresh shows it, first among the
		// reversed files.
		assertTrue(remoteShows("..,dir,c.txt,b.txt,a.txt"));
	}

	@Test
	public void enterAndUpOnWorkerThreads() throws Exception {
		write(new File(home, "a.txt"), "A");
		write(new File(home, "dir/sub.txt"), "S");
		connect("user", "pw");
		RecyclerView list = activity.findViewById(R.id.remote_folder);
		TextView path = activity.findViewById(R.id.tv_remote_path);

		// tapWhileWorking counts main-thread exceptions and moments when the adapter served other
		// rows than those it last notified; zero must hold both when entering and when going up.
		assertEquals(0, tapWhileWorking(list, row(R.id.remote_folder, "dir").findViewById(R.id.ll_folder), path));
		// Inside a folder the path label shows the server path rather than the host.
		assertEquals("/dir", path.getText().toString());
		assertTrue(remoteShows("..,sub.txt"));
		assertEquals(0, tapWhileWorking(list, row(R.id.remote_folder, "..").findViewById(R.id.ll_folder), path));
		assertTrue(remoteShows("..,dir,a.txt"));
	}

	/** Long-presses the row of name, presses one of its buttons and confirms the dialog it opens. */
	void rowAction(String name, int button, String newName) throws Exception {
		// The row is looked up again after the long press, and its controls must then be visible.
		row(R.id.remote_folder, name).findViewById(R.id.ll_folder).performLongClick();
		View row = row(R.id.remote_folder, name);
		assertEquals(View.VISIBLE, row.findViewById(R.id.ll_controls).getVisibility());
		AlertDialog alert = alertAfter(row.findViewById(button));
		// Only the rename dialog has a name field; delete passes null and just confirms.
		if (newName != null) ((TextView) alert.findViewById(R.id.et_ftp_name)).setText(newName);
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void newFolderNewFileRenameDelete() throws Exception {
		write(new File(home, "a.txt"), "A");
		write(new File(home, "dir/sub/x.txt"), "X");
		connect("user", "pw");

		click(R.id.btn_remote_newfolder);
		assertTrue(remoteShows("..,dir,NewFolder,a.txt"));
		assertTrue(new File(home, "NewFolder").isDirectory());
		click(R.id.btn_remote_newfile);
		assertTrue(remoteShows("..,dir,NewFolder,a.txt,NewFile.txt"));
		// The new file is created empty on the server.
		assertEquals(0, new File(home, "NewFile.txt").length());

		rowAction("a.txt", R.id.btn_modify, "z.txt");
		// Renaming keeps the contents; z.txt now sorts after NewFile.txt.
		assertTrue(remoteShows("..,dir,NewFolder,NewFile.txt,z.txt"));
		assertEquals("A", read(new File(home, "z.txt")));

		rowAction("z.txt", R.id.btn_delete, null);
		assertTrue(remoteShows("..,dir,NewFolder,NewFile.txt"));
		// "dir" still holds sub/x.txt, so deleting it must remove the whole tree on disk.
		rowAction("dir", R.id.btn_delete, null);
		assertTrue(remoteShows("..,NewFolder,NewFile.txt"));
		assertFalse(new File(home, "z.txt").exists());
		assertFalse(new File(home, "dir").exists());
	}

	@Test
	public void heldPressKeepsControlsAfterRelease() throws Exception {
		write(new File(home, "a.txt"), "A");
		connect("user", "pw");
		View folder = row(R.id.remote_folder, "a.txt").findViewById(R.id.ll_folder);
		long down = SystemClock.uptimeMillis();
		// The press is held for 1 s of looper time, long enough for a long press, before the up
		// event; the controls must stay visible after release.
		folder.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		folder.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
		idle();
		assertEquals(View.VISIBLE, row(R.id.remote_folder, "a.txt").findViewById(R.id.ll_controls).getVisibility());
	}

	@Test
	public void newFileWithoutMlstKeepsExistingFile() throws Exception {
		write(new File(home, "NewFile.txt"), "keep");
		CommandFactoryFactory commands = new CommandFactoryFactory();
		// With MLST answering 502 the client must still find the existing NewFile.txt, name the
		// new file NewFile(1).txt and leave "keep" untouched.
		commands.addCommand("MLST", (session, context, request) -> session.write(new DefaultFtpReply(502, "Not implemented.")));
		((DefaultFtpServerContext) ((DefaultFtpServer) server).getServerContext()).setCommandFactory(commands.createCommandFactory());
		connect("user", "pw");

		click(R.id.btn_remote_newfile);
		assertTrue(remoteShows("..,NewFile(1).txt,NewFile.txt"));
		assertEquals("keep", read(new File(home, "NewFile.txt")));
	}

	@Test
	public void failedEnterKeepsRefreshingTheCurrentFolder() throws Exception {
		write(new File(home, "a/f.txt"), "F");
		new File(home, "a/b").mkdirs();
		connect("user", "pw");
		row(R.id.remote_folder, "a").findViewById(R.id.ll_folder).performClick();
		assertTrue(remoteShows("..,b,f.txt"));

		new File(home, "a/b").delete(); // removed on the server side; the list still shows it
		// Entering "b" now fails on the server side.
		row(R.id.remote_folder, "b").findViewById(R.id.ll_folder).performClick();
		// Presses "new folder" until the explorer takes the request, after the failed enter
		assertTrue(waitFor(() -> {
			if (new File(home, "a/NewFolder").isDirectory()) return true;
			activity.findViewById(R.id.btn_remote_newfolder).performClick();
			return false;
		}));
		// After the failed enter the list stays in /a and refreshes there, showing the new folder
		// and no longer "b".
		assertTrue(remoteShows("..,NewFolder,f.txt"));
	}
}
