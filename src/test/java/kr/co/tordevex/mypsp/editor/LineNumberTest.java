/*
 * Checks the editor's line-number gutter by drawing MyEditorText onto a canvas that records each
 * grey drawText call with its baseline y. With wrap off, each logical line is one layout line and
 * is numbered in turn. With wrap on, a long first line spans several layout lines, only its first
 * is numbered, and the later numbers move down by the extra lines.
 */
package kr.co.tordevex.mypsp.editor;

import static kr.co.tordevex.mypsp.editor.TextEditorTest.click;
import static kr.co.tordevex.mypsp.editor.TextEditorTest.editor;
import static kr.co.tordevex.mypsp.editor.TextEditorTest.open;
import static kr.co.tordevex.mypsp.editor.TextEditorTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import kr.co.tordevex.mypsp.R;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LineNumberTest {

	/** Records the grey numbers the editor draws: "number@y". */
	static List<String> numbers(MyEditorText t) {
		List<String> drawn = new ArrayList<>();
		Canvas canvas = new Canvas(Bitmap.createBitmap(t.getWidth(), t.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				// Only Color.GRAY text is recorded, so the body text is ignored. A number drawn at
				// or right of the total left padding is tagged, so a misplaced gutter shows up in
				// the failure message.
				if (paint.getColor() == Color.GRAY) drawn.add(text + "@" + (int) y + (x < t.getTotalPaddingLeft() ? "" : " outside the gutter"));
				super.drawText(text, x, y, paint);
			}
		};
		t.draw(canvas);
		return drawn;
	}

	@Test
	public void numbersLogicalLinesBesideTheText() throws Exception {
		StringBuilder longLine = new StringBuilder();
		for (int i = 0; i < 600; i++) longLine.append("word ");
		String text = longLine + "\nb\nc\n";
		MyEditorActivity a = open(write("n.txt", text.getBytes("UTF-8")));
		MyEditorText t = editor(a);
		// Line n is expected at baseline top + n*h, where top is two density-scaled pixels. This
		// matches the editor's drawing and breaks if its top offset changes.
		int top = (int) (2 * a.getResources().getDisplayMetrics().density);
		int h = t.getLineHeight();

		// wrap off: one layout line a logical line, each numbered
		assertEquals(4, t.getLineCount());
		assertEquals(List.of("1@" + (top + h), "2@" + (top + 2 * h), "3@" + (top + 3 * h), "4@" + (top + 4 * h)), numbers(t));

		// wrap on: the long line takes several layout lines, only its first is numbered
		click(a, R.id.button_editor_wrap);
		int b = t.getLayout().getLineForOffset(text.indexOf("\nb") + 1);
		assertTrue(b > 1);
		assertEquals(List.of("1@" + (top + h), "2@" + (top + (b + 1) * h), "3@" + (top + (b + 2) * h), "4@" + (top + (b + 3) * h)),
				numbers(t));
	}
}
