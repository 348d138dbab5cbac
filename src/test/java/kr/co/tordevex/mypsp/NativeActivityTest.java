package kr.co.tordevex.mypsp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kr.co.tordevex.mypsp.utilsmy.Utils;

/**
 * The game screen with the core stand-in. MyJoyControl is laid out at 1280x720 and touched at
 * points worked out from its own layout code (stick and pad bottom-left, buttons bottom-right).
 */
@RunWith(RobolectricTestRunner.class)
public class NativeActivityTest {
	/**
	 * Every layout and every touch point below assumes this 1280x720 size.
	 */
	static final int W = 1280, H = 720;

	static NativeActivity startGame() {
		assertTrue(MainActivity.libraryLoaded);	// MainActivity's static block loads the stand-in
		Intent intent = new Intent().putExtra("GamePath", "/games/Alpha.iso");
		NativeActivity game = Robolectric.buildActivity(NativeActivity.class, intent).setup().get();
		// Clears the init line so core() starts empty for each test.
		ShadowLog.clear();
		return game;
	}

	static MyJoyControl layoutControls(NativeActivity game) {
		MyJoyControl control = game.findViewById(R.id.myjoycontrol);
		// EXACTLY specs force W×H whatever the layout params say, so the point helpers match.
		control.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
		control.layout(0, 0, W, H);
		return control;
	}

	static int dp(int n) {
		// Goes through the same dp conversion as the view, so points round the same way.
		return Utils.getDpToPixel(n);
	}

	/** What the core stand-in received since the last call. */
	static List<String> core() {
		List<String> lines = new ArrayList<>();
		// Reads and then clears the log. Each call returns only lines since the previous call, and
		// calling it just to discard output is intended.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("mypsp_jni")) {
			lines.add(item.msg);
		}
		ShadowLog.clear();
		return lines;
	}

	/** Presses and releases at (x, y); returns what the view's DOWN returned. */
	static boolean touch(View view, int x, int y) {
		long t = SystemClock.uptimeMillis();
		// DOWN and UP share one time and point. Only the DOWN's result is returned.
		boolean handled = view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		return handled;
	}

	// Stick: 150 dp square at the bottom-left; its centre.
	static int stickX() { return dp(75); }
	static int stickY() { return H - dp(75); }

	// Buttons, types up to 30: 5x4 cells of 60 dp in the 300x240 dp area at the bottom-right.
	static int cellX(int idx) { return W - dp(300) + (idx % 5) * dp(60) + dp(30); }
	static int cellY(int idx) { return H - dp(240) + (idx / 5) * dp(60) + dp(30); }

	// Pad, types up to 7: 3x3 cells of 50 dp, a 150 dp square above the stick (in its place if hidden).
	static int padX(int idx) { return (idx % 3) * dp(50) + dp(25); }
	/**
	 * For example, padY(1, true) is H - dp(275). With the stick hidden it is H - dp(125), inside
	 * the stick's square (H - dp(150) to H).
	 */
	static int padY(int idx, boolean stick) { return H - dp(stick ? 300 : 150) + (idx / 3) * dp(50) + dp(25); }

	@Test
	public void controlsFeedTheCore() {
		NativeActivity game = startGame();
		MyJoyControl control = layoutControls(game);

		// 50 dp right of centre already reads 1.00 on axis 0. Release sends 0, 0 again.
		touch(control, stickX() + dp(50), stickY());	// stick pushed straight right
		touch(control, cellX(18), cellY(18));	// ✕
		touch(control, padX(1), padY(1, true));	// pad up
		touch(game.findViewById(R.id.btn_mame_start), 1, 1);
		touch(game.findViewById(R.id.btn_mame_select), 1, 1);

		assertEquals(Arrays.asList("joystickAxis 10 0:1.00 1:0.00", "joystickAxis 10 0:0.00 1:0.00",
				"keyDown 10 96", "keyUp 10 96", "keyDown 10 19", "keyUp 10 19",
				"keyDown 10 108", "keyUp 10 108", "keyDown 10 109", "keyUp 10 109"), core());
	}

	@Test
	public void defaultButtonTypeMapsOnlyTheFourFaceCells() {
		MyJoyControl control = layoutControls(startGame());
		StringBuilder sent = new StringBuilder();
		for (int idx = 0; idx < 20; idx++) {
			touch(control, cellX(idx), cellY(idx));
			List<String> lines = core();
			if (!lines.isEmpty()) {
				sent.append(idx).append('=').append(lines).append(' ');
			}
		}
		// In the default type only cells 13, 14, 18 and 19 send anything. The other 16 cells are
		// silent.
		assertEquals("13=[keyDown 10 99, keyUp 10 99] 14=[keyDown 10 100, keyUp 10 100] "
				+ "18=[keyDown 10 96, keyUp 10 96] 19=[keyDown 10 97, keyUp 10 97]", sent.toString().trim());
	}

	/** One event with a finger (pointer id i) at each (x, y) pair. */
	static MotionEvent fingers(int action, float... xy) {
		// Pairs are counted by halves; an odd trailing value is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long t = SystemClock.uptimeMillis();
		// Pointer ids follow the pair order, so ids and indices are the same here.
		return MotionEvent.obtain(t, t, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void joyPadHoldsBothFingersCellsWhileTheyMove() {
		MyJoyPad pad = new MyJoyPad(startGame());
		pad.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));	// type 1: 3x3 cells of 100 px
		// Puts pointer index 1 into the action, so POINTER_DOWN and POINTER_UP refer to the second
		// finger.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		pad.dispatchTouchEvent(fingers(MotionEvent.ACTION_DOWN, 50, 150));	// left
		pad.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_DOWN | second, 50, 150, 250, 150));	// right
		// Both moves stay inside their 100 px cells, so no extra keys are sent.
		pad.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 55, 155, 245, 145));
		pad.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 60, 160, 240, 140));
		pad.dispatchTouchEvent(fingers(MotionEvent.ACTION_POINTER_UP | second, 60, 160, 240, 140));
		// After the second finger lifts, events carry only the first finger.
		pad.dispatchTouchEvent(fingers(MotionEvent.ACTION_MOVE, 65, 165));
		pad.dispatchTouchEvent(fingers(MotionEvent.ACTION_UP, 65, 165));
		// Keys are released in lift order: the right finger (22) before the left (21).
		assertEquals(Arrays.asList("keyDown 10 21", "keyDown 10 22", "keyUp 10 22", "keyUp 10 21"), core());
	}

	@Test
	public void stickOnTheRightSideReadsDirectionsAroundItsOwnCentre() {
		startGame();
		classJoystick stick = new classJoystick();
		// The rect is at W - dp(150), H - dp(150) with size dp(150), so its centre is (W - dp(75),
		// H - dp(75)).
		stick.setRect(W - dp(150), H - dp(150), dp(150), dp(150));
		// 50 dp left of the centre reads -1.00, then 50 dp below reads 1.00. Both are relative to
		// this stick's own centre, not the screen's left.
		stick.onTouchEventDown(W - dp(125), H - dp(75), 0);	// left of its centre
		stick.onTouchEventMove(W - dp(75), H - dp(25), 0);	// below it
		assertEquals(Arrays.asList("joystickAxis 10 0:-1.00 1:0.00", "joystickAxis 10 0:0.00 1:1.00"), core());
	}

	@Test
	public void backTwiceWithinTwoSecondsMovesTaskBack() {
		NativeActivity game = startGame();
		MainActivityTest.pressBack(game);
		assertEquals("Press back again to return to the home screen.", MainActivityTest.snackbarText(game));
		assertFalse(shadowOf(game).isTaskMovedToBack());

		MainActivityTest.pressBack(game);
		assertTrue(shadowOf(game).isTaskMovedToBack());
		// The task goes to the back, but the game activity is not finished.
		assertFalse(game.isFinishing());
	}
}
