package kr.co.tordevex.mypsp.ftp.local;

import static kr.co.tordevex.mypsp.ftp.local.FtpScreen.read;
import static kr.co.tordevex.mypsp.ftp.local.FtpScreen.root;
import static kr.co.tordevex.mypsp.ftp.local.FtpScreen.text;
import static kr.co.tordevex.mypsp.ftp.local.FtpScreen.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;
import kr.co.tordevex.mypsp.R;
import kr.co.tordevex.mypsp.editor.MyEditorActivity;
import kr.co.tordevex.mypsp.ftp.FtpClientScreen;
import kr.co.tordevex.mypsp.ftp.MyFtpUtils;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FtpScreen.PostingResultReceiver.class)
public class LocalExplorerTest {

	@After
	public void resetRx() {
		RxJavaPlugins.reset();
		MyFtpUtils.getFtpServerConfig().is_viewallfiles = false;
	}

	@Test
	public void browseEntersAFolderSortsRefreshesAndGoesHome() throws Exception {
		write(new File(root(), "Docs/a.txt"), "abc");
		write(new File(root(), "Docs/b.txt"), "");
		File z = write(new File(root(), "z.bin"), "12345");
		FtpScreen screen = new FtpScreen();

		assertEquals("..", screen.names().get(0));
		assertEquals("2", text(screen.row("Docs"), R.id.tv_count));
		assertEquals("5Bytes", text(screen.row("z.bin"), R.id.tv_size));
		assertEquals(MyFtpUtils.getDateTimeToString(z.lastModified()), text(screen.row("z.bin"), R.id.tv_date));

		screen.tap("Docs");
		screen.click(R.id.btn_local_sort);
		assertEquals(Arrays.asList("..", "b.txt", "a.txt"), screen.names());

		write(new File(root(), "Docs/c.txt"), "");
		screen.click(R.id.btn_local_refresh);
		assertEquals(Arrays.asList("..", "c.txt", "b.txt", "a.txt"), screen.names());

		screen.click(R.id.button_local_home);
		assertTrue(screen.names().contains("Docs"));
		assertEquals(root().getPath(), shadowOf(FtpScreen.dialog()).getMessage().toString());
		screen.press(DialogInterface.BUTTON_NEGATIVE); // "don't show"
		int shown = ShadowAlertDialog.getShownDialogs().size();
		screen.click(R.id.button_local_home);
		assertEquals(shown, ShadowAlertDialog.getShownDialogs().size());
	}

	@Test
	public void enterAFolderAndComeBackWhileTheWorkerRuns() throws Exception {
		write(new File(root(), "dl/in.txt"), "i");
		write(new File(root(), "z.bin"), "z");
		FtpScreen screen = new FtpScreen();
		RecyclerView list = screen.activity.findViewById(R.id.local_folder);
		TextView path = screen.activity.findViewById(R.id.tv_local_path);

		assertEquals(0, FtpClientScreen.tapWhileWorking(list, screen.row("dl"), path));
		assertEquals("/dl", path.getText().toString());
		screen.settle();
		assertEquals(Arrays.asList("..", "in.txt"), screen.names());
		assertEquals(0, FtpClientScreen.tapWhileWorking(list, screen.row(".."), path));
		screen.settle();
		assertTrue(screen.names().containsAll(Arrays.asList("dl", "z.bin")));
	}

	@Test
	public void newFolderAndNewFileTakeTheNextFreeName() {
		FtpScreen screen = new FtpScreen();
		screen.click(R.id.btn_local_newfolder);
		screen.click(R.id.btn_local_newfolder);
		screen.click(R.id.btn_local_newfile);
		screen.click(R.id.btn_local_newfile);

		assertTrue(new File(root(), "NewFolder").isDirectory());
		assertTrue(new File(root(), "NewFolder(1)").isDirectory());
		assertTrue(new File(root(), "NewFile.txt").isFile());
		assertTrue(new File(root(), "NewFile(1).txt").isFile());
		assertTrue(screen.names().containsAll(Arrays.asList("NewFolder", "NewFolder(1)", "NewFile.txt", "NewFile(1).txt")));
		assertTrue(screen.snackbars().toString(), screen.snackbars().contains("NewFile(1).txt\nCreated."));
	}

	@Test
	public void holdingAFolderRowShowsItsMenuAndDoesNotEnterIt() throws Exception {
		write(new File(root(), "Docs/a.txt"), "a");
		FtpScreen screen = new FtpScreen();

		View row = screen.row("Docs").findViewById(R.id.ll_folder);
		long now = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		row.dispatchTouchEvent(MotionEvent.obtain(now, now + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
		screen.settle();

		assertTrue(screen.names().contains("Docs"));
		assertEquals(View.VISIBLE, screen.row("Docs").findViewById(R.id.ll_controls_menu).getVisibility());
	}

	@Test
	public void deleteAfterConfirmationAndRename() throws Exception {
		write(new File(root(), "x.txt"), "x");
		write(new File(root(), "Old/in/deep.txt"), "d");
		write(new File(root(), "r.txt"), "r");
		FtpScreen screen = new FtpScreen();

		screen.menu("x.txt", R.id.btn_delete);
		assertTrue(shadowOf(FtpScreen.dialog()).getMessage().toString().endsWith("\nx.txt"));
		screen.press(DialogInterface.BUTTON_POSITIVE);
		screen.menu("Old", R.id.btn_delete);
		screen.press(DialogInterface.BUTTON_POSITIVE);
		assertFalse(new File(root(), "x.txt").exists());
		assertFalse(new File(root(), "Old").exists());
		assertFalse(screen.names().contains("x.txt") || screen.names().contains("Old"));

		screen.menu("r.txt", R.id.btn_modify);
		EditText name = FtpScreen.dialog().findViewById(R.id.et_ftp_name);
		assertEquals("r.txt", name.getText().toString());
		name.setText("s.txt");
		screen.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("r", read(new File(root(), "s.txt")));
		assertTrue(screen.names().contains("s.txt"));
		assertFalse(screen.names().contains("r.txt"));
	}

	@Test
	public void multiSelectAllCancelAndDeleteTheSelected() throws Exception {
		for (String name : new String[]{"a.txt", "b.txt", "c.txt"})
			write(new File(root(), "Sel/" + name), name);
		FtpScreen screen = new FtpScreen();
		screen.tap("Sel");
		View bar = screen.activity.findViewById(R.id.ll_local_del_select);

		screen.menu("..", R.id.btn_delete_select);
		assertEquals(View.VISIBLE, bar.getVisibility());
		screen.tap("a.txt");
		screen.tap("b.txt");
		assertEquals(Arrays.asList("a.txt", "b.txt"), checked(screen));
		screen.click(R.id.btn_del_select_all);
		assertEquals(Arrays.asList("a.txt", "b.txt", "c.txt"), checked(screen));
		screen.click(R.id.btn_del_select_cancel);
		assertEquals(View.GONE, bar.getVisibility());
		assertEquals(View.GONE, screen.row("a.txt").findViewById(R.id.cb_delete_select).getVisibility());

		screen.menu("..", R.id.btn_delete_select);
		screen.tap("a.txt");
		screen.tap("c.txt");
		screen.click(R.id.btn_del_select_del);
		screen.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("..", "b.txt"), screen.names());
		assertEquals(Arrays.asList("b.txt"), Arrays.asList(new File(root(), "Sel").list()));
		assertTrue(screen.snackbars().contains("The selected items were deleted."));
	}

	private static List<String> checked(FtpScreen screen) {
		List<String> names = new ArrayList<>();
		for (View row : screen.rows()) {
			CheckBox box = row.findViewById(R.id.cb_delete_select);
			if (box.isShown() && box.isChecked())
				names.add(text(row, R.id.tv_name));
		}
		return names;
	}

	@Test
	public void openTextInEditorViewImageByFileProviderAndUnknownByViewAllFiles() throws Exception {
		write(new File(root(), "note.txt"), "n");
		write(new File(root(), "pic.png"), "p");
		write(new File(root(), "data.xyz"), "?");
		FtpScreen screen = new FtpScreen();

		Intent editor = open(screen, "note.txt");
		assertEquals(MyEditorActivity.class.getName(), editor.getComponent().getClassName());
		assertEquals(new File(root(), "note.txt").getPath(), editor.getStringExtra("localfile"));
		assertEquals("note.txt", editor.getStringExtra("filename"));

		Intent view = open(screen, "pic.png");
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content://kr.co.tordevex.mypsp.provider/files/pic.png", view.getDataString());
		assertEquals("image/*", view.getType());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

		Intent unknown = open(screen, "data.xyz");
		assertEquals(Intent.ACTION_VIEW, unknown.getAction());
		assertEquals("*/*", unknown.getType());
		MyFtpUtils.getFtpServerConfig().is_viewallfiles = true;
		unknown = open(screen, "data.xyz");
		assertEquals(MyEditorActivity.class.getName(), unknown.getComponent().getClassName());
		assertEquals("data.xyz", unknown.getStringExtra("filename"));
	}

	@Test
	public void openMatchesTheExtensionLists() throws Exception {
		for (String name : new String[]{"README", "page.md", "Main.java", "song.mp3", "sheet.xlsx", "paper.pdf"})
			write(new File(root(), name), "x");
		FtpScreen screen = new FtpScreen();

		for (String name : new String[]{"README", "page.md", "Main.java"})
			assertEquals(name, MyEditorActivity.class.getName(), open(screen, name).getComponent().getClassName());
		assertEquals("audio/*", open(screen, "song.mp3").getType());
		assertEquals("application/vnd.ms-excel", open(screen, "sheet.xlsx").getType());
		assertEquals("application/pdf", open(screen, "paper.pdf").getType());
	}

	private static Intent open(FtpScreen screen, String name) {
		screen.menu(name, R.id.btn_exec);
		Intent intent = shadowOf(screen.activity).getNextStartedActivity();
		assertTrue(name + screen.snackbars(), intent != null);
		return intent;
	}
}
