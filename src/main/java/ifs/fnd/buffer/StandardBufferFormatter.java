package ifs.fnd.buffer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * The text form of a buffer, used for every request and response header and body.
 * <p>
 * Each item is one line: '$' and its name ('&amp;' for a null name), then ':' type, '/' status
 * and '@' identity when they are not null, then the value:
 * nothing when no value is set, '!' for a null value, '^' for an unchanged value,
 * '=' and the text of a simple value, or '(' a line break, the nested items and ')'.
 * The line ends with a line break. In names, types, statuses, identities and text, '\' escapes
 * the next character, "\n" and "\r" stand for line breaks, and the marker characters are
 * escaped, so any character can be carried.
 * <p>
 * With length prefixes switched on (the LPTEXT capability), a simple value is written as '#',
 * its length in characters, ':' and its characters as they are. Parsing reads both forms.
 */
public class StandardBufferFormatter implements BufferFormatter {
    private static final String MARKERS = "\\:/@!^=(#\n\r";

    private boolean lengthPrefixSupported;

    public void setLengthPrefixSupported(boolean on) {
        lengthPrefixSupported = on;
    }

    public String format(Buffer buffer) {
        StringBuilder sb = new StringBuilder();
        format(buffer, sb);
        return sb.toString();
    }

    private void format(Buffer buffer, StringBuilder sb) {
        BufferIterator itr = buffer.iterator();
        while (itr.hasNext()) {
            Item item = itr.next();
            if (item.getName() == null) {
                sb.append('&');
            }
            else {
                escape(item.getName(), sb.append('$'));
            }
            field(':', item.getType(), sb);
            field('/', item.getStatus(), sb);
            field('@', item.getIdentity(), sb);
            if (item.isValueUnchanged()) {
                sb.append('^');
            }
            else if (item.isCompound()) {
                sb.append("(\n");
                format(item.getBuffer(), sb);
                sb.append(')');
            }
            else if (item.isValueSet()) {
                String value = item.getString();
                if (value == null) {
                    sb.append('!');
                }
                else if (lengthPrefixSupported) {
                    sb.append('#').append(value.length()).append(':').append(value);
                }
                else {
                    escape(value, sb.append('='));
                }
            }
            sb.append('\n');
        }
    }

    private static void field(char marker, String value, StringBuilder sb) {
        if (value != null) {
            escape(value, sb.append(marker));
        }
    }

    private static void escape(String s, StringBuilder sb) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\n') {
                sb.append("\\n");
            }
            else if (c == '\r') {
                sb.append("\\r");
            }
            else {
                if (MARKERS.indexOf(c) != -1) {
                    sb.append('\\');
                }
                sb.append(c);
            }
        }
    }

    public void parse(String text, Buffer buffer) throws BufferFormatException, IOException {
        int pos = parse(text, 0, buffer, false);
        if (pos != text.length()) {
            throw error("unexpected ')'", pos);
        }
    }

    public void parse(InputStream in, Buffer buffer) throws BufferFormatException, IOException {
        parse(new String(in.readAllBytes(), StandardCharsets.UTF_8), buffer);
    }

    /**
     * Parses items from pos up to the end of the text or, nested, up to and after the closing
     * ')'. Returns the position after the last item.
     */
    private int parse(String s, int pos, Buffer buffer, boolean nested) throws BufferFormatException {
        int[] at = {pos};
        while (at[0] < s.length() && s.charAt(at[0]) != ')') {
            char start = s.charAt(at[0]++);
            Item item;
            if (start == '$') {
                item = new Item(unescape(s, at));
            }
            else if (start == '&') {
                item = new Item(null);
            }
            else {
                throw error("an item must start with '$' or '&'", at[0] - 1);
            }
            while (at[0] < s.length() && ":/@".indexOf(s.charAt(at[0])) != -1) {
                char marker = s.charAt(at[0]++);
                String value = unescape(s, at);
                if (marker == ':') {
                    item.setType(value);
                }
                else if (marker == '/') {
                    item.setStatus(value);
                }
                else {
                    item.setIdentity(value);
                }
            }
            char marker = at[0] < s.length() ? s.charAt(at[0]++) : 0;
            if (marker == '!') {
                item.setValue(null);
            }
            else if (marker == '^') {
                item.setValueUnchanged();
            }
            else if (marker == '=') {
                item.setValue(unescape(s, at));
            }
            else if (marker == '#') {
                int colon = s.indexOf(':', at[0]);
                int len;
                try {
                    len = colon == -1 ? -1 : Integer.parseInt(s.substring(at[0], colon));
                }
                catch (NumberFormatException e) {
                    len = -1;
                }
                if (len < 0 || colon + 1 + len > s.length()) {
                    throw error("bad length prefix", at[0]);
                }
                item.setValue(s.substring(colon + 1, colon + 1 + len));
                at[0] = colon + 1 + len;
            }
            else if (marker == '(') {
                expect(s, at, '\n');
                Buffer nestedBuffer = new StandardBuffer();
                at[0] = parse(s, at[0], nestedBuffer, true);
                item.setValue(nestedBuffer);
            }
            else if (marker != '\n') {
                throw error("unexpected character", at[0] - 1);
            }
            if (marker != '\n') {
                expect(s, at, '\n');
            }
            buffer.addItem(item);
        }
        if (nested) {
            expect(s, at, ')');
        }
        return at[0];
    }

    private static void expect(String s, int[] at, char c) throws BufferFormatException {
        if (at[0] >= s.length() || s.charAt(at[0]) != c) {
            throw error("expected " + (c == '\n' ? "a line break" : "'" + c + "'"), at[0]);
        }
        at[0]++;
    }

    /**
     * Reads escaped text from at[0] up to the next unescaped marker character.
     */
    private static String unescape(String s, int[] at) throws BufferFormatException {
        StringBuilder sb = new StringBuilder();
        int i = at[0];
        while (i < s.length()) {
            char c = s.charAt(i++);
            if (c == '\\') {
                if (i == s.length()) {
                    throw error("escape at the end", i);
                }
                c = s.charAt(i++);
                sb.append(c == 'n' ? '\n' : c == 'r' ? '\r' : c);
            }
            else if (MARKERS.indexOf(c) != -1) {
                i--;
                break;
            }
            else {
                sb.append(c);
            }
        }
        at[0] = i;
        return sb.toString();
    }

    private static BufferFormatException error(String message, int pos) {
        return new BufferFormatException("Malformed buffer: " + message + " at position " + pos);
    }
}
