/*
 * An editable text view that draws line numbers in its left padding, keeps a bounded undo/redo
 * history of edits, maps Ctrl shortcuts and Tab, and colors syntax in a window of text around the
 * visible region. A TextWatcher records each change as an edit item holding its start offset, the
 * replaced text and the inserted text. Undo and redo move a position through that list and replay
 * text with a flag set, so replays are not recorded. setupEditor must run before the history,
 * line-number or watcher methods are used, because it creates the objects they dereference. The
 * history can be saved to SharedPreferences and restored, guarded by a hash of the current text.
 */
package kr.co.tordevex.mypsp.editor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import androidx.appcompat.widget.AppCompatEditText;

import java.util.LinkedList;
import java.util.List;

import kr.co.tordevex.mypsp.AppApplication;
import kr.co.tordevex.mypsp.ParentActivity;
import kr.co.tordevex.mypsp.editor.texteditor.HighlightColorProvider;
import kr.co.tordevex.mypsp.editor.texteditor.HighlightDriver;
import kr.co.tordevex.mypsp.editor.texteditor.HighlightInfo;
import kr.co.tordevex.mypsp.editor.texteditor.LineUtils;
import kr.co.tordevex.mypsp.utilsmy.Utils;

public class MyEditorText extends AppCompatEditText {

    private final TextPaint mPaintNumbers = new TextPaint();
    private int mPaddingTop;
    /**
     * Size in sp passed to setTextSize; setupEditor sets it to 16 and the plus/minus methods keep
     * it within 10 to 100.
     */
    private float mfTextSize = 12f;
    /**
     * X coordinate in pixels where the right-aligned line numbers end.
     */
    private int mNumbersWidth;
    private int mLineHeight;
    /**
     * Also chooses the left padding in updatePadding, so toggling it needs a following
     * updatePadding call to make room for the numbers.
     */
    boolean mIsLineNumbers = true;
    /**
     * Cached layout line count; onDraw rebuilds the line arrays only when getLineCount differs, so
     * setting it to 0 forces a rebuild on the next draw.
     */
    private int mLineCount = 0;
    private int mRealLine = 0;

    /**
     * True only around the replace calls in undo and redo, so the watcher skips recording those
     * replays.
     */
    private boolean mIsUndoOrRedo;
    private EditHistory mEditHistory;
    private EditTextChangeListener mChangeListener;
    /**
     * Last undo/redo availability shown in the menu; afterTextChanged compares against these so
     * the menu is invalidated only when availability changes.
     */
    private boolean mShowUndo;
    private boolean mShowRedo;
    private boolean mIsTextwrap;
    /**
     * Tracks whether the watcher is attached so enableTextChangedListener does not add it a second
     * time.
     */
    private boolean mIsEnabledChangeListener;

    public MyEditorText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Order matters: the history must exist before setMaxHistorySize dereferences it, and
     * mfTextSize must be 16 before updatePadding derives the left padding from it. The watcher is
     * not attached here; callers attach it with enableTextChangedListener.
     */
    public void setupEditor() {
        mfTextSize = 16f;

        mEditHistory = new EditHistory();
        mChangeListener = new EditTextChangeListener();
        mLineUtils = new LineUtils();

        mPaintNumbers.setAntiAlias(true);
        mPaintNumbers.setDither(false);
        mPaintNumbers.setTextAlign(Paint.Align.RIGHT);
        mPaintNumbers.setColor(Color.GRAY);

        setTextColor(Color.BLACK);
        this.updatePadding();
        setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE);

        setTypeface(Typeface.DEFAULT);
        setTextSize(mfTextSize);
        setFocusable(true);

        // Both a click and gaining focus ask the input method to show the soft keyboard.
        setOnClickListener(view -> {
            final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(MyEditorText.this, InputMethodManager.SHOW_IMPLICIT);
        });

        setOnFocusChangeListener((view, hasFocus) -> {
            if (hasFocus) {
                final InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(MyEditorText.this, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        this.setMaxHistorySize(30);
        this.resetVariables();
    }

    /**
     * With line numbers the left padding is twice the text size in dp, so size 16 gives 32 dp of
     * gutter; without them it is 5 dp. mPaddingTop is not view padding but the baseline offset
     * onDraw adds to each number.
     */
    public void updatePadding() {
        Context context = getContext();
        if (mIsLineNumbers) {
            setPadding((int) Utils.convertDpToPixel(2 * mfTextSize, context), (int) Utils.convertDpToPixel(5, context), (int) Utils.convertDpToPixel(5, context), 0);
        } else {
            setPadding((int) Utils.convertDpToPixel(5, context), (int) Utils.convertDpToPixel(5, context), (int) Utils.convertDpToPixel(5, context), 0);
        }
        mPaddingTop = (int) Utils.convertDpToPixel(2, context);
    }

    /**
     * Steps down by 2 sp; for example 11 becomes 9, which is clamped to 10.
     */
    public void setTextSizeMinus() {
        mfTextSize = mfTextSize - 2f;
        if (mfTextSize < 10f) mfTextSize = 10f;
        setTextSize(mfTextSize);
    }

    /**
     * Steps up by 2 sp; for example 99 becomes 101, which is clamped to 100.
     */
    public void setTextSizePlus() {
        mfTextSize = mfTextSize + 2f;
        if (mfTextSize > 100f) mfTextSize = 100f;
        setTextSize(mfTextSize);
    }

    /**
     * Only changes which rows onDraw numbers; it does not change how the layout wraps text.
     */
    public void setTextWrap(boolean wrap) {
        mIsTextwrap = wrap;
    }

    /**
     * Numbers are drawn at 65% of the text size in pixels, e.g. 16 sp at density 2 gives 20.8,
     * truncated to 20. The gutter edge is a fixed 32 dp times 0.8 regardless of size, and the line
     * height is cached for spacing the numbers.
     */
    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);

        final float density = getContext().getResources().getDisplayMetrics().density;
        mPaintNumbers.setTextSize((int) (size * density * 0.65f));
        mNumbersWidth = (int) (Utils.convertDpToPixel(32, getContext()) * 0.8);
        mLineHeight = getLineHeight();
    }

    /**
     * Null until setupEditor runs, which keeps onDraw from building line arrays before then.
     */
    private LineUtils mLineUtils;
    /**
     * Parallel per-layout-row arrays filled by LineUtils: whether a row gets a number, and the
     * number shown for it.
     */
    private boolean[] mIsGoodLineArray;
    private int[] mRealLineArray;

    @Override
    public void onDraw(Canvas canvas) {
        try {
            // Rebuilds the arrays only when the row count changes, covering the whole layout from
            // row 0.
            if (mLineUtils != null && mLineCount != getLineCount()) {
                mLineCount = getLineCount();
                Editable text = getText();
                String sText = "";
                if (text != null)
                    sText = text.toString();
                mLineUtils.updateHasNewLineArray(0, mLineCount, getLayout(), sText);
                mIsGoodLineArray = mLineUtils.mArrGoodLines;
                mRealLineArray = mLineUtils.mArrRealLines;
            }

            // Draw line numbers in the left padding
            if (mIsGoodLineArray != null && mRealLineArray != null && mIsLineNumbers) {
                // Rows are spaced by the cached line height: row i has its baseline at mPaddingTop
                // plus (i + 1) line heights. With wrapping on, only flagged rows are numbered, so
                // continuation rows stay blank; with wrapping off every row is numbered.
                for (int i = 0; i < mLineCount; i++) {
                    if (!mIsTextwrap || mIsGoodLineArray[i]) {
                        mRealLine = mRealLineArray[i];
                        canvas.drawText(String.valueOf(mRealLine),
                                mNumbersWidth,
                                mPaddingTop + mLineHeight * (i + 1),
                                mPaintNumbers
                        );
                    }
                }
            }
        } catch (Exception e) {
        }

        super.onDraw(canvas);
    }

    /**
     * Ctrl+A, X, C and V go through the standard context-menu actions; Ctrl+S asks the current
     * activity to save only when it is the editor activity, and reports the key as handled either
     * way. Other Ctrl keys fall through to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (event.isCtrlPressed()) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_A: // ctrl+a
                    return this.onTextContextMenuItem(android.R.id.selectAll);
                case KeyEvent.KEYCODE_X: // ctrl+x
                    return this.onTextContextMenuItem(android.R.id.cut);
                case KeyEvent.KEYCODE_C: // ctrl+c
                    return this.onTextContextMenuItem(android.R.id.copy);
                case KeyEvent.KEYCODE_V: // ctrl+v
                    return this.onTextContextMenuItem(android.R.id.paste);
                case KeyEvent.KEYCODE_S: // ctrl+s;
                    ParentActivity activity = AppApplication.getCurrentActivity();
                    if (activity != null && activity instanceof MyEditorActivity)
                        ((MyEditorActivity) activity).WriteTextFile();
                    return true;

                default:
                    return super.onKeyDown(keyCode, event);
            }
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_TAB:
                // Selection offsets can be -1 when there is none, so they are clamped to 0; min
                // and max handle a selection made backwards.
                int start = Math.max(this.getSelectionStart(), 0);
                int end = Math.max(this.getSelectionEnd(), 0);
                Editable text = this.getText();
                if (text != null)
                    text.replace(Math.min(start, end), Math.max(start, end),
                            "  ", 0, 2);
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Consumes the key-up events of the shortcuts and Tab so they are not handled again; every
     * other key-up returns false without calling the default handler.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (event.isCtrlPressed()) {
            switch (keyCode) {
                // Trap the keycodes.
                case KeyEvent.KEYCODE_A: // ctrl+a
                case KeyEvent.KEYCODE_X: // ctrl+x
                case KeyEvent.KEYCODE_C: // ctrl+c
                case KeyEvent.KEYCODE_V: // ctrl+v
                case KeyEvent.KEYCODE_Y: // ctrl+y
                case KeyEvent.KEYCODE_Z: // ctrl+z
                case KeyEvent.KEYCODE_S: // ctrl+s;
                    return true;
                default:
                    return false;
            }
        }

        switch (keyCode) {
            case KeyEvent.KEYCODE_TAB:
                return true;
        }
        return false;
    }

    /**
     * Position counts the entries currently applied, so undo is possible while it is above 0 and
     * redo while entries remain after it.
     */
    public boolean getCanUndo() {
        return mEditHistory.mmPosition > 0;
    }

    public boolean getCanRedo() {
        return mEditHistory.mmPosition < mEditHistory.size();
    }

    /**
     * getPrevious steps the position back, then the inserted text is swapped for the replaced
     * text. Example: an edit at 5 that replaced "x" with "ab" is undone by replacing 5..7 with
     * "x", leaving the cursor at 6.
     */
    public void undo() {
        if (mEditHistory == null)
            return;

        final EditItem edit = mEditHistory.getPrevious();
        if (edit == null)
            return;

        final Editable text = getEditableText();
        final int start = edit.mmStart;

        int afterLength = 0;
        if (edit.mmAfter != null)
            afterLength = edit.mmAfter.length();

        final int end = start + afterLength;

        mIsUndoOrRedo = true;
        text.replace(start, end, edit.mmBefore);
        mIsUndoOrRedo = false;

        // Every underline span in the whole text is removed after the replay.
        for (final Object o : text.getSpans(0, text.length(),
                UnderlineSpan.class)) {
            text.removeSpan(o);
        }

        int updateCursorIdx = start;
        if (edit.mmBefore != null)
            updateCursorIdx += edit.mmBefore.length();
        Selection.setSelection(text, updateCursorIdx);
    }

    /**
     * Mirror of undo: getNext steps forward and the replaced text's range is swapped back to the
     * inserted text, with the cursor placed after it.
     */
    public void redo() {
        if (mEditHistory == null)
            return;

        final EditItem edit = mEditHistory.getNext();
        if (edit == null)
            return;

        final Editable text = getEditableText();
        final int start = edit.mmStart;

        int beforeLength = 0;
        if (edit.mmBefore != null)
            beforeLength = edit.mmBefore.length();

        final int end = start + beforeLength;

        mIsUndoOrRedo = true;
        text.replace(start, end, edit.mmAfter);
        mIsUndoOrRedo = false;

        for (final Object o : text.getSpans(0, text.length(),
                UnderlineSpan.class)) {
            text.removeSpan(o);
        }

        int updateCursorIdx = start;
        if (edit.mmAfter != null)
            updateCursorIdx += edit.mmAfter.length();
        Selection.setSelection(text, updateCursorIdx);
    }

    /**
     * A negative size disables trimming; setupEditor passes 30.
     */
    public void setMaxHistorySize(int maxHistorySize) {
        mEditHistory.setMaxHistorySize(maxHistorySize);
    }

    /**
     * Clears history and undo/redo flags, marks the watcher as detached and zeroes the line count
     * so the next draw rebuilds the line arrays.
     */
    public void resetVariables() {
        if (mEditHistory != null)
            mEditHistory.clear();

        mIsEnabledChangeListener = false;
        mLineCount = 0;
        mRealLine = 0;
        mIsUndoOrRedo = false;
        mShowUndo = false;
        mShowRedo = false;
        mFirstVisibleIndex = 0;
        mFirstColoredIndex = 0;
    }

    /**
     * The watcher is detached while the text is set, so loading content is not recorded as an
     * edit, then attached again.
     */
    public void replaceTextKeepCursor(Editable e) {
        disableTextChangedListener();
        if (e != null)
            this.setText(e);
        else
            this.setText("");
        enableTextChangedListener();
    }

    /**
     * Unlike the Editable overload, this does not detach the watcher, so the change is recorded if
     * the watcher is attached.
     */
    public void replaceTextKeepCursor(String s) {
        if (s != null)
            this.setText(s);
        else
            this.setText("");
    }

    public void disableTextChangedListener() {
        mIsEnabledChangeListener = false;
        this.removeTextChangedListener(mChangeListener);
    }

    /**
     * Character offsets of the visible range and of where coloring starts.
     */
    private int mFirstVisibleIndex;
    private int mLastVisibleIndex;
    private int mFirstColoredIndex;

    /**
     * Removes all spans from e, then colors a window of it. isAll, or a view not yet measured,
     * selects the whole text; otherwise the visible rows come from the activity's vertical scroll
     * view. Any error, including the activity not being the editor activity, is swallowed and e is
     * returned.
     */
    public Editable highlight(Editable e, boolean isAll) {
        if (e == null)
            return e;

        ParentActivity activity = AppApplication.getCurrentActivity();
        if (activity == null)
            return e;

        try {
            MyEditorActivity myActivity = (MyEditorActivity) activity;
            ScrollView scrollView = myActivity.mScrollViewVertical;
            String fileExtension = myActivity.getFileExtension();

            e.clearSpans();

            if (e.length() == 0)
                return e;

            int length = e.length();
            int viewHeight = getHeight();
            int screenHeight = getResources().getDisplayMetrics().heightPixels;

            if (isAll || viewHeight <= 0) {
                mFirstVisibleIndex = 0;
                mLastVisibleIndex = length;
            } else {
                Layout layout = getLayout();
                int vFirstLine = LineUtils.getFirstVisibleLine(scrollView, viewHeight, mLineCount);
                int vLastLine = LineUtils.getLastVisibleLine(scrollView, viewHeight, mLineCount, screenHeight);
                mFirstVisibleIndex = layout.getLineStart(vFirstLine);
                // The last visible line from LineUtils is treated as exclusive, so the end offset
                // is taken from the row before it.
                mLastVisibleIndex = layout.getLineEnd(vLastLine - 1);
            }

            // Coloring starts a fifth of the whole text before the visible start; with length 1000
            // and visible start 500 it begins at 300. The clamps keep the start at or above 0 and
            // not past the end.
            mFirstColoredIndex = mFirstVisibleIndex - length / 5;
            if (mFirstColoredIndex < 0)
                mFirstColoredIndex = 0;

            if (mLastVisibleIndex > e.length())
                mLastVisibleIndex = e.length();

            if (mFirstColoredIndex > mLastVisibleIndex)
                mFirstColoredIndex = mLastVisibleIndex;

            HighlightColorProvider colorProvider = new HighlightColorProvider();
            HighlightDriver highlightDriver = new HighlightDriver(colorProvider, fileExtension);
            List<HighlightInfo> highlightInfo;

            // The window's start offset is passed with the subsequence, and the returned positions
            // are applied to e without adjustment.
            highlightInfo = highlightDriver.highlightText
                    (e.subSequence(mFirstColoredIndex, mLastVisibleIndex), mFirstColoredIndex);

            for (HighlightInfo info : highlightInfo) {
                e.setSpan(
                        new ForegroundColorSpan(getContext().getColor(info.getColor())),
                        info.getStart(),
                        info.getEnd(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                );
            }
        } catch (Exception err) {
        }
        return e;
    }

    /**
     * The flag keeps the same watcher from being attached twice.
     */
    public void enableTextChangedListener() {
        if (!mIsEnabledChangeListener) {
            this.addTextChangedListener(mChangeListener);
            mIsEnabledChangeListener = true;
        }
    }

    /**
     * Refreshes the cached flags without invalidating the menu.
     */
    public void clearHistory() {
        mEditHistory.clear();
        mShowUndo = this.getCanUndo();
        mShowRedo = this.getCanRedo();
    }

    /**
     * Keys are prefixed by stateKey: the text's hash, max size, position and count, then per entry
     * stateKey.N.start, .before and .after, e.g. "ed.0.start" for key "ed".
     */
    public void storePersistentState(SharedPreferences.Editor editor, String stateKey) {
        editor.putString(stateKey + ".hash",
                String.valueOf(getText().toString().hashCode()));
        editor.putInt(stateKey + ".maxSize",
                mEditHistory.mmMaxHistorySize);
        editor.putInt(stateKey + ".position", mEditHistory.mmPosition);
        editor.putInt(stateKey + ".size", mEditHistory.mmHistory
                .size());

        int index = 0;
        for (EditItem ei : mEditHistory.mmHistory) {
            final String keyBase = stateKey + "." + (index++);
            editor.putInt(keyBase + ".start", ei.mmStart);
            editor.putString(keyBase + ".before", ei.mmBefore.toString());
            editor.putString(keyBase + ".after", ei.mmAfter.toString());
        }
    }

    /**
     * On failure the history is cleared. It returns true, leaving the history as it was, when
     * nothing was stored or there is no text.
     */
    public boolean restorePersistentState(SharedPreferences sp, String stateKey)
            throws IllegalStateException {

        boolean success = doRestorePersistentState(sp, stateKey);
        if (!success) {
            mEditHistory.clear();
        }
        return success;
    }

    private boolean doRestorePersistentState(SharedPreferences sp,
                                             String stateKey) {

        final String hashKey = stateKey + ".hash";
        final String hash = sp.getString(hashKey, null);
        if (hash == null) {
            return true;
        }

        Editable text = this.getText();
        if (text == null) {
            return true;
        }

        // A different hash means the text changed since saving, so stored offsets would not match
        // it and the history is rejected.
        if (Integer.parseInt(hash) != text.toString().hashCode()) {
            return false;
        }

        mEditHistory.clear();
        // The max size is set before re-adding entries, so add trims while restoring.
        mEditHistory.mmMaxHistorySize = sp.getInt(stateKey +
                ".maxSize", -1);
        int count = sp.getInt(stateKey + ".size", -1);
        if (count == -1) {
            return false;
        }

        for (int i = 0; i < count; i++) {
            final String keyBase = stateKey + "." + i;
            final int start = sp.getInt(keyBase + ".start", -1);
            final String before = sp.getString(keyBase + ".before", null);
            final String after = sp.getString(keyBase + ".after", null);

            if ((start == -1) || (before == null) || (after == null)) {
                return false;
            }
            mEditHistory.add(new EditItem(start, before, after));
        }

        // Position is read last because each add advanced it; a missing value fails the restore.
        mEditHistory.mmPosition = sp.getInt(stateKey + ".position", -1);
        return mEditHistory.mmPosition != -1;
    }

    /**
     * Entries before mmPosition are applied edits; entries from mmPosition onward are redoable.
     */
    private static final class EditHistory {
        private int mmPosition;
        private int mmMaxHistorySize;

        private final LinkedList<EditItem> mmHistory = new LinkedList<>();

        EditHistory() {
            mmPosition = 0;
            mmMaxHistorySize = -1;
        }

        private int size() {
            return mmHistory.size();
        }

        private void clear() {
            mmPosition = 0;
            mmHistory.clear();
        }

        /**
         * A new edit drops the redo tail first; with 5 entries at position 3, two are removed,
         * then the edit is added at position 4.
         */
        private void add(EditItem item) {
            while (mmHistory.size() > mmPosition) {
                mmHistory.removeLast();
            }
            mmHistory.add(item);
            mmPosition++;

            if (mmMaxHistorySize >= 0)
                trimHistory();
        }

        /**
         * Drops the oldest entries and moves the position with them; with max 30, 31 entries and
         * position 31, the result is 30 entries at position 30.
         */
        private void trimHistory() {
            while (mmHistory.size() > mmMaxHistorySize) {
                mmHistory.removeFirst();
                mmPosition--;
            }

            if (mmPosition < 0)
                mmPosition = 0;
        }

        private void setMaxHistorySize(int maxHistorySize) {
            mmMaxHistorySize = maxHistorySize;
            if (mmMaxHistorySize >= 0)
                trimHistory();
        }

        /**
         * Returns null at the start; otherwise steps back and returns the entry to undo.
         */
        private EditItem getPrevious() {
            if (mmPosition == 0)
                return null;
            mmPosition--;
            return mmHistory.get(mmPosition);
        }

        /**
         * Returns null when nothing is left to redo; otherwise returns the entry at the position
         * and steps past it.
         */
        private EditItem getNext() {
            if (mmPosition >= mmHistory.size()) {
                return null;
            }
            EditItem item = mmHistory.get(mmPosition);
            mmPosition++;
            return item;
        }
    }

    /**
     * One edit: the start offset, the text it replaced and the text it inserted.
     */
    private static final class EditItem {
        private final int mmStart;
        private final CharSequence mmBefore;
        private final CharSequence mmAfter;

        public EditItem(int start, CharSequence before, CharSequence after) {
            mmStart = start;
            mmBefore = before;
            mmAfter = after;
        }
    }

    /**
     * beforeTextChanged saves the text about to be replaced and onTextChanged pairs it with the
     * inserted text, relying on the framework calling them in that order. Both skip during undo
     * and redo.
     */
    private final class EditTextChangeListener implements TextWatcher {
        private CharSequence mBeforeChange;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            if (mIsUndoOrRedo)
                return;
            mBeforeChange = s.subSequence(start, start + count);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            if (mIsUndoOrRedo)
                return;
            CharSequence newText = s.subSequence(start, start + count);
            mEditHistory.add(new EditItem(start, mBeforeChange, newText));
        }

        /**
         * Runs during undo and redo too, so the menu is refreshed after replays as well as after
         * typing.
         */
        @Override
        public void afterTextChanged(Editable s) {

            ParentActivity activity = AppApplication.getCurrentActivity();
            if (activity == null)
                return;

            MyEditorActivity editActivity = (MyEditorActivity) activity;
            boolean canUndo = getCanUndo();
            boolean canRedo = getCanRedo();

            if ((canUndo != mShowUndo) || (canRedo != mShowRedo)) {
                mShowUndo = canUndo;
                mShowRedo = canRedo;
                editActivity.invalidateOptionsMenu();
            }
        }
    }

}
