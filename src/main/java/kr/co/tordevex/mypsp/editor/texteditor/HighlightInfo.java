/*
 * Carries one highlight span: a color resource id plus start and end offsets, which
 * HighlightDriver takes from Matcher start and end, so the end is exclusive.
 */
package kr.co.tordevex.mypsp.editor.texteditor;

public class HighlightInfo {
    int mColor;
    int mStart;
    int mEnd;

    public HighlightInfo(int color, int start, int end) {
        this.mColor = color;
        this.mStart = start;
        this.mEnd = end;
    }

    public int getColor() {
        return mColor;
    }

    public int getStart() {
        return mStart;
    }

    public int getEnd() {
        return mEnd;
    }
}
