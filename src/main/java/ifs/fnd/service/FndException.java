package ifs.fnd.service;

/**
 * The checked exception of the framework classes.
 */
public class FndException extends Exception {
    public FndException(String message) {
        super(message);
    }

    public FndException(String message, Throwable cause) {
        super(message, cause);
    }
}
