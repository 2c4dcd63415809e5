// Part of the plain stand-in for the remote content server (see ContentBackend): reads and writes
// flat JSON objects (string, number, true/false/null values), so the backend needs only the JDK.
package contentbackend;

import java.util.LinkedHashMap;
import java.util.Map;

final class FlatJson {
    private final String text;
    private int pos;

    private FlatJson(String text) {
        this.text = text;
    }

    /** Parses a flat JSON object, values as text (null for JSON null); throws on anything else. */
    static Map<String, String> parse(String text) {
        FlatJson in = new FlatJson(text);
        Map<String, String> values = new LinkedHashMap<>();
        in.expect('{');
        if (in.peek() != '}') {
            do {
                String key = in.string();
                in.expect(':');
                values.put(key, in.peek() == '"' ? in.string() : in.literal());
            } while (in.accept(','));
        }
        in.expect('}');
        if (in.peek() != 0) {
            throw new IllegalArgumentException("Trailing text at " + in.pos);
        }
        return values;
    }

    /** Numbers are written bare, everything else as strings. */
    static String write(Map<String, ?> values) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            Object value = entry.getValue();
            out.append(out.length() == 0 ? "{" : ",").append(quote(entry.getKey())).append(':')
                    .append(value instanceof Number ? value.toString() : quote(String.valueOf(value)));
        }
        return (out.length() == 0 ? "{" : out) + "}";
    }

    private static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else {
                out.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return out.append('"').toString();
    }

    private char peek() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        return pos < text.length() ? text.charAt(pos) : 0;
    }

    private boolean accept(char c) {
        boolean found = peek() == c;
        pos += found ? 1 : 0;
        return found;
    }

    private void expect(char c) {
        if (!accept(c)) {
            throw new IllegalArgumentException("Expected '" + c + "' at " + pos);
        }
    }

    private String literal() {
        int start = pos;
        while (pos < text.length() && "-+.eEtrufalsn0123456789".indexOf(text.charAt(pos)) >= 0) {
            pos++;
        }
        String word = text.substring(start, pos);
        if (word.equals("true") || word.equals("false") || word.matches("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?")) {
            return word;
        } else if (word.equals("null")) {
            return null;
        }
        throw new IllegalArgumentException("Unsupported value at " + start);
    }

    private String string() {
        expect('"');
        StringBuilder out = new StringBuilder();
        for (char c = text.charAt(pos++); c != '"'; c = text.charAt(pos++)) {
            if (c == '\\') {
                c = text.charAt(pos++);
                int i = "nrtbf".indexOf(c);
                if (c == 'u') {
                    c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
                    pos += 4;
                } else if (i >= 0) {
                    c = "\n\r\t\b\f".charAt(i);
                }
            }
            out.append(c);
        }
        return out.toString();
    }
}
