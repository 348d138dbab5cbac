package kr.co.tordevex.mypsp.editor.texteditor;

import java.util.regex.Pattern;

/**
 * The regex passes HighlightDriver runs. HighlightDriver picks the color by identity (p ==
 * Patterns.X), so each pattern is one shared constant. Every pattern matches at least one
 * character, so no empty span is produced.
 */
public class Patterns {

    // HTML/XML: 태그 이름 (<tag, </tag, <?xml, <!DOCTYPE) 과 닫는 꺾쇠 (>, />, ?>)
    public static final Pattern HTML_TAGS = Pattern.compile(
            "<(?:/|\\?|!(?!--))?[A-Za-z_][\\w:.\\-]*|[?/]?>");

    // 태그 안의 속성 이름: 공백 뒤에 오고 '=' 가 따라오는 이름
    public static final Pattern HTML_ATTRS = Pattern.compile(
            "(?<=\\s)[A-Za-z_:][\\w:.\\-]*(?=\\s*=)");

    // <!-- ... --> (여러 줄)
    public static final Pattern XML_COMMENTS = Pattern.compile(
            "<!--.*?-->", Pattern.DOTALL);

    // CSS 속성 이름: ':' 뒤 값이 ';' 나 '}' 로 끝나는 것만 (a:hover { 같은 선택자는 제외)
    public static final Pattern CSS_ATTRS = Pattern.compile(
            "(?<![\\w\\-])-?[A-Za-z][\\w\\-]*(?=\\s*:[^;{}]*[;}])");

    // CSS 속성 값: ':' 와 ';'/'}' 사이
    public static final Pattern CSS_ATTR_VALUE = Pattern.compile(
            "(?<=:)[ \\t]*[^\\s;{}][^;{}\\n]*(?=[;}])");

    // 연산자와 구두점
    public static final Pattern SYMBOLS = Pattern.compile(
            "[-+*/%=<>!&|^~?:;,.(){}\\[\\]]+");

    // 숫자: 16진수, 정수, 소수, 지수, 접미사 (f, d, l, u)
    public static final Pattern NUMBERS = Pattern.compile(
            "\\b(?:0[xX][0-9a-fA-F]+|\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?)[fFdDlLuU]?\\b");

    public static final Pattern NUMBERS_OR_SYMBOLS = Pattern.compile(
            NUMBERS.pattern() + "|" + SYMBOLS.pattern());

    // "..." 와 '...' (한 줄 안, 역슬래시 이스케이프 허용)
    public static final Pattern GENERAL_STRINGS = Pattern.compile(
            "\"(?:[^\"\\\\\\n]|\\\\.)*\"|'(?:[^'\\\\\\n]|\\\\.)*'");

    // 슬래시 주석: // 한 줄 (http:// 같은 URL 은 제외) 과 /* ... */ 여러 줄
    public static final Pattern GENERAL_COMMENTS = Pattern.compile(
            "(?<!:)//[^\\n]*|/\\*.*?\\*/", Pattern.DOTALL);

    // 슬래시가 아닌 주석 (prop, conf, markdown): 줄 머리의 '#' 나 ';', 공백 뒤의 '#'
    public static final Pattern GENERAL_COMMENTS_NO_SLASH = Pattern.compile(
            "(?:^[ \\t]*[#;]|(?<=[ \\t])#)[^\\n]*", Pattern.MULTILINE);

    // C 계열 언어 (C, C++, Java, JavaScript, PHP 등) 의 흔한 키워드
    public static final Pattern GENERAL_KEYWORDS = Pattern.compile(
            "\\b(?:abstract|assert|async|await|auto|boolean|break|byte|case|catch|char|class|const"
                    + "|continue|default|define|delete|do|double|echo|else|enum|export|extends|extern"
                    + "|false|final|finally|float|for|foreach|function|goto|if|ifdef|ifndef|endif"
                    + "|implements|import|include|inline|instanceof|int|interface|let|long|namespace"
                    + "|native|new|null|package|private|protected|public|register|return|short"
                    + "|signed|sizeof|static|struct|super|switch|synchronized|template|this|throw"
                    + "|throws|true|try|typedef|typeof|union|unsigned|using|var|virtual|void"
                    + "|volatile|while)\\b");

    public static final Pattern PY_KEYWORDS = Pattern.compile(
            "\\b(?:False|None|True|and|as|assert|async|await|break|class|continue|def|del|elif"
                    + "|else|except|finally|for|from|global|if|import|in|is|lambda|nonlocal|not|or"
                    + "|pass|raise|return|self|try|while|with|yield)\\b");

    public static final Pattern LUA_KEYWORDS = Pattern.compile(
            "\\b(?:and|break|do|else|elseif|end|false|for|function|goto|if|in|local|nil|not|or"
                    + "|repeat|return|then|true|until|while)\\b");

    // SQL 은 대소문자를 가리지 않는다
    public static final Pattern SQL_KEYWORDS = Pattern.compile(
            "\\b(?:add|all|alter|and|as|asc|begin|between|by|case|check|column|commit|constraint"
                    + "|count|create|database|default|delete|desc|distinct|drop|else|end|exists"
                    + "|foreign|from|full|group|having|if|in|index|inner|insert|into|is|join|key"
                    + "|left|like|limit|not|null|offset|on|or|order|outer|primary|references"
                    + "|replace|right|rollback|select|set|table|then|transaction|trigger|union"
                    + "|unique|update|values|view|when|where|with"
                    + "|integer|int|varchar|char|text|real|blob|date|boolean|autoincrement"
                    + "|auto_increment|avg|max|min|sum)\\b",
            Pattern.CASE_INSENSITIVE);

    // $name
    public static final Pattern PHP_VARIABLES = Pattern.compile(
            "\\$[A-Za-z_][A-Za-z0-9_]*");

    // 마크다운 링크 [text](url) 와 맨 URL (끝의 마침표나 쉼표는 빼고)
    public static final Pattern LINK = Pattern.compile(
            "\\[[^\\]\\n]+\\]\\([^)\\s]+\\)"
                    + "|\\b(?:https?|ftp)://[^\\s)\\]>\"'<]*[^\\s)\\]>\"'<.,;:!?]");
}
