/*
 * Drives MyEditorActivity under Robolectric on files written into the app's files folder. It
 * covers charset detection on open, the 2 MB read limit, saving in the file's own encoding, the
 * save/exit prompt, view mode, undo and redo, cursor keys, the accessory bar, wrap and zoom, and
 * failures on read or write. The editor reads in the background, so open and waitLoaded poll the
 * main looper until text appears. Most actions are followed by idle so posted work runs before the
 * asserts. write, open, editor and click are also used by the other editor tests.
 */
package kr.co.tordevex.mypsp.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import kr.co.tordevex.mypsp.R;
import kr.co.tordevex.mypsp.editor.texteditor.AccessoryView;

@RunWith(RobolectricTestRunner.class)
public class TextEditorTest {

	/**
	 * The sentence is encodable in both UTF-8 and EUC-KR, so one string checks detection of each
	 * encoding and the round trip through saving.
	 */
	static final String KOREAN = "안녕하세요. 한글 문서를 편집기에서 열고 저장합니다. 인코딩을 찾아서 그대로 씁니다.\n";

	static File write(String name, byte[] data) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		f.getParentFile().mkdirs();
		// Files.write replaces an existing file, so a test can rewrite the same name.
		Files.write(f.toPath(), data);
		return f;
	}

	static ActivityController<MyEditorActivity> start(File f) {
		// The editor gets the absolute path in localfile and the shown title in filename, both
		// taken from the same File.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), MyEditorActivity.class)
				.putExtra("localfile", f.getAbsolutePath()).putExtra("filename", f.getName());
		return Robolectric.buildActivity(MyEditorActivity.class, i).setup();
	}

	/** Starts the editor on a file and waits until the background read has filled the text. */
	static MyEditorActivity open(File f) throws Exception {
		MyEditorActivity a = start(f).get();
		waitLoaded(a);
		return a;
	}

	static void waitLoaded(MyEditorActivity a) throws Exception {
		MyEditorText t = a.findViewById(R.id.vi_editortext);
		// Polls up to 3000 times at 10 ms, about 30 s, and stops once the text is non-empty, so an
		// empty file would wait the full time. The final idle runs work posted after the text was
		// set.
		for (int n = 0; n < 3000 && t.getText().length() == 0; n++) {
			Thread.sleep(10);
			idle();
		}
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(MyEditorActivity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	static String text(MyEditorActivity a) {
		return ((MyEditorText) a.findViewById(R.id.vi_editortext)).getText().toString();
	}

	static String fileText(File f, String charset) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), charset);
	}

	static void press(AlertDialog d, int which) {
		d.getButton(which).performClick();
		idle();
	}

	@Test
	public void opensUtf8AndEucKrWithTheDetectedCharset() throws Exception {
		MyEditorActivity utf8 = open(write("utf8.txt", KOREAN.getBytes("UTF-8")));
		// The whole text must round-trip, trailing newline included, and the encoding button shows
		// the detected charset name.
		assertEquals(KOREAN, text(utf8));
		assertEquals("UTF-8", ((Button) utf8.findViewById(R.id.button_editor_file_enc)).getText().toString());
		assertEquals("utf8.txt", ((TextView) utf8.findViewById(R.id.tv_file_title)).getText().toString());

		MyEditorActivity euckr = open(write("euckr.txt", KOREAN.getBytes("EUC-KR")));
		assertEquals(KOREAN, text(euckr));
		assertEquals("EUC-KR", ((Button) euckr.findViewById(R.id.button_editor_file_enc)).getText().toString());
	}

	@Test
	public void fileOver2MbAsksFirst() throws Exception {
		// Each line is 1023 x's plus a newline, which is 1024 bytes, and lines are added until
		// there are at least 2 MB. 2 MB is a whole number of such lines, so exact is exactly
		// 2097152 bytes, and big adds one "y" to make it one byte over.
		char[] line = new char[1023];
		Arrays.fill(line, 'x');
		StringBuilder sb = new StringBuilder();
		while (sb.length() < 2 * 1024 * 1024) sb.append(line).append('\n');
		File exact = write("exact.txt", sb.toString().getBytes("UTF-8"));
		File big = write("big.txt", sb.append('y').toString().getBytes("UTF-8"));

		// exactly 2 MB: read at once, no question
		MyEditorActivity a = open(exact);
		// Every character is ASCII, so the text length equals the byte count.
		assertEquals(2 * 1024 * 1024, text(a).length());
		// This fails only if a dialog is actually showing, so a leftover dialog that has been
		// dismissed does not count.
		assertFalse(ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());

		// one byte more: asks; Exit closes without reading
		a = start(big).get();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.str_btn_editor_read_limit_msg), shadowOf(d).getMessage().toString());
		// NEGATIVE is Exit: the activity finishes, and the text stays empty, showing nothing was
		// read.
		press(d, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
		assertEquals("", text(a));

		// Continue reads it
		a = start(big).get();
		// POSITIVE continues, and reading then runs in the background, so waitLoaded is needed
		// before checking the text.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		waitLoaded(a);
		assertFalse(a.isFinishing());
		// The file ends in "y" with no newline, yet the text is expected to end in "y\n".
		assertTrue(text(a).endsWith("y\n"));
	}

	static MyEditorText editor(MyEditorActivity a) {
		return a.findViewById(R.id.vi_editortext);
	}

	@Test
	public void saveButtonAndCtrlSWriteInTheFilesEncoding() throws Exception {
		File f = write("note.txt", KOREAN.getBytes("EUC-KR"));
		MyEditorActivity a = open(f);
		MyEditorText t = editor(a);
		// The inserted character is encodable in EUC-KR, and the save writes the whole text back
		// in the detected encoding, so decoding the file as EUC-KR gives it back.
		t.getText().insert(0, "가");
		click(a, R.id.button_editor_save);
		assertEquals("가" + KOREAN, fileText(f, "EUC-KR"));

		t.getText().append("끝");
		// Ctrl+S is sent to the text view itself, which returns true when it consumes the key.
		// Idling runs the save before the file is read.
		KeyEvent ctrlS = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_S, 0, KeyEvent.META_CTRL_ON);
		assertTrue(t.dispatchKeyEvent(ctrlS));
		idle();
		assertEquals("가" + KOREAN + "끝", fileText(f, "EUC-KR"));
	}

	@Test
	public void exitAndBackAskSaveExitOrCancel() throws Exception {
		File f = write("a.txt", "one\n".getBytes("UTF-8"));
		MyEditorActivity a = open(f);
		editor(a).getText().append("two\n");

		// exit button, Cancel: stays, nothing written
		click(a, R.id.button_editor_exit);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The prompt names the file. NEUTRAL is Cancel and leaves the activity open with nothing
		// written.
		assertEquals("Save changes to a.txt?", shadowOf(d).getMessage().toString());
		press(d, AlertDialog.BUTTON_NEUTRAL);
		assertFalse(a.isFinishing());

		// back key, Exit: closes without saving
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		// NEGATIVE is Exit: the activity finishes and the file keeps only its first line.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
		assertEquals("one\n", fileText(f, "UTF-8"));

		// back key, Save: writes and closes
		a = open(f);
		editor(a).getText().append("three\n");
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		assertEquals("one\nthree\n", fileText(f, "UTF-8"));
	}

	static void tapKey(MyEditorActivity a, String key) {
		AccessoryView bar = a.findViewById(R.id.vi_accessory);
		// The keys are the children of the bar's first child, each a TextView whose text is the
		// key. The first match is clicked, and a missing key fails the test.
		ViewGroup row = (ViewGroup) bar.getChildAt(0);
		for (int i = 0; i < row.getChildCount(); i++) {
			if (((TextView) row.getChildAt(i)).getText().toString().equals(key)) {
				row.getChildAt(i).performClick();
				idle();
				return;
			}
		}
		throw new AssertionError("no key " + key);
	}

	@Test
	public void viewModeBlocksEditsUntilEditModeAgain() throws Exception {
		MyEditorActivity a = open(write("v.txt", "abc\n".getBytes("UTF-8")));
		MyEditorText t = editor(a);
		// Typing "(" and "[" at offset 1 gives "a([bc". Undo removes the "[", so "a(bc" is the
		// text view mode must keep.
		t.setSelection(1);
		tapKey(a, "(");
		tapKey(a, "[");
		click(a, R.id.button_editor_undo);
		// view mode: typing, undo, redo, tab and the accessory bar change nothing
		click(a, R.id.button_editor_note);
		// View mode disables the text view.
		assertFalse(t.isEnabled());
		// In edit mode each of these would change the text, but here all must leave "a(bc\n".
		t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
		click(a, R.id.button_editor_undo);
		click(a, R.id.button_editor_redo);
		click(a, R.id.button_editor_tab);
		tapKey(a, ")");
		assertEquals("a(bc\n", text(a));

		click(a, R.id.button_editor_note);
		assertTrue(t.isEnabled());
		// Back in edit mode, redo brings back "[" with the cursor after it, tab adds four spaces
		// and X types "x", giving "a([    xbc".
		click(a, R.id.button_editor_redo);
		click(a, R.id.button_editor_tab);
		t.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_X));
		assertEquals("a([    xbc\n", text(a));
	}

	@Test
	public void undoRedoTabAndCursorArrows() throws Exception {
		MyEditorActivity a = open(write("u.txt", "xy\n".getBytes("UTF-8")));
		MyEditorText t = editor(a);
		t.setSelection(1);
		// Tapping "{" then "}" at offset 1 gives "x{}y", and tab adds four spaces after the "}".
		tapKey(a, "{");
		tapKey(a, "}");
		click(a, R.id.button_editor_tab);
		assertEquals("x{}    y\n", text(a));
		// Two undos remove the tab and the "}", leaving "x{y". One redo brings back the "}" and
		// leaves the cursor after it at 3.
		click(a, R.id.button_editor_undo);
		click(a, R.id.button_editor_undo);
		assertEquals("x{y\n", text(a));
		click(a, R.id.button_editor_redo);
		assertEquals("x{}y\n", text(a));
		assertEquals(3, t.getSelectionStart());

		// Left moves the cursor from 3 to 2, and two rights take it to 4.
		click(a, R.id.button_cursor_Left);
		assertEquals(2, t.getSelectionStart());
		click(a, R.id.button_cursor_right);
		click(a, R.id.button_cursor_right);
		assertEquals(4, t.getSelectionStart());

		// holding left: one step at once, then one after 300 ms and every 100 ms until release
		View left = a.findViewById(R.id.button_cursor_Left);
		long now = SystemClock.uptimeMillis();
		// DOWN steps left at once, from 4 to 3. Holding then steps at 300, 400 and 500 ms, from 3
		// to 2, 1 and 0, and after the cursor is reset to 4 one more 100 ms step gives 3.
		left.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(3, t.getSelectionStart());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(0, t.getSelectionStart());
		t.setSelection(4);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(3, t.getSelectionStart());
		// After UP no more steps come, so the cursor stays at 3 over the next 500 ms.
		left.dispatchTouchEvent(MotionEvent.obtain(now, now + 700, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(3, t.getSelectionStart());
	}

	@Test
	public void wrapToggleAndZoom() throws Exception {
		MyEditorActivity a = open(write("w.txt", "w\n".getBytes("UTF-8")));
		MyEditorText t = editor(a);
		View vertical = a.findViewById(R.id.vertical_scroll);
		View horizontal = a.findViewById(R.id.horizontal_scroll);
		// Wrap on moves the text view from the horizontal scroll into the vertical one and
		// detaches the horizontal scroll. Toggling again restores the nesting.
		click(a, R.id.button_editor_wrap);
		assertEquals(vertical, t.getParent());
		assertEquals(null, horizontal.getParent());
		click(a, R.id.button_editor_wrap);
		assertEquals(horizontal, t.getParent());
		assertEquals(vertical, horizontal.getParent());

		// Sizes are compared in sp by dividing by scaledDensity. One plus reaches 18, 50 more stop
		// at the 100 sp cap, 50 minus stop at the 10 sp floor, and one plus from 10 gives 12, so
		// each step is 2 sp.
		float density = a.getResources().getDisplayMetrics().scaledDensity;
		click(a, R.id.button_editor_plus);
		assertEquals(18f, t.getTextSize() / density, 0.01f);
		for (int i = 0; i < 50; i++) click(a, R.id.button_editor_plus);
		assertEquals(100f, t.getTextSize() / density, 0.01f);
		for (int i = 0; i < 50; i++) click(a, R.id.button_editor_minus);
		assertEquals(10f, t.getTextSize() / density, 0.01f);
		click(a, R.id.button_editor_plus);
		assertEquals(12f, t.getTextSize() / density, 0.01f);
	}

	@Test
	public void accessoryBarInsertsTheKeyAtTheCursor() throws Exception {
		ActivityController<MyEditorActivity> c = start(write("k.txt", "ab\n".getBytes("UTF-8")));
		waitLoaded(c.get());
		MyEditorActivity a = c.get();
		View bar = a.findViewById(R.id.vi_accessory);
		// The bar is GONE at first and becomes VISIBLE once the configuration changes to portrait.
		assertEquals(View.GONE, bar.getVisibility());
		Configuration port = new Configuration(a.getResources().getConfiguration());
		port.orientation = Configuration.ORIENTATION_PORTRAIT;
		// The change goes through the controller, so the activity handles it the way it handles a
		// rotation.
		c.configurationChange(port);
		assertEquals(View.VISIBLE, bar.getVisibility());
		editor(a).setSelection(1);
		tapKey(a, "<");
		// The key is inserted at the cursor and the cursor moves past it, from 1 to 2.
		assertEquals("a<b\n", text(a));
		assertEquals(2, editor(a).getSelectionStart());
	}

	@Test
	public void undoHistoryKeepsTheLast30Edits() throws Exception {
		MyEditorActivity a = open(write("h.txt", "h\n".getBytes("UTF-8")));
		MyEditorText t = editor(a);
		// Each append is one edit, 31 after "h\n". Undoing 40 times stops after 30, leaving the
		// first "x", and redoing 40 times restores all 30, giving 2 + 31 = 33 characters.
		for (int i = 0; i < 31; i++) t.getText().append("x");
		for (int i = 0; i < 40; i++) t.undo();
		assertEquals("h\nx", text(a));
		for (int i = 0; i < 40; i++) t.redo();
		assertEquals(33, text(a).length());
	}

	static String snackbar(MyEditorActivity a) {
		// Idling first lets a posted snackbar appear before its text view is looked up.
		idle();
		TextView t = a.findViewById(com.google.android.material.R.id.snackbar_text);
		return t == null ? null : t.getText().toString();
	}

	@Test
	public void saveAndExitThatFailsStaysOpenAndSaysWhy() throws Exception {
		File f = write("gone/s.txt", "one\n".getBytes("UTF-8"));
		MyEditorActivity a = open(f);
		editor(a).getText().append("two\n");
		// the folder disappears while editing, so the save cannot write
		f.delete();
		// The file is deleted before its folder, because File.delete does not remove a folder that
		// still has files in it.
		f.getParentFile().delete();
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		// The save fails, so the activity stays open, shows a snackbar naming the file and keeps
		// the edited text.
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
		assertFalse(a.isFinishing());
		assertTrue(snackbar(a), snackbar(a).contains("s.txt"));
		assertEquals("one\ntwo\n", text(a));
	}

	@Test
	public void fileThatCannotBeReadIsNotShownAsLoadedNorSavedOver() throws Exception {
		// UCS-4 in 3412 order: detected, but no reader for it here
		byte[] ucs4 = {(byte) 0xFE, (byte) 0xFF, 0, 0, 0, 'a', 0, 0, 0, '\n', 0, 0};
		File f = write("ucs4.txt", ucs4);
		MyEditorActivity a = start(f).get();
		Dialog loading = ShadowDialog.getLatestDialog();
		// The loading dialog is polled instead of the text, because the text stays empty when the
		// read fails.
		for (int n = 0; n < 3000 && loading.isShowing(); n++) {
			Thread.sleep(10);
			idle();
		}
		// The save must not overwrite the file, so it keeps its 12 bytes and the cannot-save
		// message is shown.
		click(a, R.id.button_editor_save);
		assertEquals(12, f.length());
		assertEquals(a.getString(R.string.str_editor_cannot_saved), snackbar(a));
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back finishes at once, with no save prompt and no idle needed.
		assertTrue(a.isFinishing());
	}
}
