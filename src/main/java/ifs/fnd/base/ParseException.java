package ifs.fnd.base;

/**
 * Thrown when a reply cannot be parsed into the records asked for.
 */
public class ParseException extends Exception {
    public ParseException(Throwable cause, String message) {
        super(message, cause);
    }
}
