/*
 * Draws and handles an on-screen game pad made of up to 25 rectangular touch buttons, and turns
 * touches into key-down and key-up events sent through NativeApp. The caller sets a layout number
 * with setType and then calls setDefine. setDefine computes each button's rectangle inside a given
 * box and loads a white idle image and a blue pressed image for every button the layout uses.
 * onDraw paints each button in its current state. onTouchEventDown and onTouchEventUp track which
 * pointer holds which button and call onKeyToPad, which maps the layout number and button index to
 * one Android key code or to a multi-key combination.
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

/**
 * Every per-button array below uses the same slot index, computed as row * 5 + col. A slot is a
 * live button only while its idle image is non-null; setDefine decides this, and both onDraw and
 * onTouchEventDown test it.
 */
public class classJoyButtons {
    /**
     * Twenty-five slots cover the five-by-five grid used by layouts above 30. The five-by-four
     * grid of the other layouts uses only slots 0 to 19.
     */
    private static final int MAX_BUTTONS = 25;

    /**
     * Layout number read by both setDefine and onKeyToPad. Values above 30 select the five-by-five
     * grid with a direction pad, and all others select the five-by-four grid. Changing it needs a
     * following setDefine call; otherwise the images and rectangles stay those of the old layout
     * while keys are mapped by the new one.
     */
    private int mType = 1;
    /**
     * Bounds of each slot, used both as the drawing bounds and as the touch hit area. The Rect
     * objects are created once in the constructor and reset in place by setDefine.
     */
    private final Rect[] m_rects = new Rect[MAX_BUTTONS];
    /**
     * Visual state per slot: 0 is idle and 1 is pressed. onDraw uses it directly as the second
     * index into m_btns_images, so only these two values are valid.
     */
    private final int[] m_status;
    /**
     * Pointer id that currently holds each slot, or -1 when the slot is free. It lets a pointer-up
     * release exactly the buttons that pointer pressed, even while other fingers hold other
     * buttons.
     */
    private final int[] m_selected;
    /**
     * Two images per slot: [0] is tinted white for idle and [1] is tinted blue for pressed. Both
     * are null for slots the current layout does not use, which is how draw and touch code skip
     * them.
     */
    private final VectorDrawable[][] m_btns_images;

    /**
     * Allocates the state arrays and one Rect per slot. Images stay null until setDefine runs, so
     * drawing and touch handling do nothing before that first call.
     */
    public classJoyButtons(){
        for (int idx = 0; idx < MAX_BUTTONS; idx++) {
            m_rects[idx] = new Rect();
        }
        m_status = new int[MAX_BUTTONS];
        m_selected = new int[MAX_BUTTONS];
        m_btns_images = new VectorDrawable[MAX_BUTTONS][2];
    }
    /**
     * Only stores the layout number. Rectangles and images are rebuilt on the next setDefine call,
     * and key mapping in onKeyToPad reads the new value at once.
     */
    public void setType(int value){ this.mType = value; }

    /**
     * Rebuilds the whole pad for the current mType inside the box whose top-left corner is (_left,
     * _top) and whose size is _width by _height. It first clears all images, then sets the
     * rectangles and picks a drawable resource for each used slot. Finally it loads the images and
     * resets every slot to idle and unowned. The context is used only to load the drawables.
     */
    public void setDefine(Context context, int _left, int _top, int _width, int _height){
        // Drawable resource id per slot. A value of -1 marks an unused slot, which gets no image
        // and therefore no button.
        final int[] res = new int[MAX_BUTTONS];
        int idx;

        // Clearing every image first makes slots used by a previous layout disappear when the new
        // layout does not assign them.
        for (idx = 0; idx < MAX_BUTTONS; ++idx) {
            res[idx] = -1;
            m_btns_images[idx][0] = null;
            m_btns_images[idx][1] = null;
        }

        // Layouts above 30 get a five-by-five grid with a direction pad in the middle. Every other
        // value, including the default 1, gets a five-by-four grid.
        if (mType > 30) {
            // Setup
            int ww = (int) (_width / 6F);
            // Cells are one sixth of the width wide, and the grid is shifted right by one cell
            // (the + ww in every rectangle below), so the leftmost sixth of the box stays empty.
            // For example, a 600 by 500 box at (0, 0) gives ww = 100 and hh = 100, and the five
            // columns span x 100 to 600.
            int hh = (int) (_height / 5F);
            // xx and yy are 40 percent of a cell's width and height. They are the distance by
            // which the four direction cells reach toward the middle cell; with ww = hh = 100,
            // both are 40 (100 / 2.5).
            int xx = (int) (ww / 2.5F);
            int yy = (int) (hh / 2.5F);

            for (int row = 0; row < 5; ++row) {
                for (int col = 0; col < 5; ++col) {
                    // Row-major slot index, so row 2 column 3 is slot 13. The middle cell, row 3
                    // column 3, is slot 18; it gets a rectangle but never an image in this layout
                    // family.
                    idx = row * 5 + col;
                    Rect r = m_rects[idx];
                    if (r == null)
                        continue;

                    // The up cell's bottom edge is pushed down by yy into the empty middle cell.
                    // With the 600 by 500 example, slot 13 becomes (400, 200) to (500, 340).
                    if (idx == 13) {        // UP
                        r.set((col) * ww + ww + _left, (row) * hh + _top,
                                (col + 1) * ww + ww + _left, (row + 1) * hh + yy + _top);
                    } else if (idx == 17) { // LEFT
                        // The left cell, row 3 column 2, has its right edge pushed by xx into the
                        // middle cell: (300, 300) to (440, 400) in the example. It overlaps the up
                        // cell at x 400 to 439 and y 300 to 339, so a touch there presses both up
                        // and left, giving a diagonal.
                        r.set((col) * ww + ww + _left, (row) * hh + _top,
                                (col + 1) * ww + ww + xx + _left, (row + 1) * hh + _top);
                    } else if (idx == 19) { // RIGHT
                        // The right cell, row 3 column 4, has its left edge pulled back by xx
                        // toward the middle: (460, 300) to (600, 400) in the example. It overlaps
                        // the up cell at x 460 to 499 and y 300 to 339.
                        r.set((col) * ww + ww - xx + _left, (row) * hh + _top,
                                (col + 1) * ww + ww + _left, (row + 1) * hh + _top);
                    } else if (idx == 23) { // DOWN
                        // The down cell, row 4 column 3, has its top edge raised by yy: (400, 360)
                        // to (500, 500) in the example. For y 360 to 399 it overlaps the left cell
                        // at x 400 to 439 and the right cell at x 460 to 499.
                        r.set((col) * ww + ww + _left, (row) * hh - yy + _top,
                                (col + 1) * ww + ww + _left, (row + 1) * hh + _top);
                    }
                    else {
                        // All other cells are one plain grid cell. For example, slot 24 (row 4,
                        // column 4) is (500, 400) to (600, 500) in the 600 by 500 example.
                        r.set((col) * ww + ww + _left, (row) * hh + _top,
                                (col + 1) * ww + ww + _left, (row + 1) * hh + _top);
                    }
                }
            }
            // The four direction images are set for every layout above 30. A value such as 31, or
            // one above 50, matches none of the branches below and shows only the direction pad.
            res[13] = R.drawable.vector_ps_pad_top;
            res[17] = R.drawable.vector_ps_pad_left;
            res[19] = R.drawable.vector_ps_pad_right;
            res[23] = R.drawable.vector_ps_pad_bottom;

            // Each layout from 32 to 50 adds the four face buttons at slots 12, 14, 22 and 24, the
            // cells diagonal to the middle, plus its own extra cells. Whatever is placed at a slot
            // here must agree with what onKeyToPad sends for the same layout and slot, because
            // only matching numbers keep the two in step.
            if (mType == 32) {
                res[12] = R.drawable.vector_ps_square;  // SQUARE
                res[14] = R.drawable.vector_ps_triangle;    // TRIANGLE
                res[22] = R.drawable.vector_ps_cross;   // CROSS
                res[24] = R.drawable.vector_ps_circle;      // CIRCLE
            } else if (mType == 33) {
                // Layouts 33 and 34 add a single shoulder cell at slot 9, and layout 35 puts both
                // shoulders side by side at slots 8 and 9.
                res[9] = R.drawable.vector_ps_alphabet_l1;  // L1
                res[12] = R.drawable.vector_ps_square;  // SQUARE
                res[14] = R.drawable.vector_ps_triangle;    // TRIANGLE
                res[22] = R.drawable.vector_ps_cross;   // CROSS
                res[24] = R.drawable.vector_ps_circle;      // CIRCLE
            } else if (mType == 34) {
                res[9] = R.drawable.vector_ps_alphabet_r1;  // R1
                res[12] = R.drawable.vector_ps_square;  // SQUARE
                res[14] = R.drawable.vector_ps_triangle;    // TRIANGLE
                res[22] = R.drawable.vector_ps_cross;   // CROSS
                res[24] = R.drawable.vector_ps_circle;      // CIRCLE
            } else if (mType == 35) {
                res[8] = R.drawable.vector_ps_alphabet_l1;  // L1
                res[9] = R.drawable.vector_ps_alphabet_r1;  // R1
                res[12] = R.drawable.vector_ps_square;      // SQUARE
                res[14] = R.drawable.vector_ps_triangle;    // TRIANGLE
                res[22] = R.drawable.vector_ps_cross;       // CROSS
                res[24] = R.drawable.vector_ps_circle;      // CIRCLE
            } else if (mType == 36) {
                // From layout 36 on, slots 7, 8 and 9 in row 1 hold two-key cells, and onKeyToPad
                // presses the named pair together for them.
                res[7] = R.drawable.vector_ps_alphabet_bx; // BX
                res[8] = R.drawable.vector_ps_alphabet_xy; // XY
                res[9] = R.drawable.vector_ps_alphabet_by; // BY
                res[12] = R.drawable.vector_ps_square; // SQUARE
                res[14] = R.drawable.vector_ps_triangle; // TRIANGLE
                res[22] = R.drawable.vector_ps_cross; // CROSS
                res[24] = R.drawable.vector_ps_circle; // CIRCLE
            } else if (mType == 37) {
                res[4] = R.drawable.vector_ps_alphabet_l1; // L1
                res[7] = R.drawable.vector_ps_alphabet_bx; // BX
                res[8] = R.drawable.vector_ps_alphabet_xy; // XY
                res[9] = R.drawable.vector_ps_alphabet_by; // BY
                res[12] = R.drawable.vector_ps_square; // SQUARE
                res[14] = R.drawable.vector_ps_triangle; // TRIANGLE
                res[22] = R.drawable.vector_ps_cross; // CROSS
                res[24] = R.drawable.vector_ps_circle; // CIRCLE
            } else if (mType == 38) {
                res[4] = R.drawable.vector_ps_alphabet_r1; // R1
                res[7] = R.drawable.vector_ps_alphabet_bx; // BX
                res[8] = R.drawable.vector_ps_alphabet_xy; // XY
                res[9] = R.drawable.vector_ps_alphabet_by; // BY
                res[12] = R.drawable.vector_ps_square; // SQUARE
                res[14] = R.drawable.vector_ps_triangle; // TRIANGLE
                res[22] = R.drawable.vector_ps_cross; // CROSS
                res[24] = R.drawable.vector_ps_circle; // CIRCLE
            } else if (mType == 39) {
                res[3] = R.drawable.vector_ps_alphabet_l1; // L1
                res[4] = R.drawable.vector_ps_alphabet_r1; // R1
                res[7] = R.drawable.vector_ps_alphabet_bx; // BX
                res[8] = R.drawable.vector_ps_alphabet_xy; // XY
                res[9] = R.drawable.vector_ps_alphabet_by; // BY
                res[12] = R.drawable.vector_ps_square; // SQUARE
                res[14] = R.drawable.vector_ps_triangle; // TRIANGLE
                res[22] = R.drawable.vector_ps_cross; // CROSS
                res[24] = R.drawable.vector_ps_circle; // CIRCLE
            } else if (mType == 40) {
                res[4] = R.drawable.vector_ps_alphabet_r1; // R1
                res[7] = R.drawable.vector_ps_alphabet_l1; // L1
                res[8] = R.drawable.vector_ps_alphabet_by; // BY
                // Slot 9 of layout 40 is a three-key cell, pressed as R1, B and Y together by
                // onKeyToPad. Layout 41 places the same cell at slot 21 instead.
                res[9] = R.drawable.vector_ps_alphabet_r1by; // R1/BY
                res[12] = R.drawable.vector_ps_square; // SQUARE
                res[14] = R.drawable.vector_ps_triangle; // TRIANGLE
                res[22] = R.drawable.vector_ps_cross; // CROSS
                res[24] = R.drawable.vector_ps_circle; // CIRCLE
            } else if (mType == 41) {
                res[7] = R.drawable.vector_ps_alphabet_l1; // L1
                res[8] = R.drawable.vector_ps_alphabet_r1; // R1
                res[9] = R.drawable.vector_ps_alphabet_by; // BY
                res[12] = R.drawable.vector_ps_square; // SQUARE
                res[14] = R.drawable.vector_ps_triangle; // TRIANGLE
                res[21] = R.drawable.vector_ps_alphabet_r1by; // R1/BY
                res[22] = R.drawable.vector_ps_cross; // CROSS
                res[24] = R.drawable.vector_ps_circle; // CIRCLE
            } else if (mType == 42) {
                res[7] = R.drawable.vector_ps_alphabet_l1; // L1
                res[8] = R.drawable.vector_ps_alphabet_r1; // R1
                res[9] = R.drawable.vector_ps_alphabet_lr; // L/R
                res[12] = R.drawable.vector_ps_square; // SQUARE
                res[14] = R.drawable.vector_ps_triangle; // TRIANGLE
                res[22] = R.drawable.vector_ps_cross; // CROSS
                res[24] = R.drawable.vector_ps_circle; // CIRCLE
            } else if (mType == 43) {
                res[7] = R.drawable.vector_ps_alphabet_bx; // BX
                res[8] = R.drawable.vector_ps_alphabet_xy; // XY
                res[9] = R.drawable.vector_ps_alphabet_by; // BY
                res[12] = R.drawable.vector_ps_square; // SQUARE
                res[14] = R.drawable.vector_ps_triangle; // TRIANGLE
                res[21] = R.drawable.vector_ps_alphabet_l1; // L1
                res[22] = R.drawable.vector_ps_cross; // CROSS
                res[24] = R.drawable.vector_ps_circle; // CIRCLE
            } else if (mType == 44) {
                res[7] = R.drawable.vector_ps_alphabet_bx; // BX
                res[8] = R.drawable.vector_ps_alphabet_xy; // XY
                res[9] = R.drawable.vector_ps_alphabet_by; // BY
                res[12] = R.drawable.vector_ps_square; // SQUARE
                res[14] = R.drawable.vector_ps_triangle; // TRIANGLE
                res[21] = R.drawable.vector_ps_alphabet_r1; // R1
                res[22] = R.drawable.vector_ps_cross; // CROSS
                res[24] = R.drawable.vector_ps_circle; // CIRCLE
            } else if (mType == 45) {
                res[7] = R.drawable.vector_ps_alphabet_bx; // BX
                res[8] = R.drawable.vector_ps_alphabet_xy; // XY
                res[9] = R.drawable.vector_ps_alphabet_by; // BY
                res[12] = R.drawable.vector_ps_square; // SQUARE
                res[14] = R.drawable.vector_ps_triangle; // TRIANGLE
                res[16] = R.drawable.vector_ps_alphabet_l1; // L1
                res[21] = R.drawable.vector_ps_alphabet_r1; // R1
                res[22] = R.drawable.vector_ps_cross; // CROSS
                res[24] = R.drawable.vector_ps_circle; // CIRCLE
            } else if (mType == 46) {
                res[7] = R.drawable.vector_ps_alphabet_bx; // BX
                res[8] = R.drawable.vector_ps_alphabet_xy; // XY
                res[9] = R.drawable.vector_ps_alphabet_by; // BY
                // Layouts 46 to 50 add pair cells at slots 11, 16 and 21, column 1 of rows 2 to 4.
                // Together with slots 7, 8 and 9, every pair of the four face keys then has its
                // own cell.
                res[11] = R.drawable.vector_ps_alphabet_ay; // AY
                res[12] = R.drawable.vector_ps_square; // SQUARE
                res[14] = R.drawable.vector_ps_triangle; // TRIANGLE
                res[16] = R.drawable.vector_ps_alphabet_ax; // AX
                res[21] = R.drawable.vector_ps_alphabet_ab; // AB
                res[22] = R.drawable.vector_ps_cross; // CROSS
                res[24] = R.drawable.vector_ps_circle; // CIRCLE
            } else if (mType == 47) {
                res[6] = R.drawable.vector_ps_alphabet_l1; // L1
                res[7] = R.drawable.vector_ps_alphabet_bx; // BX
                res[8] = R.drawable.vector_ps_alphabet_xy; // XY
                res[9] = R.drawable.vector_ps_alphabet_by; // BY
                res[11] = R.drawable.vector_ps_alphabet_ay; // AY
                res[12] = R.drawable.vector_ps_square; // SQUARE
                res[14] = R.drawable.vector_ps_triangle; // TRIANGLE
                res[16] = R.drawable.vector_ps_alphabet_ax; // AX
                res[21] = R.drawable.vector_ps_alphabet_ab; // AB
                res[22] = R.drawable.vector_ps_cross; // CROSS
                res[24] = R.drawable.vector_ps_circle; // CIRCLE
            } else if (mType == 48) {
                res[6] = R.drawable.vector_ps_alphabet_r1; // R1
                res[7] = R.drawable.vector_ps_alphabet_bx; // BX
                res[8] = R.drawable.vector_ps_alphabet_xy; // XY
                res[9] = R.drawable.vector_ps_alphabet_by; // BY
                res[11] = R.drawable.vector_ps_alphabet_ay; // AY
                res[12] = R.drawable.vector_ps_square; // SQUARE
                res[14] = R.drawable.vector_ps_triangle; // TRIANGLE
                res[16] = R.drawable.vector_ps_alphabet_ax; // AX
                res[21] = R.drawable.vector_ps_alphabet_ab; // AB
                res[22] = R.drawable.vector_ps_cross; // CROSS
                res[24] = R.drawable.vector_ps_circle; // CIRCLE
            } else if (mType == 49) {
                // Layouts 49 and 50 add three-key and four-key cells at slots 1 to 4 in row 0 and
                // at slot 6.
                res[1] = R.drawable.vector_ps_alphabet_aby; // ABY
                res[2] = R.drawable.vector_ps_alphabet_axy; // AXY
                res[3] = R.drawable.vector_ps_alphabet_bxy; // BXY
                res[4] = R.drawable.vector_ps_alphabet_abxy; // ABXY

                res[6] = R.drawable.vector_ps_alphabet_abx; // ABX
                res[7] = R.drawable.vector_ps_alphabet_bx; // BX
                res[8] = R.drawable.vector_ps_alphabet_xy; // XY
                res[9] = R.drawable.vector_ps_alphabet_by; // BY
                res[11] = R.drawable.vector_ps_alphabet_ay; // AY
                res[12] = R.drawable.vector_ps_square; // SQUARE
                res[14] = R.drawable.vector_ps_triangle; // TRIANGLE
                res[16] = R.drawable.vector_ps_alphabet_ax; // AX
                res[21] = R.drawable.vector_ps_alphabet_ab; // AB
                res[22] = R.drawable.vector_ps_cross; // CROSS
                res[24] = R.drawable.vector_ps_circle; // CIRCLE
            } else if (mType == 50) {
                res[1] = R.drawable.vector_ps_alphabet_aby; // ABY
                res[2] = R.drawable.vector_ps_alphabet_axy; // AXY
                res[3] = R.drawable.vector_ps_alphabet_bxy; // BXY
                res[4] = R.drawable.vector_ps_alphabet_abxy; // ABXY
                res[6] = R.drawable.vector_ps_alphabet_abx; // ABX
                res[7] = R.drawable.vector_ps_alphabet_bx; // BX
                res[8] = R.drawable.vector_ps_alphabet_xy; // XY
                res[9] = R.drawable.vector_ps_alphabet_by; // BY
                res[11] = R.drawable.vector_ps_alphabet_ay; // AY
                res[12] = R.drawable.vector_ps_square; // SQUARE
                res[14] = R.drawable.vector_ps_triangle; // TRIANGLE
                // Layout 50 alone adds shoulder cells at slots 15 and 20, column 0 of rows 3 and
                // 4.
                res[15] = R.drawable.vector_ps_alphabet_l1; // L1
                res[16] = R.drawable.vector_ps_alphabet_ax; // AX
                res[20] = R.drawable.vector_ps_alphabet_r1; // R1
                res[21] = R.drawable.vector_ps_alphabet_ab; // AB
                res[22] = R.drawable.vector_ps_cross; // CROSS
                res[24] = R.drawable.vector_ps_circle; // CIRCLE
            }
        } else {
            // Five columns by four rows fill the box up to integer truncation. A 500 by 400 box at
            // (0, 0) gives ww = hh = 100; a width of 503 still gives ww = 100, leaving a 3 pixel
            // strip on the right unused.
            int ww = (int) (_width / 5F);
            int hh = (int) (_height / 4F);

            for (int row = 0; row < 4; ++row) {
                for( int col = 0; col < 5; ++col) {
                    // Only slots 0 to 19 are set here. Slots 20 to 24 keep whatever bounds they
                    // had, which has no effect because this family never gives them an image.
                    idx = (row * 5 + col);

                    Rect r = m_rects[idx];
                    if (r == null)
                        continue;
                    // Plain cell without overlap. For example, slot 18 (row 3, column 3) becomes
                    // (300, 300) to (400, 400) in the 500 by 400 example.
                    r.set(((col) * ww) + _left, (row * hh) + _top, ((col + 1) * ww) + _left, ((row + 1) * hh) + _top);
                }
            }

            // Every layout of this family has the four face buttons in a two-by-two block at slots
            // 13, 14, 18 and 19; setBaseKeyPad maps them to keys. This includes the default 1,
            // which adds nothing else.
            res[13] = R.drawable.vector_ps_square;  // SQUARE
            res[14] = R.drawable.vector_ps_triangle; // TRIANGLE
            res[18] = R.drawable.vector_ps_cross;   // CROSS
            res[19] = R.drawable.vector_ps_circle;  // CIRCLE

            // Layouts 2 to 5 add shoulder cells in row 1: slot 9 alone, or slots 8 and 9 for
            // layout 5. Layout 4 uses slot 9 for both shoulders at once.
            if(mType == 2) {
                res[9] = R.drawable.vector_ps_alphabet_l1;// MODE = L
            } else if(mType == 3) {
                res[9] = R.drawable.vector_ps_alphabet_r1; // MODE = R
            } else if(mType == 4) {
                res[9] = R.drawable.vector_ps_alphabet_lr; // MODE = L/R
            } else if(mType == 5) {
                res[8] = R.drawable.vector_ps_alphabet_l1; // MODE = L
                res[9] = R.drawable.vector_ps_alphabet_r1; // MODE = R
            } else if(mType == 6) {
                res[9] = R.drawable.vector_ps_alphabet_l1; // MODE = L
                // Layouts 6 to 10 keep a shoulder cell at slot 9 (L for 6, R for 7 to 10) and add
                // six pair cells at slots 7, 8, 11, 12, 16 and 17. The MODE labels name the keys
                // onKeyToPad presses for each.
                res[7] = R.drawable.vector_ps_alphabet_bx; // MODE = B/X
                res[8] = R.drawable.vector_ps_alphabet_xy; // MODE = X/Y
                res[11] = R.drawable.vector_ps_alphabet_ay; // MODE = A/Y
                res[12] = R.drawable.vector_ps_alphabet_by; // MODE = B/Y
                res[16] = R.drawable.vector_ps_alphabet_ab; // MODE = A/B
                res[17] = R.drawable.vector_ps_alphabet_ax; // MODE = A/X
            } else if (mType == 7) {
                res[9] = R.drawable.vector_ps_alphabet_r1; // MODE = R
                res[7] = R.drawable.vector_ps_alphabet_bx; // MODE = B/X
                res[8] = R.drawable.vector_ps_alphabet_xy; // MODE = X/Y
                res[11] = R.drawable.vector_ps_alphabet_ay; // MODE = A/Y
                res[12] = R.drawable.vector_ps_alphabet_by; // MODE = B/Y
                res[16] = R.drawable.vector_ps_alphabet_ab; // MODE = A/B
                res[17] = R.drawable.vector_ps_alphabet_ax; // MODE = A/X
            } else if (mType == 8) {
                // Layout 8 adds an L cell at slot 6 beside the R cell at slot 9.
                res[6] = R.drawable.vector_ps_alphabet_l1; // MODE = L
                res[9] = R.drawable.vector_ps_alphabet_r1; // MODE = R
                res[7] = R.drawable.vector_ps_alphabet_bx; // MODE = B/X
                res[8] = R.drawable.vector_ps_alphabet_xy; // MODE = X/Y
                res[11] = R.drawable.vector_ps_alphabet_ay; // MODE = A/Y
                res[12] = R.drawable.vector_ps_alphabet_by; // MODE = B/Y
                res[16] = R.drawable.vector_ps_alphabet_ab; // MODE = A/B
                res[17] = R.drawable.vector_ps_alphabet_ax; // MODE = A/X
            } else if (mType == 9) {
                // Layouts 9 and 10 add three-key cells across row 0 at slots 1 to 4. Layout 10
                // turns slot 6 into a four-key cell instead of the L cell of layout 9.
                res[1] = R.drawable.vector_ps_alphabet_abx; // MODE = A/B/X
                res[2] = R.drawable.vector_ps_alphabet_aby; // MODE = A/B/Y
                res[3] = R.drawable.vector_ps_alphabet_axy; // MODE = A/X/Y
                res[4] = R.drawable.vector_ps_alphabet_bxy; // MODE = B/X/Y
                res[6] = R.drawable.vector_ps_alphabet_l1; // MODE = L
                res[9] = R.drawable.vector_ps_alphabet_r1; // MODE = R
                res[7] = R.drawable.vector_ps_alphabet_bx; // MODE = B/X
                res[8] = R.drawable.vector_ps_alphabet_xy; // MODE = X/Y
                res[11] = R.drawable.vector_ps_alphabet_ay; // MODE = A/Y
                res[12] = R.drawable.vector_ps_alphabet_by; // MODE = B/Y
                res[16] = R.drawable.vector_ps_alphabet_ab; // MODE = A/B
                res[17] = R.drawable.vector_ps_alphabet_ax; // MODE = A/X
            } else if (mType == 10) {
                res[1] = R.drawable.vector_ps_alphabet_abx; // MODE = A/B/X
                res[2] = R.drawable.vector_ps_alphabet_aby; // MODE = A/B/Y
                res[3] = R.drawable.vector_ps_alphabet_axy; // MODE = A/X/Y
                res[4] = R.drawable.vector_ps_alphabet_bxy; // MODE = B/X/Y
                res[6] = R.drawable.vector_ps_alphabet_abxy; // MODE = A/B/X/Y
                res[9] = R.drawable.vector_ps_alphabet_r1; // MODE = R
                res[7] = R.drawable.vector_ps_alphabet_bx; // MODE = B/X
                res[8] = R.drawable.vector_ps_alphabet_xy; // MODE = X/Y
                res[11] = R.drawable.vector_ps_alphabet_ay; // MODE = A/Y
                res[12] = R.drawable.vector_ps_alphabet_by; // MODE = B/Y
                res[16] = R.drawable.vector_ps_alphabet_ab; // MODE = A/B
                res[17] = R.drawable.vector_ps_alphabet_ax; // MODE = A/X
            }
            else if (mType == 11) {
                // Layouts 11 to 13 place shoulder cells in column 2 (slots 12 and 17) instead of
                // row 1.
                res[17] = R.drawable.vector_ps_alphabet_l1; // MODE = L
            }
            else if (mType == 12) {
                res[17] = R.drawable.vector_ps_alphabet_r1; // MODE = R
            }
            else if (mType == 13) {
                res[12] = R.drawable.vector_ps_alphabet_l1; // MODE = L
                res[17] = R.drawable.vector_ps_alphabet_r1; // MODE = R
            }
            else if (mType == 14) {
                // Layouts 14 to 17 use a pair arrangement different from 6 to 10, with pairs at
                // slots 3, 4, 7, 8, 9 and 12 and a shoulder at 17. onKeyToPad has a separate case
                // group for it.
                res[3] = R.drawable.vector_ps_alphabet_bx; // MODE = B/X
                res[4] = R.drawable.vector_ps_alphabet_xy; // MODE = X/Y
                res[7] = R.drawable.vector_ps_alphabet_ax; // MODE = A/X
                res[8] = R.drawable.vector_ps_alphabet_ay; // MODE = A/Y
                res[9] = R.drawable.vector_ps_alphabet_by; // MODE = B/Y
                res[12] = R.drawable.vector_ps_alphabet_ab; // MODE = A/B
                res[17] = R.drawable.vector_ps_alphabet_l1; // MODE = L
            }
            else if (mType == 15) {
                res[3] = R.drawable.vector_ps_alphabet_bx; // MODE = B/X
                res[4] = R.drawable.vector_ps_alphabet_xy; // MODE = X/Y
                res[7] = R.drawable.vector_ps_alphabet_ax; // MODE = A/X
                res[8] = R.drawable.vector_ps_alphabet_ay; // MODE = A/Y
                res[9] = R.drawable.vector_ps_alphabet_by; // MODE = B/Y
                res[12] = R.drawable.vector_ps_alphabet_ab; // MODE = A/B
                res[17] = R.drawable.vector_ps_alphabet_r1; // MODE = R
            }
            else if (mType == 16) {
                // Layout 16 adds L at slot 2 next to R at slot 17.
                res[2] = R.drawable.vector_ps_alphabet_l1; // MODE = L
                res[3] = R.drawable.vector_ps_alphabet_bx; // MODE = B/X
                res[4] = R.drawable.vector_ps_alphabet_xy; // MODE = X/Y
                res[7] = R.drawable.vector_ps_alphabet_ax; // MODE = A/X
                res[8] = R.drawable.vector_ps_alphabet_ay; // MODE = A/Y
                res[9] = R.drawable.vector_ps_alphabet_by; // MODE = B/Y
                res[12] = R.drawable.vector_ps_alphabet_ab; // MODE = A/B
                res[17] = R.drawable.vector_ps_alphabet_r1; // MODE = R
            }
            else if (mType == 17) {
                // Layout 17 puts three-key cells down column 1 (slots 1, 6, 11 and 16) and a
                // four-key cell at slot 2.
                res[1] = R.drawable.vector_ps_alphabet_bxy; // MODE = X/Y/B
                res[6] = R.drawable.vector_ps_alphabet_axy; // MODE = X/Y/A
                res[11] = R.drawable.vector_ps_alphabet_aby; // MODE = B/Y/A
                res[16] = R.drawable.vector_ps_alphabet_abx; // MODE = B/X/A
                res[2] = R.drawable.vector_ps_alphabet_abxy; // MODE = X/Y/B/A
                res[3] = R.drawable.vector_ps_alphabet_bx; // MODE = B/X
                res[4] = R.drawable.vector_ps_alphabet_xy; // MODE = X/Y
                res[7] = R.drawable.vector_ps_alphabet_ax; // MODE = A/X
                res[8] = R.drawable.vector_ps_alphabet_ay; // MODE = A/Y
                res[9] = R.drawable.vector_ps_alphabet_by; // MODE = B/Y
                res[12] = R.drawable.vector_ps_alphabet_ab; // MODE = A/B
                res[17] = R.drawable.vector_ps_alphabet_r1; // MODE = R
            }
            else if (mType == 18) {
                // Layouts 18 to 30 add direction cells at slots 8, 9, 12 and 17. onKeyToPad maps
                // these to the DPAD keys after its per-layout switch, for every layout in that
                // range.
                res[8] = R.drawable.vector_ps_arrow_left; // MODE = ARROW LEFT
                res[9] = R.drawable.vector_ps_arrow_right; // MODE = ARROW RIGHT
                res[12] = R.drawable.vector_ps_arrow_up; // MODE = ARROW UP
                res[17] = R.drawable.vector_ps_arrow_down; // MODE = ARROW DOWN
            }
            else if (mType == 19) {
                res[7] = R.drawable.vector_ps_alphabet_l1; // MODE = L
                res[8] = R.drawable.vector_ps_arrow_left; // MODE = ARROW LEFT
                res[9] = R.drawable.vector_ps_arrow_right; // MODE = ARROW RIGHT
                res[12] = R.drawable.vector_ps_arrow_up; // MODE = ARROW UP
                res[17] = R.drawable.vector_ps_arrow_down; // MODE = ARROW DOWN
            }
            else if (mType == 20) {
                res[7] = R.drawable.vector_ps_alphabet_r1; // MODE = R
                res[8] = R.drawable.vector_ps_arrow_left; // MODE = ARROW LEFT
                res[9] = R.drawable.vector_ps_arrow_right; // MODE = ARROW RIGHT
                res[12] = R.drawable.vector_ps_arrow_up; // MODE = ARROW UP
                res[17] = R.drawable.vector_ps_arrow_down; // MODE = ARROW DOWN
            }
            else if (mType == 21) {
                res[4] = R.drawable.vector_ps_alphabet_l1; // MODE = L
                res[8] = R.drawable.vector_ps_arrow_left; // MODE = ARROW LEFT
                res[9] = R.drawable.vector_ps_arrow_right; // MODE = ARROW RIGHT
                res[12] = R.drawable.vector_ps_arrow_up; // MODE = ARROW UP
                res[17] = R.drawable.vector_ps_arrow_down; // MODE = ARROW DOWN
            }
            else if (mType == 22) {
                res[4] = R.drawable.vector_ps_alphabet_r1; // MODE = R
                res[8] = R.drawable.vector_ps_arrow_left; // MODE = ARROW LEFT
                res[9] = R.drawable.vector_ps_arrow_right; // MODE = ARROW RIGHT
                res[12] = R.drawable.vector_ps_arrow_up; // MODE = ARROW UP
                res[17] = R.drawable.vector_ps_arrow_down; // MODE = ARROW DOWN
            }
            else if (mType == 23) {
                res[3] = R.drawable.vector_ps_alphabet_l1; // MODE = L1
                res[4] = R.drawable.vector_ps_alphabet_r1; // MODE = R1
                res[8] = R.drawable.vector_ps_arrow_left; // MODE = ARROW LEFT
                res[9] = R.drawable.vector_ps_arrow_right; // MODE = ARROW RIGHT
                res[12] = R.drawable.vector_ps_arrow_up; // MODE = ARROW UP
                res[17] = R.drawable.vector_ps_arrow_down; // MODE = ARROW DOWN
            }
            else if (mType == 24) {
                // Layouts 24 and 25 keep the direction cells, put shoulders at slots 1 and 4, and
                // put pairs at slots 2, 3, 6, 7, 11 and 16.
                res[1] = R.drawable.vector_ps_alphabet_l1; // MODE = L1
                res[2] = R.drawable.vector_ps_alphabet_ab; // MODE = A/B
                res[6] = R.drawable.vector_ps_alphabet_ay; // MODE = A/Y
                res[7] = R.drawable.vector_ps_alphabet_by; // MODE = B/Y
                res[11] = R.drawable.vector_ps_alphabet_bx; // MODE = B/X
                res[16] = R.drawable.vector_ps_alphabet_xy; // MODE = X/Y
                res[3] = R.drawable.vector_ps_alphabet_ax; // MODE = A/X
                res[4] = R.drawable.vector_ps_alphabet_r1; // MODE = R1
                res[8] = R.drawable.vector_ps_arrow_left; // MODE = ARROW LEFT
                res[9] = R.drawable.vector_ps_arrow_right; // MODE = ARROW RIGHT
                res[12] = R.drawable.vector_ps_arrow_up; // MODE = ARROW UP
                res[17] = R.drawable.vector_ps_arrow_down; // MODE = ARROW DOWN
            }
            else if (mType == 25) {
                // Layout 25 adds three-key cells down column 0 (slots 0, 5, 10 and 15). It makes
                // slot 1 a four-key cell, taking the place of layout 24's L1 cell there.
                res[0] = R.drawable.vector_ps_alphabet_bxy; // MODE = B/X/Y
                res[5] = R.drawable.vector_ps_alphabet_axy; // MODE = A/X/Y
                res[10] = R.drawable.vector_ps_alphabet_aby; // MODE = A/Y/B
                res[15] = R.drawable.vector_ps_alphabet_abx; // MODE = A/X/B
                res[1] = R.drawable.vector_ps_alphabet_abxy; // MODE = A/B/X/Y
                res[2] = R.drawable.vector_ps_alphabet_ab; // MODE = A/B
                res[6] = R.drawable.vector_ps_alphabet_ay; // MODE = A/Y
                res[7] = R.drawable.vector_ps_alphabet_by; // MODE = B/Y
                res[11] = R.drawable.vector_ps_alphabet_bx; // MODE = B/X
                res[16] = R.drawable.vector_ps_alphabet_xy; // MODE = X/Y
                res[3] = R.drawable.vector_ps_alphabet_ax; // MODE = A/X
                res[4] = R.drawable.vector_ps_alphabet_r1; // MODE = R1
                res[8] = R.drawable.vector_ps_arrow_left; // MODE = ARROW LEFT
                res[9] = R.drawable.vector_ps_arrow_right; // MODE = ARROW RIGHT
                res[12] = R.drawable.vector_ps_arrow_up; // MODE = ARROW UP
                res[17] = R.drawable.vector_ps_arrow_down; // MODE = ARROW DOWN
            }
            else if (mType == 26) {
                res[16] = R.drawable.vector_ps_alphabet_l1; // MODE = L1
                res[8] = R.drawable.vector_ps_arrow_left; // MODE = ARROW LEFT
                res[9] = R.drawable.vector_ps_arrow_right; // MODE = ARROW RIGHT
                res[12] = R.drawable.vector_ps_arrow_up; // MODE = ARROW UP
                res[17] = R.drawable.vector_ps_arrow_down; // MODE = ARROW DOWN
            }
            else if (mType == 27) {
                res[16] = R.drawable.vector_ps_alphabet_r1; // MODE = R1
                res[8] = R.drawable.vector_ps_arrow_left; // MODE = ARROW LEFT
                res[9] = R.drawable.vector_ps_arrow_right; // MODE = ARROW RIGHT
                res[12] = R.drawable.vector_ps_arrow_up; // MODE = ARROW UP
                res[17] = R.drawable.vector_ps_arrow_down; // MODE = ARROW DOWN
            }
            else if (mType == 28) {
                res[11] = R.drawable.vector_ps_alphabet_l1; // MODE = L1
                res[16] = R.drawable.vector_ps_alphabet_r1; // MODE = R1
                res[8] = R.drawable.vector_ps_arrow_left; // MODE = ARROW LEFT
                res[9] = R.drawable.vector_ps_arrow_right; // MODE = ARROW RIGHT
                res[12] = R.drawable.vector_ps_arrow_up; // MODE = ARROW UP
                res[17] = R.drawable.vector_ps_arrow_down; // MODE = ARROW DOWN
            }
            else if (mType == 29) {
                // Layout 29 moves the pairs to slots 2, 3, 4, 6, 7 and 11 and the shoulders to
                // slots 1 and 16.
                res[6] = R.drawable.vector_ps_alphabet_ax; // MODE =A/X
                res[7] = R.drawable.vector_ps_alphabet_ay; // MODE =A/Y
                res[1] = R.drawable.vector_ps_alphabet_l1; // MODE =L1
                res[2] = R.drawable.vector_ps_alphabet_by; // MODE =B/Y
                res[3] = R.drawable.vector_ps_alphabet_bx; // MODE =B/X
                res[4] = R.drawable.vector_ps_alphabet_xy; // MODE =X/Y
                res[11] = R.drawable.vector_ps_alphabet_ab; // MODE =A/B
                res[16] = R.drawable.vector_ps_alphabet_r1; // MODE =R1
                res[8] = R.drawable.vector_ps_arrow_left; // MODE =<-
                res[9] = R.drawable.vector_ps_arrow_right; // MODE =->
                res[12] = R.drawable.vector_ps_arrow_up; // MODE =UP
                res[17] = R.drawable.vector_ps_arrow_down; // MODE =DOWN
            }
            else if (mType == 30) {
                // Layout 30 is layout 29 with the column 0 three-key cells added and with slot 1
                // as a four-key cell in place of L1.
                res[0] = R.drawable.vector_ps_alphabet_bxy;// MODE =B/X/Y
                res[5] = R.drawable.vector_ps_alphabet_axy;// MODE =A/X/Y
                res[10] = R.drawable.vector_ps_alphabet_aby;// MODE =A/Y/B
                res[15] = R.drawable.vector_ps_alphabet_abx;// MODE =A/X/B
                res[6] = R.drawable.vector_ps_alphabet_ax;// MODE =A/X
                res[7] = R.drawable.vector_ps_alphabet_ay;// MODE =A/Y
                res[1] = R.drawable.vector_ps_alphabet_abxy;// MODE =A/B/X/Y
                res[2] = R.drawable.vector_ps_alphabet_by;// MODE =B/Y
                res[3] = R.drawable.vector_ps_alphabet_bx;// MODE =B/X
                res[4] = R.drawable.vector_ps_alphabet_xy;// MODE =X/Y
                res[11] = R.drawable.vector_ps_alphabet_ab;// MODE = A/B
                res[16] = R.drawable.vector_ps_alphabet_r1;// MODE = R
                res[8] = R.drawable.vector_ps_arrow_left;// MODE = ARROW LEFT
                res[9] = R.drawable.vector_ps_arrow_right;// MODE = ARROW RIGHT
                res[12] = R.drawable.vector_ps_arrow_up;// MODE = ARROW UP
                res[17] = R.drawable.vector_ps_arrow_down;// MODE = ARROW DOWN
            }
        }

        // Resets every slot to idle and unowned, so no pressed state carries over into the new
        // layout.
        for(idx = 0; idx < MAX_BUTTONS; ++idx) {
            m_status[idx] = 0;
            m_selected[idx] = -1;

            // Only slots with a resource id become buttons, and each gets an idle image and a
            // pressed image from the same resource.
            if (res[idx] > -1) {
                m_btns_images[idx][0] = (VectorDrawable) AppCompatResources.getDrawable(context, res[idx]);
                m_btns_images[idx][1] = (VectorDrawable) AppCompatResources.getDrawable(context, res[idx]);
                // White marks the idle image and blue the pressed one; onDraw chooses between them
                // through m_status.
                DrawableCompat.setTint(m_btns_images[idx][0], Color.parseColor("#ffffff"));
                DrawableCompat.setTint(m_btns_images[idx][1], Color.parseColor("#0000ff"));
            }
        }
    }

    /**
     * Draws each live slot with the image for its current state. Bounds are set from m_rects on
     * every call, so rectangles changed by setDefine take effect on the next draw.
     */
    public void onDraw(Canvas canvas){
        for (int idx = 0; idx < MAX_BUTTONS; idx++) {
            // A null image here means the slot is unused. The status value, 0 or 1, selects the
            // idle or pressed image.
            VectorDrawable vd = m_btns_images[idx][m_status[idx]];
            if (vd == null) continue;

            Rect r = m_rects[idx];
            if (r != null) {
                vd.setBounds(r);
            }

            vd.draw(canvas);
        }
    }

    /**
     * Hit-tests one pointer position against all live slots. Every slot containing the point is
     * claimed by this pointer and pressed, so overlapping direction cells press together. Any slot
     * this pointer held that no longer contains the point is released, so repeated calls for the
     * same pointer with new coordinates make the press follow the finger. A slot held by another
     * pointer is taken over when this one touches it, and a slot still containing the point sends
     * another key-down.
     */
    public void onTouchEventDown(int x, int y, int pointerId) {
        for (int idx = 0; idx < MAX_BUTTONS; ++idx) {
            if (m_btns_images[idx][0] != null) {
                // Rect.contains is half-open, so a point on a cell's right or bottom edge falls
                // outside that cell.
                if (m_rects[idx].contains(x, y)) {
                    // Recording the owner lets this pointer's later up event release the slot.
                    m_selected[idx] = pointerId;
                    m_status[idx] = 1;
                    onKeyToPad(idx, true);
                } else if (m_selected[idx] == pointerId) {
                    m_selected[idx] = -1;
                    m_status[idx] = 0;
                    onKeyToPad(idx, false);
                }
            }
        }
    }

    /**
     * Releases every slot held by the lifted pointer and sends a key-up for each. No coordinates
     * are needed because ownership is tracked in m_selected.
     */
    public void onTouchEventUp(int pointerId) {
        for (int idx = 0; idx < MAX_BUTTONS; ++idx) {
            if (m_selected[idx] == pointerId) {
                m_selected[idx] = -1;
                m_status[idx] = 0;
                onKeyToPad(idx, false);
            }
        }
    }

    /**
     * Presses or releases two keys for one combination cell, in the order given both ways.
     * onKeyToPad returns right after calling it, so its own single-key send is skipped.
     */
    private void button_12(final boolean pressed, final int device, final int key0, final int key1){
        if (pressed) {
            NativeApp.keyDown(device, key0, false);
            NativeApp.keyDown(device, key1, false);
        } else {
            NativeApp.keyUp(device, key0);
            NativeApp.keyUp(device, key1);
        }
    }

    /**
     * Same as button_12 for three keys; the three-key cells, such as A+B+Y, use it.
     */
    private void button_13(final boolean pressed, final int device, final int key0, final int key1, final int key2) {
        if (pressed) {
            NativeApp.keyDown(device, key0, false);
            NativeApp.keyDown(device, key1, false);
            NativeApp.keyDown(device, key2, false);
        } else {
            NativeApp.keyUp(device, key0);
            NativeApp.keyUp(device, key1);
            NativeApp.keyUp(device, key2);
        }
    }
    /**
     * Used by the four-key cells of layouts 10, 17, 25, 30, 49 and 50, with the same A, B, X, Y
     * order for both press and release.
     */
    private void button_14(final boolean pressed, final int device){  // all four face buttons
        if (pressed) {
            NativeApp.keyDown(device, KeyEvent.KEYCODE_BUTTON_A, false);     // CROSS
            NativeApp.keyDown(device, KeyEvent.KEYCODE_BUTTON_B, false);     // CIRCLE
            NativeApp.keyDown(device, KeyEvent.KEYCODE_BUTTON_X, false);     // SQUARE
            NativeApp.keyDown(device, KeyEvent.KEYCODE_BUTTON_Y, false);     // TRIANGLE
        } else {
            NativeApp.keyUp(device, KeyEvent.KEYCODE_BUTTON_A);    // CROSS
            NativeApp.keyUp(device, KeyEvent.KEYCODE_BUTTON_B);    // CIRCLE
            NativeApp.keyUp(device, KeyEvent.KEYCODE_BUTTON_X);    // SQUARE
            NativeApp.keyUp(device, KeyEvent.KEYCODE_BUTTON_Y);    // TRIANGLE
        }
    }

    /**
     * Turns a press or release of one slot into key events for the current layout. A combination
     * cell calls button_12, button_13 or button_14 and returns; otherwise one key code is chosen
     * and sent at the end. Later steps overwrite earlier ones. For layouts above 30 the order is
     * the per-layout switch, then the face slots, then the direction slots. For the others it is
     * the switch, then the arrows for 18 and up, then the face slots.
     */
    private void onKeyToPad(int idx, boolean pressed) {
        // Every event from this pad goes to this one device id.
        final int device = NativeActivity.DEVICE_ID;  // pad device id
        // Stays -1 when no step matches the slot, and is then passed to keyDown or keyUp
        // unchanged.
        int keyCode = -1;

        // This split must match the one in setDefine, because the same slot number means different
        // buttons in the two grid families; slot 13 is up here and square in the other branch.
        if (mType > 30) {
            // layouts 32..50: extra buttons first, then the face buttons
            if (mType >= 32 && mType <= 50) {
                // A break leaves keyCode for the steps after the switch, while a return means a
                // combination helper has already sent the events.
                switch (mType) {
                    case 33:
                        if (idx == 9) {
                            keyCode = KeyEvent.KEYCODE_BUTTON_L1;    // BUTTON_L
                        }
                        break;
                    case 34:
                        if (idx == 9) {
                            keyCode = KeyEvent.KEYCODE_BUTTON_R1;    // BUTTON_R
                        }
                        break;
                    case 35:
                        if (idx == 8) {
                            keyCode = KeyEvent.KEYCODE_BUTTON_L1;    // BUTTON_L
                        }
                        else if (idx == 9) {
                            keyCode = KeyEvent.KEYCODE_BUTTON_R1;    // BUTTON_R
                        }
                        break;
                    case 36:
                        if (idx == 7) {
                            // Layout 36 slot 7 is the B+X cell, and slots 8 and 9 are X+Y and B+Y.
                            // The same three pairs recur at these slots in layouts 37 to 39 and 43
                            // to 50.
                            button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X);
                            return;
                        }
                        else if (idx == 8) {
                            button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y);
                            return;
                        }
                        else if (idx == 9) {
                            button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_Y);
                            return;
                        }
                        break;
                    case 37:
                        if (idx == 4) {
                            keyCode = KeyEvent.KEYCODE_BUTTON_L1;    // BUTTON_L
                        }
                        else if (idx == 7) {
                            button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X);
                            return;
                        }
                        else if (idx == 8) {
                            button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y);
                            return;
                        }
                        else if (idx == 9) {
                            button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_Y);
                            return;
                        }
                        break;
                    case 38:
                        if (idx == 4) {
                            keyCode = KeyEvent.KEYCODE_BUTTON_R1;    // BUTTON_R
                        }
                        else if (idx == 7) {
                            button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X);
                            return;
                        }
                        else if (idx == 8) {
                            button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y);
                            return;
                        }
                        else if (idx == 9) {
                            button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_Y);
                            return;
                        }
                        break;
                    case 39:
                        if (idx == 3) {
                            keyCode = KeyEvent.KEYCODE_BUTTON_L1;    // BUTTON_L
                        }
                        else if (idx == 4) {
                            keyCode = KeyEvent.KEYCODE_BUTTON_R1;    // BUTTON_R
                        }
                        else if (idx == 7) {
                            button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X);
                            return;
                        }
                        else if (idx == 8) {
                            button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y);
                            return;
                        }
                        else if (idx == 9) {
                            button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_Y);
                            return;
                        }
                        break;
                    case 40:
                        if (idx == 4) {
                            keyCode = KeyEvent.KEYCODE_BUTTON_R1;    // BUTTON_R
                        }
                        else if (idx == 7) {
                            keyCode = KeyEvent.KEYCODE_BUTTON_L1;    // BUTTON_L
                        }
                        else if (idx == 8) {
                            // Layout 40 uses slot 8 for B+Y and slot 9 for the three-key R1, B and
                            // Y cell, so its row 1 differs from layouts 36 to 39.
                            button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_Y);
                            return;
                        }
                        else if (idx == 9) {
                            // R1 + B + Y
                            button_13(pressed, device, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_Y);
                            return;
                        }
                        break;
                    case 41:
                        if (idx == 7) {
                            keyCode = KeyEvent.KEYCODE_BUTTON_L1;    // BUTTON_L
                        }
                        else if (idx == 8) {
                            keyCode = KeyEvent.KEYCODE_BUTTON_R1;    // BUTTON_R
                        }
                        else if (idx == 9) {
                            button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_Y);
                            return;
                        }
                        else if (idx == 21) {
                            // R1 + B + Y
                            button_13(pressed, device, KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_Y);
                            return;
                        }
                        break;
                    case 42:
                        if (idx == 7) {
                            keyCode = KeyEvent.KEYCODE_BUTTON_L1;    // BUTTON_L
                        }
                        else if (idx == 8) {
                            keyCode = KeyEvent.KEYCODE_BUTTON_R1;    // BUTTON_R
                        }
                        else if (idx == 9) {
                            // Layout 42 slot 9 presses both shoulders together.
                            button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1);
                            return;
                        }
                        break;
                    case 43:
                        if (idx == 7) {
                            button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X);
                            return;
                        }
                        else if (idx == 8) {
                            button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y);
                            return;
                        }
                        else if (idx == 9) {
                            button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_Y);
                            return;
                        }
                        else if (idx == 21) {
                            keyCode = KeyEvent.KEYCODE_BUTTON_L1;    // BUTTON_L
                        }
                        break;
                    case 44:
                        if (idx == 7) {
                            button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X);
                            return;
                        }
                        else if (idx == 8) {
                            button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y);
                            return;
                        }
                        else if (idx == 9) {
                            button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_Y);
                            return;
                        }
                        else if (idx == 21) {
                            keyCode = KeyEvent.KEYCODE_BUTTON_R1;    // BUTTON_R
                        }
                        break;
                    case 45:
                        if (idx == 7) {
                            button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X);
                            return;
                        }
                        else if (idx == 8) {
                            button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y);
                            return;
                        }
                        else if (idx == 9) {
                            button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_Y);
                            return;
                        }
                        else if (idx == 16) {
                            keyCode = KeyEvent.KEYCODE_BUTTON_L1;    // BUTTON_L
                        }
                        else if (idx == 21) {
                            keyCode = KeyEvent.KEYCODE_BUTTON_R1;    // BUTTON_R
                        }
                        break;
                    case 46:
                    case 47:
                    case 48:
                    case 49:
                    case 50:
                        // The layout-specific tests run before the shared pairs because slot 6
                        // means L1 in 47, R1 in 48 and A+B+X in 49 and 50. For example, layout 48
                        // slot 6 sets R1 and breaks. The face and direction steps do not match
                        // slot 6, so R1 is sent.
                        if (mType == 47 && idx == 6) {
                            keyCode = KeyEvent.KEYCODE_BUTTON_L1;    // BUTTON_L
                            break;
                        }
                        if (mType == 48 && idx == 6) {
                            keyCode = KeyEvent.KEYCODE_BUTTON_R1;    // BUTTON_R
                            break;
                        }
                        // Three-key and four-key cells of layouts 49 and 50, in row 0 and at slot
                        // 6.
                        if (mType == 49 || mType == 50) {
                            if (idx == 1) {
                                // ABY
                                button_13(pressed, device, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_Y);
                                return;
                            }
                            else if (idx == 2) {
                                // AXY
                                button_13(pressed, device, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y);
                                return;
                            }
                            else if (idx == 3) {
                                // BXY
                                button_13(pressed, device, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y);
                                return;
                            }
                            else if (idx == 4) {
                                // ABXY
                                button_14(pressed, device);
                                return;
                            }
                            else if (idx == 6) {
                                // ABX
                                button_13(pressed, device, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X);
                                return;
                            }
                        }
                        // Layout 50 shoulder cells; slots 15 and 20 carry no button in layouts 46
                        // to 49.
                        if (mType == 50) {
                            if (idx == 15) {
                                keyCode = KeyEvent.KEYCODE_BUTTON_L1;    // BUTTON_L
                                break;
                            }
                            if (idx == 20) {
                                keyCode = KeyEvent.KEYCODE_BUTTON_R1;    // BUTTON_R
                                break;
                            }
                        }
                        // Pairs common to layouts 46 to 50: the three in row 1 plus A+Y, A+X and
                        // A+B down column 1.
                        if (idx == 7) {
                            button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X);
                            return;
                        }
                        else if (idx == 8) {
                            button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y);
                            return;
                        }
                        else if (idx == 9) {
                            button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_Y);
                            return;
                        }
                        else if (idx == 11) {
                            button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_Y);
                            return;
                        }
                        else if (idx == 16) {
                            button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_X);
                            return;
                        }
                        else if (idx == 21) {
                            button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B);
                            return;
                        }
                        break;
                }

                // Face keys for slots 12, 14, 22 and 24. The switch above never assigns these
                // slots, so this step never overwrites a shoulder key.
                if (idx == 12) {
                    keyCode = KeyEvent.KEYCODE_BUTTON_X;    // SQUARE
                }
                else if (idx == 14) {
                    keyCode = KeyEvent.KEYCODE_BUTTON_Y;    // TRIANGLE
                }
                else if (idx == 22) {
                    keyCode = KeyEvent.KEYCODE_BUTTON_A;    // CROSS
                }
                else if (idx == 24) {
                    keyCode = KeyEvent.KEYCODE_BUTTON_B;    // CIRCLE
                }
            }

            // Direction slots are resolved for every layout above 30, including those outside 32
            // to 50 that skip the switch. For layout 31, slot 13 gives DPAD_UP.
            keyCode = setBaseKeyPadDirection(idx, keyCode);
        }

        else {
            // Layouts with no case here, such as 1 and 18, get their keys only from the arrow and
            // face steps after the switch.
            switch(mType) {
                case 2: // L
                    if (idx == 9) {
                        keyCode = KeyEvent.KEYCODE_BUTTON_L1;    // BUTTON_L
                    }
                    break;
                case 3: // R
                    if (idx == 9) {
                        keyCode = KeyEvent.KEYCODE_BUTTON_R1;    // BUTTON_R
                    }
                    break;
                case 4: // L/R
                    if (idx == 9) {
                        // Layout 4's single shoulder cell presses L1 and R1 together.
                        button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_L1, KeyEvent.KEYCODE_BUTTON_R1);
                        return;
                    }
                    break;
                case 5:
                    if (idx == 8) {
                        keyCode = KeyEvent.KEYCODE_BUTTON_L1;    // BUTTON_L
                    }
                    else if (idx == 9) {
                        keyCode = KeyEvent.KEYCODE_BUTTON_R1;    // BUTTON_R
                    }
                    break;
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                    // Order matters in this group: slot 9 is L1 for 6 and R1 for 7 to 10, and slot
                    // 6 is L1 for 8 and 9 but the four-key cell for 10. For example, layout 10
                    // slot 9 fails the first two tests and gets R1 from the third.
                    if (mType == 6 && idx == 9) {
                        keyCode = KeyEvent.KEYCODE_BUTTON_L1;    // BUTTON_L
                        break;
                    }
                    if ((mType == 8 || mType == 9) && idx == 6) {
                        keyCode = KeyEvent.KEYCODE_BUTTON_L1;    // BUTTON_L
                        break;
                    }
                    if (mType != 6 && idx == 9) {
                        keyCode = KeyEvent.KEYCODE_BUTTON_R1;    // BUTTON_R
                        break;
                    }
                    // Three-key cells in row 0 of layouts 9 and 10.
                    if (mType == 9 || mType == 10) {
                        if (idx == 1) {
                            // ABX
                            button_13(pressed, device,KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X);
                            return;
                        }
                        else if (idx == 2) {
                            // ABY
                            button_13(pressed, device,KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_Y);
                            return;
                        }
                        else if (idx == 3) {
                            // AXY
                            button_13(pressed, device,KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y);
                            return;
                        }
                        else if (idx == 4) {
                            // BXY
                            button_13(pressed, device,KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y);
                            return;
                        }
                    }
                    if (mType == 10 && idx == 6) {
                        // ABXY
                        button_14(pressed, device);
                        return;
                    }
                    // Pairs shared by layouts 6 to 10: B+X, X+Y, A+Y, B+Y, A+B and A+X at slots 7,
                    // 8, 11, 12, 16 and 17, matching the MODE images in setDefine.
                    if (idx == 7) {
                        button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X);
                        return;
                    }
                    else if (idx == 8) {
                        button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y);
                        return;
                    }
                    else if (idx == 11) {
                        button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_Y);
                        return;
                    }
                    else if (idx == 12) {
                        button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_Y);
                        return;
                    }
                    else if (idx == 16) {
                        button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B);
                        return;
                    }
                    else if (idx == 17) {
                        button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_X);
                        return;
                    }
                    break;

                case 11:
                    if (idx == 17) {
                        keyCode = KeyEvent.KEYCODE_BUTTON_L1;    // BUTTON_L
                    }
                    break;
                case 12:
                    if (idx == 17) {
                        keyCode = KeyEvent.KEYCODE_BUTTON_R1;    // BUTTON_R
                    }
                    break;
                case 13:
                    if (idx == 12) {
                        keyCode = KeyEvent.KEYCODE_BUTTON_L1;    // BUTTON_L
                    }
                    else if (idx == 17) {
                        keyCode = KeyEvent.KEYCODE_BUTTON_R1;    // BUTTON_R
                    }
                    break;
                case 14:
                case 15:
                case 16:
                case 17:
                    // Layout 16's extra L1 at slot 2 is tested first, because layout 17 uses slot
                    // 2 for its four-key cell.
                    if (mType == 16 && idx == 2) {
                        keyCode = KeyEvent.KEYCODE_BUTTON_L1;    // BUTTON_L
                        break;
                    }
                    if (mType == 17) {
                        if (idx == 1) {
                            // BXY
                            button_13(pressed, device,KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y);
                            return;
                        }
                        else if (idx == 6) {
                            // AXY
                            button_13(pressed, device,KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y);
                            return;
                        }
                        else if (idx == 11) {
                            // ABY
                            button_13(pressed, device,KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_Y);
                            return;
                        }
                        else if (idx == 16) {
                            // ABX
                            button_13(pressed, device,KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X);
                            return;
                        }
                        else if (idx == 2) {
                            // ABXY
                            button_14(pressed, device);
                            return;
                        }
                    }
                    // Pairs shared by layouts 14 to 17 at slots 3, 4, 7, 8, 9 and 12.
                    if (idx == 3) {
                        button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X);
                        return;
                    }
                    else if (idx == 4) {
                        button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y);
                        return;
                    }
                    else if (idx == 7) {
                        button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_X);
                        return;
                    }
                    else if (idx == 8) {
                        button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_Y);
                        return;
                    }
                    else if (idx == 9) {
                        button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_Y);
                        return;
                    }
                    else if (idx == 12) {
                        button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B);
                        return;
                    }
                    else if (idx == 17) {
                        // Slot 17 is the one shoulder cell of this group: L1 for 14, and R1 for
                        // 15, 16 and 17.
                        if (mType == 14) {
                            keyCode = KeyEvent.KEYCODE_BUTTON_L1;    // L
                        }
                        else {
                            keyCode = KeyEvent.KEYCODE_BUTTON_R1;    // R
                        }
                    }
                    break;
                case 19:
                    if (idx == 7) {
                        keyCode = KeyEvent.KEYCODE_BUTTON_L1;    // BUTTON_L
                    }
                    break;
                case 20:
                    if (idx == 7) {
                        keyCode = KeyEvent.KEYCODE_BUTTON_R1;    // BUTTON_R
                    }
                    break;
                case 21:
                    if (idx == 4) {
                        keyCode = KeyEvent.KEYCODE_BUTTON_L1;    // BUTTON_L
                    }
                    break;
                case 22:
                    if (idx == 4) {
                        keyCode = KeyEvent.KEYCODE_BUTTON_R1;    // BUTTON_R
                    }
                    break;
                case 23:
                    if (idx == 3) {
                        keyCode = KeyEvent.KEYCODE_BUTTON_L1;    // BUTTON_L
                    }
                    else if (idx == 4) {
                        keyCode = KeyEvent.KEYCODE_BUTTON_R1;    // BUTTON_R
                    }
                    break;
                case 24:
                case 25:
                    // Layout 25's column 0 three-key cells and its slot 1 four-key cell are
                    // checked first. So in layout 25, slot 1 never reaches the L1 test below that
                    // layout 24 uses.
                    if (mType == 25) {
                        if (idx == 0) {
                            // BXY
                            button_13(pressed, device,KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y);
                            return;
                        }
                        else if (idx == 5) {
                            // AXY
                            button_13(pressed, device,KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y);
                            return;
                        }
                        else if (idx == 10) {
                            // ABY
                            button_13(pressed, device,KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_Y);
                            return;
                        }
                        else if (idx == 15) {
                            // ABX
                            button_13(pressed, device,KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X);
                            return;
                        }
                        else if (idx == 1) {
                            // ABXY
                            button_14(pressed, device);
                            return;
                        }
                    }
                    // Shared by layouts 24 and 25: L1 at slot 1, R1 at slot 4, and pairs at slots
                    // 2, 3, 6, 7, 11 and 16.
                    if (idx == 1) {
                        keyCode = KeyEvent.KEYCODE_BUTTON_L1;    // BUTTON_L
                    }
                    else if (idx == 2) {
                        button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B);
                        return;
                    }
                    else if (idx == 6) {
                        button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_Y);
                        return;
                    }
                    else if (idx == 7) {
                        button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_Y);
                        return;
                    }
                    else if (idx == 11) {
                        button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X);
                        return;
                    }
                    else if (idx == 16) {
                        button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y);
                        return;
                    }
                    else if (idx == 3) {
                        button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_X);
                        return;
                    }
                    else if (idx == 4) {
                        keyCode = KeyEvent.KEYCODE_BUTTON_R1;    // BUTTON_R
                    }
                    break;
                case 26:
                    if (idx == 16) {
                        keyCode = KeyEvent.KEYCODE_BUTTON_L1;    // BUTTON_L
                    }
                    break;
                case 27:
                    if (idx == 16) {
                        keyCode = KeyEvent.KEYCODE_BUTTON_R1;    // BUTTON_R
                    }
                    break;
                case 28:
                    if (idx == 11) {
                        keyCode = KeyEvent.KEYCODE_BUTTON_L1;    // BUTTON_L
                    }
                    else if (idx == 16) {
                        keyCode = KeyEvent.KEYCODE_BUTTON_R1;    // BUTTON_R
                    }
                    break;
                case 29:
                case 30:
                    // As with 24 and 25, layout 30 claims slots 0, 5, 10, 15 and 1 first, so its
                    // slot 1 is the four-key cell rather than layout 29's L1.
                    if (mType == 30) {
                        if (idx == 0) {
                            // BXY
                            button_13(pressed, device,KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y);
                            return;
                        }
                        else if (idx == 5) {
                            // AXY
                            button_13(pressed, device,KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y);
                            return;
                        }
                        else if (idx == 10) {
                            // ABY
                            button_13(pressed, device,KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_Y);
                            return;
                        }
                        else if (idx == 15) {
                            // ABX
                            button_13(pressed, device,KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X);
                            return;
                        }
                        else if (idx == 1) {
                            // ABXY
                            button_14(pressed, device);
                            return;
                        }
                    }
                    // Shared by layouts 29 and 30: pairs at slots 2, 3, 4, 6, 7 and 11, L1 at slot
                    // 1 and R1 at slot 16.
                    if (idx == 6) {
                        button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_X);
                        return;
                    }
                    else if (idx == 7) {
                        button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_Y);
                        return;
                    }
                    else if (idx == 1) {
                        keyCode = KeyEvent.KEYCODE_BUTTON_L1;    // BUTTON_L
                    }
                    else if (idx == 2) {
                        button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_Y);
                        return;
                    }
                    else if (idx == 3) {
                        button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X);
                        return;
                    }
                    else if (idx == 4) {
                        button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_Y);
                        return;
                    }
                    else if (idx == 11) {
                        button_12(pressed, device, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B);
                        return;
                    }
                    else if (idx == 16) {
                        keyCode = KeyEvent.KEYCODE_BUTTON_R1;    // BUTTON_R
                    }
                    break;
            }

            // arrow layouts 18..30
            if (mType >= 18) {
                // Arrow cells override whatever the switch chose for slots 8, 9, 12 and 17. In
                // layouts 18 to 30 the switch never assigns these slots, so nothing is lost.
                if (idx == 8) {
                    keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
                }
                else if (idx == 9) {
                    keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
                }
                else if (idx == 12) {
                    keyCode = KeyEvent.KEYCODE_DPAD_UP;
                }
                else if (idx == 17) {
                    keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
                }
            }

            // Face slots are resolved last for every layout of this family.
            keyCode = setBaseKeyPad(idx, keyCode);
        }

        // Single-key path, reached only when no combination helper returned earlier.
        if (pressed) {
            NativeApp.keyDown(device, keyCode, false);
        }
        else {
            NativeApp.keyUp(device, keyCode);
        }
    }

    /**
     * Returns the face key for slots 13, 14, 18 and 19 of the five-by-four grid, and returns the
     * incoming key unchanged for any other slot.
     */
    private int setBaseKeyPad(int idx, int key){
        // face buttons of the 5x4 layout
        if (idx == 13) {
            key = KeyEvent.KEYCODE_BUTTON_X;    // SQUARE
        }
        else if (idx == 14) {
            key = KeyEvent.KEYCODE_BUTTON_Y;    // TRIANGLE
        }
        else if (idx == 18) {
            key = KeyEvent.KEYCODE_BUTTON_A;    // CROSS
        }
        else if (idx == 19) {
            key = KeyEvent.KEYCODE_BUTTON_B;    // CIRCLE
        }
        return key;
    }
    /**
     * Returns the DPAD key for the four direction slots of the five-by-five grid and the incoming
     * key unchanged otherwise. Two overlapping direction cells therefore send two separate DPAD
     * key events, one per onKeyToPad call.
     */
    private int setBaseKeyPadDirection(int idx, int key){
        if (idx == 13) {
            key = KeyEvent.KEYCODE_DPAD_UP;
        }
        else if (idx == 17) {
            key = KeyEvent.KEYCODE_DPAD_LEFT;
        }
        else if (idx == 19) {
            key = KeyEvent.KEYCODE_DPAD_RIGHT;
        }
        else if (idx == 23) {
            key = KeyEvent.KEYCODE_DPAD_DOWN;
        }
        return key;
    }
}
