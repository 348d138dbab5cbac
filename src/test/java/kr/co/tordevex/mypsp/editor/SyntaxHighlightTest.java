/*
 * Checks syntax colouring in two ways. Through the editor, it opens files of several types and
 * reads the ForegroundColorSpans laid over given words. Directly, it runs HighlightDriver over a
 * string for a given extension and reads the colour resource ids it returns. check expects exactly
 * one colour per word, resolved from a resource, or none when null is given, and driverColours
 * lists the ids of results whose range is exactly the word. Together they show which extension
 * picks which keyword, comment and extra pattern sets.
 */
package kr.co.tordevex.mypsp.editor;

import static kr.co.tordevex.mypsp.editor.TextEditorTest.editor;
import static kr.co.tordevex.mypsp.editor.TextEditorTest.open;
import static kr.co.tordevex.mypsp.editor.TextEditorTest.write;
import static org.junit.Assert.assertEquals;

import android.text.Editable;
import android.text.style.ForegroundColorSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import kr.co.tordevex.mypsp.R;
import kr.co.tordevex.mypsp.editor.texteditor.HighlightColorProvider;
import kr.co.tordevex.mypsp.editor.texteditor.HighlightDriver;
import kr.co.tordevex.mypsp.editor.texteditor.HighlightInfo;

@RunWith(RobolectricTestRunner.class)
public class SyntaxHighlightTest {

	/** The colours of the spans that cover exactly {@code word} (leading/trailing blanks aside). */
	static List<Integer> spanColours(Editable e, String word) {
		List<Integer> colours = new ArrayList<>();
		for (ForegroundColorSpan s : e.getSpans(0, e.length(), ForegroundColorSpan.class)) {
			// Span text is trimmed before comparing, so a span that takes in nearby blanks still
			// matches. Every matching span adds its colour, so two spans on one word give two
			// entries and fail an expected single colour.
			if (e.subSequence(e.getSpanStart(s), e.getSpanEnd(s)).toString().trim().equals(word)) {
				colours.add(s.getForegroundColor());
			}
		}
		return colours;
	}

	/** Opens {@code name} holding {@code text} and checks word, colour resource, word, colour resource, ... */
	static void check(String name, String text, Object... wordsAndColours) throws Exception {
		MyEditorActivity a = open(write(name, text.getBytes("UTF-8")));
		Editable e = editor(a).getText();
		for (int i = 0; i < wordsAndColours.length; i += 2) {
			List<Integer> expected = new ArrayList<>();
			// A null resource means the word must have no span at all. getColor turns the resource
			// into the int that the span holds.
			if (wordsAndColours[i + 1] != null) expected.add(a.getColor((Integer) wordsAndColours[i + 1]));
			// The message names the file and the word, so a failure shows which case broke.
			assertEquals(name + " " + wordsAndColours[i], expected, spanColours(e, (String) wordsAndColours[i]));
		}
	}

	@Test
	public void eachFileTypeIsColouredWithTheSyntaxColours() throws Exception {
		check("A.java", "class A {\n  String s = \"hi\"; int n = 42; // note\n}\n",
				"class", R.color.syntax_keyword, "\"hi\"", R.color.syntax_string,
				"42", R.color.syntax_number, "// note", R.color.syntax_comment);
		check("a.html", "<p class=\"x\">hi</p>\n<!-- c -->\n",
				"<p", R.color.syntax_keyword, "class", R.color.syntax_attr,
				"\"x\"", R.color.syntax_string, "<!-- c -->", R.color.syntax_comment);
		check("a.css", "a { color: red; } /* c */\n",
				"color", R.color.syntax_attr, "red", R.color.syntax_attr_value, "/* c */", R.color.syntax_comment);
		check("a.py", "def f():\n    return 'x'\n",
				"def", R.color.syntax_keyword, "return", R.color.syntax_keyword, "'x'", R.color.syntax_string);
		check("a.sql", "SELECT name FROM t WHERE id = 'a';\n",
				"SELECT", R.color.syntax_keyword, "WHERE", R.color.syntax_keyword, "'a'", R.color.syntax_string);
		// In markdown, "if" matches no pattern, so it gets no span even though other file types
		// colour it as a keyword.
		check("a.md", "# Title\nif you see [x](http://a.b) say \"q\"\n",
				"# Title", R.color.syntax_comment, "[x](http://a.b)", R.color.syntax_attr,
				"\"q\"", R.color.syntax_string, "if", null);
	}

	/** The colour resource ids HighlightDriver gives to exactly {@code word} for a file of extension {@code ext}. */
	static List<Integer> driverColours(String ext, String text, String word) {
		List<Integer> colours = new ArrayList<>();
		// Highlighting starts at offset 0 so the ranges index straight into text. Unlike
		// spanColours, there is no trimming here, so only exact ranges count.
		for (HighlightInfo info : new HighlightDriver(new HighlightColorProvider(), ext).highlightText(text, 0)) {
			if (text.substring(info.getStart(), info.getEnd()).equals(word)) colours.add(info.getColor());
		}
		return colours;
	}

	@Test
	public void extensionPicksThePatternSet() {
		List<Integer> keyword = List.of(R.color.syntax_keyword);
		List<Integer> comment = List.of(R.color.syntax_comment);
		List<Integer> none = List.of();
		// One string holds a word from each keyword set plus a $-variable, so each extension can
		// be checked against the other sets' words.
		String code = "local def int $v";
		// keyword sets: Lua for lua, Python for py, the general one for other code
		assertEquals(keyword, driverColours("lua", code, "local"));
		assertEquals(none, driverColours("lua", code, "def"));
		assertEquals(keyword, driverColours("py", code, "def"));
		assertEquals(none, driverColours("py", code, "int"));
		assertEquals(keyword, driverColours("java", code, "int"));
		assertEquals(none, driverColours("java", code, "local"));
		// PHP adds variables; SQL keywords ignore case; xml takes the tag pass
		assertEquals(List.of(R.color.syntax_variable), driverColours("php", code, "$v"));
		assertEquals(none, driverColours("java", code, "$v"));
		// For sql, lower-case "select" is still a keyword.
		assertEquals(keyword, driverColours("sql", "select 1", "select"));
		assertEquals(keyword, driverColours("xml", "<a/>", "<a"));
		// '#' comments for prop, conf and markdown; slash comments elsewhere
		assertEquals(comment, driverColours("conf", "# c", "# c"));
		assertEquals(comment, driverColours("prop", "# c", "# c"));
		// For txt, "#" does not start a comment, while "//" does.
		assertEquals(none, driverColours("txt", "# c", "# c"));
		assertEquals(comment, driverColours("txt", "// c", "// c"));
		assertEquals(none, driverColours("md", "if x", "if"));
		assertEquals(keyword, driverColours("txt", "if x", "if"));
	}
}
