package ifs.fnd.ap;

import ifs.fnd.buffer.Buffer;

import org.omg.CORBA.CompletionStatus;

/**
* A general application project exception (see also the derived exception classes).
*/
public class APException extends Exception
{
    /**
     * Constructors that take no subtype set it to "", so it is never null unless a caller passes
     * null explicitly.
     */
    private String subtype;
    private ErrorType errType;
    private String errSource;
    /**
     * Only the (msg, errType, rootCause) constructor sets this; with every other constructor it
     * stays null.
     */
    private Throwable rootCause;
    /**
     * Set only by the buffer-taking constructor; otherwise null, as getHeaderBuffer documents.
     */
    protected Buffer headerBuffer;
    protected String extraInfo; // Extra information is used by derived exceptions.

    /**
    * Constructor.
    */
    public APException() {errType = ErrorType.UNKNOWN_EX; subtype = ""; errSource = "";}

    /**
    * Constructor.
    */
    public APException(String msg) {super(msg); errType = ErrorType.UNKNOWN_EX; subtype = ""; errSource = "";}

    /**
    * Constructor.
    */
    public APException(String msg, String errSource) {super(msg); errType = ErrorType.UNKNOWN_EX; subtype = ""; this.errSource = errSource;}

    /**
    * Constructor.
    */
    public APException(String msg, ErrorType errType) {super(msg); this.errType = errType; subtype = ""; errSource = "";}

    /**
    * Constructor.
    */
    public APException(String msg, ErrorType errType, Throwable rootCause) {super(msg); this.errType = errType; this.rootCause = rootCause; subtype = ""; errSource = "";}

    /**
    * Constructor.
    */
    public APException(String msg, ErrorType errType, String errSource) {super(msg); this.errType = errType; subtype = ""; this.errSource = errSource;}

    /**
    * Constructor.
    */
    public APException(String msg, String subtype, ErrorType errType) {super(msg); this.subtype = subtype; this.errType = errType; errSource = "";}

    /**
    * Constructor.
    */
    public APException(String msg, String subtype, ErrorType errType, Buffer headerBuffer) {this(msg, subtype, errType); this.headerBuffer = headerBuffer;}

    /**
    * Constructor.
    */
    public APException(String msg, String subtype, ErrorType errType, String errSource) {super(msg); this.subtype = subtype; this.errType = errType; this.errSource = errSource;}

    /**
    * Returns the subtype of the exception, or an empty string if there is no subtype.
    * The interpretation of this value depends on the value of <code>ErrorType</code>.
    * @return Subtype
    */
    public String getSubtype() {return subtype;}

    /**
    * Returns the error type of the exception.
    * @return Error type
    */
    public ErrorType getErrorType() {return errType;}

    /**
    * Returns the header buffer of the exception, or null.
    * @return Header buffer
    */
    public Buffer getHeaderBuffer() {return headerBuffer;}

    /**
    * Returns the CORBA completion status of the exception, or null if undefined.
    * Always returns null.
    * @return CORBA completion status
    */
    public CompletionStatus getCompletionStatus() {return null;}

    /**
    * Returns the CORBA minor code of the exception, or 0 if undefined.
    * Always returns 0.
    * @return CORBA minor code
    */
    public int getMinorCode() {return 0;}

    /**
    * Returns the source of the error condition.
    * @return Error source
    */
    public String getErrSource()
    {
        return errSource;
    }

    /**
    * Return the root cause for the exception, or null.
    * 
    * @return Exception root cause.
    */
    public Throwable getRootCause()
    {
        return rootCause;
    }

    /**
    * Returns a string presentation of this exception.
    * @return String presentation
    */
    @Override
    public String toString()
    {
        String msg = getMessage();
        // For UNKNOWN_EX with a cause, the cause's class and message replace this exception's own
        // message, e.g. "java.io.IOException - Broken pipe".
        if ((errType == ErrorType.UNKNOWN_EX) && (rootCause != null))
            msg = rootCause.getClass().getName() + " - " + rootCause.getMessage();
      
        // The no-arg constructor and a cause with no message both leave msg null; it is normalized
        // so the text never starts with "null".
        if (msg == null) msg = "";
        // extraInfo is set only by derived classes such as DatabaseException, so here it prints as
        // "null" unless a subclass filled it in.
        if (errType == ErrorType.VALIDATION_EX)
            return (msg + " [" + extraInfo + "]");
        else if ((errType == ErrorType.APPLICATION_EX) || (errType == ErrorType.EXCEPTION_EX) || (errType == ErrorType.SECURITY_EX))
            return (subtype + " - " + msg);
        else if ((errType == ErrorType.COMM_EX) && ((getMessage() == null) || (getMessage().length() < 1)))
            return msg;
        else
            return (getErrorType() + " - " + msg);
    }
}
