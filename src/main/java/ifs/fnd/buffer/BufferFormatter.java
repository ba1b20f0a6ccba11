package ifs.fnd.buffer;

import java.io.IOException;

/**
 * Reads a buffer from its text form.
 */
public interface BufferFormatter {
    /**
     * Adds the items that the text holds to the buffer.
     */
    void parse(String text, Buffer buffer) throws BufferFormatException, IOException;
}
