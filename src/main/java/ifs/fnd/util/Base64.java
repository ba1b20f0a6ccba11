package ifs.fnd.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base64 encoding and decoding between streams.
 */
public class Base64 {
    /**
     * Encodes all bytes of in as Base64 text to out.
     *
     * @param lineBreaks true to break the text into MIME lines of 76 characters
     */
    public void encode(InputStream in, OutputStream out, boolean lineBreaks) throws IOException {
        java.util.Base64.Encoder enc = lineBreaks ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder();
        out.write(enc.encode(in.readAllBytes()));
    }

    /**
     * Decodes the Base64 text of in to out. Line breaks in the text are skipped.
     */
    public void decode(InputStream in, OutputStream out) throws IOException {
        try {
            out.write(java.util.Base64.getMimeDecoder().decode(in.readAllBytes()));
        }
        catch (IllegalArgumentException e) {
            throw new IOException("Invalid Base64 text: " + e.getMessage(), e);
        }
    }
}
