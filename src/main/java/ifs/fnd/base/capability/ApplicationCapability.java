package ifs.fnd.base.capability;

/**
 * Transport capabilities that a client and a server may share.
 */
public enum ApplicationCapability {
    /**
     * Buffer text values are written length-prefixed.
     */
    LPTEXT,
    /**
     * The request asks the server to answer with the capabilities both sides support.
     */
    NEGOTIATE
}
