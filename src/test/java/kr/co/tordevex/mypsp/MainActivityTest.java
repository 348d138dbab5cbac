/*
 * Checks the launcher screen's game grid, the file-name setting, back-key handling and game launch
 * under Robolectric, using files placed in PSP/GAME under the app's files folder. Small helpers
 * create files, lay the grid out at 1280x720 so RecyclerView binds its tiles, send back keys and
 * taps, and read the snackbar text from the decor view. pressBack and snackbarText are shared with
 * the game screen's tests. Each test arranges its files before building MainActivity with setup(),
 * because the grid is filled from what is on disk when the screen is created or when it returns
 * from the FTP screen.
 */
package kr.co.tordevex.mypsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.time.Duration;

import kr.co.tordevex.mypsp.ftp.MyFtpActivity;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static File gameDir() {
		// Calling mkdirs each time means the folder exists before any file is made under it; it
		// does nothing when the folder is already there.
		File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "PSP/GAME");
		dir.mkdirs();
		return dir;
	}

	/**
	 * Missing parent folders are created first, so paths like sub/deep/Gamma.iso work. An existing
	 * file is left as it is.
	 */
	static void touch(File file) throws Exception {
		file.getParentFile().mkdirs();
		file.createNewFile();
	}

	static RecyclerView layoutGrid(Activity activity) {
		RecyclerView grid = activity.findViewById(R.id.gridview_images);
		// measure(0, 0) passes UNSPECIFIED specs, and layout then gives a fixed 1280x720 box.
		// Without this layout pass the RecyclerView binds no children and getChildCount stays 0.
		grid.measure(0, 0);
		grid.layout(0, 0, 1280, 720);
		return grid;
	}

	static void pressBack(Activity activity) {
		// Only ACTION_DOWN is sent. Idling runs anything the handler posted to the main looper, so
		// it has taken effect before the caller checks.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Text of the snackbar shown on the activity, or null. */
	static String snackbarText(Activity activity) {
		// The Material library's snackbar text id is searched for across the whole decor view, so
		// the result is null when no snackbar has been shown.
		TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
		return text == null ? null : text.getText().toString();
	}

	static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		// DOWN and UP at (1,1) with the same time make a tap with no movement, and the point falls
		// inside any laid-out view.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	@Test
	public void gridShowsOneTilePerIso() throws Exception {
		// Only .iso files count, in any letter case, at GAME and one folder below: Alpha.ISO and
		// sub/Beta.iso are found, while Gamma.iso and notes.txt are not, which gives 2.
		touch(new File(gameDir(), "Alpha.ISO"));
		touch(new File(gameDir(), "sub/Beta.iso"));
		touch(new File(gameDir(), "sub/deep/Gamma.iso"));	// two folders down: not scanned
		touch(new File(gameDir(), "notes.txt"));

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		RecyclerView grid = layoutGrid(activity);

		assertEquals(2, grid.getAdapter().getItemCount());
		// Both counts are needed: the adapter count proves the scan, and the child count proves
		// the 1280x720 layout bound each tile.
		assertEquals(2, grid.getChildCount());
		assertEquals(View.GONE, activity.findViewById(R.id.tv_game_not_found).getVisibility());
	}

	@Test
	public void noGameShowsNotFoundAndFtpReturnRescans() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		View notFound = activity.findViewById(R.id.tv_game_not_found);
		assertEquals(View.VISIBLE, notFound.getVisibility());

		// The FTP button starts MyFtpActivity for a result. The shadow records the start without
		// running the activity.
		activity.findViewById(R.id.btn_ftp).performClick();
		Intent ftp = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MyFtpActivity.class.getName(), ftp.getComponent().getClassName());

		touch(new File(gameDir(), "New.iso"));	// uploaded while on the FTP screen
		// Returning with RESULT_CANCELED still rescans, so the result code does not gate the
		// rescan. Idling for 500 ms lets the rescan finish and update the views.
		shadowOf(activity).receiveResult(ftp, Activity.RESULT_CANCELED, null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		assertEquals(1, layoutGrid(activity).getAdapter().getItemCount());
		assertEquals(View.GONE, notFound.getVisibility());
	}

	private static CheckBox showFileNameBox(Activity activity) {
		// The checkbox lives in the app-info dialog, so each call opens a new dialog and reads the
		// latest one.
		activity.findViewById(R.id.btn_app_info).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		return dialog.findViewById(R.id.cb_show_gametitle);
	}

	private static View tileLabel(Activity activity) {
		ViewGroup tile = (ViewGroup) layoutGrid(activity).getChildAt(0);
		return tile.findViewById(R.id.tv_image_percent);
	}

	@Test
	public void showFileNameIsRememberedAfterRestart() throws Exception {
		touch(new File(gameDir(), "Alpha.iso"));
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		// File names are hidden on the tiles by default.
		assertEquals(View.GONE, tileLabel(first.get()).getVisibility());

		showFileNameBox(first.get()).performClick();
		assertEquals(View.VISIBLE, tileLabel(first.get()).getVisibility());
		assertEquals("Alpha.iso", ((TextView) tileLabel(first.get())).getText().toString());

		// Under Robolectric Process.killProcess only records the pid
		first.pause().stop().destroy();
		// The assert confirms the destroy path ran, and the second activity's checks show that the
		// choice survives a rebuilt screen.
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

		MainActivity second = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(View.VISIBLE, tileLabel(second).getVisibility());
		CheckBox box = showFileNameBox(second);
		assertTrue(box.isChecked());
		// Unticking again hides the label on the same screen.
		box.performClick();
		assertEquals(View.GONE, tileLabel(second).getVisibility());
	}

	@Test
	public void backTwiceWithinTwoSecondsFinishes() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		pressBack(activity);
		// The text is compared exactly, so changing the string breaks this test.
		assertEquals("Press back again to exit.", snackbarText(activity));
		assertFalse(activity.isFinishing());

		pressBack(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backAfterMoreThanTwoSecondsOnlyWarnsAgain() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		pressBack(activity);
		// 2100 ms is just past the two-second window, so this press warns again, and only the
		// third press, made right after it, finishes the activity.
		Thread.sleep(2100);	// the handler reads the real System.currentTimeMillis()
		pressBack(activity);
		assertFalse(activity.isFinishing());

		pressBack(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void releasingTileStartsGameWithItsPath() throws Exception {
		File iso = new File(gameDir(), "sub/Beta.iso");
		touch(iso);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		// With one file the tile is child 0. Tapping its image view starts NativeActivity with the
		// ISO's absolute path in GamePath.
		tap(layoutGrid(activity).getChildAt(0).findViewById(R.id.shape_imageview));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(NativeActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(iso.getAbsolutePath(), intent.getStringExtra("GamePath"));

		ShadowLog.clear();
		// The log is cleared first so that index 0 is the first line the native side logged under
		// mypsp_jni when the game activity was built from that intent.
		NativeActivity game = Robolectric.buildActivity(NativeActivity.class, intent).setup().get();
		assertEquals("init " + iso.getAbsolutePath(), ShadowLog.getLogsForTag("mypsp_jni").get(0).msg);
		// AppApplication tracks the current activity and the main activity separately.
		assertSame(game, AppApplication.getCurrentActivity());
		assertSame(activity, AppApplication.getMainActivity());	// the game screen is current, the main one stays known
	}
}
