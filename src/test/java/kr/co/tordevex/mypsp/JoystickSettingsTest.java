/*
 * Drives the game screen's joystick settings dialog under Robolectric and checks that its choices
 * reach MyJoyControl's drawing, its touch handling and its alpha. openSettings opens the dialog
 * and returns it, and choose picks a type in one of its spinners. drawn reads a part's image table
 * by reflection and maps each resource id back to its entry name, while stickCircles counts the
 * circles drawn on a fresh canvas. Layout, touch points and the reading of what the core received
 * come from NativeActivityTest's helpers, so each check lays the controls out again after a
 * setting changes.
 */
package kr.co.tordevex.mypsp;

import static kr.co.tordevex.mypsp.NativeActivityTest.H;
import static kr.co.tordevex.mypsp.NativeActivityTest.W;
import static kr.co.tordevex.mypsp.NativeActivityTest.cellX;
import static kr.co.tordevex.mypsp.NativeActivityTest.cellY;
import static kr.co.tordevex.mypsp.NativeActivityTest.core;
import static kr.co.tordevex.mypsp.NativeActivityTest.dp;
import static kr.co.tordevex.mypsp.NativeActivityTest.layoutControls;
import static kr.co.tordevex.mypsp.NativeActivityTest.padX;
import static kr.co.tordevex.mypsp.NativeActivityTest.padY;
import static kr.co.tordevex.mypsp.NativeActivityTest.startGame;
import static kr.co.tordevex.mypsp.NativeActivityTest.stickX;
import static kr.co.tordevex.mypsp.NativeActivityTest.stickY;
import static kr.co.tordevex.mypsp.NativeActivityTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.VectorDrawable;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;

/** The on-screen controls' settings dialog (dialog_joystick) of the game screen. */
@RunWith(RobolectricTestRunner.class)
public class JoystickSettingsTest {

	/**
	 * The main looper is idled after the click so the dialog is built and shown before
	 * getLatestAlertDialog is read, otherwise the latest dialog could be an older one or null.
	 */
	static AlertDialog openSettings(NativeActivity game) {
		game.findViewById(R.id.btn_mame_joystick).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Spinner positions start at 0 and types start at 1, so type 33 selects position 32. The 100
	 * ms of idling lets any posted selection callback run before the caller checks the result.
	 */
	static void choose(AlertDialog dialog, int spinnerId, int type) {
		((Spinner) dialog.findViewById(spinnerId)).setSelection(type - 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** What one part of MyJoyControl draws: "cell:drawable" for each cell that has an image. */
	static String drawn(MyJoyControl control, String part) {
		// The part is named by its field (m_joyButtons or m_joyPad), and only column 0 of each row
		// is checked, so a cell counts as drawn when its first image is set.
		VectorDrawable[][] images = ReflectionHelpers.getField(ReflectionHelpers.getField(control, part), "m_btns_images");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < images.length; i++) {
			if (images[i][0] != null) {
				int res = shadowOf(images[i][0]).getCreatedFromResId();
				// The entry name with its vector_ps_ prefix removed is used, so a cell 13 showing
				// vector_ps_square gives "13:square". Cells are listed in index order, each
				// followed by a space, and trim drops the last one.
				sb.append(i).append(':').append(control.getResources().getResourceEntryName(res).replace("vector_ps_", "")).append(' ');
			}
		}
		return sb.toString().trim();
	}

	/** Circles drawn for the stick (its ring and knob). */
	static int stickCircles(MyJoyControl control) {
		// The canvas is W by H (1280x720), the size layoutControls gives. The shadow canvas
		// records each circle drawn, so 2 means the stick is shown and 0 means it is hidden.
		Canvas canvas = new Canvas(Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888));
		control.draw(canvas);
		return shadowOf(canvas).getCirclePaintHistoryCount();
	}

	@Test
	public void buttonType33AndPadType19ChangeDrawingAndKeysAndAreKept() {
		// The defaults are checked first so the later change is shown to come from the dialog:
		// type 1 puts the face buttons in cells 13, 14, 18 and 19 and the pad arms in cells 1, 3,
		// 5 and 7.
		NativeActivity game = startGame();
		MyJoyControl control = layoutControls(game);
		assertEquals("13:square 14:triangle 18:cross 19:circle", drawn(control, "m_joyButtons"));
		assertEquals("1:pad_top 3:pad_left 5:pad_right 7:pad_bottom", drawn(control, "m_joyPad"));
		touch(control, cellX(13), cellY(13));	// □ in type 1
		touch(control, padX(3), padY(3, true));	// pad left in type 1
		assertEquals(Arrays.asList("keyDown 10 99", "keyUp 10 99", "keyDown 10 21", "keyUp 10 21"), core());

		// Both spinners are changed on the first screen. The loop then checks that screen and a
		// second startGame, which shows that the types are stored and read back when the game
		// screen is created again.
		AlertDialog dialog = openSettings(game);
		choose(dialog, R.id.spinner_joystick_button, 33);
		choose(dialog, R.id.spinner_joystick_dpad, 19);
		String type33 = "9:alphabet_l1 12:square 13:pad_top 14:triangle 17:pad_left 19:pad_right 22:cross 23:pad_bottom 24:circle";
		String type19 = "2:arrow_up 3:arrow_down 4:arrow_left 5:arrow_right";
		// the same two spots: the 5x5 cross's up and left arms overlap there; the pad's up arrow
		String[] sent = {"keyDown 10 19", "keyDown 10 21", "keyUp 10 19", "keyUp 10 21", "keyDown 10 19", "keyUp 10 19"};

		for (NativeActivity screen : new NativeActivity[] {game, startGame()}) {	// and the game screen opened again
			control = layoutControls(screen);
			assertEquals(type33, drawn(control, "m_joyButtons"));
			assertEquals(type19, drawn(control, "m_joyPad"));
			// The first core() call drops anything logged while starting or laying out, so the
			// assert that follows sees only the two touches.
			core();
			// The touch points are the same as for type 1, so any difference in the keys sent
			// comes only from the new types.
			touch(control, cellX(13), cellY(13));
			touch(control, padX(3), padY(3, true));
			assertEquals(Arrays.asList(sent), core());
		}
	}

	@Test
	public void untickingStickMovesPadAndUntickingButtonsSilencesThem() {
		NativeActivity game = startGame();
		MyJoyControl control = layoutControls(game);
		// Pad cell 1 is computed as if the stick were hidden, which puts it inside the stick's 150
		// dp square while the stick is shown. Touching the same point before and after the change
		// shows both behaviours.
		int x = padX(1), y = padY(1, false);	// in the stick's square, where the pad's up arm lands
		assertEquals(2, stickCircles(control));
		touch(control, x, y);
		// With the stick shown, the touch becomes an axis event straight up (axis 1 at -1), and
		// the release sends a centred one.
		assertEquals(Arrays.asList("joystickAxis 10 0:0.00 1:-1.00", "joystickAxis 10 0:0.00 1:0.00"), core());

		AlertDialog dialog = openSettings(game);
		// Each click flips its checkbox. The stick is drawn beforehand, so both start ticked and
		// these clicks hide the stick and the buttons.
		dialog.findViewById(R.id.ck_joystick_stick).performClick();
		dialog.findViewById(R.id.ck_joystick_button).performClick();
		// Layout runs again so the pad moves into the stick's place; the view is the same object,
		// so the earlier control reference stays valid.
		layoutControls(game);

		assertEquals(0, stickCircles(control));
		touch(control, x, y);
		assertEquals(Arrays.asList("keyDown 10 19", "keyUp 10 19"), core());
		// With the buttons hidden, the control's DOWN returns false on the cross cell and nothing
		// reaches the core.
		assertFalse(touch(control, cellX(18), cellY(18)));
		assertEquals(Arrays.asList(), core());
	}

	@Test
	public void seekBarSetsAlphaWithinTheClamp() {
		NativeActivity game = startGame();
		// The control is not laid out here because only its alpha is read.
		MyJoyControl control = game.findViewById(R.id.myjoycontrol);
		// Alpha follows progress/255 but never drops below 10/255: 128 gives 128/255, 3 is raised
		// to 10/255, and 255 gives exactly 1.
		SeekBar seekBar = openSettings(game).findViewById(R.id.sb_joystick_opacity_buttons);
		assertEquals(255, seekBar.getMax());

		seekBar.setProgress(128);
		assertEquals(128 / 255f, control.getAlpha(), 0.0001f);
		seekBar.setProgress(3);
		assertEquals(10 / 255f, control.getAlpha(), 0.0001f);
		seekBar.setProgress(255);
		assertEquals(1f, control.getAlpha(), 0.0001f);
	}
}
