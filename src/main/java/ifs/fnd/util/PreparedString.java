package ifs.fnd.util;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A text with variables written '&amp;NAME' (letters, digits and '_'), such as "&amp;1" or
 * "&amp;AO". toString gives the text with each variable that has a value replaced by it; the
 * others stay as written.
 */
public class PreparedString {
    private static final Pattern VARIABLE = Pattern.compile("&(\\w+)");

    private final String pattern;
    private final Map<String, String> values = new LinkedHashMap<String, String>();

    public PreparedString(String pattern) {
        this.pattern = pattern;
        Matcher m = VARIABLE.matcher(pattern);
        while (m.find()) {
            values.putIfAbsent(m.group(1), null);
        }
    }

    /**
     * Returns the names of the variables in the order they first appear, each once.
     */
    public String[] getVariableNames() {
        return values.keySet().toArray(new String[0]);
    }

    public void setValue(String name, String value) {
        values.put(name, value);
    }

    @Override
    public String toString() {
        Matcher m = VARIABLE.matcher(pattern);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            String value = values.get(m.group(1));
            m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? m.group() : value));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
