/*
 * Draws a grid of touch cells and turns presses on them into key-down and key-up events for the
 * native side through NativeApp. mType picks one of three layouts in setButtonPosition: types 8 to
 * 14 use a 2x2 grid, types above 14 use three rows of two cells, and the rest use a 3x3
 * directional pad. The same type picks the keycode of each cell in onKeyToHat, so layout and key
 * mapping must agree on cell indices. onMeasure supplies the width and rebuilds the layout,
 * onTouchEvent updates m_status and m_selected per cell, and onDraw shows for each cell the image
 * matching its state.
 */
package kr.co.tordevex.mypsp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.VectorDrawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import kr.co.tordevex.mypsp.utilsmy.Utils;

public class MyJoyPad extends View {
	
	/**
	 * Cell count of the largest layout, the 3x3 pad; the smaller layouts leave their spare rects
	 * empty.
	 */
	private static final int MAX_BUTTONS = 9;

	/**
	 * Selects both layout and key mapping; any value not above 7 gives the directional pad, and 1
	 * gives the arrows alone.
	 */
	private int mType = 1;
	/**
	 * Measured view width in pixels; it stays 0 until the first onMeasure, and while it is 0
	 * setButtonPosition does nothing.
	 */
	private float mWidth = 0.0f;
	/**
	 * Hit and draw bounds per cell index; an empty rect never contains a touch, so that cell
	 * cannot be pressed.
	 */
	private Rect[] m_rects;
	/**
	 * Per cell, [0] is the image drawn when released and [1] the image drawn when pressed; null
	 * means nothing is drawn for that cell.
	 */
	private VectorDrawable[][] m_btns_images;
	/**
	 * m_status holds 0 or 1 per cell and doubles as the index into m_btns_images; m_selected holds
	 * the cell's own index while pressed and -1 otherwise.
	 */
	private int[] m_status, m_selected;

	public MyJoyPad(Context context) {
		super(context);
		myInit();
	}

	public MyJoyPad(Context context, AttributeSet attrs) {
		super(context, attrs);
		myInit();
	}

	public MyJoyPad(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		myInit();
	}

	/**
	 * Fades the whole view through View alpha, from 0 (invisible) to 1 (opaque).
	 */
	public void setJoystickAlpha(float alpha) {
		setAlpha(alpha);
		invalidate();
	}

	public void setType(int type) {
		// A held cell sends its key-up under the old type before the mapping changes.
		for (int i=0; i < MAX_BUTTONS; i++) {
			if (m_status[i] == 1) {
				m_status[i] = 0;
				onKeyToHat(NativeActivity.DEVICE_ID, i, false);
			}
		}
		// setButtonPosition then rebuilds rects and images for the new type; before the first
		// measure it returns early and only mType is stored.
		mType = type;
		setButtonPosition();
	}

	/**
	 * Allocates the per-cell arrays once; rects and images stay empty until setButtonPosition
	 * fills them, so nothing is drawn before the first measure.
	 */
	private void myInit() {
		m_status = new int[MAX_BUTTONS];
		m_selected = new int[MAX_BUTTONS];
		m_btns_images = new VectorDrawable[MAX_BUTTONS][2];
		m_rects = new Rect[MAX_BUTTONS];

		for (int i=0; i<MAX_BUTTONS; i++) {
			m_rects[i] = new Rect();
		}
	}
	
	public void setButtonPosition() {
		// No cell size can be derived without a width; onMeasure calls back once the width is
		// known.
		if (mWidth == 0.0f) return;
		
		int[] btn_ids = new int[MAX_BUTTONS];

		// Every cell starts unmapped and empty, so any cell that a layout does not set can be
		// neither pressed nor drawn.
		for (int i=0; i < MAX_BUTTONS; i++) {
			btn_ids[i] = -1;
			m_rects[i].setEmpty();
			m_btns_images[i][0] = null;
			m_btns_images[i][1] = null;
		}
		
		if (mType > 7 && mType < 15) {
			// btn_unit is 0.4 of the width, so the two columns span 0.8 of it; for width 250,
			// cells 0 and 3 cover x 0 to 100 and cells 1 and 4 cover x 100 to 200, all shifted
			// 20dp down.
			int btn_unit = (int) (mWidth / 2.5f);
			int pad_size = (int) (btn_unit * 2.0f);
			int padding = Utils.getDpToPixel(20);

			if (m_rects != null) {
				m_rects[0].set(0, padding, btn_unit, btn_unit + padding);
				m_rects[1].set(btn_unit, padding, pad_size, btn_unit + padding);

				m_rects[3].set(0, btn_unit + padding, btn_unit, pad_size + padding);
				m_rects[4].set(btn_unit, btn_unit + padding, pad_size, pad_size + padding);
			}
			
			// Only cells given an image are drawn; in types 8 and 9, cells 0, 1 and 4 keep a rect
			// but get no image.
			if (mType == 8) {
				btn_ids[3] = R.drawable.vector_ps_alphabet_l1;
			} else if (mType == 9) {
				btn_ids[3] = R.drawable.vector_ps_alphabet_r1;
			} else if (mType == 10) {
				btn_ids[3] = R.drawable.vector_ps_alphabet_l1;
				btn_ids[4] = R.drawable.vector_ps_alphabet_r1;
			} else if (mType == 11) {
				btn_ids[3] = R.drawable.vector_ps_alphabet_r1;
				btn_ids[4] = R.drawable.vector_ps_alphabet_l1;
			}  else if (mType == 12) {
				btn_ids[0] = R.drawable.vector_ps_alphabet_l1;
				btn_ids[3] = R.drawable.vector_ps_alphabet_r1;
			}  else if (mType == 13) {
				btn_ids[0] = R.drawable.vector_ps_alphabet_r1;
				btn_ids[3] = R.drawable.vector_ps_alphabet_l1;
			}  else if (mType == 14) {
				btn_ids[0] = R.drawable.vector_ps_square;
				btn_ids[1] = R.drawable.vector_ps_triangle;
				btn_ids[3] = R.drawable.vector_ps_cross;
				btn_ids[4] = R.drawable.vector_ps_circle;
			}
		} else if (mType > 14) {
			// Cells are a third of the width, numbered row by row as i*2+j; for width 300, cell 5
			// (row 2, column 1) covers 100,200 to 200,300.
			int btn_unit = (int) (mWidth / 3.0f);

			for (int i = 0; i < 3; i++) {
				for (int j = 0; j < 2; j++) {
					int btn_id = i * 2 + j;
					if (m_rects != null && m_rects[btn_id] != null) {
						m_rects[btn_id].set(j * btn_unit, i * btn_unit,
								(j + 1) * btn_unit, (i + 1)	* btn_unit);
					}
				}
			}

			if (mType == 15) {
				btn_ids[2] = R.drawable.vector_ps_square;
				btn_ids[3] = R.drawable.vector_ps_triangle;
				btn_ids[4] = R.drawable.vector_ps_cross;
				btn_ids[5] = R.drawable.vector_ps_circle;
			} else if (mType == 16) {
				btn_ids[0] = R.drawable.vector_ps_alphabet_l1;
				btn_ids[1] = R.drawable.vector_ps_alphabet_r1;
				btn_ids[2] = R.drawable.vector_ps_square;
				btn_ids[3] = R.drawable.vector_ps_triangle;
				btn_ids[4] = R.drawable.vector_ps_cross;
				btn_ids[5] = R.drawable.vector_ps_circle;
			} else if (mType == 17) {
				btn_ids[0] = R.drawable.vector_ps_square;
				btn_ids[1] = R.drawable.vector_ps_triangle;
				btn_ids[2] = R.drawable.vector_ps_cross;
				btn_ids[3] = R.drawable.vector_ps_circle;
				btn_ids[4] = R.drawable.vector_ps_alphabet_l1;
				btn_ids[5] = R.drawable.vector_ps_alphabet_r1;
			}
		} else {
			// For width 300, btn_unit is 100 and pad_size is 200. Arrow cells 1, 3, 5 and 7
			// stretch 2*padding (padding is 10dp) toward the centre, so near the centre one touch
			// can lie in two arrow rects and press a diagonal pair. Cell 4, the centre, stays
			// empty.
			int btn_unit = (int) (mWidth / 3.0f);
			int pad_size = (int) (btn_unit * 2.0f);
			int padding = Utils.getDpToPixel(10);

			if (m_rects != null) {
				m_rects[0].set(0, 0, btn_unit, btn_unit);
				m_rects[1].set(btn_unit, 0, btn_unit + btn_unit, btn_unit
						+ padding + padding);
				m_rects[2].set(pad_size, 0, pad_size + btn_unit, btn_unit);
				m_rects[3].set(0, btn_unit, btn_unit + padding + padding,
						btn_unit + btn_unit);
				m_rects[5]
						.set(pad_size - padding - padding,
								btn_unit, pad_size + btn_unit, btn_unit
										+ btn_unit);
				m_rects[6].set(0, pad_size, btn_unit, pad_size + btn_unit);
				m_rects[7].set(btn_unit, pad_size - padding - padding, btn_unit
						+ btn_unit, pad_size + btn_unit);
				m_rects[8].set(pad_size, pad_size, pad_size + btn_unit, pad_size
						+ btn_unit);
			}

			// The arrow images are the same for every type in this branch; the type only adds
			// shoulder images on corner cells 0, 6 and 8.
			btn_ids[1] = R.drawable.vector_ps_pad_top;
			btn_ids[3] = R.drawable.vector_ps_pad_left;
			btn_ids[5] = R.drawable.vector_ps_pad_right;
			btn_ids[7] = R.drawable.vector_ps_pad_bottom;

			if (mType == 2) {
				btn_ids[6] = R.drawable.vector_ps_alphabet_l1;
			} else if (mType == 3) {
				btn_ids[6] = R.drawable.vector_ps_alphabet_r1;
			} else if (mType == 4) {
				btn_ids[6] = R.drawable.vector_ps_alphabet_l1;
				btn_ids[8] = R.drawable.vector_ps_alphabet_r1;
			} else if (mType == 5) {
				btn_ids[6] = R.drawable.vector_ps_alphabet_r1;
				btn_ids[8] = R.drawable.vector_ps_alphabet_l1;
			} else if (mType == 6) {
				btn_ids[0] = R.drawable.vector_ps_alphabet_l1;
				btn_ids[6] = R.drawable.vector_ps_alphabet_r1;
			} else if (mType == 7) {
				btn_ids[0] = R.drawable.vector_ps_alphabet_r1;
				btn_ids[6] = R.drawable.vector_ps_alphabet_l1;
			}
		}
		
		// Press state is reset because the cell layout may have changed under an active touch; a
		// held cell sends its key-up first.
		for (int i=0; i < MAX_BUTTONS; i++) {
			if (m_status[i] == 1) onKeyToHat(NativeActivity.DEVICE_ID, i, false);
			m_status[i] = 0;
			// -1 marks the cell as free, so the next touch on it in onTouchEvent sends a key-down.
			m_selected[i] = -1;
			
			if (btn_ids[i] > -1) {
				// Loads the same resource twice, then tints index 0 white for released and index 1
				// blue for pressed.
				m_btns_images[i][0] = (VectorDrawable) ResourcesCompat.getDrawable(getResources(), btn_ids[i], null);
				m_btns_images[i][1] = (VectorDrawable) ResourcesCompat.getDrawable(getResources(), btn_ids[i], null);
				DrawableCompat.setTint(m_btns_images[i][0], Color.parseColor("#ffffff"));
				DrawableCompat.setTint(m_btns_images[i][1], Color.parseColor("#0000ff"));
			}
		}

		// Redraws so the new layout and the released state show at once.
		invalidate();
	}

	// override onMeasure to get view size
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Only the width drives the layout and the height spec is ignored; every measure pass
		// rebuilds the cells and resets press state.
		mWidth = MeasureSpec.getSize(widthMeasureSpec);
		setButtonPosition();
	}

	@Override
	public void onDraw(Canvas canvas) {
		for (int i = 0; i < MAX_BUTTONS; i++) {
			// m_status picks the released or pressed image, and cells without an image are
			// skipped; bounds come from the cell rect before each draw.
			if (m_btns_images[i][m_status[i]] == null) continue;
			if (m_rects != null && m_rects[i] != null) m_btns_images[i][m_status[i]].setBounds(m_rects[i]);
			m_btns_images[i][m_status[i]].draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action, pointerCount;
		// Masking drops the pointer index bits so that multi-touch actions compare equal to the
		// plain constants.
		action = event.getAction() & MotionEvent.ACTION_MASK;
		pointerCount = event.getPointerCount();

		// The last pointer lifting, or a cancel, releases every pressed cell.
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			for (int i = 0; i < MAX_BUTTONS; i++) {
				// Only cells that are pressed get a key-up, so a cell already released sends no
				// second one.
				if (m_selected[i] == i) {
					m_selected[i] = -1;
					m_status[i] = 0;
					onKeyToHat(NativeActivity.DEVICE_ID, i, false);
				}
			}

			invalidate();
		} else if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
			// A cell stays pressed while any pointer is on it, and is released only when none is.
			// The pointer going up with ACTION_POINTER_UP no longer counts.
			for (int i = 0; i < MAX_BUTTONS; i++) {
				boolean isTouched = false;
				for (int pointerIndex = 0; pointerIndex < pointerCount; pointerIndex++) {
					if (action == MotionEvent.ACTION_POINTER_UP && pointerIndex == event.getActionIndex()) continue;
					// Coordinates are truncated to whole pixels for Rect.contains, which counts
					// the left and top edges but not the right and bottom, and is false for an
					// empty rect.
					int x = (int) event.getX(pointerIndex);
					int y = (int) event.getY(pointerIndex);
					if (m_rects != null && m_rects[i].contains(x, y)) isTouched = true;
				}

				if (isTouched) {
					// Key-down is sent once, on the change from free to pressed; a finger moving
					// within the same cell sends nothing more.
					if (m_selected[i] == -1) {
						m_selected[i] = i;
						m_status[i] = 1;
						onKeyToHat(NativeActivity.DEVICE_ID, i, true);
					}
				} else if (m_selected[i] == i) {
					m_selected[i] = -1;
					m_status[i] = 0;
					onKeyToHat(NativeActivity.DEVICE_ID, i, false);
				}
			}
			invalidate();
		}
		// Consuming every event keeps this view receiving the rest of the gesture.
		return true;
	}

	/**
	 * Maps a cell index to an Android keycode for the current mType, following the images placed
	 * by setButtonPosition, then sends it as a press or release. For example, type 4 maps cell 6
	 * to L1 and cell 8 to R1. keycode stays -1 when no rule matches the index, and it is passed on
	 * as it is.
	 */
	private void onKeyToHat(int dev_id, int id, boolean isPress) {
		int keycode = -1;
		if (mType > 7 && mType < 15) { // part of lb,rb
			if (mType == 8 && id == 3) {
				keycode = KeyEvent.KEYCODE_BUTTON_L1;
			} else if (mType == 9 && id == 3) {
				keycode = KeyEvent.KEYCODE_BUTTON_R1;
			} else if (mType == 10) {
				if (id == 3) keycode = KeyEvent.KEYCODE_BUTTON_L1;
				else if (id == 4) keycode = KeyEvent.KEYCODE_BUTTON_R1;
			}else if (mType == 11) {
				if (id == 3) keycode = KeyEvent.KEYCODE_BUTTON_R1;
				else if (id == 4) keycode = KeyEvent.KEYCODE_BUTTON_L1;
			} else if (mType == 12) {
				if (id == 0) keycode = KeyEvent.KEYCODE_BUTTON_L1;
				else if (id == 3) keycode = KeyEvent.KEYCODE_BUTTON_R1;
			} else if (mType == 13) {
				if (id == 0) keycode = KeyEvent.KEYCODE_BUTTON_R1;
				else if (id == 3) keycode = KeyEvent.KEYCODE_BUTTON_L1;
			} else {
				// Only type 14 reaches here: square, triangle, cross and circle on cells 0, 1, 3
				// and 4 map to X, Y, A and B.
				if (id == 0) keycode = KeyEvent.KEYCODE_BUTTON_X;
				else if (id == 1) keycode = KeyEvent.KEYCODE_BUTTON_Y;
				else if (id == 3) keycode = KeyEvent.KEYCODE_BUTTON_A;
				else if (id == 4) keycode = KeyEvent.KEYCODE_BUTTON_B;
			}
		} else if ( mType > 14 ) { // square, triangle, cross, circle, l1, r1 type
			if (mType == 15) {
				if (id == 2) keycode = KeyEvent.KEYCODE_BUTTON_X;
				else if (id == 3) keycode = KeyEvent.KEYCODE_BUTTON_Y;
				else if (id == 4) keycode = KeyEvent.KEYCODE_BUTTON_A;
				else if (id == 5) keycode = KeyEvent.KEYCODE_BUTTON_B;
			} else if (mType == 16) {
				if (id == 0) keycode = KeyEvent.KEYCODE_BUTTON_L1;
				else if (id == 1) keycode = KeyEvent.KEYCODE_BUTTON_R1;
				else if (id == 2) keycode = KeyEvent.KEYCODE_BUTTON_X;
				else if (id == 3) keycode = KeyEvent.KEYCODE_BUTTON_Y;
				else if (id == 4) keycode = KeyEvent.KEYCODE_BUTTON_A;
				else if (id == 5) keycode = KeyEvent.KEYCODE_BUTTON_B;
			} else if (mType == 17) {
				if (id == 0) keycode = KeyEvent.KEYCODE_BUTTON_X;
				else if (id == 1) keycode = KeyEvent.KEYCODE_BUTTON_Y;
				else if (id == 2) keycode = KeyEvent.KEYCODE_BUTTON_A;
				else if (id == 3) keycode = KeyEvent.KEYCODE_BUTTON_B;
				else if (id == 4) keycode = KeyEvent.KEYCODE_BUTTON_L1;
				else if (id == 5) keycode = KeyEvent.KEYCODE_BUTTON_R1;
			}
		} else { // directional type
			// Direction
			if (id == 1) keycode = KeyEvent.KEYCODE_DPAD_UP;
			else if (id == 3) keycode = KeyEvent.KEYCODE_DPAD_LEFT;
			else if (id == 5) keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
			else if (id == 7) keycode = KeyEvent.KEYCODE_DPAD_DOWN;

			// Shoulder rules run after the arrow rules but only match corner cells 0, 6 and 8, so
			// no arrow mapping is overwritten.
			if (mType == 2) { // lpad
				if (id == 6) keycode = KeyEvent.KEYCODE_BUTTON_L1;
			} else if (mType == 3) { // rpad
				if (id == 6) keycode = KeyEvent.KEYCODE_BUTTON_R1;
			} else if (mType == 4) { // lrpad
				if (id == 6) keycode = KeyEvent.KEYCODE_BUTTON_L1;
				else if (id == 8) keycode = KeyEvent.KEYCODE_BUTTON_R1;
			} else if (mType == 5) { // rlpad
				if (id == 6) keycode = KeyEvent.KEYCODE_BUTTON_R1;
				else if (id == 8) keycode = KeyEvent.KEYCODE_BUTTON_L1;
			} else if (mType == 6) { // ldpad
				if (id == 0) keycode = KeyEvent.KEYCODE_BUTTON_L1;
				else if (id == 6) keycode = KeyEvent.KEYCODE_BUTTON_R1;
			} else if (mType == 7) { // rdpad
				if (id == 0) keycode = KeyEvent.KEYCODE_BUTTON_R1;
				else if (id == 6) keycode = KeyEvent.KEYCODE_BUTTON_L1;
			}
		}
		// A release must use the same keycode as its press; that holds only while mType is
		// unchanged, which is why setType releases held cells before it switches.
		if (isPress)
			NativeApp.keyDown(dev_id, keycode, false);
		else
			NativeApp.keyUp(dev_id, keycode);
	}

}
