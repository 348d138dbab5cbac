package kr.co.tordevex.mypsp.editor.texteditor;

import android.text.Layout;
import android.widget.ScrollView;

/**
 * Maps the layout (visual) lines of the editor to logical lines, for the line-number gutter, and
 * estimates which layout lines the vertical scroller shows.
 */
public class LineUtils {

    // mArrGoodLines[i]: layout line i starts a logical line (the first line, or after a '\n')
    public boolean[] mArrGoodLines;
    // mArrRealLines[i]: the 1-based logical line number that layout line i belongs to
    public int[] mArrRealLines;

    public LineUtils() {
        mArrGoodLines = new boolean[0];
        mArrRealLines = new int[0];
    }

    /**
     * Rebuilds both arrays for layout lines [0, lineCount). startingLine is added to every number,
     * so the first logical line is numbered startingLine + 1.
     */
    public void updateHasNewLineArray(int startingLine, int lineCount, Layout layout, String text) {
        if (lineCount < 0) {
            lineCount = 0;
        }
        boolean[] goodLines = new boolean[lineCount];
        int[] realLines = new int[lineCount];
        if (text == null) {
            text = "";
        }

        int realLine = startingLine;
        // 레이아웃이 없거나 줄 수가 다르면, 가진 줄까지만 레이아웃에서 읽는다
        int layoutLines = (layout != null) ? Math.min(lineCount, layout.getLineCount()) : 0;
        for (int i = 0; i < lineCount; i++) {
            boolean isGood;
            if (i < layoutLines) {
                int start = layout.getLineStart(i);
                // 줄 시작 바로 앞 글자가 '\n' 이면 새 논리 줄이다
                isGood = (start <= 0) || (start <= text.length() && text.charAt(start - 1) == '\n');
            } else {
                // 레이아웃 밖의 줄은 각각 한 논리 줄로 센다
                isGood = true;
            }
            if (isGood || i == 0) {
                realLine++;
            }
            goodLines[i] = isGood;
            realLines[i] = realLine;
        }
        mArrGoodLines = goodLines;
        mArrRealLines = realLines;
    }

    /**
     * The first layout line shown, estimated from the scroll offset as a share of the editor's
     * height (lines are of equal height). The result lies in [0, lineCount - 1].
     */
    public static int getFirstVisibleLine(ScrollView scrollView, int viewHeight, int lineCount) {
        if (scrollView == null || viewHeight <= 0 || lineCount <= 1) {
            return 0;
        }
        int scrollY = Math.max(0, scrollView.getScrollY());
        int line = (int) ((long) scrollY * lineCount / viewHeight);
        return Math.max(0, Math.min(line, lineCount - 1));
    }

    /**
     * The exclusive end of the shown layout lines: the line at scrollY + screenHeight, rounded up.
     * The result lies in [1, lineCount] (1 when there are no lines).
     */
    public static int getLastVisibleLine(ScrollView scrollView, int viewHeight, int lineCount, int screenHeight) {
        if (lineCount <= 1) {
            return 1;
        }
        if (scrollView == null || viewHeight <= 0) {
            return lineCount;
        }
        long bottom = (long) Math.max(0, scrollView.getScrollY()) + Math.max(0, screenHeight);
        long line = (bottom * lineCount + viewHeight - 1) / viewHeight;
        return (int) Math.max(1, Math.min(line, lineCount));
    }
}
