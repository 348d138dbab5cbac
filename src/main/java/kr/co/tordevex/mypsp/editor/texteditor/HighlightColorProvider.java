/*
 * Holds the color resource ids that HighlightDriver gives to each kind of match. The fields are
 * public and not final, so a caller can replace any color before highlighting.
 */
package kr.co.tordevex.mypsp.editor.texteditor;

import kr.co.tordevex.mypsp.R;

public class HighlightColorProvider {
    public int keywordColor = R.color.syntax_keyword;

    public int attrColor = R.color.syntax_attr;

    public int attrValueColor = R.color.syntax_attr_value;

    public int commentColor = R.color.syntax_comment;

    public int stringColor = R.color.syntax_string;

    public int numberColor = R.color.syntax_number;

    public int variableColor = R.color.syntax_variable;
}
