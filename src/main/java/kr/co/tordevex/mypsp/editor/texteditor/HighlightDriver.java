/*
 * Turns a text and a file extension into a list of colored spans. highlightText picks a set of
 * regular expressions by extension, and MatchColor runs each one over the text. MatchColor maps
 * each pattern to a color from the HighlightColorProvider and records every match as a
 * HighlightInfo. Spans are appended in the order the patterns are applied, and spans from
 * different patterns may overlap.
 */
package kr.co.tordevex.mypsp.editor.texteditor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HighlightDriver {

    private final HighlightColorProvider m_colorProvider;
    /**
     * The extension is tested both as a substring and by exact equality below, so its exact form
     * decides which branch is chosen.
     */
    private final String m_szFileExtension;

    public HighlightDriver(HighlightColorProvider colorProvider, String szFileExtension) {
        m_colorProvider = colorProvider;
        m_szFileExtension = szFileExtension;
    }

    /**
     * clPosition is added to every start and end, so a match at 3..7 with clPosition 100 becomes
     * 103..107. Branches are tested in order: "htm" or "xml" anywhere in the extension, then "css"
     * anywhere (so "scss" also lands there), then exact members of MIME_CODE, then MIME_SQL, then
     * a general fallback.
     */
    public List<HighlightInfo> highlightText(CharSequence text, int clPosition) {
        List<HighlightInfo> highlightInfos = new ArrayList<>();

        if (
                m_szFileExtension.contains("htm") ||
                        m_szFileExtension.contains("xml")
        ) {

            highlightInfos.addAll(MatchColor(Patterns.HTML_TAGS, text, clPosition));

            highlightInfos.addAll(MatchColor(Patterns.HTML_ATTRS, text, clPosition));

            highlightInfos.addAll(MatchColor(Patterns.GENERAL_STRINGS, text, clPosition));

            highlightInfos.addAll(MatchColor(Patterns.XML_COMMENTS, text, clPosition));

        } else if (
                m_szFileExtension.contains("css")
        ) {

            highlightInfos.addAll(MatchColor(Patterns.CSS_ATTRS, text, clPosition));

            highlightInfos.addAll(MatchColor(Patterns.CSS_ATTR_VALUE, text, clPosition));

            highlightInfos.addAll(MatchColor(Patterns.SYMBOLS, text, clPosition));

            highlightInfos.addAll(MatchColor(Patterns.GENERAL_COMMENTS, text, clPosition));

        } else if (
                Arrays.asList(MimeTypes.MIME_CODE).contains(m_szFileExtension)
        ) {

            // equals() is exact, so only the extension "lua" picks the Lua keyword set.
            if (m_szFileExtension.equals("lua")) {

                highlightInfos.addAll(MatchColor(Patterns.LUA_KEYWORDS, text, clPosition));

            } else if (m_szFileExtension.equals("py")) {

                highlightInfos.addAll(MatchColor(Patterns.PY_KEYWORDS, text, clPosition));

            } else {

                highlightInfos.addAll(MatchColor(Patterns.GENERAL_KEYWORDS, text, clPosition));

            }

            // After its keyword set, each code language gets the same number/symbol, string and
            // comment patterns.
            highlightInfos.addAll(MatchColor(Patterns.NUMBERS_OR_SYMBOLS, text, clPosition));

            highlightInfos.addAll(MatchColor(Patterns.GENERAL_STRINGS, text, clPosition));

            highlightInfos.addAll(MatchColor(Patterns.GENERAL_COMMENTS, text, clPosition));

            // PHP variables are only colored when "php" is a member of MIME_CODE, because this
            // check sits inside that branch.
            if (m_szFileExtension.equals("php")) {

                highlightInfos.addAll(MatchColor(Patterns.PHP_VARIABLES, text, clPosition));
            }
        } else if (
                Arrays.asList(MimeTypes.MIME_SQL).contains(m_szFileExtension)
        ) {
            // The SQL branch applies no comment pattern, so comment color never appears in SQL
            // text.
            highlightInfos.addAll(MatchColor(Patterns.SYMBOLS, text, clPosition));

            highlightInfos.addAll(MatchColor(Patterns.GENERAL_STRINGS, text, clPosition));

            highlightInfos.addAll(MatchColor(Patterns.SQL_KEYWORDS, text, clPosition));

        } else {

            // Markdown gets no keyword coloring, while every other unmatched extension uses the
            // general keyword set.
            if (!Arrays.asList(MimeTypes.MIME_MARKDOWN).contains(m_szFileExtension)) {
                highlightInfos.addAll(MatchColor(Patterns.GENERAL_KEYWORDS, text, clPosition));
            }

            highlightInfos.addAll(MatchColor(Patterns.NUMBERS_OR_SYMBOLS, text, clPosition));

            highlightInfos.addAll(MatchColor(Patterns.GENERAL_STRINGS, text, clPosition));


            // "prop" must match exactly, while "conf" only needs to appear somewhere, so "config"
            // qualifies. These extensions and markdown use GENERAL_COMMENTS_NO_SLASH instead of
            // GENERAL_COMMENTS.
            if (m_szFileExtension.equals("prop") ||
                    m_szFileExtension.contains("conf") ||
                    Arrays.asList(MimeTypes.MIME_MARKDOWN).contains(m_szFileExtension)
            ) {
                highlightInfos.addAll(MatchColor(Patterns.GENERAL_COMMENTS_NO_SLASH, text, clPosition));
            } else {
                highlightInfos.addAll(MatchColor(Patterns.GENERAL_COMMENTS, text, clPosition));
            }


            if (Arrays.asList(MimeTypes.MIME_MARKDOWN).contains(m_szFileExtension)) {
                highlightInfos.addAll(MatchColor(Patterns.LINK, text, clPosition));
            }
        }

        return highlightInfos;
    }


    /**
     * Picks the color by comparing p by reference against the Patterns constants, so only those
     * exact instances are recognized and any other pattern keeps color 0. Every find() match
     * becomes one span shifted by clPosition, and text with no match gives an empty list.
     */
    private List<HighlightInfo> MatchColor(Pattern p, CharSequence text, int clPosition) {
        int color = 0;

        if (p == Patterns.HTML_TAGS || p == Patterns.GENERAL_KEYWORDS || p == Patterns.SQL_KEYWORDS || p == Patterns.PY_KEYWORDS || p==Patterns.LUA_KEYWORDS) {
            color = m_colorProvider.keywordColor;
        } else if (p == Patterns.HTML_ATTRS || p == Patterns.CSS_ATTRS || p == Patterns.LINK) {
            color = m_colorProvider.attrColor;
        } else if (p == Patterns.CSS_ATTR_VALUE) {
            color = m_colorProvider.attrValueColor;
        } else if (p == Patterns.XML_COMMENTS || p == Patterns.GENERAL_COMMENTS || p == Patterns.GENERAL_COMMENTS_NO_SLASH) {
            color = m_colorProvider.commentColor;
        } else if (p == Patterns.GENERAL_STRINGS) {
            color = m_colorProvider.stringColor;
        } else if (p == Patterns.NUMBERS || p == Patterns.SYMBOLS || p == Patterns.NUMBERS_OR_SYMBOLS) {
            color = m_colorProvider.numberColor;
        } else if (p == Patterns.PHP_VARIABLES) {
            color = m_colorProvider.variableColor;
        }
        Matcher m = p.matcher(text);
        List<HighlightInfo> result = new ArrayList<>();
        while (m.find()) {
            result.add(new HighlightInfo(color, m.start() + clPosition, m.end() + clPosition));
        }
        return result;
    }
}
