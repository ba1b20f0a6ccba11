package ifs.fnd.buffer;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats and parses the dates of buffer values with a fixed mask.
 */
public class DateFormatter {
    private final int type;
    private final String mask;
    private final String nullText;

    /**
     * @param type the kind of date the values hold (kept for the caller; the mask decides the text)
     * @param mask a SimpleDateFormat pattern
     * @param nullText the text that stands for no date
     */
    public DateFormatter(int type, String mask, String nullText) {
        this.type = type;
        this.mask = mask;
        this.nullText = nullText;
    }

    public String format(Date date) {
        return date == null ? nullText : new SimpleDateFormat(mask, Locale.US).format(date);
    }

    /**
     * Parses the whole text; the null text gives null.
     */
    public Date parse(String text) throws BufferFormatException {
        if (text == null || text.equals(nullText)) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(mask, Locale.US);
        sdf.setLenient(false);
        ParsePosition pp = new ParsePosition(0);
        Date date = sdf.parse(text, pp);
        if (date == null || pp.getIndex() != text.length()) {
            throw new BufferFormatException("Date '" + text + "' does not match the mask '" + mask + "' of date type " + type);
        }
        return date;
    }
}
