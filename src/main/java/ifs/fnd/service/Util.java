/*
 * Static converters between byte arrays and Base64 or hexadecimal text; the decoders turn the
 * JDK's IllegalArgumentException on bad input into a checked IOException that keeps it as the
 * cause.
 */
package ifs.fnd.service;

import java.io.IOException;
import java.util.Base64;
import java.util.HexFormat;

/**
 * Text encodings of binary data.
 */
public final class Util {
    private Util() {
    }

    public static String toBase64Text(byte[] data) throws IOException {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] fromBase64Text(String text) throws IOException {
        try {
            // The MIME decoder ignores line separators and any other characters outside the Base64
            // alphabet, so wrapped text decodes as well.
            return Base64.getMimeDecoder().decode(text);
        }
        catch (IllegalArgumentException e) {
            throw new IOException("Invalid Base64 text: " + e.getMessage(), e);
        }
    }

    public static String toHexText(byte[] data) throws IOException {
        // Output is uppercase with no separators; parseHex accepts either case, so a round trip
        // gives back the same bytes.
        return HexFormat.of().withUpperCase().formatHex(data);
    }

    public static byte[] fromHexText(String text) throws IOException {
        try {
            return HexFormat.of().parseHex(text);
        }
        catch (IllegalArgumentException e) {
            throw new IOException("Invalid hex text: " + e.getMessage(), e);
        }
    }
}
