package kr.co.tordevex.mypsp.editor.texteditor;

/**
 * Despite the name, these are file extensions, not MIME types: lower case and without the dot,
 * compared with the output of Utils.getFileExtension. LocalExplorer opens a file in the editor
 * when its extension is in MIME_TEXT, MIME_CODE, MIME_HTML or MIME_MARKDOWN; HighlightDriver
 * picks its regex passes from MIME_CODE, MIME_SQL and MIME_MARKDOWN.
 */
public class MimeTypes {

    // 일반 텍스트. "sql" 은 편집기에서 열리도록 여기에 두고, 강조는 MIME_SQL 로 정해진다.
    // "prop" 와 "conf" 는 HighlightDriver 에서 '#' 주석 패턴을 쓴다.
    public static final String[] MIME_TEXT = {
            "txt", "text", "log", "ini", "cfg", "conf", "prop", "csv", "sql"
    };

    // 소스 코드. HighlightDriver 는 "lua" 와 "py" 에 각자의 키워드를, "php" 에 변수 패턴을 더한다.
    // "sql" 을 여기에 넣으면 SQL 분기에 닿지 못하므로 넣지 않는다.
    public static final String[] MIME_CODE = {
            "java", "kt", "c", "cc", "cpp", "h", "hpp", "cs",
            "js", "ts", "json", "go", "rs", "swift",
            "py", "php", "lua"
    };

    // 마크업. HighlightDriver 는 "htm"/"xml" 을 포함하면 HTML 분기, "css" 를 포함하면 CSS 분기를
    // 목록보다 먼저 고르므로, "css" 는 여기서는 열기 위해서만 있다.
    public static final String[] MIME_HTML = {
            "html", "htm", "xhtml", "xml", "css"
    };

    public static final String[] MIME_MARKDOWN = {
            "md", "markdown"
    };

    // SQL 강조용. LocalExplorer 는 이 목록을 보지 않으므로 "sql" 은 MIME_TEXT 에도 있다.
    public static final String[] MIME_SQL = {
            "sql"
    };
}
