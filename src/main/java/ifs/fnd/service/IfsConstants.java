package ifs.fnd.service;

/**
 * Constants shared by the client classes.
 */
public final class IfsConstants {
    /**
     * The line separator of this platform.
     */
    public static final String LINE_SEPARATOR = System.lineSeparator();

    private IfsConstants() {
    }
}
