/*
 * Minimal JSON reader and string escaper for capture files. parse walks one cursor over the text
 * by recursive descent: value dispatches on the first non-space character to object, array,
 * string, literal or number, and each helper advances the shared cursor. Objects become
 * insertion-ordered maps, arrays become lists, numbers become Double and literals become Boolean
 * or null. quote produces the escaped, quoted string form that the capture writer embeds in its
 * JSON lines. Malformed input raises IllegalArgumentException.
 */
package tlnt.client.diagnostics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class CaptureJson {
    private final String text;
    /**
     * Cursor into text shared by every helper; each one advances it past whatever it consumes.
     */
    private int index;

    private CaptureJson(String text) {
        this.text = text;
    }

    /**
     * Parses one complete value, after which only whitespace may remain, so "[1] x" throws
     * Trailing JSON while "[1]  " gives a one-element list.
     */
    static Object parse(String value) {
        CaptureJson parser = new CaptureJson(value);
        Object result = parser.value();
        parser.skip();
        if (parser.index != value.length()) {
            throw new IllegalArgumentException("Trailing JSON");
        }
        return result;
    }

    static String quote(String value) {
        StringBuilder out = new StringBuilder(value.length() + 8).append('"');
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            switch (ch) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    if (ch < 0x20) {
                        out.append(String.format("\\u%04x", (int) ch));
                    } else {
                        out.append(ch);
                    }
                }
            }
        }
        return out.append('"').toString();
    }

    /**
     * Anything not recognised here falls through to number(), so input such as "x" fails there
     * with a Number error rather than a separate token error.
     */
    private Object value() {
        skip();
        if (index >= text.length()) {
            throw new IllegalArgumentException("Truncated JSON");
        }
        return switch (text.charAt(index)) {
            case '{' -> object();
            case '[' -> array();
            case '"' -> string();
            case 't' -> literal("true", Boolean.TRUE);
            case 'f' -> literal("false", Boolean.FALSE);
            case 'n' -> literal("null", null);
            default -> number();
        };
    }

    private Map<String, Object> object() {
        Map<String, Object> out = new LinkedHashMap<>();
        // Consumes the '{' that value() matched without advancing past it.
        index++;
        skip();
        if (take('}')) {
            return out;
        }
        while (true) {
            skip();
            // Keys must be quoted strings, so a trailing comma as in {"a":1,} fails here with
            // Expected ".
            String key = string();
            skip();
            require(':');
            // A repeated key replaces the earlier value but keeps the key's first position, since
            // LinkedHashMap keeps insertion order.
            out.put(key, value());
            skip();
            if (take('}')) {
                return out;
            }
            require(',');
        }
    }

    private List<Object> array() {
        List<Object> out = new ArrayList<>();
        // Consumes the '['; "[1,]" fails because value() reaches ']' and number() rejects the
        // empty run.
        index++;
        skip();
        if (take(']')) {
            return out;
        }
        while (true) {
            out.add(value());
            skip();
            if (take(']')) {
                return out;
            }
            require(',');
        }
    }

    /**
     * Reads from the opening quote to the next unescaped quote, translating escapes; reaching the
     * end of text first throws Unterminated string.
     */
    private String string() {
        require('"');
        StringBuilder out = new StringBuilder();
        while (index < text.length()) {
            char ch = text.charAt(index++);
            if (ch == '"') {
                return out.toString();
            }
            if (ch != '\\') {
                out.append(ch);
                continue;
            }
            if (index >= text.length()) {
                throw new IllegalArgumentException("String escape");
            }
            char escaped = text.charAt(index++);
            switch (escaped) {
                case '"' -> out.append('"');
                case '\\' -> out.append('\\');
                case '/' -> out.append('/');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'u' -> {
                    if (index + 4 > text.length()) {
                        throw new IllegalArgumentException("Unicode escape");
                    }
                    out.append((char) Integer.parseInt(text.substring(index, index + 4), 16));
                    index += 4;
                }
                default -> throw new IllegalArgumentException("String escape");
            }
        }
        throw new IllegalArgumentException("Unterminated string");
    }

    private Number number() {
        int begin = index;
        // Takes the longest run of sign, digit, dot and exponent characters without checking their
        // order; the parse calls below reject shapes such as "1-2".
        while (index < text.length() && "-+0123456789.eE".indexOf(text.charAt(index)) >= 0) {
            index++;
        }
        String value = text.substring(begin, index);
        try {
            // Integers are parsed as long and widened, so every number comes back as a Double:
            // "42" gives 42.0 and "1.5e2" gives 150.0.
            if (value.indexOf('.') < 0 && value.indexOf('e') < 0 && value.indexOf('E') < 0) {
                return (double) Long.parseLong(value);
            }
            return Double.parseDouble(value);
        } catch (NumberFormatException error) {
            throw new IllegalArgumentException("Number", error);
        }
    }

    /**
     * Matches the whole keyword at the cursor: "nul" throws, while "trueX" consumes "true" and
     * leaves "X" for the caller's next check to reject.
     */
    private Object literal(String literal, Object value) {
        if (!text.startsWith(literal, index)) {
            throw new IllegalArgumentException("Literal");
        }
        index += literal.length();
        return value;
    }

    private void skip() {
        while (index < text.length() && Character.isWhitespace(text.charAt(index))) {
            index++;
        }
    }

    /**
     * Advances only when the current character matches; at the end of text it returns false.
     */
    private boolean take(char expected) {
        if (index < text.length() && text.charAt(index) == expected) {
            index++;
            return true;
        }
        return false;
    }

    private void require(char expected) {
        if (!take(expected)) {
            throw new IllegalArgumentException("Expected " + expected);
        }
    }
}
