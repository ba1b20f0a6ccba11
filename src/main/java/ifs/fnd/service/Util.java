package ifs.fnd.service;

import java.io.IOException;
import java.util.Base64;

/**
 * Text encodings of binary data.
 */
public final class Util {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private Util() {
    }

    public static String toBase64Text(byte[] data) throws IOException {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] fromBase64Text(String text) throws IOException {
        try {
            return Base64.getMimeDecoder().decode(text);
        }
        catch (IllegalArgumentException e) {
            throw new IOException("Invalid Base64 text: " + e.getMessage(), e);
        }
    }

    public static String toHexText(byte[] data) throws IOException {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        }
        return sb.toString();
    }

    public static byte[] fromHexText(String text) throws IOException {
        if (text.length() % 2 != 0) {
            throw new IOException("Hex text has an odd length");
        }
        byte[] data = new byte[text.length() / 2];
        for (int i = 0; i < data.length; i++) {
            int hi = Character.digit(text.charAt(2 * i), 16);
            int lo = Character.digit(text.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                throw new IOException("Invalid hex text at position " + (2 * i));
            }
            data[i] = (byte)((hi << 4) | lo);
        }
        return data;
    }
}
