package ifs.fnd.buffer;

import ifs.fnd.service.FndException;

/**
 * Thrown when a text is not a formatted buffer.
 */
public class BufferFormatException extends FndException {
    public BufferFormatException(String message) {
        super(message);
    }
}
