/*
 * Lays out a touch pad of up to nine cells, draws an icon for each cell, and turns touches on the
 * cells into button or direction key presses sent to NativeApp. The cell layout, the icons and the
 * key codes all depend on the layout type. Types above 14 use a two-column, three-row grid, types
 * 8 to 14 use a two-by-two block, and any other value gives a direction cross with extra corner
 * cells. setType must come before setDefine, which builds the rectangles and tinted icons. onDraw
 * then paints them, and the touch methods update each cell's state and send keys through
 * onKeyToHat, which reads the same type.
 */
package kr.co.tordevex.mypsp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.VectorDrawable;
import android.view.KeyEvent;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;

import kr.co.tordevex.mypsp.utilsmy.Utils;

public class classJoyPad {
    /**
     * Layout type read by both setDefine and onKeyToHat; the default 1 gives the plain direction
     * cross with no corner buttons.
     */
    private int mType = 1;
    private static final int MAX_BUTTONS = 9;
    /**
     * Touch area of each cell. In the cross layout the index runs row by row over a three-by-three
     * grid (0 top-left, 4 centre, 8 bottom-right); the grid layouts use their own order. A cell
     * that a layout leaves empty never contains a touch.
     */
    private final Rect[] m_rects = new Rect[MAX_BUTTONS];
    /**
     * 0 when the cell is released and 1 when pressed. onDraw also uses it to index the second
     * dimension of m_btns_images, so it must stay 0 or 1.
     */
    private final int[] m_status;
    /**
     * Pointer id that holds each cell, or -1 when none holds it; this lets one pointer release
     * only the cells it pressed.
     */
    private final int[] m_selected;
    /**
     * For each cell, slot 0 holds the released icon and slot 1 the pressed icon; both are null for
     * a cell with no icon.
     */
    private final VectorDrawable[][] m_btns_images;

    /**
     * Allocates every Rect up front so later code can call methods on any cell without null
     * checks. Until setDefine runs, all rects are empty and all images are null, so nothing draws
     * and no touch lands in a cell.
     */
    public classJoyPad() {
        for (int i = 0; i < MAX_BUTTONS; i++) {
            m_rects[i] = new Rect();
        }
        m_status = new int[MAX_BUTTONS];
        m_selected = new int[MAX_BUTTONS];
        m_btns_images = new VectorDrawable[MAX_BUTTONS][2];
    }

    /**
     * Only stores the type. Call setDefine afterwards so the rectangles and icons match the key
     * table that onKeyToHat reads from mType at touch time.
     */
    public void setType(int iType) {
        mType = iType;
    }

    /**
     * Rebuilds the cell rectangles from the top-left point (iX, iY) and the width iWidth, picks an
     * icon for each cell from the current type, and resets all touch state. Only the width sets
     * the size; the height follows from it.
     */
    public void setDefine (Context context, int iX, int iY, int iWidth) {
        int index, i;
        // Drawable resource id for each cell, where -1 means no icon; the type branches fill it
        // and the final loop reads it.
        int[] iBtnMapping = new int[MAX_BUTTONS];
        for (index = 0; index <  MAX_BUTTONS; index++) {
            iBtnMapping[index] = -1;
            // Clearing first empties the cells the new layout does not use, so switching layouts
            // leaves no stale touch areas or icons.
            m_rects[index].setEmpty();
            m_btns_images[index][0] = null;
            m_btns_images[index][1] = null;
        }

        // Types 8 to 14: a two-by-two block of square cells 0, 1, 3 and 4, pushed down by 20 dp.
        // With iWidth 300, w is 120 and wd is 240, so cell 4 spans iX+120 to iX+240 across and
        // iY+h+120 to iY+h+240 down; the block is 0.8 of iWidth wide.
        if (mType > 7 && mType < 15) {
            int w = (int) ((float)(iWidth) / 2.5f);
            int wd = (int) ((float)(w) * 2.0f);
            int h = Utils.getDpToPixel(20);

            if (m_rects != null) {
                m_rects[0].set(iX, iY + h, iX + w, iY + h + w);
                m_rects[1].set(iX + w, iY + h, iX + wd, iY + h + w);

                m_rects[3].set(iX, iY + h + w, iX + w, iY + h + wd);
                m_rects[4].set(iX + w, iY + h + w, iX + wd, iY + h + wd);
            }

            // Each type puts an L1, R1 or combined LR icon on some of the four cells; onKeyToHat
            // uses the same cell numbers.
            if (mType == 8) {
                iBtnMapping[3] = R.drawable.vector_ps_alphabet_l1;
            } else if (mType == 9) {
                iBtnMapping[3] = R.drawable.vector_ps_alphabet_r1;
            } else if (mType == 10) {
                iBtnMapping[3] = R.drawable.vector_ps_alphabet_lr;
            } else if (mType == 11) {
                iBtnMapping[3] = R.drawable.vector_ps_alphabet_l1;
                iBtnMapping[4] = R.drawable.vector_ps_alphabet_r1;
            } else if (mType == 12) {
                iBtnMapping[3] = R.drawable.vector_ps_alphabet_r1;
                iBtnMapping[4] = R.drawable.vector_ps_alphabet_l1;
            } else if (mType == 13) {
                iBtnMapping[0] = R.drawable.vector_ps_alphabet_l1;
                iBtnMapping[3] = R.drawable.vector_ps_alphabet_r1;
            } else if (mType == 14) {
                iBtnMapping[0] = R.drawable.vector_ps_alphabet_r1;
                iBtnMapping[3] = R.drawable.vector_ps_alphabet_l1;
            }
        } else if (mType > 14) {
            // Two columns by three rows of w-sized squares, filling cells 0 to 5 row by row; cells
            // 6 to 8 stay empty.
            int w = (int) ((float)(iWidth) / 3.0f);

            // Row i and column index give cell i*2+index. With iWidth 300, w is 100, so cell 3
            // (row 1, column 1) spans iX+100 to iX+200 across and iY+100 to iY+200 down.
            for (i = 0; i < 3; i++) {
                for (index = 0; index < 2; index++) {
                    if (m_rects[i * 2 + index] != null) {
                        m_rects[i * 2 + index].set(iX + (index * w), iY + (i * w), iX + ((index + 1) * w), iY + ((i + 1) * w));
                    }
                }
            }

            // Each type places its face buttons, shoulders or arrows; a cell without an entry
            // keeps its rectangle but gets no icon.
            if (mType == 15) {
                iBtnMapping[2] = R.drawable.vector_ps_square;
                iBtnMapping[3] = R.drawable.vector_ps_triangle;
                iBtnMapping[4] = R.drawable.vector_ps_cross;
                iBtnMapping[5] = R.drawable.vector_ps_circle;
            } else if (mType == 16) {
                iBtnMapping[0] = R.drawable.vector_ps_alphabet_l1;
                iBtnMapping[1] = R.drawable.vector_ps_alphabet_r1;

                iBtnMapping[2] = R.drawable.vector_ps_square;
                iBtnMapping[3] = R.drawable.vector_ps_triangle;
                iBtnMapping[4] = R.drawable.vector_ps_cross;
                iBtnMapping[5] = R.drawable.vector_ps_circle;
            } else if (mType == 17) {
                iBtnMapping[0] = R.drawable.vector_ps_square;
                iBtnMapping[1] = R.drawable.vector_ps_triangle;
                iBtnMapping[2] = R.drawable.vector_ps_cross;
                iBtnMapping[3] = R.drawable.vector_ps_circle;

                iBtnMapping[4] = R.drawable.vector_ps_alphabet_l1;
                iBtnMapping[5] = R.drawable.vector_ps_alphabet_r1;
            } else if (mType == 18) {
                iBtnMapping[4] = R.drawable.vector_ps_arrow_left;
                iBtnMapping[5] = R.drawable.vector_ps_arrow_right;
            } else if (mType == 19) {
                iBtnMapping[2] = R.drawable.vector_ps_arrow_up;
                iBtnMapping[3] = R.drawable.vector_ps_arrow_down;

                iBtnMapping[4] = R.drawable.vector_ps_arrow_left;
                iBtnMapping[5] = R.drawable.vector_ps_arrow_right;
            } else if (mType == 20) {
                iBtnMapping[0] = R.drawable.vector_ps_alphabet_l1;
                iBtnMapping[1] = R.drawable.vector_ps_alphabet_r1;

                iBtnMapping[2] = R.drawable.vector_ps_arrow_up;
                iBtnMapping[3] = R.drawable.vector_ps_arrow_down;

                iBtnMapping[4] = R.drawable.vector_ps_arrow_left;
                iBtnMapping[5] = R.drawable.vector_ps_arrow_right;
            } else if (mType == 21) {
                iBtnMapping[0] = R.drawable.vector_ps_alphabet_r1;
                iBtnMapping[1] = R.drawable.vector_ps_alphabet_l1;

                iBtnMapping[2] = R.drawable.vector_ps_arrow_up;
                iBtnMapping[3] = R.drawable.vector_ps_arrow_down;

                iBtnMapping[4] = R.drawable.vector_ps_arrow_left;
                iBtnMapping[5] = R.drawable.vector_ps_arrow_right;
            }
        } else {
            // Types up to 7: a direction cross in a three-by-three grid of w-sized cells. The four
            // arms (cells 1, 3, 5 and 7) are stretched by 2*wp toward the centre, and the centre
            // cell 4 stays empty.
            int w = (int) ((float)(iWidth) / 3.0f);
            int wd = (int) ((float)(w) * 2.0f);
            int wp = Utils.getDpToPixel(10);

            if (m_rects != null) {
                // With iWidth 300 and 10 dp equal to 20 px, cell 1 spans x iX+100 to iX+200 and y
                // iY to iY+140, and cell 3 spans x iX to iX+140 and y iY+100 to iY+200. They
                // overlap at iX+100 to iX+140 and iY+100 to iY+140. Because onTouchEventDown
                // presses every cell that contains the point, a touch there presses up and left
                // together.
                m_rects[0].set(iX, iY, iX + w, iY + w);
                m_rects[1].set(iX + w, iY, iX + w + w, iY + w + wp + wp);
                m_rects[2].set(iX + w + w, iY, iX + w + w + w, iY + w);

                m_rects[3].set(iX, iY + w, iX + w + wp + wp, iY + w + w);
                m_rects[5].set(iX + w + w - wp - wp, iY + w, iX + w + w - wp + wp + w, iY + w + w);

                // Corner cells 0, 2, 6 and 8 stay plain w-sized squares; wd is 2w, the top edge of
                // the bottom row.
                m_rects[6].set(iX, iY + wd, iX + w, iY + w + wd);
                m_rects[7].set(iX + w, iY + w + w - wp - wp, iX + w + w, iY + w + w - wp + wp + w);
                m_rects[8].set(iX + w + w, iY + wd, iX + w + w + w, iY + w + wd);
            }

            // The arms always get direction icons; types 2 to 7 add L1 or R1 icons on corners 0, 6
            // or 8.
            iBtnMapping[1] = R.drawable.vector_ps_pad_top;
            iBtnMapping[3] = R.drawable.vector_ps_pad_left;
            iBtnMapping[5] = R.drawable.vector_ps_pad_right;
            iBtnMapping[7] = R.drawable.vector_ps_pad_bottom;

            if (mType == 2) {
                iBtnMapping[6] = R.drawable.vector_ps_alphabet_l1;
            } else if (mType == 3) {
                iBtnMapping[6] = R.drawable.vector_ps_alphabet_r1;
            } else if (mType == 4) {
                iBtnMapping[6] = R.drawable.vector_ps_alphabet_l1;
                iBtnMapping[8] = R.drawable.vector_ps_alphabet_r1;
            } else if (mType == 5) {
                iBtnMapping[6] = R.drawable.vector_ps_alphabet_r1;
                iBtnMapping[8] = R.drawable.vector_ps_alphabet_l1;
            } else if (mType == 6) {
                iBtnMapping[0] = R.drawable.vector_ps_alphabet_l1;
                iBtnMapping[6] = R.drawable.vector_ps_alphabet_r1;
            } else if (mType == 7) {
                iBtnMapping[0] = R.drawable.vector_ps_alphabet_r1;
                iBtnMapping[6] = R.drawable.vector_ps_alphabet_l1;
            }
        }
        // Final pass over every cell: clears the pressed state and owner, and loads two copies of
        // each chosen icon, tinted white for released and blue for pressed.
        for (index = 0; index < MAX_BUTTONS; index++) {
            m_status[index] = 0;
            m_selected[index] = -1;
            if (iBtnMapping[index] > -1) {
                m_btns_images[index][0] = (VectorDrawable) AppCompatResources.getDrawable(context, iBtnMapping[index]);
                m_btns_images[index][1] = (VectorDrawable) AppCompatResources.getDrawable(context, iBtnMapping[index]);
                DrawableCompat.setTint(m_btns_images[index][0], Color.parseColor("#ffffff"));
                DrawableCompat.setTint(m_btns_images[index][1], Color.parseColor("#0000ff"));
            }
        }
    }

    /**
     * Draws each cell's icon for its current state, skips cells with no icon, and sets the bounds
     * again from m_rects on every frame.
     */
    public void onDraw(Canvas canvas) {
        for (int index = 0; index < MAX_BUTTONS; index++) {
            VectorDrawable drawable = m_btns_images[index][m_status[index]];
            if (drawable != null) {
                if (m_rects[index] != null) {
                    drawable.setBounds(m_rects[index]);
                }
                drawable.draw(canvas);
            }
        }
    }

    /**
     * For pointer p at (x, y), presses every cell that contains the point and releases any cell
     * this pointer held that no longer contains it. Repeated calls with new positions therefore
     * slide a press from cell to cell. A key-down is sent on every call that lands in a cell, even
     * when that cell is already pressed.
     */
    public void onTouchEventDown(int x, int y, int p) {
        for (int index = 0; index < MAX_BUTTONS; index++) {
            if (m_rects[index].contains(x, y)) {
                m_selected[index] = p;
                m_status[index] = 1;
                onKeyToHat(NativeActivity.DEVICE_ID, index, true);
            } else if (m_selected[index] == p) {
                m_selected[index] = -1;
                m_status[index] = 0;
                onKeyToHat(NativeActivity.DEVICE_ID, index, false);
            }
        }
    }

    /**
     * Releases every cell that pointer p holds and sends their key-ups; cells held by other
     * pointers stay as they are.
     */
    public void onTouchEventUp(int p) {
        for (int index = 0; index < MAX_BUTTONS; index++) {
            if (m_selected[index] == p) {
                m_selected[index] = -1;
                m_status[index] = 0;
                onKeyToHat(NativeActivity.DEVICE_ID, index, false);
            }
        }
    }

    /**
     * Sends down, or up, for two keys together so that one cell can act as two buttons.
     */
    private void button_12(boolean enable, int deviceId, int keyCode1, int keyCode2) {
        if (enable) {
            NativeApp.keyDown(deviceId, keyCode1, false);
            NativeApp.keyDown(deviceId, keyCode2, false);
        } else {
            NativeApp.keyUp(deviceId, keyCode1);
            NativeApp.keyUp(deviceId, keyCode2);
        }
    }

    /**
     * Turns a cell index into a key code for the current mType, following the same type and cell
     * table as setDefine's icons, then sends it as a down or up through NativeApp.
     */
    private void onKeyToHat(int deviceId, int index, boolean isPressed) {
        int keyCode = -1;

        if (mType > 7 && mType < 15) {
            if (mType == 8) {
                if (index == 3)
                    keyCode = KeyEvent.KEYCODE_BUTTON_L1;
            } else if (mType == 9) {
                if (index == 3)
                    keyCode = KeyEvent.KEYCODE_BUTTON_R1;
            } else if (mType == 10) {
                if (index == 3) {
                    // Type 10's combined LR cell presses L1 and R1 together; the return skips the
                    // single-key send at the end.
                    button_12(isPressed, deviceId, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1);
                    return;
                }
            } else if (mType == 11) {
                if (index == 3)
                    keyCode = KeyEvent.KEYCODE_BUTTON_L1;
                else if (index == 4)
                    keyCode = KeyEvent.KEYCODE_BUTTON_R1;
            } else if (mType == 12) {
                if (index == 3)
                    keyCode = KeyEvent.KEYCODE_BUTTON_R1;
                else if (index == 4)
                    keyCode = KeyEvent.KEYCODE_BUTTON_L1;
            } else if (mType == 13) {
                if (index == 0)
                    keyCode = KeyEvent.KEYCODE_BUTTON_L1;
                else if (index == 3)
                    keyCode = KeyEvent.KEYCODE_BUTTON_R1;
            } else if (mType == 14) {
                if (index == 0)
                    keyCode = KeyEvent.KEYCODE_BUTTON_R1;
                else if (index == 3)
                    keyCode = KeyEvent.KEYCODE_BUTTON_L1;
            } else {
                if (index == 0)
                    keyCode = KeyEvent.KEYCODE_BUTTON_X;
                else if (index == 1)
                    keyCode = KeyEvent.KEYCODE_BUTTON_Y;
                else if (index == 3)
                    keyCode = KeyEvent.KEYCODE_BUTTON_A;
                else if (index == 4)
                    keyCode = KeyEvent.KEYCODE_BUTTON_B;
            }
        } else if (mType > 14) {
            // Cell numbers here follow the two-column grid built in setDefine; for example, cell 4
            // is the left cell of the bottom row.
            if (mType == 15) {
                if (index == 2)
                    keyCode = KeyEvent.KEYCODE_BUTTON_X;
                else if (index == 3)
                    keyCode = KeyEvent.KEYCODE_BUTTON_Y;
                else if (index == 4)
                    keyCode = KeyEvent.KEYCODE_BUTTON_A;
                else if (index == 5)
                    keyCode = KeyEvent.KEYCODE_BUTTON_B;
            } else if (mType == 16) {
                if (index == 0)
                    keyCode = KeyEvent.KEYCODE_BUTTON_L1;
                else if (index == 1)
                    keyCode = KeyEvent.KEYCODE_BUTTON_R1;
                else if (index == 2)
                    keyCode = KeyEvent.KEYCODE_BUTTON_X;
                else if (index == 3)
                    keyCode = KeyEvent.KEYCODE_BUTTON_Y;
                else if (index == 4)
                    keyCode = KeyEvent.KEYCODE_BUTTON_A;
                else if (index == 5)
                    keyCode = KeyEvent.KEYCODE_BUTTON_B;
            } else if (mType == 17) {
                if (index == 0)
                    keyCode = KeyEvent.KEYCODE_BUTTON_X;
                else if (index == 1)
                    keyCode = KeyEvent.KEYCODE_BUTTON_Y;
                else if (index == 2)
                    keyCode = KeyEvent.KEYCODE_BUTTON_A;
                else if (index == 3)
                    keyCode = KeyEvent.KEYCODE_BUTTON_B;

                else if (index == 4)
                    keyCode = KeyEvent.KEYCODE_BUTTON_L1;
                else if (index == 5)
                    keyCode = KeyEvent.KEYCODE_BUTTON_R1;
            } else if (mType == 18) {
				if (index == 4)
					keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
				else if (index == 5)
					keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
            } else if (mType == 19) {
                if (index == 2)
                    keyCode = KeyEvent.KEYCODE_DPAD_UP;
                else if (index == 3)
                    keyCode = KeyEvent.KEYCODE_DPAD_DOWN;

                else if (index == 4)
                    keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                else if (index == 5)
                    keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
            } else if (mType == 20) {
                if (index == 0)
                    keyCode = KeyEvent.KEYCODE_BUTTON_L1;
                else if (index == 1)
                    keyCode = KeyEvent.KEYCODE_BUTTON_R1;

                else if (index == 2)
                    keyCode = KeyEvent.KEYCODE_DPAD_UP;
                else if (index == 3)
                    keyCode = KeyEvent.KEYCODE_DPAD_DOWN;

                else if (index == 4)
                    keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                else if (index == 5)
                    keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
            } else if (mType == 21) {
                if (index == 0)
                    keyCode = KeyEvent.KEYCODE_BUTTON_R1;
                else if (index == 1)
                    keyCode = KeyEvent.KEYCODE_BUTTON_L1;

                else if (index == 2)
                    keyCode = KeyEvent.KEYCODE_DPAD_UP;
                else if (index == 3)
                    keyCode = KeyEvent.KEYCODE_DPAD_DOWN;

                else if (index == 4)
                    keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                else if (index == 5)
                    keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
            }
        } else {
            // Cross layouts: the arms map to D-pad directions first, and the type branches below
            // then set the corner keys.
            if (index == 1)
                keyCode = KeyEvent.KEYCODE_DPAD_UP;
            else if (index == 3)
                keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
            else if (index == 5)
                keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
            else if (index == 7)
                keyCode = KeyEvent.KEYCODE_DPAD_DOWN;

            // Types 2 to 5 use corners 6 and 8 for shoulders, while types 6 and 7 use corners 0
            // and 6.
            if (mType == 2) {
                if (index == 6)
                    keyCode = KeyEvent.KEYCODE_BUTTON_L1;
            } else if (mType == 3) {
                if (index == 6)
                    keyCode = KeyEvent.KEYCODE_BUTTON_R1;
            } else if (mType == 4) {
                if (index == 6)
                    keyCode = KeyEvent.KEYCODE_BUTTON_L1;
                else if (index == 8)
                    keyCode = KeyEvent.KEYCODE_BUTTON_R1;
            } else if (mType == 5) {
                if (index == 6)
                    keyCode = KeyEvent.KEYCODE_BUTTON_R1;
                else if (index == 8)
                    keyCode = KeyEvent.KEYCODE_BUTTON_L1;
            } else if (mType == 6) {
                if (index == 0)
                    keyCode = KeyEvent.KEYCODE_BUTTON_L1;
                else if (index == 6)
                    keyCode = KeyEvent.KEYCODE_BUTTON_R1;
            } else if (mType == 7) {
                if (index == 0)
                    keyCode = KeyEvent.KEYCODE_BUTTON_R1;
                else if (index == 6)
                    keyCode = KeyEvent.KEYCODE_BUTTON_L1;
            }
        }

        if (isPressed)
            NativeApp.keyDown(deviceId, keyCode, false);
        else
            NativeApp.keyUp(deviceId, keyCode);
    }
}
