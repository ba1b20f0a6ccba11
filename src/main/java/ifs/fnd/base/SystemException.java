package ifs.fnd.base;

import ifs.fnd.util.PreparedString;

/**
 * A failure of the system rather than of the caller's data. The message's "&amp;1", "&amp;2"...
 * are filled from the parameters.
 */
public class SystemException extends Exception {
    public SystemException(Throwable cause, String message, String[] params) {
        super(fill(message, params), cause);
    }

    private static String fill(String message, String[] params) {
        PreparedString ps = new PreparedString(message);
        for (int i = 0; i < params.length; i++) {
            ps.setValue(String.valueOf(i + 1), params[i]);
        }
        return ps.toString();
    }
}
